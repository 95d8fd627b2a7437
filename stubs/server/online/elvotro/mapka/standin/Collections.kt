// Stand-in for the app's server: the collection endpoints of API.md §2.5 (lists, detail, linked objects,
// create, edit, links, delete, access and recipients), the collection records and their object links.
package online.elvotro.mapka.standin

import org.json.JSONArray
import org.json.JSONObject

/** A collection: personal or group-owned, with rules of §1.10 and links to objects (ids, in order). */
class Coll(val id: String, val owner: Owner, val creator: String, var name: String, var description: String) {
    var revision = 1L
    var accessRevision = 1L
    var rules: List<Rule> = emptyList()
    val links = linkedSetOf<String>()

    fun isOwner(user: User?): Boolean = owner.isOwner(user)
    private fun ruleAllows(user: User?, actions: Set<String>): Boolean =
        !owner.archived() && rules.any { it.action in actions && it.matches(user) }

    /** The owner keeps read in an archived group; members and rules (public ones too) are suspended there. */
    fun canView(user: User?): Boolean = isOwner(user) || (!owner.archived() && owner.member(user)) ||
        ruleAllows(user, setOf("view", "edit", "manage"))

    /** Name and description: the owner, group members with can_create, edit rules. */
    fun canEdit(user: User?): Boolean = !owner.archived() &&
        (isOwner(user) || owner.groupRecord?.canCreate(user) == true || ruleAllows(user, setOf("edit")))

    /** The composition: as [canEdit], plus every active member of the owning group. */
    fun canCompose(user: User?): Boolean = canEdit(user) || (!owner.archived() && owner.member(user))

    fun canManage(user: User?): Boolean = !owner.archived() && (isOwner(user) || ruleAllows(user, setOf("manage")))

    fun row(user: User?): JSONObject = owner.putInto(JSONObject(), user).put("id", id).put("name", name)
        .put("description", description).put("archived", owner.archived()).put("revision", revision)

    fun detail(user: User?): JSONObject = row(user).put("permissions", JSONObject().put("edit", canCompose(user))
        .put("manage_access", canManage(user)).put("delete", isOwner(user) && !owner.archived()))
}

object Collections {
    val all = linkedMapOf<String, Coll>()

    fun visible(id: String, user: User?): Coll =
        all[Db.uuid(id, 404)]?.takeIf { it.canView(user) } ?: fail(404, "Коллекция не найдена.")
}

