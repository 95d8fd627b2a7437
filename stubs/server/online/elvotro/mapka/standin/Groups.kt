// Stand-in for the app's server: the group endpoints of API.md §2.6 (lists, the caller's view, create,
// membership and owner actions, definitions and assignments), on the group records of Store.kt.
package online.elvotro.mapka.standin

import org.json.JSONArray
import org.json.JSONObject

fun groupRoutes() {
    val server = StandInServer
    server.route("GET", "groups") { call ->
        val user = call.auth()
        val rows = when (call.query("scope")) {
            "mine" -> Db.groups.values.filter { it.owner == user.id || it.members.containsKey(user.id) }
            "discover" -> Db.groups.values.filter { it.listed && !it.archived }
            else -> fail(400, "Неизвестный список групп.")
        }.sortedWith(compareBy({ it.name }, { it.id }))
        val (items, next) = page(rows, call.query("after"), 50) { it.id }
        JSONObject().pageOf("groups", items.map { it.row(user) }, next)
    }
    server.route("GET", "groups/{id}") { call -> JSONObject().put("group", group(call).view(call.auth())) }
    server.route("POST", "groups") { call ->
        val user = call.auth()
        val id = Db.uuid(call.body.optString("id"))
        Db.groups[id]?.let { return@route if (it.creator == user.id) JSONObject().put("group", it.view(user)) else fail(409, "Идентификатор уже занят.") }
        val group = Group(id, user.id, user.id, "", "", "invite", false)
        settings(group, call.body)
        group.members[user.id] = Member("member")
        Db.groups[id] = group
        JSONObject().put("group", group.view(user))
    }
    server.route("POST", "groups/{id}") { call ->
        val user = call.auth()
        val group = group(call)
        checkRevision(call.body.optLong("expected_revision", -1), group.revision)
        action(group, user, call.body.optString("action"), call.body)
        group.revision++
        JSONObject().put("group", group.view(user))
    }
    server.route("POST", "groups/{id}/definitions") { call ->
        val (user, group) = owned(call)
        val body = call.body
        val name = body.optString("name").trim().takeIf { it.length in 1..80 } ?: fail(400, "Название — от 1 до 80 символов.")
        if (body.has("id")) {
            val definition = Db.definitions[body.optString("id")]?.takeIf { it.groupId == group.id } ?: fail(400, "Определение не найдено.")
            checkRevision(body.optLong("expected_revision", -1), definition.revision)
            definition.name = name
            definition.active = body.optBoolean("active", definition.active)
            definition.revision++
        } else {
            val kind = body.optString("kind").takeIf { it == "role" || it == "attribute" } ?: fail(400, "Неизвестный вид определения.")
            Db.id().let { Db.definitions[it] = Definition(it, group.id, name, kind, body.optBoolean("active", true)) }
        }
        group.revision++
        JSONObject().put("group", group.view(user))
    }
    server.route("POST", "groups/{id}/assignments") { call ->
        val (user, group) = owned(call)
        val body = call.body
        val definition = Db.definitions[body.optString("definition_id")]?.takeIf { it.groupId == group.id }
            ?: fail(400, "Определение не найдено.")
        checkRevision(body.optLong("expected_revision", -1), definition.revision)
        val target = body.optString("user_id")
        val value = if (definition.kind == "role") "" else body.optString("value")
        if (!body.optBoolean("remove")) {
            if (!definition.active) fail(409, "Определение выключено.")
            if (group.members[target]?.status != "member") fail(400, "Назначать можно только участникам группы.")
            if (definition.kind == "attribute" && value.isBlank() || value.length > 100) fail(400, "Значение — от 1 до 100 символов.")
        }
        Db.assignments.removeIf { it.definitionId == definition.id && it.userId == target }
        if (!body.optBoolean("remove")) Db.assignments += Assignment(definition.id, target, value)
        definition.revision++
        group.revision++
        JSONObject().put("group", group.view(user))
    }
}

private fun group(call: Call): Group {
    call.auth()
    return Db.groups[Db.uuid(call.param("id"), 404)] ?: fail(404, "Группа не найдена.")
}

/** Definitions and assignments: the owner of a group that is not archived, at the current group revision. */
private fun owned(call: Call): Pair<User, Group> {
    val user = call.auth()
    val group = group(call)
    if (group.owner != user.id) fail(403, "Роли и свойства назначает только владелец группы.")
    if (group.archived) fail(409, "Группа в архиве.")
    checkRevision(call.body.optLong("group_revision", -1), group.revision)
    return user to group
}

private fun Group.status(user: User): String = members[user.id]?.status ?: "none"

private fun Group.row(user: User): JSONObject = JSONObject().put("id", id).put("name", name).put("archived", archived)
    .put("is_owner", owner == user.id).put("status", status(user))

