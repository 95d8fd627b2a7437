/*
 * Renders the group management screens inside a full-screen dialog driven by a GroupsViewModel.
 * GroupScreens picks the list, new or detail panel from model.panel, and reads its data from the
 * model as JSONObjects: model.rows for the list and model.group for the detail panel. User actions
 * go back to the model through open, choose, refresh, action, definition and assign. GroupDetail
 * shares one pending pair of action and payload between the owner buttons and the member cards,
 * and its AlertDialog sends that pair only after confirmation. Editing drafts are keyed on the
 * group's or the definition's revision, so a changed revision resets them to the server values.
 */
package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import org.json.JSONObject

/**
 * Pairs of a join_mode value, as stored in the group JSON, and the label shown for it.
 * GroupSettings passes this list to Choice as its options.
 */
val groupModes = listOf(
    "invite" to "По приглашениям",
    "request" to "По заявкам",
    "open" to "Свободное вступление")

/**
 * Maps a membership status to its label. Any value not listed falls to the last branch, including
 * the value optString returns for a missing key.
 */
fun memberStatus(status: String): String = when (status) {
    "member" -> "Участник"
    "requested" -> "Заявка"
    "invited" -> "Приглашение"
    "blocked" -> "Вступление ограничено"
    else -> "Не участник"
}

/**
 * Entry point for the group dialog. It composes nothing while the model has no panel, and
 * otherwise shows the sign-in prompt or the panel that model.panel names.
 */
