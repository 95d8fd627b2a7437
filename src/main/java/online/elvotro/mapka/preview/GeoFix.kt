package online.elvotro.mapka.preview

import android.os.SystemClock
import org.json.JSONObject

/** A location fix. `elapsed` is read on the elapsed-realtime clock and is used to age the fix. */
data class GeoFix(
    val id: String,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double,
    val time: Long,
    val elapsed: Long,
    val bearing: Double? = null,
) {
    /** Whether the fix is at most two minutes old. */
    fun fresh(): Boolean =
        (SystemClock.elapsedRealtime() - elapsed).let { it in 0..120_000 }

    /** JSON form without the elapsed time and bearing. */
    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("latitude", latitude)
        .put("longitude", longitude)
        .put("accuracy", accuracy)
        .put("time", time)
}
