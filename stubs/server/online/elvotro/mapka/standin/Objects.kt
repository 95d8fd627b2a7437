// Stand-in for the app's server: the object endpoints of API.md §2.4 (list, detail, create, edit, delete,
// access, recipients, and the same card under collections/{cid}/objects/{id}), reverse geocoding (§2.10),
// and the seed objects and address table of §5.5.
package online.elvotro.mapka.standin

import org.json.JSONArray
import org.json.JSONObject

fun objectRoutes() {
    val server = StandInServer
    server.route("GET", "objects") { call -> objectList(call, Objects.all.values) }
    for (path in listOf("objects/{id}", "collections/{cid}/objects/{id}")) {
        server.route("GET", path) { call -> JSONObject().put("object", target(call).detail(call.user)) }
        server.route("PATCH", path) { call -> JSONObject().put("object", patch(call)) }
        server.route("DELETE", path) { call ->
            val user = call.auth()
            val obj = target(call)
            if (obj.kind == "event") fail(409, "Событие изменяется в календаре.")
            if (!obj.isOwner(user) || obj.owner.archived()) fail(403, "Удалить объект может только владелец.")
            checkRevision(call.body.optLong("expected_revision", -1), obj.revision)
            Objects.all.remove(obj.id)
            Objects.deleteHooks.forEach { it(obj) }
            JSONObject()
        }
    }
    server.route("POST", "objects") { call -> JSONObject().put("object", create(call)) }
    server.route("GET", "objects/{id}/access") { call ->
        val obj = managed(call)
        JSONObject().put("object", obj.detail(call.user)).put("access", accessJson(obj, call.user))
    }
    server.route("PUT", "objects/{id}/access") { call -> putAccess(call, managed(call)) }
    server.route("POST", "objects/{id}/recipients") { call ->
        managed(call)
        val person = Db.userByEmail(call.body.optString("email")) ?: fail(400, "Пользователь с таким email не найден.")
        JSONObject().put("person", person.person())
    }
    server.route("POST", "geocoding/reverse") { call -> reverse(call.body.getDouble("lat"), call.body.getDouble("lon")) }
    seedObjects()
}

/** A string member, or null when absent, JSON null or empty. */
private fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key).ifEmpty { null }

/** The object named by the path, visible to the caller; on the collection path the link must exist too. */
private fun target(call: Call): Obj {
    val id = Db.uuid(call.param("id"), 404)
    val obj = Objects.visible(id, call.user)
    call.params["cid"]?.let { if (!Objects.linked(Db.uuid(it, 404), id, call.user)) fail(404, "Объект не найден.") }
    return obj
}

private fun managed(call: Call): Obj {
    val user = call.auth()
    return target(call).also { if (!it.canManage(user)) fail(403, "Нет права управлять доступом.") }
}

/** The point a list filters by: the object's own, or a route's first point. */
private fun Obj.anchor(): Pair<Double, Double>? = point ?: route?.optJSONArray("points")?.optJSONObject(0)
    ?.let { it.getDouble("latitude") to it.getDouble("longitude") }

/**
 * Lists the [candidates] the caller can see, filtered by the query of API.md §2.4 (bbox, scope, group_id,
 * geometry_kind, ownership, categories), ordered by title then id, 100 a page. Also used for the
 * objects of a collection.
 */
fun objectList(call: Call, candidates: Collection<Obj>): JSONObject {
    val user = call.user
    val box = call.query("bbox")?.let { raw ->
        val n = raw.split(",").map { it.toDoubleOrNull() ?: fail(400, "Неверная область карты.") }
        if (n.size != 4 || n[0] < -180 || n[2] > 180 || n[1] < -85 || n[3] > 85 || n[0] >= n[2] || n[1] >= n[3]) fail(400, "Неверная область карты.")
        n
    }
    val group = if (call.query("scope") == "group") {
        val id = call.query("group_id").orEmpty()
        Db.groups[id]?.takeIf { it.active(user) } ?: fail(403, "Группа недоступна.")
    } else null
    val ownership = call.query("ownership") ?: "all"
    if (ownership !in setOf("all", "mine", "others")) fail(400, "Неверный фильтр владельца.")
    val categories = call.query("categories")?.split(",")?.toSet()
    if (categories != null && categories.size > 100) fail(400, "Можно выбрать не более 100 категорий.")
    val kind = call.query("geometry_kind")
    val rows = candidates.filter { obj ->
        val at = obj.anchor()
        obj.canView(user) &&
            (box == null || at != null && at.second >= box[0] && at.first >= box[1] && at.second <= box[2] && at.first <= box[3]) &&
            when (call.query("scope")) {
                "mine" -> user != null && (obj.owner.isPersonal(user) || obj.creator == user.id)
                "shared" -> !obj.isOwner(user)
                "group" -> obj.owner.group == group!!.id
                else -> true
            } &&
            (kind == null || obj.kind == kind) &&
            (ownership == "all" || obj.owner.isPersonal(user) == (ownership == "mine")) &&
            (categories == null || (obj.category ?: "none") in categories)
    }.sortedWith(compareBy<Obj>({ it.title(user) }, { it.id }))
    val (items, next) = page(rows, call.query("after"), 100) { it.id }
    return JSONObject().pageOf("objects", items.map { it.row(user) }, next)
}

