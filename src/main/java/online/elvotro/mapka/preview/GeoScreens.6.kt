package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.json.JSONArray

private const val USER = "user"
private const val PUBLIC = "public"

@Composable
private fun ColumnScope.recipientsContent(
    model: GeoViewModel,
    target: MutableState<String>,
    characterId: MutableState<String>,
    groupId: MutableState<String>,
    recipients: SnapshotStateList<Recipient>,
    value: MutableState<String>,
    label: MutableState<String>,
    error: MutableState<String?>,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only the current target is wrapped, so the listed recipients are not part of this
        // preview.
        Text("Выбран: ${geoAudience(JSONArray().put(Recipient(target.value, characterId.value, groupId.value).json()), model)}", style = MaterialTheme.typography.titleMedium)
        Text("Будет включён при подтверждении передачи или сохранении аудитории.", style = MaterialTheme.typography.bodySmall)
        MapkTextButton(
            onClick = remember(target, characterId, groupId, recipients, value, label, error) { { reset(recipients, target, characterId, groupId, value, label, error) } },
            enabled = !model.busy,
        ) { Text("Продолжить без добавления") }
    }
}

private fun reset(
    recipients: SnapshotStateList<Recipient>,
    target: MutableState<String>,
    characterId: MutableState<String>,
    groupId: MutableState<String>,
    value: MutableState<String>,
    label: MutableState<String>,
    error: MutableState<String?>,
) {
    target.value = USER; characterId.value = ""; groupId.value = ""
    recipients.clear()
    value.value = ""; label.value = ""
    error.value = null
}

private fun findPerson(model: GeoViewModel, kind: String, action: MutableState<String>) {
    model.person(action.value, kind)
}

private fun onAudienceChanged(
    recipients: SnapshotStateList<Recipient>,
    kind: MutableState<String>,
    value: MutableState<String>,
    label: MutableState<String>,
    characterId: MutableState<String>,
    groupId: MutableState<String>,
    k: String,
    i: String,
    v: String,
) {
    kind.value = k; value.value = i; label.value = v
    // The public kind takes no recipients or ids, so any left over are dropped.
    if (k == PUBLIC) {
        recipients.clear(); characterId.value = ""; groupId.value = ""
    }
}

private fun addRecipient(
    recipients: SnapshotStateList<Recipient>,
    recipientKind: MutableState<String>,
    recipientValue: MutableState<String>,
    recipientLabel: MutableState<String>,
) {
    recipients.add(Recipient(recipientKind.value, recipientValue.value, recipientLabel.value.trim()))
    // The kind is kept, so the next recipient defaults to the same kind.
    recipientValue.value = ""; recipientLabel.value = ""
}

// Builds the rules to save; a recipient still being typed in is included. Errors go to the error state.
private fun prepareRules(
    recipients: SnapshotStateList<Recipient>,
    conditional: Boolean,
    geoRules: SnapshotStateList<GeoAccessRule>,
    recipientValue: MutableState<String>,
    recipientKind: MutableState<String>,
    recipientLabel: MutableState<String>,
    target: MutableState<String>,
    characterId: MutableState<String>,
    groupId: MutableState<String>,
    action: MutableState<String>,
    error: MutableState<String?>,
): List<GeoAccessRule>? {
    return try {
        // A recipient still being typed counts only when its value is not blank. Its label is
        // trimmed, but its value is kept exactly as typed.
        val extra = recipients.toList() + if (recipientValue.value.isNotBlank()) listOf(Recipient(recipientKind.value, recipientValue.value, recipientLabel.value.trim())) else emptyList()
        // Extra recipients are allowed only on a conditional rule. This message, like any other
        // IllegalArgumentException thrown inside the try, becomes the error text and the result is
        // null.
        require(conditional || extra.isEmpty()) { "Выберите получателя для правила с условиями." }
        val result = prepareGeoAccess(
            geoRules.toList(),
            if (conditional) GeoAccessRule(Recipient(target.value, characterId.value, groupId.value.trim()), extra) else null,
            action.value,
        )
        // A successful build clears any error left from an earlier failed attempt.
        error.value = null
        result
    } catch (e: IllegalArgumentException) {
        error.value = e.message
        null
    }
}

private fun onSave(
    recipients: SnapshotStateList<Recipient>,
    conditional: Boolean,
    geoRules: SnapshotStateList<GeoAccessRule>,
    recipientValue: MutableState<String>,
    recipientKind: MutableState<String>,
    recipientLabel: MutableState<String>,
    target: MutableState<String>,
    characterId: MutableState<String>,
    groupId: MutableState<String>,
    action: MutableState<String>,
    error: MutableState<String?>,
    saveGeoRules: (JSONArray, String) -> Unit,
    model: GeoViewModel,
) {
    val rules = prepareRules(recipients, conditional, geoRules, recipientValue, recipientKind, recipientLabel, target, characterId, groupId, action, error)
    // Nothing is saved when building failed. The same array is both saved and passed to
    // geoAudience, so the label always matches what is saved.
    if (rules != null) { val result = JSONArray(rules.map { it.json() }); saveGeoRules(result, geoAudience(result, model)) }
}
