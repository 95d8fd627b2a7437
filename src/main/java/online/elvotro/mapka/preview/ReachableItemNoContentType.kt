package online.elvotro.mapka.preview

// Default content type for list items: every item has none.
object ReachableItemNoContentType : (Any?) -> Nothing? {
        /**
         * Always null, so no item gets a content type of its own.
         */
        override fun invoke(value: Any?): Nothing? = null
    }