@Composable
internal fun GroupScreens(
    model: GroupsViewModel,
    signedIn: Boolean,
    signIn: () -> Unit,
    showObjects: (String) -> Unit,
) {
    // A null panel means no dialog is composed at all, so every panel below can assume the dialog
    // is open.
    val panel = model.panel ?: return
    // Dismissing the dialog calls model.close. Turning off the platform default width and
    // decorFitsSystemWindows lets the Surface fill the whole window, which is why the column
    // applies the insets itself.
    MapkDialog(
        onDismissRequest = model::close,
        DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(Modifier.fillMaxSize()) {
            // Modifier order matters here. The safe-drawing and IME padding are applied outside
            // the scroll, so content scrolls within the visible area above the keyboard, and page
            // padding is applied inside the scroll.
            Column(
                Modifier.fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(MapkSpace.page),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Only the detail panel gets a title. Closing from the header is disabled while
                // the model is busy.
                MapkPanelHeader(
                    title = if (panel == "detail") "Группа" else "",
                    enabled = !model.busy,
                    close = model::close,
                )
                if (model.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                // The model's message is shown above every branch, including the sign-in prompt.
                model.message?.let { Message(it) }
                // When signed out, no panel content is shown. The button closes the dialog before
                // starting sign-in.
                if (!signedIn) {
                    Text("Для групп нужен вход.")
                    MapkButton(onClick = { model.close(); signIn() }) { Text("Войти") }
                } else when (panel) {
                    "list" -> {
                        Text("Группы", style = MaterialTheme.typography.headlineMedium)
                        MapkActions {
                            // The selected chip follows model.scope, so a scope value other than
                            // these two leaves both chips unselected.
                            MapkFilterChip(model.scope == "mine",
                                { model.choose("mine") }, label = { Text("Мои") })
                            MapkFilterChip(model.scope == "discover",
                                { model.choose("discover") }, label = { Text("Общие") })
                        }
                        MapkButton({ model.new() },
                            enabled = !model.busy,
                        ) { Text("Создать группу") }
                        // The id lives only while the list branch is composed; leaving the list
                        // panel drops it.
                        val search = remember { mutableStateOf("") }
                        // The text field edits only the local search state. Nothing is sent until
                        // the open button reads it.
                        OutlinedTextField(
                            search.value, { search.value = it },
                            Modifier.fillMaxWidth(),
                            singleLine = true,
                            label = { Text("Идентификатор группы") })
                        // A blank id cannot be submitted.
                        MapkTextButton(
                            { openGroupFromState(model, search) },
                            enabled = search.value.isNotBlank() && !model.busy
                        ) { Text("Открыть по идентификатору") }
                        // Each row must carry "name" and "id", because getString throws
                        // JSONException when a key is missing. The label checks archived before
                        // is_owner, so an archived group the user owns shows the archive label.
                        model.rows.forEach { row ->
                            MapkCard(
                                onClick = { openGroupFromJson(model, row) },
                                Modifier.fillMaxWidth(),
                                enabled = !model.busy,
                            ) {
                                Column(Modifier.padding(16.dp)) {
                                    Text(row.getString("name"),
                                        style = MaterialTheme.typography.titleMedium)
                                    Text(when {
                                        row.optBoolean("archived") -> "В архиве"
                                        row.optBoolean("is_owner") -> "Вы владелец"
                                        else -> memberStatus(row.optString("status"))
                                    })
                                }
                            }
                        }
                        // "More" appears only while model.next is non-null, and it calls refresh
                        // with true. The plain reload below calls refresh with no argument.
                        if (model.next != null) MapkTextButton(
                            { model.refresh(true) },
                            enabled = !model.busy
                        ) { Text("Ещё") }
                        MapkTextButton(
                            { model.refresh() }, enabled = !model.busy
                        ) { Text("Обновить") }
                    }
                    "new" -> {
                        Text("Новая группа", style = MaterialTheme.typography.headlineMedium)
                        // A null group makes GroupSettings start from defaults: invite mode, not
                        // listed.
                        GroupSettings(null, model.busy, model::create)
                    }
                    "detail" -> model.group?.let {
                        GroupDetail(model, it, showObjects)
                    }
                }
            }
        }
    }
}

/**
 * Both limits are enforced in onValueChange by rejecting the whole edit, not by cutting it.
 * Pasting 81 characters into a 79-character name leaves the old name in place.
 */
private const val GROUP_NAME_LIMIT = 80
private const val GROUP_DESCRIPTION_LIMIT = 1_000

/**
 * Reads the state at click time, so the click sends the text as it is then, not as it was when the
 * lambda was created.
 */
private fun readGroupIdState(state: MutableState<String>): String {
    return state.value
}

/**
 * Opens whatever id is in the field, untrimmed. The button is enabled only when the field is not
 * blank.
 */
private fun openGroupFromState(model: GroupsViewModel, state: MutableState<String>) {
    model.open(readGroupIdState(state))
}

/**
 * Opens the row's "id" and throws JSONException if the row has none.
 */
private fun openGroupFromJson(model: GroupsViewModel, group: JSONObject) {
    model.open(group.getString("id"))
}

/**
 * Shared form for creating a group (group null) and editing one. It holds four local drafts and
 * gives onSave a fresh JSONObject built from them.
 */
@Composable
private fun GroupSettings(
    group: JSONObject?,
    busy: Boolean,
    onSave: (JSONObject) -> Unit,
) {
    // The revision keys every draft below. When the model delivers the group with a new revision,
    // all drafts reset to the saved values. A null group gives 0.
    val revision = group?.optLong("revision") ?: 0L
    var name by remember(revision) {
        mutableStateOf(group?.optString("name") ?: "")
    }
    var description by remember(revision) {
        mutableStateOf(group?.optString("description") ?: "")
    }
    // Invite mode is the default for a new group.
    var joinMode by remember(revision) {
        mutableStateOf(group?.optString("join_mode") ?: "invite")
    }
    var listed by remember(revision) {
        mutableStateOf(group?.optBoolean("listed") ?: false)
    }

    // The name is capped at GROUP_NAME_LIMIT, and edits are blocked while busy.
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
    // Choice shows the groupModes labels and writes the chosen join_mode value back into the
    // draft.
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
    // The warning follows the draft, so it appears as soon as open mode is picked, before anything
    // is saved.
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
    // Only the name is trimmed. The description is sent as typed, so "  Club  " becomes "Club"
    // while surrounding spaces in the description are kept. A blank name disables the button.
    MapkButton(
        {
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
        // The same button creates a new group or saves settings, depending on whether a group was
        // passed in.
        Text(if (group == null) "Создать группу" else "Сохранить настройки")
    }
}

// Group detail view: header, role- and membership-dependent actions, owner tools
// (settings and invitations), members and assignments, and the confirmation dialog
// for leaving, archiving, restoring or transferring the group.
@Composable
private fun GroupDetail(model: GroupsViewModel, group: JSONObject, showObjects: (String) -> Unit) {
    // The flags are read with opt* calls, so missing keys count as not owner, not archived and an
    // empty status.
    val owner = group.optBoolean("is_owner")
    val archived = group.optBoolean("archived")
    val membership = group.optString("status")
    // A missing members array gives an empty list, which hides the members section below.
    val members = group.optJSONArray("members")?.let(::objects) ?: emptyList()
    val clipboard = LocalClipboardManager.current
    // Holds the action waiting for confirmation together with its payload. It is keyed on the
    // group id, so opening another group drops any pending confirmation.
    val pending = remember(group.getString("id")) { mutableStateOf<Pair<String, JSONObject>?>(null) }
    Text(group.getString("name"), style = MaterialTheme.typography.headlineMedium)
    Text(
        group.optString("description"),
    )
    // Same precedence as the list rows: archived first, then ownership, then the membership label.
    Text(
        when {
            archived -> "Группа в архиве"
            owner -> "Вы владелец"
            else -> memberStatus(membership)
        }
    )
    // Copies the group id to the clipboard. The lambda is remembered per clipboard and group
    // object, so a reloaded group gets a fresh lambda.
    MapkTextButton(
        onClick = remember(clipboard, group) {
            {
                clipboard.setText(AnnotatedString(group.getString("id")))
            }
        },
    ) {
        Text("Скопировать идентификатор группы")
    }
    // Refreshes by reopening the same id through model.open.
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

    // close() runs before showObjects receives the id.
    if (owner || membership == "member") {
        // Shown to the owner and to members only. Other statuses cannot open the group's objects
        // from here.
        MapkTonalButton(
            onClick = remember(model, showObjects, group) {
                {
                    model.close()
                    showObjects(group.getString("id"))
                }
            },
            enabled = !model.busy,
        ) {
            Text("Объекты группы")
        }
    }
    // Membership actions are shown only to non-owners of an active group. A status with no branch,
    // such as "blocked", shows no buttons.
    if (!archived && !owner) {
        when (membership) {
            "invited" -> {
                // Accept and decline send the bare action name with no payload.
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
                // In invite mode a non-member gets no button. Open mode shows "Join" and request
                // mode shows "Apply", but both send the same "join" action.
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
        // The settings toggle is not keyed on the revision, so the settings stay open across
        // reloads for as long as this owner branch is composed.
        val showSettings = remember { mutableStateOf(false) }
        MapkTextButton(
            onClick = remember { { setSettingsOpen(showSettings, !settingsOpen(showSettings)) } },
        ) {
            Text(if (settingsOpen(showSettings)) "Скрыть настройки" else "Настройки группы")
        }
        if (settingsOpen(showSettings)) {
            // Saving the settings sends the form's JSONObject as the payload of the "settings"
            // action.
            GroupSettings(
                group,
                model.busy,
                { model.action("settings", it) }
            )
        }
        // The invite e-mail draft is keyed on the group revision, so it clears whenever the model
        // delivers a group with a new revision.
        val revision = group.optLong("revision")
        val email = remember(revision) { mutableStateOf("") }
        OutlinedTextField(
            value = emailText(email),
            onValueChange = { value -> if (value.length <= 254) setEmail(email, value) },
            label = { Text("E-mail приглашаемого") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            enabled = !model.busy,
        )
        // The remembered lambda reads the email state when clicked, so it sends the current text
        // even though it was created earlier. The e-mail is sent untrimmed.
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
        // Each member gets a card. The owner's moderation controls there write into the same
        // pending state that the dialog below reads.
        members.forEach { member ->
            MapkCard(modifier = Modifier.fillMaxWidth()) { memberCard(member, owner, archived, pending, vm = model) }
        }
    }

    if (owner && !archived) {
        // The owner of an active group gets the definitions editor, limited to members whose
        // status is "member" and who are marked active. Everyone else gets a read-only list of
        // assignments.
        GroupDefinitions(model, group, members.filter { it.optString("status") == "member" && it.optBoolean("active") })
    } else {
        // Each assignment is matched to its definition by id. If none matches, a generic label is
        // shown. Role definitions show "assigned" instead of a value, and anything else shows the
        // assignment's value.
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
        // The owner's archive or restore button queues a confirmation with an empty payload
        // instead of acting at once. Which action it queues follows the archived flag.
        MapkTextButton(
            onClick = remember(pending, archived) {
                {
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
        // Leaving is queued for confirmation with an empty payload, like archive and restore.
        MapkActionRow(
            "Выйти из группы",
            "exit",
            !model.busy,
            true,
            remember(pending) { { setSelectedPair(pending, "leave" to JSONObject()) } }
        )
    }
    // A non-null pending pair opens the confirmation dialog. Dismissing it or pressing cancel sets
    // the pair back to null without calling the model.
    val confirmation = selectedPair(pending)
    if (confirmation != null) {
        // The action name chooses the dialog text, and the payload is exactly what the button that
        // set it captured.
        val (action, member) = confirmation
        AlertDialog(
            onDismissRequest = remember(pending) { { setSelectedPair(pending, null) } },
            confirmButton = {
                MapkTextButton(
                    onClick = remember(pending, model, action, member) {
                        { confirmPendingAction(model, action, member, pending) }
                    },
                ) {
                    // Confirm goes through confirmPendingAction, which clears the pending pair
                    // before calling model.action.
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

/**
 * Reads the pending pair; null means no confirmation is open.
 */
private fun selectedPair(value: MutableState<Pair<String, JSONObject>?>): Pair<String, JSONObject>? {
    return value.value
}

/**
 * Reads whether the owner's settings form is expanded.
 */
private fun settingsOpen(value: MutableState<Boolean>): Boolean {
    return value.value
}

private fun setSettingsOpen(value: MutableState<Boolean>, next: Boolean) {
    value.value = next
}

/**
 * Reads the invite e-mail draft when called, so callers get the current text.
 */
private fun emailText(value: MutableState<String>): String {
    return value.value
}

// Card content for one group member: name, status, e-mail and the owner's moderation controls.
@Composable
private fun ColumnScope.memberCard(
    member: JSONObject, isOwner: Boolean, archived: Boolean,
    selected: MutableState<Pair<String, JSONObject>?>,
    vm: GroupsViewModel,
) {
    // Lays out one member card. The e-mail line and all controls depend on the caller being the
    // owner.
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
        Text(member.getString("name"), style = MaterialTheme.typography.titleMedium)
        // The group owner's card always shows the owner label, whatever its status.
        Text(if (member.optBoolean("owner")) "Владелец" else memberStatus(member.optString("status")))
        if (isOwner) Text(member.optString("email"), style = MaterialTheme.typography.bodySmall)
        // Moderation controls appear only for the owner of a group that is not archived, on a
        // member who is not the group owner.
        if (isOwner && !archived && !member.optBoolean("owner")) {
            // Every control on this card targets this user_id, and the card needs an "id" on the
            // member.
            val userPayload = JSONObject().put("user_id", member.getString("id"))
            // Unlike the label above, getString throws JSONException if status is missing. A
            // status with no branch gets no controls.
            when (member.getString("status")) {
                "member" -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        val checked = member.optBoolean("can_create")
                        val onCreatePermission = remember(vm, userPayload) {
                            { enabled: Boolean -> vm.action("create_permission", JSONObject(userPayload.toString()).put("can_create", enabled)) }
                        }
                        Checkbox(checked, onCreatePermission, enabled = !vm.busy)
                        Text("Может создавать объекты и коллекции группы", Modifier.weight(1f))
                    }
                    // Transfer, remove and block are confirmed in a dialog before being sent.
                    val onTransfer = remember(selected, userPayload) { { selected.value = ("transfer" to userPayload) } }
                    MapkTextButton(onTransfer, enabled = !vm.busy) { Text("Передать") }
                    val onRemove = remember(selected, userPayload) { { selected.value = ("remove" to userPayload) } }
                    MapkTextButton(onRemove, enabled = !vm.busy) { Text("Удалить") }
                    val onBlock = remember(selected, userPayload) { { selected.value = ("block" to userPayload) } }
                    MapkTextButton(onBlock, enabled = !vm.busy) { Text("Заблокировать") }
                }
                "invited" -> {
                    // Cancelling an invitation sends the same "reject" action as turning down a
                    // request. Only the member's status tells the two apart.
                    val onRejectInvite = remember(vm, userPayload) { { vm.action("reject", userPayload) } }
                    MapkTextButton(onRejectInvite, enabled = !vm.busy) { Text("Отменить") }
                }
                "requested" -> {
                    // Approve and reject are sent at once, without the confirmation dialog.
                    val onApprove = remember(vm, userPayload) { { vm.action("approve", userPayload) } }
                    MapkTextButton(onApprove, enabled = !vm.busy) { Text("Принять") }
                    val onReject = remember(vm, userPayload) { { vm.action("reject", userPayload) } }
                    MapkTextButton(onReject, enabled = !vm.busy) { Text("Отклонить") }
                }
                "blocked" -> {
                    // Unblocking is also sent without confirmation, unlike blocking.
                    val onUnblock = remember(vm, userPayload) { { vm.action("unblock", userPayload) } }
                    MapkTextButton(onUnblock, enabled = !vm.busy) { Text("Разблокировать") }
                }
            }
        }
    }
}

// Confirms a pending member action: closes the dialog, then sends the action.
private fun confirmPendingAction(
    vm: GroupsViewModel, action: String, payload: JSONObject,
    selected: MutableState<Pair<String, JSONObject>?>,
) {
    // For archive, restore and leave the payload is an empty JSONObject. For member actions it
    // holds only user_id.
    selected.value = null
    vm.action(action, payload)
}

// Lists a group's roles and checked properties with their assignments,
// and the controls that create, rename, toggle and assign them.
@Composable
private fun GroupDefinitions(
    model: GroupsViewModel,
    group: JSONObject,
    users: List<JSONObject>,
) {
    // Missing definitions or assignments arrays are treated as empty lists.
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
    var newDefinitionName by remember(revision) { mutableStateOf("") }
    // The kind is remembered without a key, so it survives revision changes and starts as "role".
    var kindText by remember { mutableStateOf("role") }

    // Definition names are capped at 80 characters by rejecting longer edits.
    OutlinedTextField(
        value = newDefinitionName,
        onValueChange = { if (it.length <= 80) newDefinitionName = it },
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
    // Disabled while the name is blank. The name is sent untrimmed.
    MapkButton(
        enabled = newDefinitionName.isNotBlank() && !model.busy,
        onClick = { addDefinition(model, newDefinitionName, kindText) },
    ) {
        Text(Texts.groupDefinitionCreate)
    }

    // Each definition card keeps its own drafts for the name, the chosen user and the attribute
    // value.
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
                // Rename sends the draft name along with the revision this card last saw.
                MapkTextButton(
                    enabled = cardName.isNotBlank() && !model.busy,
                    onClick = { renameDefinition(model, def, cardName) },
                ) {
                    Text(Texts.groupDefinitionRename)
                }
                // The label follows the definition's current "active" flag, which must be present
                // because getBoolean throws when it is missing.
                MapkTextButton(
                    enabled = !model.busy,
                    onClick = { toggleDefinition(model, def) },
                ) {
                    Text(
                        if (def.getBoolean("active")) {
                            "Выключить определение"
                        } else {
                            "Включить определение"
                        },
                    )
                }
                // The user draft is keyed only on the definition revision and starts at the first
                // eligible member. With no eligible members it stays blank, which keeps the assign
                // button disabled.
                var userId by remember(defRevision) {
                    mutableStateOf(users.firstOrNull()?.optString("id").orEmpty())
                }
                var attributeValue by remember(defRevision) { mutableStateOf("") }
                Choice(
                    label = "Участник",
                    value = userId,
                    options = users.map { it.getString("id") to it.getString("name") },
                    enabled = !model.busy,
                    change = { userId = it },
                )
                // Only attribute definitions show a value field, capped at 100 characters.
                if (def.getString("kind") == "attribute") {
                    OutlinedTextField(
                        value = attributeValue,
                        onValueChange = { if (it.length <= 100) attributeValue = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !model.busy,
                        label = { Text(Texts.groupDefinitionValue) },
                    )
                }
                // Assigning needs a chosen user, an active definition and an idle model. An
                // attribute also needs a non-blank value, so an attribute with a blank value stays
                // disabled, while a role can be assigned with no value.
                MapkButton(
                    enabled = userId.isNotBlank() &&
                        def.getBoolean("active") &&
                        !model.busy &&
                        (def.getString("kind") == "role" || attributeValue.isNotBlank()),
                    onClick = {
                        assignFromState(
                            model = model,
                            definition = def,
                            userId = userId,
                            attribute = attributeValue,
                        )
                    },
                ) {
                    Text(Texts.groupDefinitionAssign)
                }
                // Assignments are matched to this definition by id. Users are looked up only among
                // the eligible members passed in, so an assignment for anyone else shows the
                // generic member label.
                assignments
                    .filter { assignment -> assignment.getString("definition_id") == def.getString("id") }
                    .forEach { assignment ->
                        val subject = users.firstOrNull { user ->
                            user.getString("id") == assignment.getString("user_id")
                        }
                        // Attribute assignments show "name: value", and role assignments show only
                        // the name.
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

// Helpers that write screen state and submit definition and assignment changes to the view model.
private fun addDefinition(model: GroupsViewModel, name: String, kind: String) {
    // A new definition is always created active, and unlike the edit payloads it carries no id or
    // expected_revision.
    val payload =JSONObject().put("name", name).put("kind", kind).put("active", true)
    model.definition(payload)
}

private fun renameDefinition(model: GroupsViewModel, definition: JSONObject, name: String) {
    // Rename resends kind and active unchanged, with the revision as expected_revision, so the
    // whole definition is restated with only the name replaced.
    val payload =JSONObject().put("id", definition.getString("id")).put("expected_revision", definition.getLong("revision")).put("name", name).put("kind", definition.getString("kind")).put("active", definition.getBoolean("active"))
    model.definition(payload)
}

private fun toggleDefinition(model: GroupsViewModel, definition: JSONObject) {
    // Toggling flips only "active". The name comes from the definition JSON, so an unsaved draft
    // name on the card is not sent.
    val payload =JSONObject().put("id", definition.getString("id")).put("expected_revision", definition.getLong("revision")).put("name", definition.getString("name")).put("kind", definition.getString("kind")).put("active", !definition.getBoolean("active"))
    model.definition(payload)
}

private fun assignFromState(model: GroupsViewModel, definition: JSONObject, userId: String, attribute: String) {
    // The value is sent for both kinds. For a role it is the hidden attribute draft, which has no
    // field to edit it.
    val payload =JSONObject().put("definition_id", definition.getString("id")).put("expected_revision", definition.getLong("revision")).put("user_id", userId).put("value", attribute)
    model.assign(payload)
}

private fun removeAssignment(model: GroupsViewModel, definition: JSONObject, assignment: JSONObject) {
    // Removal is marked by "remove": true and identifies the assignment by definition and user,
    // with no value.
    val payload =JSONObject().put("definition_id", definition.getString("id")).put("expected_revision", definition.getLong("revision")).put("user_id", assignment.getString("user_id")).put("remove", true)
    model.assign(payload)
}

/**
 * Writes the invite e-mail draft. It is called only after the 254-character check passes.
 */
private fun setEmail(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSettingsName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSettingsKind(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSettingsValue(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Setting null closes the confirmation dialog, and a non-null pair opens it for that action.
 */
private fun setSelectedPair(state: MutableState<Pair<String, JSONObject>?>, pair: Pair<String, JSONObject>?) {
    state.value = pair
}

private fun setDetailText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDefinitionName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDefinitionKind(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEditedName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setUserId(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAssignedValue(state: MutableState<String>, value: String) {
    state.value = value
}

/** Labels of the definition cards. */
private object Texts {
    /**
     * Label for both the new-definition name field and each card's rename field.
     */
    const val groupDefinitionName = "Название"
    const val groupDefinitionCreate = "Добавить определение"
    const val groupDefinitionRename = "Переименовать"
    const val groupDefinitionValue = "Значение"
    const val groupDefinitionAssign = "Назначить"
    /**
     * Label of the button that sends an assignment removal.
     */
    const val groupRemove = "Отозвать назначение"
}
