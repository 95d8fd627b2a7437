// Stand-in for the app's server: the routing endpoints of API.md §2.9 (itinerary, optimize, saved routes
// and their status). A straight line through the points stands in for a routing engine.
package online.elvotro.mapka.standin

import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/** A resolved route point; object and collection are set when it was sent as an object reference. */
class RoutePlace(val latitude: Double, val longitude: Double, val objectId: String? = null, val collectionId: String? = null) {
    fun json(): JSONObject = JSONObject().put("latitude", latitude).put("longitude", longitude)
    fun entry(): JSONObject = JSONObject().apply { objectId?.let { put("object_id", it) }; collectionId?.let { put("collection_id", it) } }
}

/** What a save token stands for: the route as a saved object keeps it, for whom it was issued, until when. */
class RouteGrant(val user: String?, val route: JSONObject, val expires: Instant)

object Routing {
    val grants = mutableMapOf<String, RouteGrant>()
    /** Metres per second: on foot 5 km/h, bicycle 15 km/h, car 40 km/h. */
    val speeds = mapOf("pedestrian" to 5 / 3.6, "bicycle" to 15 / 3.6, "auto" to 40 / 3.6)
    private const val OSM_DATA_AT = "2025-01-01T00:00:00Z"

    fun meters(a: RoutePlace, b: RoutePlace): Double {
        val h = sin(Math.toRadians(b.latitude - a.latitude) / 2).pow(2) +
            cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) * sin(Math.toRadians(b.longitude - a.longitude) / 2).pow(2)
        return 2 * 6_371_000 * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    fun length(places: List<RoutePlace>): Double = places.zipWithNext { a, b -> meters(a, b) }.sum()

    /** The mode and its options as the client builds them (routingOptions): unknown or foreign keys are 400. */
    fun options(mode: String, options: JSONObject?): JSONObject {
        if (mode !in speeds) fail(400, "Неизвестный способ передвижения.")
        val value = options ?: fail(400, "Не переданы параметры маршрута.")
        val scopes = mapOf("avoid_ferries" to null, "avoid_tolls" to "auto", "bicycle_type" to "bicycle",
            "prefer_quiet_roads" to "bicycle", "prefer_smooth_surface" to "bicycle")
        for (key in value.keys()) {
            if (key !in scopes || scopes[key].let { it != null && it != mode }) fail(400, "Параметр «$key» не подходит к способу передвижения.")
            val item = value.get(key)
            if (if (key == "bicycle_type") item !in setOf("hybrid", "road", "mountain") else item !is Boolean) fail(400, "Неверный параметр «$key».")
        }
        return value
    }

    /** A point as sent: coordinates, or an object the caller can see (on the collection path when one is named). */
    fun resolve(json: JSONObject, user: User?): RoutePlace {
        if (json.has("object_id")) {
            val id = Db.uuid(json.getString("object_id"), 404)
            val obj = Objects.visible(id, user)
            val collection = json.optString("collection_id").takeIf { it.isNotEmpty() }
            if (collection != null && !Objects.linked(Db.uuid(collection, 404), id, user)) fail(404, "Объект не найден.")
            val (lat, lon) = obj.point ?: fail(400, "У объекта нет точки на карте.")
            return RoutePlace(lat, lon, id, collection)
        }
        val lat = json.optDouble("latitude")
        val lon = json.optDouble("longitude")
        if (!(lat in -85.0..85.0 && lon in -180.0..180.0)) fail(400, "Неверные координаты точки.")
        return RoutePlace(lat, lon)
    }

    /** The straight-line route through [places] as RouteResult, with the echo and a fresh save token. */
    fun itinerary(places: List<RoutePlace>, mode: String, options: JSONObject, requestId: String, user: User?): JSONObject {
        val coordinates = JSONArray(places.map { JSONArray().put(it.longitude).put(it.latitude) })
        val legs = places.zipWithNext().mapIndexed { index, (a, b) ->
            val distance = meters(a, b)
            val target = if (index == places.size - 2) "к финишу" else "к точке ${index + 1}"
            JSONObject().put("begin_shape_index", index).put("end_shape_index", index + 1).put("distance_m", distance)
                .put("maneuvers", JSONArray().put(JSONObject().put("begin_shape_index", index)
                    .put("instruction", "Двигайтесь по прямой $target").put("distance_m", distance)))
        }
        val distance = length(places)
        val route = JSONObject()
            .put("geometry", JSONObject().put("type", "LineString").put("coordinates", coordinates))
            .put("snapped_points", JSONArray(places.map { it.json().put("offset_m", 0) }))
            .put("legs", JSONArray(legs))
            .put("distance_m", distance)
            .put("duration_s", distance / speeds.getValue(mode))
            .put("warnings", JSONArray().put(JSONObject().put("message", "Расчёт по прямой: дороги не учитываются.")))
            .put("graph_version", "straight-line")
            .put("osm_data_at", OSM_DATA_AT)
            .put("calculated_at", Db.time(Db.now()))
            .put("points", JSONArray(places.map { it.json() }))
            .put("entries", JSONArray(places.map { it.entry() }))
            .put("mode", mode)
            .put("options", options)
        val token = Db.token()
        grants[token] = RouteGrant(user?.id, JSONObject(route.toString()), Db.now().plus(60, ChronoUnit.MINUTES))
        return route.put("request_id", requestId).put("save_token", token)
    }