private fun create(call: Call): JSONObject {
    val user = call.auth()
    if (!user.emailVerified) fail(403, "Подтвердите email, чтобы создавать объекты.")
    val body = call.body
    val id = Db.uuid(body.text("id"))
    Objects.all[id]?.let { if (it.creator == user.id && it.kind == "point") return it.detail(user) else fail(409, "Идентификатор уже занят.") }
    val type = Db.types.firstOrNull { it.id == body.text("type_id") && it.kind == "point" } ?: fail(400, "Тип объекта не найден.")
    if (body.optInt("type_version") != type.version) fail(409, "Тип объекта изменился. Загрузите актуальную версию.")
    val obj = Obj(id, type, Owner.of(user, body.text("owner_group_id")), user.id)
    obj.point = point(body) ?: fail(400, "Укажите место объекта.")
    obj.category = category(body.text("category_id"), null)
    values(obj, body.optJSONObject("values") ?: JSONObject(), user)
    address(obj, body)
    Objects.all[id] = obj
    return obj.detail(user)
}

private fun patch(call: Call): JSONObject {
    val user = call.auth()
    val obj = target(call)
    val body = call.body
    if (obj.kind == "event") fail(409, "Событие изменяется в календаре.")
    if (!obj.canEdit(user)) fail(403, "Нет права изменять объект.")
    checkRevision(body.optLong("expected_revision", -1), obj.revision)
    if (obj.kind != "route") point(body)?.let { obj.point = it }
    if (body.has("category_id")) obj.category = category(body.text("category_id"), obj.category)
    values(obj, body.optJSONObject("values") ?: JSONObject(), user)
    address(obj, body)
    obj.revision++
    obj.updatedAt = Db.time(Db.now())
    return obj.detail(user)
}

private fun point(body: JSONObject): Pair<Double, Double>? = body.optJSONObject("point")?.let {
    val lat = it.getDouble("latitude")
    val lon = it.getDouble("longitude")
    if (!lat.isFinite() || !lon.isFinite() || lat !in -85.0..85.0 || lon !in -180.0..180.0) fail(400, "Неверные координаты.")
    lat to lon
}

/** An active category, or the record's current one (which may be archived). */
internal fun category(id: String?, current: String?): String? {
    if (id == null || id == current) return id
    val found = Db.categories.firstOrNull { it.id == id } ?: fail(400, "Категория не найдена.")
    if (!found.active) fail(400, "Категория в архиве.")
    return id
}

/** Merges values key by key (null or "" clears); checks kind, options, length and the caller's field rights. */
internal fun values(obj: Obj, values: JSONObject, user: User) {
    for (key in values.keys()) {
        val field = obj.type.fields.firstOrNull { it.key == key } ?: fail(400, "Неизвестное поле «$key».")
        val raw = values.opt(key)
        val value: Any? = when {
            raw == null || raw == JSONObject.NULL || raw == "" -> null
            field.kind == "text" && raw is String && raw.length <= (field.maxLength ?: 4000) -> raw
            field.kind == "number" -> (raw as? Number) ?: (raw as? String)?.toDoubleOrNull()
            field.kind == "boolean" && raw is Boolean -> raw
            field.kind == "choice" && raw is String && raw in field.options.orEmpty() -> raw
            field.kind == "date" && raw is String && runCatching { java.time.LocalDate.parse(raw) }.isSuccess -> raw
            else -> fail(400, "Неверное значение поля «${field.label}».")
        }
        if (raw != null && raw != JSONObject.NULL && raw != "" && value == null) fail(400, "Неверное значение поля «${field.label}».")
        if (value == obj.values.opt(key)) continue
        if (!obj.canEditField(field, user)) fail(400, "Нельзя изменить поле «${field.label}».")
        if (value == null) obj.values.remove(key) else obj.values.put(key, value)
    }
    obj.type.fields.firstOrNull { it.required && obj.values.optString(it.key).isBlank() }
        ?.let { fail(400, "Заполните поле «${it.label}».") }
}

