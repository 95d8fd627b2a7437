// Stand-in for the app's server: the geo endpoints of API.md §2.8 (devices and their consent flags, feeds
// of live, point and track kind with their points, and the recipient lookup).
package online.elvotro.mapka.standin

import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/** The consent flags of one phone of one user; revision 0 while never written. */
class Device(var revision: Long = 0, var flags: Map<String, Boolean> = emptyMap(), var textVersion: Int = 0)

/** A shared position: live keeps only its newest point, point its snapshot, track its points in time order. */
class Feed(val id: String, val owner: User, val kind: String, val title: String, val expires: Instant) {
    var revision = 1L
    var stopped = false
    var rules: List<Rule> = emptyList()
    var points = mutableListOf<JSONObject>()
    var received: Instant = Db.now()

    fun expired(): Boolean = !Db.now().isBefore(expires)
    fun canView(user: User?): Boolean = owner == user || rules.any { it.matches(user) }
    private fun sinceReceived(): Long = Db.now().toEpochMilli() - received.toEpochMilli()
    fun active(): Boolean = !stopped && !expired() && (kind != "live" || points.isNotEmpty() && sinceReceived() < 180_000)

    fun audience(): String = when {
        rules.isEmpty() -> "только вы"
        rules.any { it.principal.kind == "public" } -> "все, включая гостей"
        else -> rules.joinToString("; ") { rule -> (listOf(rule.principal) + rule.conditions).joinToString(" и ") { it.label() } }
    }

    fun row(user: User?): JSONObject {
        val json = JSONObject().put("id", id).put("title", title).put("kind", kind).put("owner_name", owner.name)
            .put("expires_at", Db.time(expires)).put("active", active()).put("is_owner", owner == user)
            .put("revision", revision)
        val last = points.lastOrNull()
        json.put("stale", last != null && Db.now().toEpochMilli() - last.getLong("time") > 180_000)
        last?.let { json.put("point", JSONObject(it.toString())) }
        if (kind == "live") json.put("valid_for_ms", if (active()) maxOf(0, 180_000 - sinceReceived()) else 0)
        if (owner == user) json.put("audience", audience()).put("grants", JSONArray(rules.map { it.json() }))
        return json
    }
}

object Geo {
    val devices = mutableMapOf<Pair<String, String>, Device>()
    val feeds = linkedMapOf<String, Feed>()
    val flagNames = setOf("own", "create", "point", "live", "record", "upload", "nearby", "zones", "bg_live", "bg_record", "bg_zones", "zone_notifications")

    fun device(user: User, id: String): Device = devices.getOrPut(user.id to id) { Device() }

    /** The device's consent: the revision the phone last saw, and the flag of this kind switched on. */
    fun consent(call: Call, user: User, kind: String) {
        val device = device(user, call.body.optString("device_id"))
        if (call.body.optLong("consent_revision", -1) != device.revision) fail(409, "Настройки геолокации изменились. Повторите.")
        val flag = if (kind == "track") "upload" else kind
        if (device.flags[flag] != true) fail(403, "Этот режим геолокации выключен на устройстве.")
    }

    /** A feed the caller can see; deleted or unknown → 404, expired → 410. */
    fun visible(id: String, user: User?): Feed {
        val feed = feeds[id]?.takeIf { it.canView(user) } ?: fail(404, "Передача не найдена.")
        if (feed.expired()) fail(410, "Срок передачи истёк.")
        return feed
    }

    fun owned(id: String, user: User): Feed = feeds[id]?.takeIf { it.owner == user } ?: fail(404, "Передача не найдена.")

    fun point(json: JSONObject): JSONObject {
        val latitude = json.getDouble("latitude")
        val longitude = json.getDouble("longitude")
        val accuracy = json.getDouble("accuracy")
        if (latitude !in -90.0..90.0 || longitude !in -180.0..180.0 || !(accuracy > 0)) fail(400, "Неверная точка.")
        return JSONObject().put("id", json.getString("id")).put("latitude", latitude).put("longitude", longitude)
            .put("accuracy", accuracy).put("time", json.getLong("time"))
    }
}

