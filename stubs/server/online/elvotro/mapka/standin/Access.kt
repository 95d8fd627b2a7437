// Stand-in for the app's server: the access model of API.md §1.10 (principals, rules with conditions,
// personal or group ownership), shared by objects, collections, events and geo feeds.
package online.elvotro.mapka.standin

import org.json.JSONArray
import org.json.JSONObject

class Principal(val kind: String, val id: String?, val value: String) {
    /** group: active members; role: users assigned the active definition; attribute: with exactly [value]. */
    fun matches(user: User?): Boolean = when (kind) {
        "public" -> true
        "user" -> user?.id == id
        "group" -> Db.groups[id]?.active(user) == true
        else -> {
            val definition = Db.definitions[id]
            user != null && definition != null && definition.active &&
                (definition.groupId == null || Db.groups[definition.groupId]?.active(user) == true) &&
                Db.assignments.any { it.definitionId == id && it.userId == user.id && (kind == "role" || it.value == value) }
        }
    }

    fun label(): String = when (kind) {
        "user" -> Db.users[id]?.name.orEmpty()
        "group" -> Db.groups[id]?.name.orEmpty()
        "public" -> "Все"
        else -> Db.definitions[id]?.name.orEmpty()
    }

    fun putInto(json: JSONObject): JSONObject = json.put("principal_kind", kind)
        .put("principal_id", id ?: JSONObject.NULL).put("value", value)

    companion object {
        /** Validates a principal as written by the client forms; [conditions] allows group, role, attribute only. */
        fun parse(json: JSONObject, condition: Boolean = false): Principal {
            val kind = json.getString("principal_kind")
            val allowed = if (condition) setOf("group", "role", "attribute") else setOf("user", "group", "role", "attribute", "public")
            if (kind !in allowed) fail(400, "Недопустимый получатель.")
            if (kind == "public") return Principal(kind, null, "")
            val id = json.optString("principal_id").takeIf { it.isNotEmpty() && it != "null" } ?: fail(400, "Не выбран получатель.")
            val value = json.optString("value")
            val known = when (kind) {
                "user" -> Db.users.containsKey(id)
                "group" -> Db.groups.containsKey(id)
                else -> Db.definitions[id]?.kind == kind
            }
            if (!known) fail(400, "Получатель не найден.")
            if (kind == "attribute" && value.isBlank()) fail(400, "Укажите значение свойства.")
            if (value.length > 100) fail(400, "Значение длиннее 100 символов.")
            return Principal(kind, id, if (kind == "attribute") value else "")
        }
    }
}

class Rule(val principal: Principal, val action: String, val field: String, val conditions: List<Principal>) {
    fun matches(user: User?): Boolean = principal.matches(user) && conditions.all { it.matches(user) }

    fun json(): JSONObject = principal.putInto(JSONObject()).put("label", principal.label()).put("action", action)
        .put("field_key", field).put("conditions", JSONArray(conditions.map { it.putInto(JSONObject()).put("label", it.label()) }))

    companion object {
        /**
         * Reads the rules of an access PUT: at most [limit] rules, at most 3 conditions each; public rules only
         * for view (or no action) and without conditions, and only when [publicAllowed].
         */
        fun parseAll(array: JSONArray?, actions: Set<String>?, publicAllowed: Boolean, limit: Int = 100): List<Rule> {
            val items = array ?: JSONArray()
            if (items.length() > limit) fail(400, "Не больше $limit правил.")
            return (0 until items.length()).map { index ->
                val json = items.getJSONObject(index)
                val principal = Principal.parse(json)
                val action = if (actions == null) "view" else json.optString("action").takeIf { it in actions } ?: fail(400, "Недопустимое действие.")
                val conditionArray = json.optJSONArray("conditions") ?: JSONArray()
                if (conditionArray.length() > 3) fail(400, "Не больше трёх условий в правиле.")
                val conditions = (0 until conditionArray.length()).map { Principal.parse(conditionArray.getJSONObject(it), true) }
                if (principal.kind == "public" && (!publicAllowed || action != "view" || conditions.isNotEmpty())) {
                    fail(400, "Публичный доступ возможен только для просмотра и без условий.")
                }
                Rule(principal, action, json.optString("field_key"), conditions)
            }
        }

        /** The users named in [rules], as the access replies list them. */
        fun people(rules: List<Rule>): JSONArray = JSONArray(
            rules.flatMap { listOf(it.principal) + it.conditions }.filter { it.kind == "user" }
                .mapNotNull { Db.users[it.id] }.distinct().map { it.person() },
        )
    }
}

/** A personal owner, or an owning group (whose owner has owner rights and whose active members may view). */
class Owner(val user: String?, val group: String?) {
    val groupRecord: Group? get() = group?.let { Db.groups[it] }
    fun isOwner(caller: User?): Boolean = caller != null && (user == caller.id || groupRecord?.owner == caller.id)
    fun isPersonal(caller: User?): Boolean = caller != null && user == caller.id
    fun member(caller: User?): Boolean = groupRecord?.active(caller) == true
    fun archived(): Boolean = groupRecord?.archived == true

    fun putInto(json: JSONObject, caller: User?): JSONObject = json.put("is_owner", isOwner(caller))
        .put("is_personal_owner", isPersonal(caller)).put("ownership", if (group != null) "group" else "personal")
        .put("owner_group_id", group ?: JSONObject.NULL).put("owner_group_name", groupRecord?.name ?: JSONObject.NULL)

    companion object {
        /** The owner of a new record: the caller, or [groupId] when the caller may create there. */
        fun of(caller: User, groupId: String?): Owner {
            if (groupId.isNullOrEmpty()) return Owner(caller.id, null)
            if (Db.groups[groupId]?.canCreate(caller) != true) fail(400, "В этой группе нельзя создавать записи.")
            return Owner(null, groupId)
        }
    }
}

/** Checks an expected revision against the stored one. */
fun checkRevision(expected: Long, stored: Long) {
    if (expected != stored) fail(409, "Данные изменились. Загрузите актуальную версию.")
}