private val addressKeys = setOf("text", "components", "source", "detail_level", "gar_id", "landmark", "manually_edited",
    "source_point", "osm_data_at", "osm_type", "osm_id")

private fun JSONObject.protectedAddress() = optBoolean("manually_edited") || optString("source") == "manual" || optString("landmark").isNotBlank()

/**
 * Stores the address as sent (null removes it). A protected stored address (manual, or with a landmark) is
 * replaced by a different unprotected one, e.g. a lookup result, only with confirm_address_replace (else
 * 409); the user's own manual edits and removals need no confirmation.
 */
private fun address(obj: Obj, body: JSONObject) {
    if (!body.has("address")) return
    val next = body.optJSONObject("address")
    if (next != null) {
        if (next.keys().asSequence().any { it !in addressKeys } || next.optString("text").length > 2000 ||
            next.optString("landmark").length > 500 || next.optString("source", "manual") !in setOf("osm_nominatim", "manual")
        ) fail(400, "Неверный адрес.")
        val stored = obj.address
        if (stored != null && stored.protectedAddress() && !next.protectedAddress() && stored.toString() != next.toString() &&
            !body.optBoolean("confirm_address_replace")
        ) fail(409, "Адрес изменён вручную. Подтвердите замену.")
    }
    obj.address = next
}

private fun accessJson(obj: Obj, user: User?): JSONObject = JSONObject()
    .put("revision", obj.accessRevision)
    .put("can_delegate", obj.isOwner(user))
    .put("fields", JSONArray(obj.type.fields.map {
        JSONObject().put("key", it.key).put("label", it.label).put("max_read", it.maxRead).put("max_edit", it.maxEdit)
    }))
    .put("grants", JSONArray(obj.rules.map { it.json() }))
    .put("people", Rule.people(obj.rules))
    .put("field_access", JSONObject().apply {
        obj.fieldAccess.forEach { (key, mode) -> put(key, JSONObject().put("read", mode.first).put("edit", mode.second)) }
    })

/** Validates the new rules and field levels as ObjectAccessDraft does, then replaces them. */
private fun putAccess(call: Call, obj: Obj): JSONObject {
    val user = call.auth()
    val body = call.body
    checkRevision(body.optLong("expected_revision", -1), obj.accessRevision)
    val modes = LinkedHashMap(obj.fieldAccess)
    val levels = body.optJSONObject("field_access") ?: JSONObject()
    for (key in levels.keys()) {
        val field = obj.type.fields.firstOrNull { it.key == key } ?: fail(400, "Неизвестное поле «$key».")
        val level = levels.getJSONObject(key)
        val read = level.optString("read")
        val edit = level.optString("edit")
        if (read !in setOf("owner", "inherit", "custom") || edit !in setOf("owner", "inherit", "custom") ||
            (field.maxRead == "owner" || read == "owner") && edit != "owner" || field.maxRead == "owner" && read != "owner" ||
            field.maxEdit == "owner" && edit != "owner"
        ) fail(400, "Неверный режим поля «${field.label}».")
        modes[key] = read to edit
    }
    val rules = Rule.parseAll(body.optJSONArray("grants"), setOf("view", "edit", "manage"), publicAllowed = true)
    for (rule in rules) {
        if (rule.action == "manage" && rule.field.isNotEmpty()) fail(400, "Управление доступом назначается только для объекта целиком.")
        if (rule.field.isEmpty()) continue
        val field = obj.type.fields.firstOrNull { it.key == rule.field } ?: fail(400, "Неизвестное поле «${rule.field}».")
        val capped = field.maxRead == "owner" || rule.action != "view" && field.maxEdit == "owner"
        val mode = modes[field.key]!!.let { if (rule.action == "view") it.first else it.second }
        if (capped || mode != "custom") fail(400, "Для поля «${field.label}» не включены отдельные правила.")
        if (rule.principal.kind == "public" && field.maxRead != "public") fail(400, "Поле «${field.label}» нельзя открыть публично.")
    }
    fun managers(list: List<Rule>) = list.filter { it.action == "manage" }.map { it.json().toString() }.toSet()
    if (!obj.isOwner(user) && managers(rules) != managers(obj.rules)) fail(400, "Управляющих доступом назначает только владелец объекта.")
    obj.rules = rules
    obj.fieldAccess.putAll(modes)
    obj.accessRevision++
    return JSONObject().put("object", obj.detail(user)).put("access", accessJson(obj, user))
}

