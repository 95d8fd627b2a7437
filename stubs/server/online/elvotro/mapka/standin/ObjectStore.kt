// Stand-in for the app's server: the object record of API.md §2.4 (points, routes and events are all
// objects), its rights under the access model of §1.10, and its list row and detail replies.
package online.elvotro.mapka.standin

import org.json.JSONArray
import org.json.JSONObject

class Obj(val id: String, val type: ObjectType, val owner: Owner, val creator: String) {
    var revision = 1L
    var accessRevision = 1L
    var category: String? = null
    var point: Pair<Double, Double>? = null
    var values = JSONObject()
    var address: JSONObject? = null
    var rules: List<Rule> = emptyList()
    /** Per field: read and edit mode, each owner, inherit or custom. */
    val fieldAccess = linkedMapOf<String, Pair<String, String>>()
    val createdAt: String = Db.time(Db.now())
    var updatedAt: String = createdAt
    /** Route objects: the saved route (RouteResult plus points, entries, mode, options) and its revision. */
    var route: JSONObject? = null
    var routeRevision = 1L
    val kind: String get() = type.kind

    init {
        type.fields.forEach { fieldAccess[it.key] = if (it.maxRead == "owner" || it.maxEdit == "owner") "owner" to "owner" else "inherit" to "inherit" }
    }

    fun isOwner(user: User?): Boolean = owner.isOwner(user)
    private fun ruleAllows(user: User?, actions: Set<String>, field: String = "", publicToo: Boolean = true): Boolean =
        !owner.archived() && rules.any { it.field == field && it.action in actions && (publicToo || it.principal.kind != "public") && it.matches(user) }

    /** The owner keeps read in an archived group; members and rules (public ones too) are suspended there. */
    fun canView(user: User?): Boolean = isOwner(user) || (!owner.archived() && owner.member(user)) ||
        ruleAllows(user, setOf("view", "edit", "manage")) || Objects.viewHooks.any { it(this, user) }

    fun canEdit(user: User?): Boolean = !owner.archived() &&
        (isOwner(user) || owner.groupRecord?.canCreate(user) == true || ruleAllows(user, setOf("edit")))

    fun canManage(user: User?): Boolean = !owner.archived() && (isOwner(user) || ruleAllows(user, setOf("manage")))

    /** A field cap of people leaves out access that only a public rule gives. */
    fun canRead(field: Field, user: User?): Boolean {
        if (isOwner(user)) return true
        if (field.maxRead == "owner") return false
        val people = field.maxRead == "people"
        return when (fieldAccess[field.key]?.first) {
            "inherit" -> if (people) user != null && (owner.member(user) || ruleAllows(user, setOf("view", "edit", "manage"), publicToo = false)) else canView(user)
            "custom" -> ruleAllows(user, setOf("view", "edit"), field.key, publicToo = !people)
            else -> false
        }
    }

    fun canEditField(field: Field, user: User?): Boolean {
        if (owner.archived()) return false
        if (isOwner(user)) return true
        if (field.maxEdit == "owner") return false
        return when (fieldAccess[field.key]?.second) {
            "inherit" -> canEdit(user)
            "custom" -> ruleAllows(user, setOf("edit"), field.key, publicToo = false)
            else -> false
        }
    }

    fun title(user: User?): String = type.fields.firstOrNull { it.key == "title" }?.takeIf { canRead(it, user) }
        ?.let { values.optString("title").takeIf(String::isNotBlank) } ?: type.name

    fun pointJson(): Any = point?.let { JSONObject().put("latitude", it.first).put("longitude", it.second) } ?: JSONObject.NULL

    fun row(user: User?): JSONObject = owner.putInto(JSONObject(), user).put("id", id).put("title", title(user))
        .put("type_name", type.name).put("geometry_kind", kind).put("point", pointJson())
        .put("category", Db.categories.firstOrNull { it.id == category }?.json() ?: JSONObject.NULL)

    /** The caller's view: readable fields and values only; an address made for another point is hidden from readers. */
    fun detail(user: User?): JSONObject {
        val readable = type.fields.filter { canRead(it, user) }
        val shownValues = JSONObject().apply { readable.forEach { if (values.has(it.key)) put(it.key, values.get(it.key)) } }
        val shownAddress = address?.let { value ->
            val source = value.optJSONObject("source_point")
            val moved = point != null && source != null &&
                (round6(source.optDouble("latitude")) != round6(point!!.first) || round6(source.optDouble("longitude")) != round6(point!!.second))
            if (!moved) JSONObject(value.toString()) else if (canEdit(user)) JSONObject(value.toString()).put("needs_review", true) else null
        }
        return row(user).put("revision", revision).put("type_id", type.id).put("type_version", type.version)
            .put("permissions", JSONObject().put("edit", canEdit(user)).put("manage_access", canManage(user)).put("delete", isOwner(user) && !owner.archived()))
            .put("public_allowed", true)
            .put("fields", JSONArray(readable.map { it.json().put("editable", canEditField(it, user)) }))
            .put("values", shownValues)
            .put("address", shownAddress ?: JSONObject.NULL)
            .put("created_at", createdAt).put("updated_at", updatedAt)
            .apply { if (kind == "route") put("route_revision", routeRevision).put("route", route ?: JSONObject.NULL) }
    }

    private fun round6(value: Double) = Math.rint(value * 1e6) / 1e6
}

object Objects {
    val all = linkedMapOf<String, Obj>()
    /** Extra view rights of other parts (e.g. published events, registrations). */
    val viewHooks = mutableListOf<(Obj, User?) -> Boolean>()
    /** Whether collection cid, visible to the caller, links object oid; set by the collections part. */
    var linked: (cid: String, oid: String, user: User?) -> Boolean = { _, _, _ -> false }
    /** Run when an object is deleted, so other parts drop what refers to it (links, photos). */
    val deleteHooks = mutableListOf<(Obj) -> Unit>()

    /** The object as the caller may see it; invisible or unknown is 404. */
    fun visible(id: String, user: User?): Obj = all[id]?.takeIf { it.canView(user) } ?: fail(404, "Объект не найден.")
}
