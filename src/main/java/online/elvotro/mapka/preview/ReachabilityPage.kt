/*
 * Parses one JSON page of a reachability result into an immutable value. The page holds the
 * contour GeoJSON, a flat list of its ring vertices, the origin, up to eight reachable objects,
 * and paging and check fields. parse validates each part as it reads it. A missing key, a wrong
 * type, a failed require or an unknown geometry type throws, so no partial page is ever built.
 * parsePoint and validPoint bound every coordinate. The rows are passed through mergeReachable
 * with an empty first list before they are stored.
 */
package online.elvotro.mapka.preview

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * coordinates holds every vertex of every ring across all features, in document order and with
 * each ring's closing point included. contour keeps the raw FeatureCollection text.
 */
data class ReachabilityPage(
    val contour: String,
    val coordinates: List<Pair<Double, Double>>,
    val origin: Pair<Double, Double>,
    val rows: List<ReachableObject>,
    val next: String?,
    val token: String,
    val partial: Boolean,
    val limited: Boolean,
    val checked: Int,
    val date: String
) {
    companion object {
        fun parse(
            json: JSONObject,
            mode: String,
            minutes: Int
        ): ReachabilityPage {
            // The page must echo the requested mode and minutes, so a page answering a different
            // query is rejected.
            require(
                json.getString("mode") == mode &&
                    json.getInt("minutes") == minutes
            )
            val collection = json.getJSONObject("contour")
            require(collection.getString("type") == "FeatureCollection")
            val features = collection.getJSONArray("features")
            require(features.length() in 1..100)
            val coordinates = mutableListOf<Pair<Double, Double>>()
            repeat(features.length()) { featureIndex ->
                val geometry = features
                    .getJSONObject(featureIndex)
                    .getJSONObject("geometry")
                // A Polygon is wrapped in a one-element array, so both geometry types are walked
                // as a list of polygons, each a list of rings.
                val polygons = when (geometry.getString("type")) {
                    "Polygon" -> JSONArray().put(
                        geometry.getJSONArray("coordinates")
                    )

                    "MultiPolygon" -> geometry.getJSONArray("coordinates")
                    else -> error("Invalid area")
                }
                require(polygons.length() > 0)
                repeat(polygons.length()) { polygonIndex ->
                    val polygon = polygons.getJSONArray(polygonIndex)
                    require(polygon.length() > 0)
                    repeat(polygon.length()) { ringIndex ->
                        val ring = polygon.getJSONArray(ringIndex)
                        // A ring needs at least four positions with equal first and last points. A
                        // triangle A,B,C,A passes, and all four points, including the repeated A,
                        // go into coordinates.
                        require(ring.length() >= 4)
                        val first = parsePoint(ring.getJSONArray(0))
                        require(
                            first ==
                                parsePoint(ring.getJSONArray(ring.length() - 1))
                        )
                        repeat(ring.length()) { pointIndex ->
                            coordinates.add(
                                parsePoint(ring.getJSONArray(pointIndex))
                            )
                            // The check runs after each add, so the cap covers all features
                            // together and the 50,001st vertex throws.
                            require(coordinates.size <= 50_000)
                        }
                    }
                }
            }
            val objects = json.getJSONArray("objects")
            require(objects.length() <= 8)
            val rows = mutableListOf<ReachableObject>()
            repeat(objects.length()) { index ->
                val item = objects.getJSONObject(index)
                require(item.getString("geometry_kind") == "point")
                val id = item.getString("id")
                // The call only validates the id format and throws on a malformed id. Its result
                // is discarded.
                UUID.fromString(id)
                val point = item.getJSONObject("point")
                val location = validPoint(
                    point.getDouble("latitude"),
                    point.getDouble("longitude")
                )
                val seconds = item.getDouble("duration_s")
                val distance = item.getDouble("distance_m")
                // The duration may not exceed the query budget: with minutes = 15 the limit is
                // 900.0 seconds. NaN fails both comparisons and is rejected.
                require(seconds >= 0 && seconds <= minutes * 60.0)
                require(distance.isFinite() && distance >= 0)
                // Both offsets must lie in 0..30, but only the target offset is kept. toInt later
                // truncates it, so 12.7 becomes 12.
                val (_, snap) = listOf("origin_offset_m", "target_offset_m").map {
                    val offset = item.getDouble(it)
                    require(offset >= 0 && offset <= 30)
                    offset
                }
                val title = item.getString("title")
                require(title.isNotBlank() && title.length <= 120)
                rows.add(
                    ReachableObject(
                        RoutePoint(
                            location.first,
                            location.second,
                            title,
                            objectId = id
                        ),
                        seconds,
                        distance,
                        snap.toInt()
                    )
                )
            }
            // Object ids must be unique within the page.
            require(
                rows.map { it.point.objectId }
                    .distinct()
                    .size == rows.size
            )
            // optString yields an empty string for a missing key, and the literal text null is
            // treated like absence, so next is null in both cases.
            val next = json.optString("next")
                .takeIf { it.isNotBlank() && it != "null" }
            require(next == null || next.length <= 4096)
            val token = json.getString("check_token")
            require(token.isNotBlank() && token.length <= 4096)
            val checked = json.getInt("checked")
            require(checked in 0..200)
            val origin = json.getJSONObject("origin")
            val originPoint = validPoint(
                origin.getDouble("latitude"),
                origin.getDouble("longitude")
            )
            return ReachabilityPage(
                collection.toString(),
                coordinates,
                originPoint,
                mergeReachable(emptyList(), rows),
                next,
                token,
                json.getBoolean("partial"),
                json.getBoolean("limited"),
                checked,
                json.getString("osm_data_at").take(10)
            )
        }

        // GeoJSON positions are [longitude, latitude]
        private fun parsePoint(
            value: JSONArray
        ): Pair<Double, Double> {
            // Extra elements such as an altitude are rejected. Index 1 is read as latitude and
            // index 0 as longitude.
            require(value.length() == 2)
            return validPoint(
                value.getDouble(1),
                value.getDouble(0)
            )
        }

        private fun validPoint(
            latitude: Double,
            longitude: Double
        ): Pair<Double, Double> {
            // Latitude is limited to ±85 degrees, not ±90. A NaN coordinate fails either range
            // check.
            require(latitude in -85.0..85.0)
            require(longitude in -180.0..180.0)
            return latitude to longitude
        }
    }
}
