package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.Modifier
import java.util.UUID
import org.json.JSONArray

@Composable
private fun GeoRecipients(model: GeoViewModel, initial: JSONArray, key: String, submitLabel: String, enabled: Boolean, submit: (JSONArray, String) -> Unit) {
    // Every remembered state below uses the same key, so a new key throws away the edits and
    // reloads the rules from initial.
    val existing = remember(key) { initial.objects().map(::parseGeoAccessRule) }
    val rules = remember(key) { mutableStateListOf<GeoAccessRule>().apply { addAll(existing) } }
    // A fresh owner key for each key value lets this form claim only the people it asked the model
    // to add.
    val ownerKey = remember(key) { UUID.randomUUID().toString() }
    var connectionQuery by remember(key) { mutableStateOf("") }
    var kind by remember(key) { mutableStateOf("user") }
    var identity by remember(key) { mutableStateOf("") }
    var location by remember(key) { mutableStateOf("") }
    var groupWhen by remember(key) { mutableStateOf("group") }
    var groupIdentity by remember(key) { mutableStateOf("") }
    var groupLocation by remember(key) { mutableStateOf("") }
    var error by remember(key) { mutableStateOf<String?>(null) }
    val groupRecipients = remember(key) { mutableStateListOf<Recipient>() }
    val groups = model.options?.optJSONArray("groups")?.objects().orEmpty()
    val definitions = model.options?.optJSONArray("definitions")?.objects().orEmpty()
    // Another form's added person is ignored because personForm must equal this form's owner key;
    // a match selects the new person as a user recipient.
    LaunchedEffect(ownerKey, model.personResult) {
        if (model.personForm != ownerKey) return@LaunchedEffect
        val created = model.personResult ?: return@LaunchedEffect
        kind = "user"
        identity = created.getString("id")
        location = ""
        connectionQuery = ""
        error = null
    }
    // A public audience needs no identity; every other kind counts as shared only once an identity
    // is chosen.
    val shared = kind == "public" || identity.isNotBlank()

    // Combines the saved rules with the recipient being edited; a failure is shown as the error text.
    fun prepared(): List<GeoAccessRule>? {
        // A group recipient that is picked but not yet added with the button still goes into the
        // rule.
        val pending = if (groupIdentity.isNotBlank()) listOf(Recipient(groupWhen, groupIdentity, groupLocation.trim())) else emptyList()
        return try {
            prepareGeoAccess(
                rules.toList(),
                if (shared) GeoAccessRule(Recipient(kind, identity, location.trim()), groupRecipients.toList() + pending) else null,
                connectionQuery
            )
        } catch (e: Exception) {
            error = e.message
            null
        }
    }

    fun reset() {
        groupRecipients.clear()
        kind = "user"
        identity = ""
        location = ""
        groupIdentity = ""
        groupLocation = ""
        error = null
    }

    Text("Получатели", style = MaterialTheme.typography.titleLarge)
    Text(
        "Выберите человека или группу и нажмите «$submitLabel». Для нескольких получателей можно заранее добавить несколько правил. Участники группы определяются на момент просмотра.",
        style = MaterialTheme.typography.bodySmall
    )
    OutlinedTextField(
        value = connectionQuery,
        onValueChange = { value -> if (value.length <= 254) connectionQuery = value },
        modifier = Modifier.fillMaxWidth(),
        enabled = !model.busy,
        label = { Text("Ваш email") },
        singleLine = true
    )
    MapkOutlinedButton({ model.addPerson(connectionQuery.trim(), ownerKey) }, enabled = connectionQuery.isNotBlank() && !model.busy) {
        Text("Добавить человека")
    }
    if (shared) MapkCard(Modifier.fillMaxWidth()) {
        Text("Кому показывать")
        OutlinedTextField(location, { if (it.length <= 120) { location = it; error = null } }, Modifier.fillMaxWidth(), !model.busy, label = { Text("Метка") })
    }
    rules.toList().forEachIndexed { index, rule ->
        Text(geoAudience(JSONArray().put(rule.json()), model))
        MapkTextButton({ rules.removeAt(index) }, enabled = !model.busy) { Text("Удалить") }
    }
    RecipientPicker(kind, identity, location, model.people, groups, definitions, true, !model.busy, false) { audience, selected, label ->
        kind = audience; identity = selected; location = label
    }
    if (kind != "public") {
        groupRecipients.toList().forEachIndexed { index, recipient ->
            Text("И: ${geoAudience(JSONArray().put(recipient.json()), model)}")
            MapkTextButton({ groupRecipients.removeAt(index) }, enabled = !model.busy) { Text("Удалить") }
        }
        // The picker is offered only while fewer than three extra recipients are in the group.
        if (groupRecipients.size < 3) {
            RecipientPicker(groupWhen, groupIdentity, groupLocation, emptyList(), groups, definitions, false, !model.busy, true) { audience, selected, label ->
                groupWhen = audience; groupIdentity = selected; groupLocation = label
            }
            MapkTextButton({
                groupRecipients.add(Recipient(groupWhen, groupIdentity, groupLocation.trim()))
                groupIdentity = ""
                groupLocation = ""
            }, enabled = !model.busy && groupIdentity.isNotBlank() && (groupWhen != "attribute" || groupLocation.isNotBlank())) {
                Text("Добавить в группу")
            }
        }
    }
    // New rules can be added only while fewer than 32 are saved.
    val target = shared && rules.size < 32
    MapkOutlinedButton({
        val normalized = prepared()
        if (normalized != null) {
            rules.clear()
            rules.addAll(normalized)
            // The email query and the group condition kind survive the reset.
            reset()
        }
    }, enabled = !model.busy && target) {
        Text("Добавить правило")
    }
    // The preview passes an empty query and swallows failures, so an invalid draft hides the
    // summary without setting the error text.
    val preview = runCatching {
        val recipients = groupRecipients.toList() + (if (groupIdentity.isNotBlank()) listOf(Recipient(groupWhen, groupIdentity, groupLocation.trim())) else emptyList())
        prepareGeoAccess(rules.toList(), if (shared) GeoAccessRule(Recipient(kind, identity, location.trim()), recipients) else null, "")
    }.getOrNull()
    if (preview != null) {
        // An empty normalized list means no rules remain, so the summary warns that the position
        // stays hidden.
        val empty = if (preview.isEmpty()) ". Другие пользователи не увидят позицию." else ""
        Text("Итог: ${geoAudience(JSONArray(preview.map(GeoAccessRule::json)), model)}$empty")
    }
    error?.let { text -> Text(text, color = MaterialTheme.colorScheme.error) }
    MapkButton({
        // Submitting also folds in the draft rule; on failure the saved rules stay as they were
        // and the error is shown.
        val normalized = prepared() ?: return@MapkButton
        rules.clear()
        rules.addAll(normalized)
        submit(JSONArray(rules.map(GeoAccessRule::json)), connectionQuery)
    }, enabled = enabled && !model.busy) { Text(submitLabel) }
}