fun collectionRoutes() {
    val server = StandInServer
    Objects.linked = { cid, oid, user -> Collections.all[cid]?.takeIf { it.canView(user) }?.links?.contains(oid) == true }
    Objects.deleteHooks += { obj -> Collections.all.values.forEach { it.links.remove(obj.id) } }
    server.route("GET", "collections") { call ->
        val scope = call.query("scope")
        val user = if (scope == "available") call.user else call.auth()
        val rows = Collections.all.values.filter {
            when (scope) {
                "available" -> it.canView(user)
                "mine" -> it.isOwner(user)
                "editable" -> it.canCompose(user)
                else -> fail(400, "Неизвестный список коллекций.")
            }
        }.sortedWith(compareBy({ it.name }, { it.id }))
        val (items, next) = page(rows, call.query("after"), 50) { it.id }
        val target = call.query("object_id")
        JSONObject().pageOf("collections", items.map { c ->
            c.row(user).apply { if (target != null) put("contains_object", target in c.links) }
        }, next)
    }
    server.route("GET", "collections/{id}") { call ->
        JSONObject().put("collection", Collections.visible(call.param("id"), call.user).detail(call.user))
    }
    server.route("GET", "collections/{id}/objects") { call ->
        val collection = Collections.visible(call.param("id"), call.user)
        objectList(call, collection.links.mapNotNull { Objects.all[it] })
    }
    server.route("POST", "collections") { call ->
        val user = call.auth()
        val body = call.body
        val id = Db.uuid(body.optString("id"))
        Collections.all[id]?.let {
            return@route if (it.creator == user.id) JSONObject().put("collection", it.detail(user)) else fail(409, "Идентификатор уже занят.")
        }
        val owner = Owner.of(user, body.optString("owner_group_id").takeIf { it.isNotEmpty() && it != "null" })
        val collection = Coll(id, owner, user.id, name(body), description(body))
        Collections.all[id] = collection
        JSONObject().put("collection", collection.detail(user))
    }
    server.route("PATCH", "collections/{id}") { call ->
        val (user, collection) = changed(call) { it.canEdit(call.user) }
        collection.name = name(call.body)
        collection.description = description(call.body)
        collection.revision++
        JSONObject().put("collection", collection.detail(user))
    }
    server.route("PUT", "collections/{id}/links/{oid}") { call ->
        val (user, collection) = changed(call) { it.canCompose(call.user) }
        val obj = Objects.visible(Db.uuid(call.param("oid"), 404), user)
        if (collection.links.add(obj.id)) collection.revision++
        JSONObject()
    }
    server.route("DELETE", "collections/{id}/links/{oid}") { call ->
        val (_, collection) = changed(call) { it.canCompose(call.user) }
        if (collection.links.remove(call.param("oid"))) collection.revision++
        JSONObject()
    }
    server.route("DELETE", "collections/{id}") { call ->
        val (_, collection) = changed(call) { it.isOwner(call.user) && !it.owner.archived() }
        Collections.all.remove(collection.id)
        JSONObject()
    }
    server.route("GET", "collections/{id}/access") { call ->
        val (user, collection) = managed(call)
        JSONObject().put("collection", collection.detail(user)).put("access", JSONObject()
            .put("revision", collection.accessRevision).put("can_delegate", collection.isOwner(user))
            .put("grants", JSONArray(collection.rules.map { it.json().apply { remove("field_key") } }))
            .put("people", Rule.people(collection.rules)))
    }
    server.route("POST", "collections/{id}/recipients") { call ->
        managed(call)
        val person = Db.userByEmail(call.body.optString("email")) ?: fail(400, "Пользователь с таким email не найден.")
        JSONObject().put("person", person.person())
    }
    server.route("PUT", "collections/{id}/access") { call ->
        val (user, collection) = managed(call)
        checkRevision(call.body.optLong("expected_revision", -1), collection.accessRevision)
        val rules = Rule.parseAll(call.body.optJSONArray("grants"), setOf("view", "edit", "manage"), publicAllowed = true)
        fun managers(list: List<Rule>) = list.filter { it.action == "manage" }.map { it.json().toString() }.toSet()
        if (!collection.isOwner(user) && managers(rules) != managers(collection.rules)) {
            fail(400, "Управляющих доступом назначает только владелец коллекции.")
        }
        collection.rules = rules
        collection.accessRevision++
        JSONObject()
    }
}

private fun name(body: JSONObject): String =
    body.optString("name").trim().takeIf { it.length in 1..80 } ?: fail(400, "Название — от 1 до 80 символов.")

private fun description(body: JSONObject): String =
    body.optString("description").takeIf { it.length <= 1000 } ?: fail(400, "Описание — не больше 1000 символов.")

/** A change to a visible collection: the caller needs [allowed] (else 403) and the current revision (else 409). */
private fun changed(call: Call, allowed: (Coll) -> Boolean): Pair<User, Coll> {
    val user = call.auth()
    val collection = Collections.visible(call.param("id"), user)
    if (!allowed(collection)) fail(403, "Нет права изменять коллекцию.")
    checkRevision(call.body.optLong("expected_revision", -1), collection.revision)
    return user to collection
}

private fun managed(call: Call): Pair<User, Coll> {
    val user = call.auth()
    val collection = Collections.visible(call.param("id"), user)
    if (!collection.canManage(user)) fail(403, "Нет права управлять доступом.")
    return user to collection
}
