/*
 * Gives every indexed item a null content type; an out-of-range index still throws.
 */
package online.elvotro.mapka.preview

internal class IndexedItemType(private val items: List<RoutePoint>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
