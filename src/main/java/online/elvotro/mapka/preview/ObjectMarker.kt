/*
 * Holds one map object built by parseObjectMarker, with null coordinates when no point is given.
 */
package online.elvotro.mapka.preview

data class ObjectMarker(
    val id: String,
    val title: String,
    val type: String,
    val latitude: Double?,
    val longitude: Double?,
    val owned: Boolean,
    val geometry: String = "point",
    val category: ObjectCategory? = null,
    val ownerGroup: String? = null,
)