/** The caller's view; members, definitions and assignments go to the owner and members only. */
private fun Group.view(user: User): JSONObject {
    val json = row(user).put("description", description).put("join_mode", joinMode).put("listed", listed).put("revision", revision)
    val owner = owner == user.id
    if (!owner && status(user) != "member") return json
    val shown = members.filter { owner || it.value.status == "member" }.mapNotNull { (id, member) ->
        Db.users[id]?.let {
            JSONObject().put("id", id).put("name", it.name).put("status", member.status).put("owner", id == this.owner)
                .put("can_create", member.canCreate || id == this.owner).put("active", member.status == "member" && !archived)
                .apply { if (owner) put("email", it.email) }
        }
    }
    val definitions = Db.definitions.values.filter { it.groupId == id }
    return json.put("members", JSONArray(shown))
        .put("definitions", JSONArray(definitions.map {
            JSONObject().put("id", it.id).put("name", it.name).put("kind", it.kind).put("active", it.active).put("revision", it.revision)
        }))
        .put("assignments", JSONArray(Db.assignments.filter { a -> definitions.any { it.id == a.definitionId } }.map {
            JSONObject().put("definition_id", it.definitionId).put("user_id", it.userId).put("value", it.value)
        }))
}

private fun settings(group: Group, body: JSONObject) {
    val name = body.optString("name").trim().takeIf { it.length in 1..80 } ?: fail(400, "Название — от 1 до 80 символов.")
    val description = body.optString("description").takeIf { it.length <= 1000 } ?: fail(400, "Описание — не больше 1000 символов.")
    group.joinMode = body.optString("join_mode").takeIf { it in setOf("invite", "request", "open") } ?: fail(400, "Неизвестный режим вступления.")
    group.name = name
    group.description = description
    group.listed = body.optBoolean("listed")
}

/** Runs one action of the table in API.md §2.6; a state that does not allow it is a conflict (409). */
private fun action(group: Group, user: User, action: String, body: JSONObject) {
    val own = group.members[user.id]
    fun conflict(): Nothing = fail(409, "Действие недоступно в текущем состоянии группы.")
    if (group.archived && action != "restore") conflict()
    when (action) {
        "join" -> when {
            own != null -> conflict()
            group.joinMode == "open" -> group.members[user.id] = Member("member")
            group.joinMode == "request" -> group.members[user.id] = Member("requested")
            else -> conflict()
        }
        "cancel" -> if (own?.status == "requested") group.members.remove(user.id) else conflict()
        "accept" -> if (own?.status == "invited") own.status = "member" else conflict()
        "decline" -> if (own?.status == "invited") group.members.remove(user.id) else conflict()
        "leave" -> {
            if (own?.status != "member" || group.owner == user.id) conflict()
            group.members.remove(user.id)
            dropAssignments(group, user.id)
        }
        else -> {
            if (group.owner != user.id) fail(403, "Это может только владелец группы.")
            ownerAction(group, action, body)
        }
    }
}

private fun ownerAction(group: Group, action: String, body: JSONObject) {
    fun conflict(): Nothing = fail(409, "Действие недоступно в текущем состоянии участника.")
    when (action) {
        "settings" -> settings(group, body)
        "archive" -> group.archived = true
        "restore" -> if (group.archived) group.archived = false else conflict()
        "invite" -> {
            val email = body.optString("email")
            if (email.length > 254) fail(400, "Email длиннее 254 символов.")
            val invited = Db.userByEmail(email) ?: fail(400, "Пользователь с таким email не найден.")
            when (group.members[invited.id]?.status) {
                "member", "blocked", "invited" -> conflict()
                else -> group.members[invited.id] = Member("invited")
            }
        }
        else -> {
            val target = body.optString("user_id")
            if (target == group.owner) fail(400, "Нельзя применить это к владельцу.")
            val member = group.members[target] ?: fail(400, "Участник не найден.")
            val needed = when (action) {
                "approve" -> setOf("requested")
                "reject" -> setOf("requested", "invited")
                "create_permission", "transfer", "remove", "block" -> setOf("member")
                "unblock" -> setOf("blocked")
                else -> fail(400, "Неизвестное действие.")
            }
            if (member.status !in needed) conflict()
            when (action) {
                "approve" -> member.status = "member"
                "create_permission" -> member.canCreate = body.optBoolean("can_create")
                "transfer" -> group.owner = target
                "block" -> { member.status = "blocked"; member.canCreate = false; dropAssignments(group, target) }
                else -> { group.members.remove(target); dropAssignments(group, target) }
            }
        }
    }
}

private fun dropAssignments(group: Group, user: String) {
    Db.assignments.removeIf { a -> a.userId == user && Db.definitions[a.definitionId]?.groupId == group.id }
}