fun geoRoutes() {
    val server = StandInServer
    server.route("GET", "geo/devices/{id}") { call ->
        val device = Geo.device(call.auth(), call.param("id"))
        JSONObject().put("device_id", call.param("id")).put("revision", device.revision)
            .put("flags", JSONObject(Geo.flagNames.associateWith { device.flags[it] == true }))
    }
    server.route("PUT", "geo/devices/{id}") { call ->
        val device = Geo.device(call.auth(), call.param("id"))
        checkRevision(call.body.optLong("expected_revision", -1), device.revision)
        val flags = call.body.getJSONObject("flags")
        if (flags.keySet().any { it !in Geo.flagNames }) fail(400, "Неизвестный режим геолокации.")
        device.flags = Geo.flagNames.associateWith { flags.optBoolean(it) }
        device.textVersion = call.body.optInt("text_version")
        device.revision++
        JSONObject().put("revision", device.revision)
    }
    server.route("POST", "geo/feeds") { call ->
        val user = call.auth()
        val body = call.body
        val id = Db.uuid(body.optString("id"))
        val kind = body.optString("kind").takeIf { it in setOf("live", "point", "track") } ?: fail(400, "Неизвестный вид передачи.")
        Geo.feeds[id]?.let { old ->
            if (old.owner != user || old.kind != kind) fail(409, "Идентификатор уже занят.")
            return@route JSONObject().put("feed", old.row(user))
        }
        Geo.consent(call, user, kind)
        if (!body.optBoolean("confirm")) fail(400, "Подтвердите передачу.")
        val title = body.optString("title").trim()
        if (title.isEmpty() || title.length > 80) fail(400, "Название: от 1 до 80 символов.")
        val expires = if (kind == "track") Db.now().plus(30, ChronoUnit.DAYS) else {
            val minutes = body.optInt("minutes").takeIf { it in setOf(15, 60, 480, 1440) } ?: fail(400, "Недопустимый срок.")
            Db.now().plus(minutes.toLong(), ChronoUnit.MINUTES)
        }
        val feed = Feed(id, user, kind, title, expires)
        feed.rules = Rule.parseAll(body.optJSONArray("grants"), null, true, 32)
        if (kind != "track") feed.points += Geo.point(body.getJSONObject("point"))
        Geo.feeds[id] = feed
        JSONObject().put("feed", feed.row(user))
    }
    server.route("POST", "geo/feeds/{id}/points") { call ->
        val user = call.auth()
        val feed = Geo.owned(call.param("id"), user)
        if (feed.stopped || feed.expired()) fail(410, "Передача завершена.")
        Geo.consent(call, user, feed.kind)
        val points = call.body.getJSONArray("points").objects().map(Geo::point)
        if (points.size > 100) fail(400, "Не больше 100 точек за раз.")
        when (feed.kind) {
            "point" -> fail(409, "Разовая точка не принимает новых измерений.")
            "live" -> points.maxByOrNull { it.getLong("time") }?.let { feed.points = mutableListOf(it) }
            else -> {
                val fresh = points.filter { p -> feed.points.none { it.getString("id") == p.getString("id") } }
                if (feed.points.size + fresh.size > 10_000) fail(400, "Не больше 10000 измерений в записи.")
                feed.points = (feed.points + fresh).sortedBy { it.getLong("time") }.toMutableList()
            }
        }
        feed.received = Db.now()
        JSONObject().put("audience", feed.audience())
    }
    server.route("POST", "geo/feeds/{id}") { call ->
        val user = call.auth()
        val feed = Geo.owned(call.param("id"), user)
        if (call.body.has("expected_revision")) checkRevision(call.body.getLong("expected_revision"), feed.revision)
        when (call.body.optString("action")) {
            "stop" -> if (feed.stopped || feed.expired()) fail(410, "Передача уже завершена.") else feed.stopped = true
            "delete" -> Geo.feeds.remove(feed.id)
            "access" -> {
                if (!call.body.optBoolean("confirm")) fail(400, "Подтвердите изменение доступа.")
                feed.rules = Rule.parseAll(call.body.optJSONArray("grants"), null, true, 32)
                feed.revision++
            }
            else -> fail(400, "Неизвестное действие.")
        }
        JSONObject()
    }
    server.route("GET", "geo/feeds") { call ->
        val scope = call.query("scope")
        val user = if (scope == "available") call.user else call.auth()
        val kind = call.query("kind")
        val rows = Geo.feeds.values.filter { feed ->
            when (scope) {
                "available" -> feed.canView(user) && !feed.expired()
                "mine" -> feed.owner == user
                else -> fail(400, "Неизвестный список передач.")
            } && (kind == null || feed.kind == kind) && (call.query("ownership") != "others" || feed.owner != user)
        }
        val (items, next) = page(rows, call.query("after"), 100) { it.id }
        JSONObject().pageOf("feeds", items.map { it.row(user) }, next)
    }
    server.route("GET", "geo/feeds/{id}") { call -> JSONObject().put("feed", Geo.visible(call.param("id"), call.user).row(call.user)) }
    server.route("GET", "geo/feeds/{id}/points") { call ->
        val feed = Geo.visible(call.param("id"), call.user)
        if (feed.owner != call.user && feed.kind != "track") fail(403, "История этой передачи не хранится.")
        val (items, next) = page(feed.points, call.query("after"), 500) { it.getString("id") }
        JSONObject().pageOf("points", items, next)
    }
    server.route("POST", "geo/recipients") { call ->
        call.auth()
        val person = Db.userByEmail(call.body.optString("email")) ?: fail(404, "Пользователь с таким email не найден.")
        JSONObject().put("person", person.person())
    }
}

private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