    /** The places of an itinerary or optimize body, 2 to 10 of them. */
    fun places(body: JSONObject, user: User?): List<RoutePlace> {
        val points = body.optJSONArray("points") ?: fail(400, "Не переданы точки маршрута.")
        if (points.length() !in 2..10) fail(400, "Маршрут строится через 2–10 точек.")
        return (0 until points.length()).map { resolve(points.getJSONObject(it), user) }
    }

    /** The route a token stands for, when it is known, unexpired and was issued to [user]. */
    fun granted(token: String, user: User): JSONObject =
        grants[token]?.takeIf { it.user == user.id && it.expires > Db.now() }?.route
            ?: fail(409, "Расчёт устарел. Пересчитайте маршрут.")

    /** Every order of [inner], the given order first. */
    fun orders(inner: List<Int>): List<List<Int>> =
        if (inner.isEmpty()) listOf(emptyList()) else inner.flatMap { first -> orders(inner - first).map { listOf(first) + it } }
}

fun routingRoutes() {
    val server = StandInServer
    server.route("POST", "routing/itinerary") { call ->
        val mode = call.body.optString("mode")
        val options = Routing.options(mode, call.body.optJSONObject("options"))
        Routing.itinerary(Routing.places(call.body, call.user), mode, options, call.body.optString("request_id"), call.user)
    }
    server.route("POST", "routing/optimize") { call ->
        val mode = call.body.optString("mode")
        val options = Routing.options(mode, call.body.optJSONObject("options"))
        val places = Routing.places(call.body, call.user)
        if (places.size < 4) fail(400, "Порядок подбирается для 4–10 точек.")
        // Ties keep the earlier order, and the given order comes first.
        val order = Routing.orders((1 until places.size - 1).toList()).map { listOf(0) + it + places.lastIndex }
            .minBy { order -> Routing.length(order.map(places::get)) }
        val requestId = call.body.optString("request_id")
        val original = Routing.length(places)
        JSONObject().put("request_id", requestId).put("order", JSONArray(order))
            .put("original", JSONObject().put("distance_m", original).put("duration_s", original / Routing.speeds.getValue(mode)))
            .put("proposed", Routing.itinerary(order.map(places::get), mode, options, requestId, call.user))
    }
    server.route("POST", "routing/saved") { call ->
        val user = call.auth()
        if (!user.emailVerified) fail(403, "Подтвердите email, чтобы сохранять маршруты.")
        val body = call.body
        val id = Db.uuid(body.optString("id"))
        Objects.all[id]?.let { if (it.creator == user.id && it.kind == "route") return@route JSONObject().put("object", it.detail(user)) else fail(409, "Идентификатор уже занят.") }
        val route = Routing.granted(body.optString("save_token"), user)
        val type = Db.types.firstOrNull { it.id == body.optString("type_id") && it.kind == "route" } ?: fail(400, "Тип маршрута не найден.")
        if (body.optInt("type_version") != type.version) fail(409, "Тип объекта изменился. Загрузите актуальную версию.")
        val obj = Obj(id, type, Owner.of(user, body.optString("owner_group_id").ifEmpty { null }), user.id)
        obj.category = category(if (body.isNull("category_id")) null else body.optString("category_id"), null)
        values(obj, body.optJSONObject("values") ?: JSONObject(), user)
        obj.route = route
        obj.point = route.getJSONArray("points").getJSONObject(0).let { it.getDouble("latitude") to it.getDouble("longitude") }
        Objects.all[id] = obj
        JSONObject().put("object", obj.detail(user))
    }
    server.route("PATCH", "routing/saved/{id}") { call ->
        val user = call.auth()
        val obj = savedRoute(call)
        val body = call.body
        if (!obj.canEdit(user)) fail(403, "Нет права изменять маршрут.")
        checkRevision(body.optLong("expected_revision", -1), obj.routeRevision)
        val route = Routing.granted(body.optString("save_token"), user)
        if (body.has("category_id")) obj.category = category(if (body.isNull("category_id")) null else body.optString("category_id"), obj.category)
        values(obj, body.optJSONObject("values") ?: JSONObject(), user)
        obj.route = route
        obj.point = route.getJSONArray("points").getJSONObject(0).let { it.getDouble("latitude") to it.getDouble("longitude") }
        obj.routeRevision++
        obj.revision++
        obj.updatedAt = Db.time(Db.now())
        JSONObject().put("object", obj.detail(user))
    }
    server.route("GET", "routing/saved/{id}/status") { call ->
        val obj = savedRoute(call)
        JSONObject().put("object", JSONObject().put("id", obj.id).put("route_revision", obj.routeRevision))
    }
}

/** The saved route of the path, visible to the caller (through the collection of ?collection_id= when given). */
private fun savedRoute(call: Call): Obj {
    val id = Db.uuid(call.param("id"), 404)
    val obj = Objects.visible(id, call.user).takeIf { it.kind == "route" } ?: fail(404, "Маршрут не найден.")
    call.query("collection_id")?.let { if (!Objects.linked(Db.uuid(it, 404), id, call.user)) fail(404, "Маршрут не найден.") }
    return obj
}
