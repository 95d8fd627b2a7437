/*
 * Suspends while MapCatalog.fetch obtains a catalog, then returns it.
 */
package online.elvotro.mapka.preview

internal suspend fun reloadFetchResult(): MapCatalog {
    return MapCatalog.fetch()
}
