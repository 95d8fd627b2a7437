package online.elvotro.mapka.preview

// Maps a list index to the key of the item at that index.
class ReachableItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
        /**
         * The key comes from the item itself, not its list position.
         */
        override fun invoke(index: Int): Any = key(items[index])
    }
