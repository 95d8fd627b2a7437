package online.elvotro.mapka.preview

// Maps a list index to the content type of the item at that index.
class ReachableItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
        /**
         * The index must lie within items, or the list lookup throws.
         */
        override fun invoke(index: Int): Any? = contentType(items[index])
    }
