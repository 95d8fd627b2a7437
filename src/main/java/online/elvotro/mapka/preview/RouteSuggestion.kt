/*
 * Parses a server-suggested reordering of route points and checks it against the request before
 * use, and builds the point list for a collection route. parse throws on any mismatch (require
 * gives IllegalArgumentException, a missing key gives JSONException), so any returned suggestion
 * matches the given points.
 */
package online.elvotro.mapka.preview

import org.json.JSONObject

data class RouteSuggestion(
    val order: List<Int>,
    val route: RouteResult,
    val token: String,
    val originalDistance: Double,
    val originalSeconds: Double,
) {
    companion object {
        fun parse(data: JSONObject, points: List<RoutePoint>, requestId: String): RouteSuggestion {
            require(data.getString("request_id") == requestId)
            val raw = data.getJSONArray("order")
            // Entries must be JSON integers; a value such as 1.0 is rejected.
            val order = (0 until raw.length()).map { index ->
                raw.get(index).let { require(it is Int); it }
            }
            // order must be a permutation of point indices with both ends fixed, e.g. four points
            // allow [0,2,1,3] but not [1,0,2,3].
            require(order.size == points.size && order.sorted() == points.indices.toList() &&
                order.first() == 0 && order.last() == points.lastIndex)
            val proposed = data.getJSONObject("proposed")
            require(proposed.getString("request_id") == requestId)
            val proposedPoints = proposed.getJSONArray("points").objects()
            // Proposed point i must exactly match the coordinates of points[order[i]].
            require(proposedPoints.size == points.size && order.zip(proposedPoints).all { (oldIndex, item) ->
                points[oldIndex].latitude == item.getDouble("latitude") &&
                    points[oldIndex].longitude == item.getDouble("longitude")
            })
            val original = data.getJSONObject("original")
            val originalDistance = original.getDouble("distance_m")
            val originalSeconds = original.getDouble("duration_s")
            require(originalDistance.isFinite() && originalDistance >= 0 && originalSeconds.isFinite() && originalSeconds >= 0)
            val token = proposed.getString("save_token")
            require(token.isNotBlank())
            val route = RouteResult.parse(proposed)
            require(route.snapped.size == points.size)
            return RouteSuggestion(order, route, token, originalDistance, originalSeconds)
        }
    }
}

fun collectionRoutePoints(selected: List<RoutePoint>, roundTrip: Boolean): List<RoutePoint>
{
    // Round trips allow one fewer stop because the start is appended again, so the result never
    // exceeds 10 points.
    require(selected.size in 2 .. if (roundTrip) 9 else 10)
    require(selected.all { it.objectId != null && it.collectionId != null })
    require(selected.map { it.objectId }.distinct().size == selected.size)
    require(selected.map { it.collectionId }.distinct().size == 1)

    return selected + if (roundTrip) listOf(
        selected.first().copy(
            label = "Возврат: ${selected.first().label}",
        ),
    ) else emptyList()
}
