/*
 * Builds the key for the list item at an index by passing that index and its point to the caller's
 * key function.
 */
package online.elvotro.mapka.preview

internal class IndexedItemKey(
    private val key: (Int, RoutePoint) -> Any,
    private val items: List<RoutePoint>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
