/*
 * Turns the access editor's pending rule into the rules and per-field levels to save. Rules are
 * read from flat JSON objects, where the recipient keys sit beside field_key, action and
 * conditions. prepareObjectAccessChange checks one pending rule against the field's type limits
 * and merges it into copies of the current state. ObjectAccessChange.payload then builds the
 * request body, keeping field rules only where the field's level is custom.
 */
package online.elvotro.mapka.preview

import org.json.JSONArray
import org.json.JSONObject

/**
 * principal_kind is required, so a missing key throws JSONException; the other keys fall back to
 * an empty string.
 */
internal fun parseRecipient(json: JSONObject): Recipient = Recipient(
    json.getString("principal_kind"),
    json.optString("principal_id"),
    json.optString("value"),
    json.optString("label"),
)

/**
 * The recipient is parsed from the same object as the field and action; a missing conditions array
 * means no conditions.
 */
internal fun parseObjectAccessRule(json: JSONObject): ObjectAccessRule = ObjectAccessRule(
    json.optString("field_key"),
    json.getString("action"),
    parseRecipient(json),
    json.optJSONArray("conditions")?.let { array ->
        (0 until array.length()).map { parseRecipient(array.getJSONObject(it)) }
    } ?: emptyList(),
)

internal fun prepareObjectAccessChange(
    fields: List<JSONObject>,
    read: Map<String, String>,
    edit: Map<String, String>,
    rules: List<ObjectAccessRule>,
    pending: ObjectAccessRule?,
    email: String,
    publicAllowed: Boolean,
    canDelegate: Boolean,
): ObjectAccessChange {
    require(email.isBlank()) {
        "Сначала нажмите «Найти человека» или очистите email."
    }
    val nextRead = read.toMutableMap()
    val nextEdit = edit.toMutableMap()
    val nextRules = rules.toMutableList()
    // With nothing pending, the copies of the current state are returned unchanged, and the
    // callers' collections stay untouched.
    if (pending == null) return ObjectAccessChange(nextRules, nextRead, nextEdit)
    val target = pending.recipient
    require(pending.action in listOf("view", "edit", "manage")) { "Выберите действие." }
    require(target.kind in listOf("user", "group", "role", "attribute", "public")) {
        "Выберите получателя."
    }
    require(target.kind == "public" || target.id.isNotBlank()) { "Выберите получателя." }
    require(target.kind != "attribute" || target.value.isNotBlank()) {
        "Укажите значение свойства получателя."
    }
    // Because && binds tighter than ||, a manage rule needs both delegation rights and an
    // object-level rule.
    require(pending.action != "manage" || canDelegate && pending.field.isBlank()) {
        "Управляющих доступом назначает только владелец объекта."
    }
    val pendingField = fields.firstOrNull { it.getString("key") == pending.field }
    if (pending.field.isNotBlank()) {
        require(pendingField != null) { "Выберите свойство объекта." }
        // An owner-only read limit blocks every action on the field; otherwise the limit for the
        // action decides, max_read for view and max_edit for edit.
        val objectLevel = pendingField.getString("max_read") == "owner" ||
            pendingField.getString(if (pending.action == "view") "max_read" else "max_edit") == "owner"
        require(!objectLevel) { "Правила типа оставляют это действие только владельцу." }
    }
    // pendingField is null for object-level rules, so the max_read check applies only to field
    // rules.
    require(target.kind != "public" || publicAllowed && pending.action == "view" &&
        pending.conditions.isEmpty() && (pendingField == null || pendingField.getString("max_read") == "public")) {
        "Публичный просмотр здесь запрещён."
    }
    pending.conditions.forEach {
        require(it.kind in listOf("group", "role", "attribute") && it.id.isNotBlank()) {
            "Выберите дополнительное условие."
        }
        require(it.kind != "attribute" || it.value.isNotBlank()) {
            "Укажите значение дополнительного условия."
        }
    }
    val conditions = pending.conditions
        .distinctBy { Triple(it.kind, it.id, it.value) }
    require(conditions.size <= 3) { "Допускается не более трёх условий в одном правиле." }
    val rule = pending.copy(conditions = conditions)

    fun addRuleIfAbsent(value: ObjectAccessRule) {
        // Rules are compared by their serialized JSON, so saving the same rule again adds nothing.
        if (nextRules.none { it.json().toString() == value.json().toString() }) {
            nextRules += value
        }
    }
    // A field rule also brings the object-level rule and a field view rule. For example, edit on
    // field phone adds the object-level edit rule, a phone view rule and the phone edit rule, and
    // sets both phone levels to custom. View on phone adds only two rules, because the final add
    // finds the view rule already present.
    if (rule.field.isNotBlank()) {
        addRuleIfAbsent(rule.copy(field = ""))
        nextRead[rule.field] = "custom"
        addRuleIfAbsent(rule.copy(action = "view"))
        if (rule.action == "edit") nextEdit[rule.field] = "custom"
    }
    addRuleIfAbsent(rule)
    return ObjectAccessChange(nextRules, nextRead, nextEdit)
}

/** The rules and per-field read/edit levels an access save sends. */
internal data class ObjectAccessChange(
    val rules: List<ObjectAccessRule>,
    val read: Map<String, String>,
    val edit: Map<String, String>,
) {
    /**
     * Field rules whose level is no longer "custom" are left out (view rules follow read, the
     * others edit), so switching a field to another level drops its old rules.
     */
    fun payload(revision: Long): JSONObject = JSONObject()
        .put("expected_revision", revision)
        .put("grants", JSONArray(rules.filter { it.field.isBlank() || (if (it.action == "view") read else edit)[it.field] == "custom" }.map { it.json() }))
        .put("field_access", JSONObject().apply { read.forEach { (key, level) -> put(key, JSONObject().put("read", level).put("edit", edit[key] ?: "owner")) } })
}
