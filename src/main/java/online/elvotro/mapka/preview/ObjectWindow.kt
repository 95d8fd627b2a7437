package online.elvotro.mapka.preview

/**
 * Refresh begins at 12 s, 3 s before expiry. Null bounds force a refresh whenever a view is given.
 */
data class ObjectWindow(val bounds: ObjectBounds?, val receivedAt: Long) {
    // A window expires after 15 s, or if the clock went backwards.
    fun expired(now: Long): Boolean =
        now < receivedAt || now - receivedAt >= 15000

    // Refresh from 12 s on, or when the view leaves the loaded bounds.
    fun needsRefresh(view: ObjectBounds?, now: Long): Boolean =
        expired(now) || now - receivedAt >= 12000 ||
            (view != null && (bounds == null || !bounds.contains(view)))
}
