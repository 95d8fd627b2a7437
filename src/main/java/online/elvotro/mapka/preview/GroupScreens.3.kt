package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString

import org.json.JSONObject

// Group detail view: header, role- and membership-dependent actions, owner tools
// (settings and invitations), members and assignments, and the confirmation dialog
// for leaving, archiving, restoring or transferring the group.
@Composable
private fun GroupDetail(model: GroupsViewModel, group: JSONObject, onAction: (String) -> Unit) {
    val owner = group.optBoolean("is_owner")
    val archived = group.optBoolean("archived")
    val membership = group.optString("status")
    // A missing "members" array gives an empty list, which hides the members section.
    val members = group.optJSONArray("members")?.let(::objects) ?: emptyList()
    val clipboard = LocalClipboardManager.current
    // Keyed by group id, so a confirmation pending for one group is dropped when another group is
    // shown. The pair holds the action name and the member it targets.
    val pending = remember(group.getString("id")) { mutableStateOf<Pair<String, JSONObject>?>(null) }
    Text(group.getString("name"), style = MaterialTheme.typography.headlineMedium)
    Text(
        group.optString("description"),
    )
    Text(
        when {
            archived -> "Группа в архиве"
            owner -> "Вы владелец"
            else -> memberStatus(membership)
        }
    )
    MapkTextButton(
        onClick = remember(clipboard, group) {
            {
                clipboard.setText(AnnotatedString(group.getString("id")))
            }
        },
    ) {
        Text("Скопировать идентификатор группы")
    }
    MapkTextButton(
        onClick = remember(model, group) {
            {
                model.open(group.getString("id"))
            }
        },
        enabled = !model.busy,
    ) {
        Text("Обновить состояние")
    }

    // close() runs before onAction receives the id.
    if (owner || membership == "member") {
        MapkTonalButton(
            onClick = remember(model, onAction, group) {
                {
                    model.close()
                    onAction(group.getString("id"))
                }
            },
            enabled = !model.busy,
        ) {
            Text("Назад")
        }
    }
    // Archived groups and owners get no membership actions. "member" falls through with nothing,
    // because leaving is offered further down.
    if (!archived && !owner) {
        when (membership) {
            "invited" -> {
                MapkButton(
                    onClick = remember(model) {
                        {
                            model.action("accept")
                        }
                    },
                    enabled = !model.busy,
                ) {
                    Text("Принять приглашение")
                }
                MapkTextButton(
                    onClick = remember(model) {
                        {
                            model.action("decline")
                        }
                    },
                    enabled = !model.busy,
                ) {
                    Text("Отказаться")
                }
            }

            "requested" -> {
                MapkTextButton(
                    onClick = remember(model) {
                        {
                            model.action("cancel")
                        }
                    },
                    enabled = !model.busy,
                ) {
                    Text("Отменить заявку")
                }
            }

            "none" -> {
                // "invite" groups offer no self-service entry. "open" joins directly, and any
                // other mode sends a request.
                if (group.optString("join_mode") != "invite") {
                    MapkButton(
                        onClick = remember(model) {
                            {
                                model.action("join")
                            }
                        },
                        enabled = !model.busy,
                    ) {
                        Text(
                            if (group.optString("join_mode") == "open") {
                                "Вступить"
                            } else {
                                "Подать заявку"
                            }
                        )
                    }
                }
            }

            "member" -> Unit
        }
    }

    // Управление группой — владелец.
    if (!archived && owner) {
        val showSettings = remember { mutableStateOf(false) }
        MapkTextButton(
            onClick = remember { { setSettingsOpen(showSettings, !settingsOpen(showSettings)) } },
        ) {
            Text(if (settingsOpen(showSettings)) "Скрыть настройки" else "Настройки группы")
        }
        if (settingsOpen(showSettings)) {
            GroupSettings(
                group,
                model.busy,
                { model.action("settings", it) }
            )
        }
        val revision = group.optLong("revision")
        // Keyed by revision, so the field is cleared whenever the group comes back with a new
        // revision. A missing revision reads as 0.
        val email = remember(revision) { mutableStateOf("") }
        OutlinedTextField(
            value = emailText(email),
            onValueChange = { value -> if (value.length <= 254) setEmail(email, value) },
            label = { Text("E-mail приглашаемого") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            enabled = !model.busy,
        )
        MapkButton(
            onClick = remember(model, email) { {
                model.action(
                    "invite",
                    JSONObject().put("email", emailText(email))
                )
            } },
            enabled = emailText(email).isNotBlank() && !model.busy,
        ) {
            Text("Пригласить")
        }
    }

    if (members.isNotEmpty()) {
        Text("Участники", style = MaterialTheme.typography.titleLarge)
        members.forEach { member ->
            MapkCard(modifier = Modifier.fillMaxWidth()) { memberCard(member, owner, archived, pending, model = model) }
        }
    }

    if (owner && !archived) {
        // Only active members with "member" status can be chosen in definitions. Invited or
        // inactive entries are left out.
        GroupDefinitions(model, group, members.filter { it.optString("status") == "member" && it.optBoolean("active") })
    } else {
        group.optJSONArray("assignments")?.let(::objects)?.forEach { assignment ->
            val definition = group.optJSONArray("definitions")?.let(::objects)
                ?.firstOrNull { it.optString("id") == assignment.optString("definition_id") }
            Text(
                "${definition?.optString("name") ?: "Назначение"}: ${
                    if (definition?.optString("kind") == "role") "назначено" else assignment.optString("value")
                }"
            )
        }
    }

    if (owner) {
        MapkTextButton(
            onClick = remember(pending, archived) {
                {
                    // Archive and restore carry an empty JSONObject because the dialog
                    // destructures a non-null member.
                    setSelectedPair(pending, if (archived) "restore" to JSONObject() else "archive" to JSONObject(), )
                }
            },
            enabled = !model.busy,
        ) {
            Text(if (archived) "Восстановить группу" else "Архивировать группу")
        }
    }

    // Выйти из группы (для не-владельца в качестве участника)
    if (!owner && membership == "member") {
        MapkActionRow(
            "Выйти из группы",
            "exit",
            !model.busy,
            true,
            remember(pending) { { setSelectedPair(pending, "leave" to JSONObject()) } }
        )
    }
    // The dialog stays open while a pair is pending. Dismissing it or cancelling clears the pair.
    val confirmation = selectedPair(pending)
    if (confirmation != null) {
        val (action, member) = confirmation
        // The else text covers "leave" and any action not listed above.
        AlertDialog(
            onDismissRequest = remember(pending) { { setSelectedPair(pending, null) } },
            confirmButton = {
                MapkTextButton(
                    onClick = remember(pending, model, action, member) {
                        { transferOrLeaveAction(model, action, member, pending) }
                    },
                ) {
                    Text("Подтвердить")
                }
            },
            dismissButton = {
                MapkTextButton(
                    onClick = remember(pending) { { setSelectedPair(pending, null) } },
                ) {
                    Text("Отмена")
                }
            },
            title = {
                Text("Подтвердите действие")
            },
            text = {
                Text(
                    when (action) {
                        "transfer" -> "Владение группой и всеми её объектами перейдёт выбранному участнику. Вы останетесь обычным участником."
                        "restore" -> "Сохранённое членство, назначения и правила снова начнут действовать, включая публикацию объектов."
                        "archive" -> "Групповые права и публикация объектов группы прекратятся. Данные сохранятся; восстановить группу сможет владелец."
                        else -> "Групповые права и назначения участника прекратятся. Объекты останутся группе. Независимый персональный или публичный доступ может сохраниться."
                    }
                )
            },
        )
    }
}

private fun selectedPair(value: MutableState<Pair<String, JSONObject>?>): Pair<String, JSONObject>? {
    return value.value
}

private fun settingsOpen(value: MutableState<Boolean>): Boolean {
    return value.value
}

private fun setSettingsOpen(value: MutableState<Boolean>, next: Boolean) {
    value.value = next
}

private fun emailText(value: MutableState<String>): String {
    return value.value
}