/** One entry of the seeded address table: a point and what the lookup says about it. */
private class Place(val latitude: Double, val longitude: Double, val name: String, val road: String, val house: String, val osmId: Long)

private val places = listOf(
    Place(59.934300, 30.335100, "Невский проспект, 25, Санкт-Петербург", "Невский проспект", "25", 101),
    Place(59.939800, 30.314600, "Дворцовая площадь, 2, Санкт-Петербург", "Дворцовая площадь", "2", 102),
    Place(59.950000, 30.316600, "Петропавловская крепость, 3, Санкт-Петербург", "Петропавловская крепость", "3", 103),
    Place(59.885000, 29.908600, "Разводная улица, 2, Петергоф", "Разводная улица", "2", 104),
    Place(59.996000, 29.776000, "Якорная площадь, 1, Кронштадт", "Якорная площадь", "1", 105),
    Place(59.931100, 30.360900, "Невский проспект, 90, Санкт-Петербург", "Невский проспект", "90", 106),
    Place(59.939100, 30.315800, "Дворцовая набережная, 10, Санкт-Петербург", "Дворцовая набережная", "10", 107),
)

private fun meters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = Math.sin(dLat / 2).let { it * it } + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2).let { it * it }
    return 6_371_000 * 2 * Math.asin(Math.sqrt(a))
}

/** The nearest address within 150 m: the seeded table plus the addresses of public objects. */
private fun reverse(lat: Double, lon: Double): JSONObject {
    val seeded = places.map { p ->
        (p.latitude to p.longitude) to JSONObject().put("display_name", p.name).put("detail_level", "house")
            .put("address", JSONObject().put("road", p.road).put("house_number", p.house).put("city", p.name.substringAfterLast(", ")))
            .put("osm_type", "node").put("osm_id", p.osmId)
    }
    val public = Objects.all.values.filter { it.canView(null) && it.point != null && !it.address?.optString("text").isNullOrBlank() }.map { obj ->
        val address = obj.address!!
        obj.point!! to JSONObject().put("display_name", address.getString("text"))
            .put("detail_level", address.optString("detail_level", "house")).put("address", address.optJSONObject("components") ?: JSONObject())
    }
    val nearest = (seeded + public).map { it to meters(lat, lon, it.first.first, it.first.second) }
        .filter { it.second <= 150 }.minByOrNull { it.second }?.first
    return JSONObject().put("found", nearest != null).put("osm_data_at", "2025-01-01T00:00:00Z")
        .apply { nearest?.let { put("suggestion", it.second) } }
}

/** About six public places of type Место owned by the admin, each with a manual address and a public view rule. */
private fun seedObjects() {
    val admin = Db.userByEmail("admin@map.example")!!
    val type = Db.types.first { it.kind == "point" }
    listOf(
        "Колоннада собора" to "36ab0c07-96b9-4847-891d-3739f3e27bb9",
        "Дворцовая площадь" to "36ab0c07-96b9-4847-891d-3739f3e27bb9",
        "Крепостной сквер" to "7fbc0559-8213-4863-b674-185748d3aba4",
        "Нижний парк" to "7fbc0559-8213-4863-b674-185748d3aba4",
        "Морской музей" to "096b6f85-bf86-46d8-bd17-36a843d4af84",
        "Кафе у моста" to "69f2fcdb-066e-4664-a824-6793a80f12ec",
    ).forEachIndexed { index, (title, category) ->
        val place = places[index]
        val obj = Obj(java.util.UUID.nameUUIDFromBytes("seed-object-$index".toByteArray()).toString(), type, Owner(admin.id, null), admin.id)
        obj.point = place.latitude to place.longitude
        obj.category = category
        obj.values.put("title", title).put("accessible", index % 2 == 0)
        obj.address = JSONObject().put("text", place.name).put("components", JSONObject()).put("source", "manual")
            .put("detail_level", "house").put("landmark", "").put("manually_edited", true)
            .put("source_point", JSONObject().put("latitude", place.latitude).put("longitude", place.longitude))
        obj.rules = listOf(Rule(Principal("public", null, ""), "view", "", emptyList()))
        Objects.all[obj.id] = obj
    }
}
