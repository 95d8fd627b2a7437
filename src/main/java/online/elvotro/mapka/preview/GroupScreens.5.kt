package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Lists a group's roles and checked properties with their assignments,
// and the controls that create, rename, toggle and assign them.
@Composable
private fun GroupDefinitions(
    model: GroupsViewModel,
    group: JSONObject,
    users: List<JSONObject>,
) {
    // A group with no "definitions" or "assignments" array gets an empty list, so no cards or
    // assignment rows are shown.
    val definitions = group.optJSONArray("definitions")?.objects().orEmpty()
    val assignments = group.optJSONArray("assignments")?.objects().orEmpty()
    Text("Роли и проверяемые свойства", style = MaterialTheme.typography.titleLarge)
    Text(
        "Назначения задаёте вы. Участник не может выдать себе роль. Значения свойств сравниваются точно.",
        style = MaterialTheme.typography.bodySmall,
    )

    // Name and kind of a new definition; the name resets when the group's
    // revision changes, the kind is kept.
    val revision = group.optLong("revision")
    var searchText by remember(revision) { mutableStateOf("") }
    var kindText by remember { mutableStateOf("role") }

    OutlinedTextField(
        value = searchText,
        onValueChange = { if (it.length <= 80) searchText = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !model.busy,
        label = { Text(Texts.groupDefinitionName) },
    )
    Choice(
        label = "Вид",
        value = kindText,
        options = listOf("role" to "Роль", "attribute" to "Свойство"),
        enabled = !model.busy,
        change = { kindText = it },
    )
    // Creating needs a non-blank name; whitespace alone keeps the button disabled.
    MapkButton(
        enabled = searchText.isNotBlank() && !model.busy,
        onClick = { addDefinition(model, searchText, kindText) },
    ) {
        Text(Texts.groupDefinitionCreate)
    }

    definitions.forEach { def ->
        MapkCard(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(def.getString("name"), style = MaterialTheme.typography.titleMedium)
                // Per-card name draft, reset when the definition's revision or id changes.
                val defRevision = def.optLong("revision")
                val defId = def.getString("id")
                var cardName by remember(defRevision, defId) {
                    mutableStateOf(def.getString("name"))
                }
                OutlinedTextField(
                    value = cardName,
                    onValueChange = { if (it.length <= 80) cardName = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !model.busy,
                    label = { Text(Texts.groupDefinitionName) },
                )
                MapkTextButton(
                    enabled = cardName.isNotBlank() && !model.busy,
                    onClick = { renameDefinition(model, def, cardName) },
                ) {
                    Text(Texts.groupDefinitionRename)
                }
                MapkTextButton(
                    enabled = !model.busy,
                    onClick = { toggleDefinition(model, def) },
                ) {
                    // The label follows the current "active" flag, so one button switches it
                    // either way.
                    Text(
                        if (def.getBoolean("active")) {
                            "Выключить определение"
                        } else {
                            "Включить определение"
                        },
                    )
                }
                // The chosen participant and value reset when this definition's revision changes.
                // With no users the default id is empty, which keeps Assign disabled.
                var userIndex by remember(defRevision) {
                    mutableStateOf(users.firstOrNull()?.optString("id").orEmpty())
                }
                var attributeValue by remember(defRevision) { mutableStateOf("") }
                Choice(
                    label = "Участник",
                    value = userIndex,
                    options = users.map { it.getString("id") to it.getString("name") },
                    enabled = !model.busy,
                    change = { userIndex = it },
                )
                if (def.getString("kind") == "attribute") {
                    // Only attributes carry a value, capped at 100 characters. Roles are assigned
                    // without one.
                    OutlinedTextField(
                        value = attributeValue,
                        onValueChange = { if (it.length <= 100) attributeValue = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !model.busy,
                        label = { Text(Texts.groupDefinitionValue) },
                    )
                }
                // Assigning needs a participant, an active definition and not busy. An attribute
                // also needs a non-blank value, so a switched-off definition can't get new
                // assignments.
                MapkButton(
                    enabled = userIndex.isNotBlank() &&
                        def.getBoolean("active") &&
                        !model.busy &&
                        (def.getString("kind") == "role" || attributeValue.isNotBlank()),
                    onClick = {
                        assignFromState(
                            model = model,
                            definition = def,
                            userIndex = userIndex,
                            attribute = attributeValue,
                        )
                    },
                ) {
                    Text(Texts.groupDefinitionAssign)
                }
                // Only assignments whose "definition_id" equals this card's id are listed under
                // it.
                assignments
                    .filter { assignment -> assignment.getString("definition_id") == def.getString("id") }
                    .forEach { assignment ->
                        val subject = users.firstOrNull { user ->
                            user.getString("id") == assignment.getString("user_id")
                        }
                        // A row whose "user_id" matches no loaded user falls back to the generic
                        // "Участник" label. Attribute rows add ": value", for example "Анна: 42".
                        Text(
                            "${subject?.optString("name") ?: "Участник"}${
                                if (def.getString("kind") == "attribute") ": ${assignment.getString("value")}" else ""
                            }",
                        )
                        MapkTextButton(
                            enabled = !model.busy,
                            onClick = { removeAssignment(model, def, assignment) },
                        ) {
                            Text(Texts.groupRemove)
                        }
                    }
            }
        }
    }
}
