/*
 * Downloads a JSON map description and turns it into an immutable record of style URL, bounds,
 * center and places. fetch makes one blocking call on a shared client and rejects non-2xx replies.
 * It then checks the style URL's origin, the bounding box, and every coordinate and zoom before
 * building the objects, so any bad field throws instead of yielding partial data. Because execute
 * blocks, fetch must run off the Android main thread.
 */
package online.elvotro.mapka.preview

import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds

data class MapCatalog(
    val version: String,
    val dataDate: String,
    val style: String,
    val bounds: LatLngBounds,
    val center: LatLng,
    val places: List<MapPlace>,
) {
    companion object {
        /**
         * Shared by every fetch; callTimeout caps the whole exchange at 25 s, including reading
         * the body, and a 3xx reply fails the success check below.
         */
        private val client = OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(25, TimeUnit.SECONDS)
            .followRedirects(false) // The trusted origin must not forward this startup request.
            .build()

        /**
         * Throws on network errors, non-2xx status, missing or mistyped JSON keys, or any failed
         * range check.
         */
        fun fetch(): MapCatalog {
            val request = Request.Builder()
                .url("https://catalog.example/map-info.json")
                .header("Cache-Control", "no-cache")
                .build()
            // use closes the response even when a check inside throws.
            client.newCall(request).execute().use { response ->
                check(response.isSuccessful) { "Map catalog HTTP ${response.code}" }
                val json = JSONObject(checkNotNull(response.body).string())
                val trustedOrigin = URI("https://catalog.example")
                // Malformed text throws here; a relative URI has no scheme and fails the check.
                val styleUri = URI(json.getString("style"))
                require(
                    styleUri.scheme == "https" &&
                        styleUri.host == trustedOrigin.host &&
                        styleUri.port == trustedOrigin.port &&
                        styleUri.userInfo == null,
                ) { "Unexpected map origin" }
                // Array order is [west, south, east, north].
                val boundsJson = json.getJSONArray("bounds")
                val westDegrees = boundsJson.getDouble(0)
                val southDegrees = boundsJson.getDouble(1)
                val eastDegrees = boundsJson.getDouble(2)
                val northDegrees = boundsJson.getDouble(3)
                // NaN fails every comparison and is rejected; a box crossing the antimeridian such
                // as [170, 0, -170, 10] fails because west is not less than east.
                require(
                    westDegrees >= -180.0 &&
                        eastDegrees <= 180.0 &&
                        westDegrees < eastDegrees &&
                        southDegrees >= -85.0 &&
                        northDegrees <= 85.0 &&
                        southDegrees < northDegrees,
                )
                // LatLngBounds.from takes north, east, south, west, so the order differs from the
                // JSON.
                val bounds = LatLngBounds.from(
                    northDegrees,
                    eastDegrees,
                    southDegrees,
                    westDegrees,
                )
                val placesJson = json.getJSONArray("places")
                // dataDate keeps at most the first 10 characters of osm_data_at.
                return MapCatalog(
                    version = json.getString("version"),
                    dataDate = json.getString("osm_data_at").take(10),
                    style = styleUri.toString(),
                    bounds = bounds,
                    center = json.getJSONArray("center").let { point ->
                        LatLng(point.getDouble(1), point.getDouble(0)).also {
                            // The center array is [longitude, latitude], swapped into LatLng, and
                            // must be finite and inside bounds.
                            require(it.latitude.isFinite() && it.longitude.isFinite() && bounds.contains(it))
                        }
                    },
                    places = List(placesJson.length()) { index ->
                        val place = placesJson.getJSONObject(index)
                        val zoom = place.getDouble("zoom")
                        // The range is inclusive, so 5.0 and 19.0 pass while 4.5 throws.
                        require(zoom.isFinite() && zoom in 5.0..19.0)
                        MapPlace(
                            label = place.getString("label"),
                            zoom = zoom,
                            position = place.getJSONArray("center").let { point ->
                                LatLng(point.getDouble(1), point.getDouble(0)).also {
                                    // One place outside bounds fails the whole catalog.
                                    require(it.latitude.isFinite() && it.longitude.isFinite() && bounds.contains(it))
                                }
                            },
                        )
                    },
                )
            }
        }
    }
}
