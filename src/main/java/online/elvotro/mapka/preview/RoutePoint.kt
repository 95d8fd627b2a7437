package online.elvotro.mapka.preview

import org.json.JSONObject

data class RoutePoint(
    val latitude: Double,
    val longitude: Double,
    val label: String,
    val objectId: String? = null,
    val collectionId: String? = null,
    val gpsElapsed: Long? = null,
) {
    // Points bound to an object are sent by reference, others by coordinates.
    fun json(): JSONObject {
        // With objectId set, coordinates are omitted and collection_id appears only when non-null;
        // label and gpsElapsed are never sent.
        return objectId?.let {
            JSONObject()
                .put("object_id", it)
                .apply { collectionId?.let { collectionId -> put("collection_id", collectionId) } }
        } ?: JSONObject().put("latitude", latitude).put("longitude", longitude)
    }
}
