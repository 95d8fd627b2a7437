// Stand-in for the app's server: accounts and sessions (API.md §2.2), the set-password page, the map catalog
// and its style (§2.1, §5.1), categories, object types and access options (§2.3).
package online.elvotro.mapka.standin

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

fun accountRoutes() {
    val server = StandInServer
    server.route("GET", "capabilities") { JSONObject().put("self_registration_enabled", Db.selfRegistration) }
    server.route("POST", "register") { call ->
        if (!Db.selfRegistration) fail(403, "Самостоятельная регистрация выключена.")
        val email = call.body.optString("email").trim()
        val name = call.body.optString("display_name").trim()
        if (!Regex("[^@\\s]+@[^@\\s]+").matches(email) || email.length > 254) fail(400, "Укажите email.")
        if (name.isEmpty() || name.length > 80) fail(400, "Имя — от 1 до 80 символов.")
        if (Db.userByEmail(email) == null) {
            val user = User(Db.id(), email, name, false, false, null)
            Db.users[user.id] = user
            Db.issueLink(email)
        }
        JSONObject().put("message", "Письмо со ссылкой для установки пароля отправлено на $email.")
    }
    server.route("POST", "login") { call ->
        val user = Db.userByEmail(call.body.optString("email"))
        if (user == null || !Db.passwordMatches(user, call.body.optString("password"))) fail(401, "Неверный email или пароль.")
        val session = Db.newSession(user, call.body.optString("device_name").take(200))
        JSONObject().put("token", session.token).put("user", user.json())
    }
    server.route("GET", "me") { call -> JSONObject().put("user", call.auth().json()) }
    server.route("GET", "sessions") { call ->
        val user = call.auth()
        JSONObject().put("sessions", JSONArray(Db.sessions.values.filter { it.user == user }.map {
            JSONObject().put("id", it.id).put("device_name", it.device).put("current", it == call.session)
                .put("expires_at", Db.time(it.expires))
        }))
    }
    server.route("DELETE", "sessions/{id}") { call ->
        val session = Db.sessions[call.param("id")]?.takeIf { it.user == call.auth() } ?: fail(404, "Сеанс не найден.")
        Db.sessions.remove(session.id)
        JSONObject()
    }
    server.route("POST", "sessions/revoke-others") { call ->
        Db.endSessions(call.auth(), keep = call.session)
        JSONObject()
    }
    server.route("POST", "password") { call ->
        val user = call.auth()
        if (!Db.passwordMatches(user, call.body.optString("current_password"))) fail(403, "Текущий пароль указан неверно.")
        val next = call.body.optString("new_password")
        if (next.length !in 12..128) fail(400, "Новый пароль — от 12 до 128 символов.")
        user.passwordHash = Db.hash(next)
        Db.endSessions(user)
        val session = Db.newSession(user, call.session!!.device)
        JSONObject().put("token", session.token).put("user", user.json())
    }
    server.route("POST", "logout") { call ->
        call.auth()
        Db.sessions.remove(call.session!!.id)
        JSONObject()
    }
    server.route("POST", "logout-all") { call ->
        Db.endSessions(call.auth())
        JSONObject()
    }
    server.page("map.example/account/set-password", ::setPasswordPage)
    server.route("GET", "object-categories") {
        JSONObject().put("categories", JSONArray(Db.categories.sortedBy { it.name }.map { it.json() }))
    }
    server.route("GET", "object-types") { call ->
        val kind = call.query("geometry_kind")
        JSONObject().put("types", JSONArray(Db.types.filter { kind == null || it.kind == kind }.map { it.json() }))
    }
    server.route("GET", "access-options") { call ->
        val user = call.auth()
        val groups = Db.groups.values.filter { it.active(user) }
        JSONObject()
            .put("groups", JSONArray(groups.map { JSONObject().put("id", it.id).put("name", it.name).put("can_create", it.canCreate(user)) }))
            .put("definitions", JSONArray(Db.definitions.values.filter { d -> d.active && (d.groupId == null || groups.any { it.id == d.groupId }) }.map {
                JSONObject().put("id", it.id).put("name", it.name).put("kind", it.kind).put("group_id", it.groupId ?: JSONObject.NULL)
            }))
    }
}

/** GET shows the form; POST sets the password, marks the email verified, uses up the link and ends all sessions. */
private fun setPasswordPage(exchange: HttpExchange) {
    val token = exchange.requestURI.rawQuery.orEmpty().substringAfter("token=", "").substringBefore('&')
    val html = Db.locked {
        val link = Db.links[token]?.takeIf { it.second > Db.now() } ?: return@locked "<p>Ссылка недействительна.</p>"
        if (exchange.requestMethod != "POST") return@locked "<form method=\"post\"><input type=\"password\" name=\"password\"><button>Сохранить пароль</button></form>"
        val password = URLDecoder.decode(exchange.requestBody.readBytes().toString(Charsets.UTF_8).substringAfter("password=", ""), "UTF-8")
        if (password.length !in 12..128) return@locked "<p>Пароль — от 12 до 128 символов.</p>"
        val user = Db.userByEmail(link.first) ?: return@locked "<p>Ссылка недействительна.</p>"
        user.passwordHash = Db.hash(password)
        user.emailVerified = true
        Db.links.remove(token)
        Db.endSessions(user)
        "<p>Пароль сохранён. Войдите в приложении.</p>"
    }
    StandInServer.send(exchange, 200, "<!doctype html><meta charset=\"utf-8\">$html".toByteArray(), "text/html; charset=utf-8")
}

const val CATALOG_STYLE = "https://catalog.example/styles/mapka.json"

fun catalogRoutes() {
    val catalog = JSONObject()
        .put("version", "standin-1")
        .put("osm_data_at", "2025-01-01T00:00:00Z")
        .put("style", CATALOG_STYLE)
        .put("bounds", JSONArray(listOf(29.40, 59.60, 30.80, 60.20)))
        .put("center", JSONArray(listOf(30.3158, 59.9391)))
        .put("places", JSONArray(listOf(
            place("Центр", 13, 30.3158, 59.9391),
            place("Петергоф", 14, 29.9086, 59.8850),
            place("Кронштадт", 13, 29.7760, 59.9960),
        )))
    val style = JSONObject().put("version", 8).put("name", "Mapka stand-in")
        .put("glyphs", "https://catalog.example/fonts/{fontstack}/{range}.pbf")
        .put("sources", JSONObject())
        .put("layers", JSONArray().put(JSONObject().put("id", "background").put("type", "background")
            .put("paint", JSONObject().put("background-color", "#f4f1e8"))))
    StandInServer.page("catalog.example/map-info.json") { StandInServer.send(it, 200, catalog) }
    StandInServer.page("catalog.example/styles/mapka.json") { StandInServer.send(it, 200, style) }
}

private fun place(label: String, zoom: Int, lon: Double, lat: Double) =
    JSONObject().put("label", label).put("zoom", zoom).put("center", JSONArray(listOf(lon, lat)))
