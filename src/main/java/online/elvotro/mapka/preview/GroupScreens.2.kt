package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlin.text.isNotBlank
import org.json.JSONObject

private const val GROUP_NAME_LIMIT = 80
private const val GROUP_DESCRIPTION_LIMIT = 1_000

private fun readGroupIdState(state: MutableState<String>): String {
    return state.value
}

private fun openGroupFromState(model: GroupsViewModel, state: MutableState<String>) {
    model.open(readGroupIdState(state))
}

private fun openGroupFromJson(model: GroupsViewModel, group: JSONObject) {
    // getString throws JSONException when "id" is absent.
    model.open(group.getString("id"))
}

@Composable
private fun GroupSettings(
    group: JSONObject?,
    busy: Boolean,
    onSave: (JSONObject) -> Unit,
) {
    // Every field below is keyed on this revision, so a new server revision discards unsaved
    // edits. A null group gives 0, which yields the empty create form.
    val revision = group?.optLong("revision") ?: 0L
    var name by remember(revision) {
        mutableStateOf(group?.optString("name") ?: "")
    }
    var description by remember(revision) {
        mutableStateOf(group?.optString("description") ?: "")
    }
    var joinMode by remember(revision) {
        // "invite" applies only when there is no group. An existing group without join_mode gets
        // "" from optString.
        mutableStateOf(group?.optString("join_mode") ?: "invite")
    }
    var listed by remember(revision) {
        mutableStateOf(group?.optBoolean("listed") ?: false)
    }

    // A change longer than the limit is rejected whole rather than truncated, so an oversized
    // paste leaves the old text.
    OutlinedTextField(
        name,
        { if (it.length <= GROUP_NAME_LIMIT) name = it },
        Modifier.fillMaxWidth(),
        enabled = !busy,
        label = { Text("Название") },
    )
    OutlinedTextField(
        description,
        { if (it.length <= GROUP_DESCRIPTION_LIMIT) description = it },
        Modifier.fillMaxWidth(),
        enabled = !busy,
        label = { Text("Описание") },
    )
    Choice(
        label = "Вступление",
        value = joinMode,
        options = groupModes,
        enabled = !busy,
        change = { joinMode = it },
    )
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            listed,
            { listed = it },
            enabled = !busy,
        )
        Text(
            "Показывать в каталоге зарегистрированным пользователям",
            modifier = Modifier.weight(1f),
        )
    }
    if (joinMode == "open") {
        Text(
            "Любой вошедший пользователь с идентификатором группы сможет " +
                "вступить и получить права участника, даже если группа скрыта " +
                "из каталога.",
        )
    }
    Text(
        "Изменение режима не принимает старые заявки автоматически. " +
            "Идентификатор открывает только карточку вступления, без " +
            "закрытого состава группы.",
        style = MaterialTheme.typography.bodySmall,
    )
    MapkButton(
        {
            // Only the name is trimmed. The description is sent exactly as typed.
            onSave(
                JSONObject()
                    .put("name", name.trim())
                    .put("description", description)
                    .put("join_mode", joinMode)
                    .put("listed", listed),
            )
        },
        enabled = name.isNotBlank() && !busy,
    ) {
        Text(if (group == null) "Создать группу" else "Сохранить настройки")
    }
}
