package online.elvotro.mapka.preview

/** A currently visible friend's live point (map layer geo-live). */
internal data class GeoLiveMarker(
    val id: String,
    val name: String,
    val fix: DrawFix,
    val validUntil: Long,
)
