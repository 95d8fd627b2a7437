/*
 * Renders a Compose editor for an object's access: per-field read and edit levels, the list of
 * existing grant rules, and a form for composing one new rule with a recipient and optional
 * conditions. State is seeded from the access JSON and the model's access options, and it is keyed
 * on the object id plus the access revision. Edits stay local until saved. preparedChange folds
 * the form into prepareObjectAccessChange; addPendingRule commits that result into the local rule
 * list and field maps; save hands its payload to the model. Person lookup is asynchronous: the
 * search button calls resolvePerson, and a LaunchedEffect picks up personResult and selects the
 * found person. RecipientPicker and describe serve both the main recipient and the condition
 * inputs, to choose and label users, groups, role and attribute definitions.
 */
package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.json.JSONObject

/**
 * Labels shown for action codes in the pending summary and in the rule list.
 */
private val actionNames = mapOf("view" to "Просмотр", "edit" to "Редактирование", "manage" to "Управление доступом")

@Composable
fun ObjectAccessEditor(model: ObjectsViewModel, obj: JSONObject, access: JSONObject) {
    // All editor state resets when the object or its access revision changes.
    val entityKey = "${obj.getString("id")}${access.getLong("revision")}"
    // Not remembered, so it is re-read from access on each recomposition, while the read and edit
    // maps are seeded from it only once per key.
    val fields = objects(access.getJSONArray("fields"))
    // Kept as the untouched baseline; actionReady compares the live rule list against it to detect
    // edits.
    val initialRules = remember(entityKey) { objects(access.getJSONArray("grants")).map { parseObjectAccessRule(it) } }
    val rules = remember(entityKey) { mutableStateListOf<ObjectAccessRule>().also { it.addAll(initialRules) } }
    // Starts with the people already in the access data and grows as lookups succeed, so describe
    // can name them.
    val people = remember(entityKey) { mutableStateListOf<JSONObject>().also { it.addAll(objects(access.getJSONArray("people"))) } }
    // Groups and definitions come from the model's shared access options, not from this object,
    // and are empty while those options are null.
    val groups = model.accessOptions?.optJSONArray("groups")?.let { objects(it) }.orEmpty()
    val definitions = model.accessOptions?.optJSONArray("definitions")?.let { objects(it) }.orEmpty()
    // Fields whose type caps reading at owner start as "owner" regardless of the stored level;
    // others take field_access[key].read. A field with max_read "owner" and stored read "inherit"
    // starts at "owner".
    val read = remember(entityKey) {
        mutableStateMapOf<String, String>().apply {
            fields.forEach { field ->
                put(field.getString("key"), if (field.getString("max_read") == "owner") "owner" else access.getJSONObject("field_access").getJSONObject(field.getString("key")).getString("read"))
            }
        }
    }
    // Same seeding for edit levels, capped by max_edit instead of max_read.
    val edit = remember(entityKey) {
        mutableStateMapOf<String, String>().apply {
            fields.forEach { field ->
                put(field.getString("key"), if (field.getString("max_edit") == "owner") "owner" else access.getJSONObject("field_access").getJSONObject(field.getString("key")).getString("edit"))
            }
        }
    }
    var email by remember(entityKey) { mutableStateOf("") }
    var fieldKey by remember(entityKey) { mutableStateOf("") }
    var action by remember(entityKey) { mutableStateOf("view") }
    var kind by remember(entityKey) { mutableStateOf("user") }
    var recipientId by remember(entityKey) { mutableStateOf("") }
    var recipientValue by remember(entityKey) { mutableStateOf("") }
    // The condition currently in the picker, held here until "Добавить условие" moves it into
    // pendingConditions.
    var conditionKind by remember(entityKey) { mutableStateOf("group") }
    var conditionId by remember(entityKey) { mutableStateOf("") }
    var conditionValue by remember(entityKey) { mutableStateOf("") }
    val pendingConditions = remember(entityKey) { mutableStateListOf<Recipient>() }
    var localError by remember(entityKey) { mutableStateOf<String?>(null) }
    // Adds the found person once, matching by id, and makes them the selected user recipient,
    // dropping the email text and any error.
    LaunchedEffect(entityKey, model.personResult) {
        model.personResult?.let {
            if (people.none { person -> person.getString("id") == it.getString("id") }) people.add(it)
            kind = "user"; recipientId = it.getString("id"); recipientValue = ""; email = ""; localError = null
        }
    }
    val selectedField = fields.find { it.getString("key") == fieldKey }
    // Public is offered only for viewing, on objects that allow it, and either for the whole
    // object or for a field whose type permits public reading. Action "edit", or a field with
    // max_read "people", hides it.
    val publicAllowed = action == "view" && obj.optBoolean("public_allowed") && (fieldKey.isBlank() || selectedField?.getString("max_read") == "public")
    // Public needs no id; every other kind needs a chosen id before a rule can be formed.
    val ruleSelectionValid = kind == "public" || recipientId.isNotBlank()
    // True while every field's read level and effective edit level equal the stored ones. A field
    // reading at "owner" counts its edit as "owner" whatever the edit map holds.
    val initialFieldLevels = fields.all { field ->
        read[field.getString("key")] == access.getJSONObject("field_access").getJSONObject(field.getString("key")).getString("read") &&
            (if (read[field.getString("key")] == "owner") "owner" else edit[field.getString("key")]) ==
            access.getJSONObject("field_access").getJSONObject(field.getString("key")).getString("edit")
    }
    // Saving needs an idle model with no conflict, plus something to send: changed rules, changed
    // field levels, or a selected recipient. With nothing touched and no recipient, both save
    // buttons stay disabled.
    val actionReady = !model.busy && !model.conflict && (rules.toList() != initialRules || !initialFieldLevels || ruleSelectionValid)
    // Resets the composed rule to a whole-object view grant with no recipient or conditions; the
    // email box and the committed rules are kept.
    fun clearPendingRule() {
        kind = "user"; recipientId = ""; recipientValue = ""
        fieldKey = ""; action = "view"
        pendingConditions.clear()
        conditionId = ""; conditionValue = ""; localError = null
    }
    // Any IllegalArgumentException, including one from prepareObjectAccessChange, is stored as
    // localError and gives null; other exceptions propagate.
    fun preparedChange(): ObjectAccessChange? {
        localError = null
        return try {
            // A condition still sitting in the picker counts as if it had been added, with its
            // value trimmed; pending conditions are used as stored.
            val conditions = pendingConditions.toList() + (if (conditionId.isNotBlank()) listOf(Recipient(conditionKind, conditionId, conditionValue.trim())) else emptyList())
            // Conditions need a recipient to attach to, so conditions without one raise an error
            // instead of being dropped.
            if (!ruleSelectionValid && conditions.isNotEmpty()) throw IllegalArgumentException("Выберите получателя для правила с условиями.")
            // Without a valid recipient no rule is added, yet field-level and rule-list edits
            // still go through.
            val addedRule = if (ruleSelectionValid) {
                ObjectAccessRule(
                    fieldKey,
                    action,
                    Recipient(kind, recipientId, recipientValue.trim()),
                    conditions,
                )
            } else null
            // Receives the current field maps and rules plus the new rule and the object's flags;
            // its result supplies the rules, read and edit maps and the payload used below.
            prepareObjectAccessChange(
                fields,
                read,
                edit,
                rules.toList(),
                addedRule,
                email,
                obj.optBoolean("public_allowed"),
                access.optBoolean("can_delegate"),
            )
        } catch (error: IllegalArgumentException) {
            localError = error.message
            null
        }
    }
    // Commits the composed rule locally so several rules can be built before a single save;
    // nothing is sent to the model here.
    fun addPendingRule() {
        if (model.busy) return
        val change = preparedChange() ?: return
        // Replaced rather than appended, because the prepared change carries the whole resulting
        // rule list.
        rules.clear()
        rules.addAll(change.rules)
        // putAll merges, so keys absent from the change keep their current levels.
        read.putAll(change.read)
        edit.putAll(change.edit)
        // Runs only after a successful preparation; on an error preparedChange returned early and
        // the form keeps what was entered.
        clearPendingRule()
    }
    fun save() {
        if (model.busy || model.conflict) return
        val change = preparedChange() ?: return
        // The payload carries the revision the editor was seeded from.
        model.saveAccess(change.payload(access.getLong("revision")))
    }
    Text("Доступ к объекту", style = MaterialTheme.typography.headlineMedium)
    Text("Условия одного правила действуют вместе. Разные правила дают альтернативные способы доступа. Права поля требуют доступа к самому объекту.")
    Text("Управление доступом не равно редактированию. Только владелец назначает управляющих и удаляет объект. Публичность открывает точное положение.", style = MaterialTheme.typography.bodySmall)
    // Changes longer than 254 characters are ignored, so the text stops growing at that length.
    OutlinedTextField(email, { if (it.length <= 254) email = it }, Modifier.fillMaxWidth(), enabled = !model.busy, label = { Text("Email") }, singleLine = true)
    // The result arrives later through model.personResult and is handled by the LaunchedEffect
    // above.
    MapkOutlinedButton(onClick = { model.resolvePerson(email) }, enabled = email.isNotBlank() && !model.busy) { Text("Найти") }
    if (ruleSelectionValid) {
        MapkCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Получатель: " + describe(people, groups, definitions, Recipient(kind, recipientId, recipientValue)), style = MaterialTheme.typography.titleMedium)
                // The quick action choice appears only for a plain whole-object grant to one user
                // without conditions; "manage" is listed only when the access data allows
                // delegation.
                if (fieldKey.isBlank() && pendingConditions.isEmpty() && conditionId.isBlank() && kind == "user") {
                    Choice(
                        "Предоставить",
                        action,
                        listOf("view" to "Просмотр", "edit" to "Просмотр и редактирование") +
                            (if (access.optBoolean("can_delegate")) listOf("manage" to "Управление доступом") else emptyList()),
                        !model.busy,
                    ) { action = it }
                }
                Text((if (fieldKey.isBlank()) "Объект целиком" else selectedField?.getString("label") ?: "Свойство") + " · " + actionNames[action])
                pendingConditions.forEach { Text("При условии: " + describe(people, groups, definitions, it)) }
                if (conditionId.isNotBlank()) {
                    Text("При условии: " + describe(people, groups, definitions, Recipient(conditionKind, conditionId, conditionValue)))
                }
                Text("Нажмите «Сохранить доступ», чтобы применить выбранное разрешение и остальные изменения ниже. Новое разрешение вступит в силу после сохранения.", style = MaterialTheme.typography.bodySmall)
                MapkButton(onClick = { save() }, modifier = Modifier.fillMaxWidth(), enabled = actionReady) { Text("Сохранить доступ") }
                MapkTextButton(onClick = { clearPendingRule() }, enabled = !model.busy) { Text("Отменить") }
            }
        }
    } else if (rules.isEmpty()) {
        Text("Дополнительных получателей нет. Найдите человека по email, затем сохраните доступ.", style = MaterialTheme.typography.bodySmall)
    }
    // The same error also appears near the add-rule button below.
    localError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    Text("Настройки свойств", style = MaterialTheme.typography.titleLarge)
    val levels = listOf("owner" to "Только владелец", "inherit" to "По доступу к объекту", "custom" to "По отдельным правилам")
    fields.forEach { field ->
        val key = field.getString("key")
        MapkCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(field.getString("label"), style = MaterialTheme.typography.titleMedium)
                Text(
                    when (field.getString("max_read")) {
                        "owner" -> "Ограничение типа: только владелец."
                        "people" -> "Ограничение типа: без публичного просмотра."
                        else -> "Тип допускает публичный просмотр."
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
                // Types capped at owner offer only the owner level. Choosing "owner" for reading
                // also sets editing to "owner".
                Choice("Кто видит", read[key] ?: "owner", if (field.getString("max_read") == "owner") levels.take(1) else levels, !model.busy) {
                    read[key] = it
                    if (it == "owner") edit[key] = "owner"
                }
                Choice(
                    "Кто меняет",
                    edit[key] ?: "owner",
                    if (field.getString("max_edit") != "owner" && read[key] != "owner") levels else levels.take(1),
                    !model.busy,
                ) { edit[key] = it }
            }
        }
    }
    Text("Правила", style = MaterialTheme.typography.titleLarge)
    if (rules.isEmpty()) Text("Нет дополнительных получателей. Доступ остаётся у владельца.")
    // Iterates over a snapshot, so the index captured by each delete button matches the list as
    // drawn.
    rules.toList().forEachIndexed { index, rule ->
        MapkCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp)) {
                val target = if (rule.field.isNotBlank()) fields.find { it.getString("key") == rule.field }?.getString("label") ?: "Свойство" else "Объект целиком"
                Text(target + " · " + actionNames[rule.action])
                Text(describe(people, groups, definitions, rule.recipient))
                rule.conditions.forEach { Text("И: " + describe(people, groups, definitions, it), style = MaterialTheme.typography.bodySmall) }
                // A field rule counts only while its field uses the custom level: view rules check
                // the read map, other actions check the edit map.
                if (rule.field.isNotBlank() && (if (rule.action == "view") read else edit)[rule.field] != "custom") {
                    Text("Это правило поля будет удалено при сохранении: выбран другой режим.", style = MaterialTheme.typography.bodySmall)
                }
                MapkTextButton(
                    onClick = { rules.removeAt(index) },
                    enabled = !model.busy && !(rule.action == "manage" && !access.optBoolean("can_delegate")),
                ) { Text("Удалить") }
            }
        }
    }
    Text("Добавить правило", style = MaterialTheme.typography.titleLarge)
    // The empty key stands for the whole object.
    Choice("К чему относится", fieldKey, listOf("" to "Объект целиком") + fields.map { it.getString("key") to it.getString("label") }, !model.busy) {
        fieldKey = it
        // Manage is offered only for the whole object, so choosing a field downgrades it to view.
        if (action == "manage") action = "view"
    }
    Choice(
        "Действие",
        action,
        listOf("view" to "Просмотр", "edit" to "Редактирование") +
            (if (fieldKey.isBlank() && access.optBoolean("can_delegate")) listOf("manage" to "Управление доступом") else emptyList()),
        !model.busy,
    ) {
        action = it
        // Public is valid only for viewing, so picking another action drops a public recipient and
        // clears the id.
        if (kind == "public" && it != "view") {
            kind = "user"; recipientId = ""
        }
    }
    RecipientPicker(kind, recipientId, recipientValue, people, groups, definitions, publicAllowed, !model.busy) { nextKind, nextId, nextValue ->
        kind = nextKind; recipientId = nextId; recipientValue = nextValue
        // Conditions are hidden for public recipients, so choosing public discards any that were
        // pending.
        if (nextKind == "public") {
            pendingConditions.clear()
            conditionId = ""; conditionValue = ""
        }
    }
    if (kind != "public") {
        pendingConditions.toList().forEachIndexed { index, condition ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("И: " + describe(people, groups, definitions, condition), Modifier.weight(1f))
                MapkTextButton(onClick = { pendingConditions.removeAt(index) }, enabled = !model.busy) { Text("Убрать") }
            }
        }
        // The picker is hidden once three conditions are pending, which caps a rule at three
        // conditions.
        if (pendingConditions.size < 3) {
            Text("Дополнительное условие (необязательно)", style = MaterialTheme.typography.titleSmall)
            // The condition picker gets no people and no public option, and condition=true removes
            // the user type, leaving groups, roles and attributes.
            RecipientPicker(conditionKind, conditionId, conditionValue, emptyList(), groups, definitions, false, !model.busy, true) { nextKind, nextId, nextValue ->
                conditionKind = nextKind; conditionId = nextId; conditionValue = nextValue
            }
            MapkTextButton(
                onClick = {
                    pendingConditions.add(Recipient(conditionKind, conditionId, conditionValue))
                    conditionId = ""; conditionValue = ""
                },
                enabled = !model.busy && conditionId.isNotBlank() && (conditionKind != "attribute" || conditionValue.isNotBlank()),
            ) { Text("Добавить условие") }
        }
    }
    localError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    Text("Правило поля автоматически добавит тому же получателю необходимый доступ к объекту и включит отдельные правила поля. Изменение поля также добавит его просмотр.", style = MaterialTheme.typography.bodySmall)
    MapkOutlinedButton(onClick = { addPendingRule() }, enabled = !model.busy && ruleSelectionValid) { Text("Добавить ещё одно правило") }
    Text("Выбранный получатель будет включён при сохранении. Кнопка «Добавить ещё одно правило» нужна только для нескольких правил за один раз. Переход от отдельных правил поля к другому режиму удалит его прежние правила.", style = MaterialTheme.typography.bodySmall)
    MapkButton(onClick = { save() }, modifier = Modifier.fillMaxWidth(), enabled = actionReady) { Text("Сохранить доступ") }
    if (model.conflict) {
        // Offered only after a conflict; it reloads access through showAccess.
        MapkTextButton(onClick = { model.showAccess() }, enabled = !model.busy) { Text("Обновить") }
    }
}

