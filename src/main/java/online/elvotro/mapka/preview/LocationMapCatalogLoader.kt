package online.elvotro.mapka.preview

import kotlinx.coroutines.CoroutineScope

/**
 * The scope receiver is unused; the result comes from MapCatalog.fetch alone.
 */
internal val loadLocationMapCatalog: suspend CoroutineScope.() -> MapCatalog = { MapCatalog.fetch() }
