// Stand-in for the app's server: routing/reachable and its status (API.md §2.9). Objects within minutes ×
// the mode's speed in a straight line are reachable; the contour is the circle of that radius.
package online.elvotro.mapka.standin

import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/** One search: who asked, its query, and the candidates found, nearest first, with their distances. */
class ReachSearch(val user: String?, val query: String, val rows: List<Pair<Obj, Double>>, val limited: Boolean, val expires: Instant)

/** What a check token confirms: caller, query, and every object delivered so far with its point. */
class ReachCheck(val user: String?, val query: String, val points: Map<String, Pair<Double, Double>?>, val expires: Instant)

object Reachable {
    /** Cursor to the search it continues and the number of rows already delivered. */
    val cursors = mutableMapOf<String, Pair<ReachSearch, Int>>()
    val checks = mutableMapOf<String, ReachCheck>()
}

private class ReachQuery(val origin: RoutePlace, val mode: String, val minutes: Int, val key: String)

private fun reachQuery(call: Call): ReachQuery {
    val body = call.body
    val mode = body.optString("mode")
    val options = Routing.options(mode, body.optJSONObject("options"))
    val minutes = body.optInt("minutes")
    if (minutes !in setOf(5, 15, 30, 60)) fail(400, "Время поиска: 5, 15, 30 или 60 минут.")
    val origin = Routing.resolve(body.optJSONObject("origin") ?: fail(400, "Не указано начало поиска."), call.user)
    val settings = options.keys().asSequence().sorted().joinToString(",") { "$it=${options.get(it)}" }
    return ReachQuery(origin, mode, minutes, "${origin.objectId}@${origin.latitude},${origin.longitude}|$mode|$minutes|$settings")
}

fun reachableRoutes() {
    val server = StandInServer
    server.route("POST", "routing/reachable") { call ->
        val query = reachQuery(call)
        val speed = Routing.speeds.getValue(query.mode)
        val radius = speed * query.minutes * 60
        val cursor = call.body.optString("cursor").takeIf { call.body.has("cursor") && !call.body.isNull("cursor") }
        val (search, offset) = if (cursor != null) {
            Reachable.cursors[cursor]?.takeIf { (found, _) ->
                found.user == call.user?.id && found.query == query.key && found.expires > Db.now()
            } ?: fail(409, "Результат устарел. Повторите поиск.")
        } else {
            val found = Objects.all.values.filter { it.kind == "point" && it.point != null && it.id != query.origin.objectId && it.canView(call.user) }
                .map { it to Routing.meters(query.origin, RoutePlace(it.point!!.first, it.point!!.second)) }
                .filter { it.second <= radius }
                .sortedWith(compareBy({ it.second }, { it.first.id }))
            ReachSearch(call.user?.id, query.key, found.take(200), found.size > 200, Db.now().plus(30, ChronoUnit.MINUTES)) to 0
        }
        val rows = search.rows.drop(offset).take(8)
        val delivered = offset + rows.size
        val next = if (delivered < search.rows.size) Db.token().also { Reachable.cursors[it] = search to delivered } else null
        val check = Db.token()
        Reachable.checks[check] = ReachCheck(search.user, search.query, search.rows.take(delivered).associate { it.first.id to it.first.point }, search.expires)
        val origin = query.origin
        // 64 vertices on the circle and a copy of the first that closes the ring.
        val ring = JSONArray((0..64).map { k ->
            val angle = 2 * PI * (k % 64) / 64
            val lat = origin.latitude + Math.toDegrees(radius / 6_371_000 * cos(angle))
            val lon = origin.longitude + Math.toDegrees(radius / 6_371_000 * sin(angle) / cos(Math.toRadians(origin.latitude)))
            JSONArray().put(lon.coerceIn(-180.0, 180.0)).put(lat.coerceIn(-85.0, 85.0))
        })
        val contour = JSONObject().put("type", "FeatureCollection").put("features", JSONArray().put(JSONObject().put("type", "Feature")
            .put("properties", JSONObject()).put("geometry", JSONObject().put("type", "Polygon").put("coordinates", JSONArray().put(ring)))))
        JSONObject().put("mode", query.mode).put("minutes", query.minutes).put("contour", contour)
            .put("objects", JSONArray(rows.map { (obj, distance) ->
                JSONObject().put("id", obj.id).put("geometry_kind", "point").put("point", obj.pointJson())
                    .put("duration_s", (distance / speed).coerceAtMost(query.minutes * 60.0)).put("distance_m", distance)
                    .put("origin_offset_m", 0).put("target_offset_m", 0).put("title", obj.title(call.user).take(120))
            }))
            .put("next", next ?: JSONObject.NULL).put("check_token", check).put("checked", delivered)
            .put("origin", origin.json()).put("partial", next != null).put("limited", search.limited)
            .put("osm_data_at", "2025-01-01T00:00:00Z")
    }
    server.route("POST", "routing/reachable/status") { call ->
        val query = reachQuery(call)
        val check = Reachable.checks[call.body.optString("check_token")]
        val holds = check != null && check.user == call.user?.id && check.query == query.key && check.expires > Db.now() &&
            check.points.all { (id, point) -> Objects.all[id]?.let { it.canView(call.user) && it.point == point } == true }
        if (!holds) fail(409, "Результат устарел. Повторите поиск.")
        JSONObject()
    }
}