@Composable
fun RecipientPicker(
    kind: String,
    id: String,
    value: String,
    people: List<JSONObject>,
    groups: List<JSONObject>,
    definitions: List<JSONObject>,
    public: Boolean,
    enabled: Boolean,
    condition: Boolean = false,
    change: (String, String, String) -> Unit,
) {
    // Types are listed as user (not for conditions), group, role, attribute, then public when
    // allowed.
    val types = (if (!condition) listOf("user" to "Конкретный человек") else emptyList()) +
        listOf(
            "group" to "Участники группы",
            "role" to "Назначенная роль",
            "attribute" to "Проверяемое свойство",
        ) +
        (if (public) listOf("public" to "Все, включая гостей") else emptyList())
    // Changing the type clears both id and value, since an id of one kind doesn't fit another.
    Choice(if (condition) "Вид условия" else "Получатель", kind, types, enabled) { change(it, "", "") }
    val options = when (kind) {
        "user" -> people.map { it.getString("id") to it.getString("display_name") + " · " + it.getString("email") }
        "group" -> groups.map { it.getString("id") to it.getString("name") }
        else -> definitions.filter { it.getString("kind") == kind }.map { definition ->
            val groupId = definition.optString("group_id")
            val definitionId = definition.getString("id")
            val group = groups.find { it.getString("id") == groupId }?.getString("name") ?: "Приложение"
            definitionId to group + " · " + definition.getString("name")
        }
    }
    if (kind != "public") {
        // Picking an option keeps the current value, so a typed attribute value survives a change
        // of definition.
        Choice("Выберите", id, options, enabled) { change(kind, it, value) }
        if (options.isEmpty()) {
            Text(
                if (kind == "user") "Сначала найдите человека по email."
                else "Нет доступных вариантов. Группы и назначения создаются в разделе «Группы», системные — администрацией.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    if (kind == "attribute") {
        // Changes longer than 100 characters are ignored.
        OutlinedTextField(value, { if (it.length <= 100) change(kind, id, it) }, Modifier.fillMaxWidth(), enabled = enabled, label = { Text("Значение") })
    }
}

/**
 * Looks the recipient up in the loaded lists and falls back to recipient.label or a placeholder
 * when the id isn't found. An attribute definition "Отдел" in group "Офис" with value "42" renders
 * as "Офис · Отдел = 42".
 */
private fun describe(people: List<JSONObject>, groups: List<JSONObject>, definitions: List<JSONObject>, recipient: Recipient) = when (recipient.kind) {
    "public" -> "Все, включая гостей"
    "user" -> people.find { it.getString("id") == recipient.id }?.let { "${it.getString("display_name")} · ${it.getString("email")}" } ?: "Недоступный человек"
    "group" -> groups.find { it.getString("id") == recipient.id }?.getString("name") ?: recipient.label.ifBlank { "Недоступная группа" }
    else -> definitions.find { it.getString("id") == recipient.id }?.let { definition ->
        val group = groups.find { it.getString("id") == definition.optString("group_id") }?.getString("name") ?: "Приложение"
        group + " · " + definition.getString("name") + (if (recipient.kind == "attribute") " = " + recipient.value else "")
    } ?: recipient.label.ifBlank { "Недоступное назначение" }
}
