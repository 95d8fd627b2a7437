/*
 * Builds a Compose editor for the access rules of the collection held in `CollectionsViewModel`.
 * Existing grants and known people are copied from the `access` JSON into local state, keyed by
 * the collection id and the access revision. A new rule is assembled from an action, a recipient
 * chosen in `RecipientPicker` and up to three extra conditions, then appended to the list. Saving
 * sends every current rule together with the revision the editor started from. While
 * `model.conflict` is set, saving is disabled and a reload button calls `showAccess` instead.
 */
package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

@Composable
internal fun CollectionAccessEditor(model: CollectionsViewModel, access: JSONObject) {
    // Editor state is reset whenever the collection or its access revision changes.
    val key = "${model.detail!!.getString("id")}${access.getLong("revision")}"
    // Each grant becomes a `CollectionRule`. A grant without a `conditions` array gets an empty
    // condition list, not null.
    val rules = remember(key) {
        access.getJSONArray("grants").objects().map {
            CollectionRule(
                it.getString("action"),
                parseRecipient(it),
                it.optJSONArray("conditions")?.objects()
                    ?.map { condition -> parseRecipient(condition) } ?: emptyList(),
            )
        }.toMutableStateList()
    }
    // Starts from the people listed in the access JSON, and the effect below appends to it, so
    // added people stay until the key changes.
    val people = remember(key) {
        access.getJSONArray("people").objects().toMutableStateList()
    }
    // `options` may be null. Groups and definitions then fall back to empty lists, and `describe`
    // shows its fallback labels.
    val options = model.options
    val groups = options?.optJSONArray("groups")?.objects() ?: emptyList()
    val definitions = options?.optJSONArray("definitions")?.objects() ?: emptyList()
    var email by remember(key) { mutableStateOf("") }
    // Runs each time `model.person` changes. It adds the person only if no entry has the same id,
    // so a repeat lookup does not duplicate. It clears the email field either way.
    LaunchedEffect(model.person) {
        model.person?.let { recipient ->
            if (people.none { it.getString("id") == recipient.getString("id") }) people.add(recipient)
            email = ""
        }
    }
    // "manage" is offered only when the access JSON sets `can_delegate` to true.
    val actions = listOf(
        "view" to "Просмотр",
        "edit" to "Изменение названия и состава",
    ) + if (access.optBoolean("can_delegate")) listOf("manage" to "Управление доступом") else emptyList()
    Text("Доступ к коллекции", style = MaterialTheme.typography.headlineMedium)
    Text(
        "Эти правила не открывают объекты или их поля и не дают права менять сами объекты. Публичность открывает название, описание и только доступный гостю состав.",
    )
    // An edit that would make the text longer than 254 characters is rejected whole, so an
    // overlong paste leaves the field unchanged.
    OutlinedTextField(
        email,
        { if (it.length <= 254) email = it },
        Modifier.fillMaxWidth(),
        enabled = !model.busy,
        label = { Text("Email") },
    )
    MapkTextButton({ model.resolve(email) }, enabled = email.isNotBlank() && !model.busy) { Text("Добавить") }
    // Iterates over a snapshot copy, so `removeAt` in a click handler does not change the list
    // being looped over. Each button removes the position it had when it was composed.
    rules.toList().forEachIndexed { index, rule ->
        MapkCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp)) {
                Text(
                    when (rule.action) {
                        "edit" -> "Название и состав"
                        "manage" -> "Управление доступом"
                        else -> "Просмотр"
                    },
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(describe(people, groups, definitions, rule.recipient))
                rule.conditions.forEach { Text("И: ${describe(people, groups, definitions, it)}") }
                // A "manage" rule cannot be removed unless `can_delegate` is true.
                MapkTextButton(
                    { rules.removeAt(index) },
                    enabled = !model.busy && !(rule.action == "manage" && !access.optBoolean("can_delegate")),
                ) {
                    Text("Убрать")
                }
            }
        }
    }
    if (rules.isEmpty()) Text("Доступ остаётся только у владельца.")

    // Draft state for the next rule. It is reset, like the rule list, when the key changes.
    var action by remember(key) { mutableStateOf("view") }
    var kind by remember(key) { mutableStateOf("user") }
    var targetId by remember(key) { mutableStateOf("") }
    var value by remember(key) { mutableStateOf("") }
    val conditions = remember(key) { mutableStateListOf<Recipient>() }
    Text("Новое правило", style = MaterialTheme.typography.titleLarge)
    // The recipient kind "public" is allowed only with "view". Switching to another action
    // therefore moves the draft back to "user" with no target.
    Choice("Действие", action, actions, !model.busy, {
        action = it
        if (it != "view" && kind == "public") {
            kind = "user"
            targetId = ""
        }
    })
    RecipientPicker(
        kind,
        targetId,
        value,
        people,
        groups,
        definitions,
        action == "view",
        !model.busy,
    ) { newKind, newId, newValue ->
        kind = newKind
        targetId = newId
        value = newValue
        // A public recipient takes no conditions, so they are dropped and the conditions section
        // below is hidden.
        if (newKind == "public") conditions.clear()
    }
    if (kind != "public") {
        conditions.toList().forEachIndexed { index, condition ->
            Text("И: ${describe(people, groups, definitions, condition)}")
            MapkTextButton({ conditions.removeAt(index) }, enabled = !model.busy) { Text("Убрать") }
        }
        // At most three extra conditions per rule.
        if (conditions.size < 3) {
            // These states are remembered inside the size check. After the third condition is
            // added the block leaves composition and they are discarded, so a fourth slot reopened
            // by a removal starts again at "group" with blank fields.
            var conditionKind by remember(key) { mutableStateOf("group") }
            var conditionId by remember(key) { mutableStateOf("") }
            var conditionValue by remember(key) { mutableStateOf("") }
            Text("Дополнительное условие", style = MaterialTheme.typography.titleSmall)
            // Passes an empty people list, so conditions come only from groups and definitions.
            RecipientPicker(
                conditionKind,
                conditionId,
                conditionValue,
                emptyList(),
                groups,
                definitions,
                false,
                !model.busy,
                true,
            ) { newKind, newId, newValue ->
                conditionKind = newKind
                conditionId = newId
                conditionValue = newValue
            }
            // Needs a target, and for "attribute" also a value. After adding, the target and value
            // are cleared but the kind is kept.
            MapkTextButton(
                {
                    conditions.add(Recipient(conditionKind, conditionId, conditionValue))
                    conditionId = ""
                    conditionValue = ""
                },
                enabled = !model.busy && conditionId.isNotBlank() &&
                    (conditionKind != "attribute" || conditionValue.isNotBlank()),
            ) {
                Text("Добавить условие")
            }
        }
    }
    // Enabled when the kind is "public" or a target is set, and when an attribute has a value. For
    // example, kind "attribute" with target "x" and a blank value stays disabled.
    MapkOutlinedButton({
        val rule = CollectionRule(action, Recipient(kind, targetId, value.trim()), conditions.toList())
        // Duplicates are found by comparing `json()` output as strings. After adding, the action
        // and kind stay, while the target, value and conditions reset.
        if (rules.none { it.json().toString() == rule.json().toString() }) rules += rule
        targetId = ""
        value = ""
        conditions.clear()
    }, enabled = !model.busy && (kind == "public" || targetId.isNotBlank()) &&
        (kind != "attribute" || value.isNotBlank())) {
        Text("Добавить правило")
    }
    Text(
        "Условия одного правила соединяются через И, разные правила — через ИЛИ. Только владелец может назначить или отозвать управляющего.",
        style = MaterialTheme.typography.bodySmall,
    )
    MapkButton({
        // Sends the revision the editor was built from under `expected_revision`, along with the
        // whole current rule list as `grants`.
        model.saveAccess(
            JSONObject().put("expected_revision", access.getLong("revision"))
                .put("grants", JSONArray(rules.map { it.json() })),
        )
    }, enabled = !model.busy && !model.conflict) { Text("Сохранить доступ") }
    if (model.conflict) MapkTextButton({ model.showAccess() }, enabled = !model.busy) {
        Text("Загрузить свежую версию")
    }
}

/**
 * Finds a readable label by id. Users come from `people` as name · email. Groups come from
 * `groups`, falling back to `recipient.label`. Any other kind is looked up in `definitions`,
 * prefixed with the name of the group whose id matches `group_id`, or "Приложение" if none
 * matches. For attributes " = value" is appended, so a definition "Role" in group "Team" with
 * value "admin" gives "Team · Role = admin".
 */
private fun describe(
    people: List<JSONObject>,
    groups: List<JSONObject>,
    definitions: List<JSONObject>,
    recipient: Recipient,
) = when (recipient.kind) {
    "public" -> "Все, включая гостей"
    "user" -> people.find { it.getString("id") == recipient.id }
        ?.let { "${it.getString("display_name")} · ${it.getString("email")}" } ?: "Недоступный человек"
    "group" -> groups.find { it.getString("id") == recipient.id }?.getString("name")
        ?: recipient.label.ifBlank { "Недоступная группа" }
    else -> definitions.find { it.getString("id") == recipient.id }?.let {
        val app = groups.find { group -> group.getString("id") == it.optString("group_id") }?.getString("name")
            ?: "Приложение"
        "$app · ${it.getString("name")}${if (recipient.kind == "attribute") " = ${recipient.value}" else ""}"
    } ?: recipient.label.ifBlank { "Недоступное назначение" }
}
