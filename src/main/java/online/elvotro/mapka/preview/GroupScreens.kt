package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import org.json.JSONObject

val groupModes = listOf(
    "invite" to "По приглашениям",
    "request" to "По заявкам",
    "open" to "Свободное вступление")

fun memberStatus(status: String): String = when (status) {
    "member" -> "Участник"
    "requested" -> "Заявка"
    "invited" -> "Приглашение"
    "blocked" -> "Вступление ограничено"
    else -> "Не участник"
}

@Composable
fun GroupScreens(
    model: GroupsViewModel,
    signedIn: Boolean,
    signIn: () -> Unit,
    showObjects: (String) -> Unit,
) {
    // With no panel set, nothing is composed and the dialog is not shown.
    val panel = model.panel ?: return
    MapkDialog(
        onDismissRequest = model::close,
        DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(Modifier.fillMaxSize()) {
            // The insets padding comes before verticalScroll so the scrolling area stays inside
            // the system bars and keyboard; DialogProperties turns off decorFitsSystemWindows, so
            // nothing else pads for them.
            Column(
                Modifier.fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(MapkSpace.page),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // List and new panels print their own headline, so the header title is empty for
                // them.
                MapkPanelHeader(
                    title = if (panel == "detail") "Группа" else "",
                    enabled = !model.busy,
                    onClose = model::close,
                )
                if (model.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                model.message?.let { Message(it) }
                // Signed-out users see only the sign-in prompt whatever panel is open; the dialog
                // is closed before signIn runs.
                if (!signedIn) {
                    Text("Для групп нужен вход.")
                    MapkButton(onClick = { model.close(); signIn() }) { Text("Войти") }
                } else when (panel) {
                    "list" -> {
                        Text("Группы", style = MaterialTheme.typography.headlineMedium)
                        MapkActions {
                            MapkFilterChip(model.scope == "mine",
                                { model.choose("mine") }, label = { Text("Мои") })
                            MapkFilterChip(model.scope == "discover",
                                { model.choose("discover") }, label = { Text("Общие") })
                        }
                        MapkButton({ model.new() },
                            enabled = !model.busy,
                        ) { Text("Создать группу") }
                        // The query lives only while the list branch is composed; leaving the list
                        // panel drops it.
                        var search by remember { mutableStateOf("") }
                        OutlinedTextField(
                            search, { search = it },
                            Modifier.fillMaxWidth(),
                            singleLine = true,
                            label = { Text("Поиск") })
                        // A blank query cannot be submitted.
                        MapkTextButton(
                            { model.applySearch(search) },
                            enabled = search.isNotBlank() && !model.busy
                        ) { Text("Искать") }
                        model.rows.forEach { row ->
                            MapkCard(
                                onClick = { model.openRow(row) },
                                Modifier.fillMaxWidth(),
                                enabled = !model.busy,
                            ) {
                                Column(Modifier.padding(16.dp)) {
                                    // getString throws JSONException when a row has no name,
                                    // unlike the optString reads elsewhere in this file.
                                    Text(row.getString("name"),
                                        style = MaterialTheme.typography.titleMedium)
                                    // Archived takes precedence over ownership, and both over the
                                    // membership status.
                                    Text(when {
                                        row.optBoolean("archived") -> "В архиве"
                                        row.optBoolean("is_owner") -> "Вы владелец"
                                        else -> memberStatus(row.optString("status"))
                                    })
                                }
                            }
                        }
                        // More rows are offered only while model.next is non-null.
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
                        // A null group makes GroupSettings start from defaults: request mode,
                        // approval on, members not allowed to invite.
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

@Composable
fun GroupSettings(group: JSONObject?, busy: Boolean, onSave: (JSONObject) -> Unit) {
    // Each field's state is keyed on the stored value, so edits survive recomposition but are
    // replaced when the group reloads with a different value.
    var name by remember(group?.optString("name")) {
        mutableStateOf(group?.optString("name") ?: "")
    }
    var description by remember(group?.optString("description")) {
        mutableStateOf(group?.optString("description").orEmpty())
    }
    var mode by remember(group?.optString("join_mode")) {
        // The "request" default applies only to a new group (null); for an existing group without
        // join_mode, optString gives "" and no mode chip starts selected.
        mutableStateOf(group?.optString("join_mode") ?: "request")
    }
    var approval by remember(group?.optBoolean("require_approval")) {
        // Approval defaults to on only for a new group; a loaded group without the key reads as
        // false through optBoolean.
        mutableStateOf(group?.optBoolean("require_approval") ?: true)
    }
    var members by remember(group?.optBoolean("members_can_invite")) {
        mutableStateOf(group?.optBoolean("members_can_invite") ?: false)
    }
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MapkSpace.item),
    ) {
        OutlinedTextField(
            name, { name = it },
            Modifier.fillMaxWidth(),
            label = { Text("Название") },
            singleLine = true,
            enabled = !busy,
        )
        OutlinedTextField(
            description, { description = it },
            Modifier.fillMaxWidth(),
            label = { Text("Описание") },
            enabled = !busy,
        )
        groupModes.forEach { (value, title) ->
            MapkFilterChip(
                selected = mode == value, onClick = { mode = value },
                enabled = !busy, label = { Text(title) },
            )
        }
        MapkSwitch("Нужна проверка заявок", approval, { approval = it }, enabled = !busy)
        MapkSwitch("Участники могут приглашать", members, { members = it }, enabled = !busy)
        // Name and description are sent trimmed; the button is disabled for a blank name, so a
        // saved name is never empty after trimming.
        MapkButton({
            onSave(JSONObject().apply {
                put("name", name.trim())
                put("description", description.trim())
                put("join_mode", mode)
                put("require_approval", approval)
                put("members_can_invite", members)
            })
        }, enabled = name.isNotBlank() && !busy) { Text("Сохранить") }
    }
}

@Composable
private fun GroupDetail(
    model: GroupsViewModel,
    group: JSONObject,
    showObjects: (String) -> Unit,
) {
    // A group without an id throws here.
    val id = group.getString("id")
    // A manager can always invite and review requests, because both flags below are ORed with
    // manage.
    val manage = group.optBoolean("is_owner") || group.optBoolean("permissions_manage")
    val invite = manage || group.optBoolean("permissions_invite") ||
        (group.optBoolean("members_can_invite") && group.optBoolean("current_membership"))
    val review = manage || group.optBoolean("permissions_review_requests")
    // All local detail state is keyed on the group id, so opening another group resets the edit,
    // invite and leave fields.
    var edit by remember(id) { mutableStateOf(false) }
    var invitation by remember(id) { mutableStateOf("") }
    var direct by remember(id) { mutableStateOf("") }
    var nextInvitationNext by remember(id) { mutableStateOf<String?>(null) }
    var disconnect by remember(id) { mutableStateOf("") }
    var removeGroup by remember(id) { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MapkSpace.item),
    ) {
        Text(group.getString("name"), style = MaterialTheme.typography.headlineMedium)
        Text(buildString {
            if (group.optBoolean("is_owner")) append("Роль: владелец\n")
            append("Участников: ")
                .append(group.optInt("members_count")).append('\n')
                .append(if (group.optString("join_mode") == "invite")
                    "Вступление: по приглашениям" else "Требуется проверка заявок")
        })
        if (group.optString("description").isNotEmpty()) {
            Text(group.optString("description"))
        }
        // Only Invitation and Request links get a create button here; Join and any other kind skip
        // the row through continue@loop, and Join is shown separately below.
        loop@ for (link in model.links) when (link.first) {
            GroupLinkKind.Invitation -> "Пригласить"
            GroupLinkKind.Request -> "Создать заявку"
            else -> continue@loop
        }.let { title ->
            MapkButton({ model.createLink(link.first) },
                enabled = !model.busy) { Text(title) }
        }
        // Only the first Join link is shown, even if several are present.
        val joinCode = model.links.firstOrNull { it.first == GroupLinkKind.Join }
        joinCode?.let { link ->
            Text("Код группы", style = MaterialTheme.typography.titleLarge)
            Text(link.second, fontFamily = FontFamily.Monospace)
            MapkButton({
                model.copyLink(link.second, "Код группы")
            }, enabled = !model.busy) { Text("Копировать код") }
        }
        // Refreshing links is offered only once at least one link exists.
        if (model.links.any()) {
            MapkButton({ model.refreshLinks() },
                enabled = !model.busy) { Text("Обновить ссылки") }
        }
        // The dialog closes before showObjects so the group's objects are not hidden behind it.
        MapkButton(
            onClick = { model.close(); showObjects(id) }) {
            Text("Показать объекты группы")
        }
        // Leaving is offered only to non-owner members of a group that is not archived.
        if (group.optString("current_membership") == "member" &&
            !group.optBoolean("is_owner") && !group.optBoolean("archived")) {
            Text("Выйти из группы", style = MaterialTheme.typography.titleLarge)
            MapkErrorField(group.optInt("shared_objects_count"),
                disconnect, { disconnect = it },
                "Полностью отключить для меня",
                "Что будет с объектами, опубликованными вами", model.busy)
            MapkDestructiveButton("Выйти", { model.leave(disconnect) },
                enabled = !model.busy) { Text("Выйти") }
        }
        // The same button archives or restores, sending the inverse of the current archived flag.
        if (manage && group.optString("current_membership") == "member") {
            Text("Архив группы", style = MaterialTheme.typography.titleLarge)
            MapkDestructiveButton(
                if (group.optBoolean("archived")) "Восстановить" else "Архивировать",
                { model.archive(!group.optBoolean("archived")) },
                enabled = !model.busy,
            ) {
                Text(if (group.optBoolean("archived")) "Восстановить" else "Архивировать")
            }
        }
        if (review) {
            Text("Запросы на вступление",
                style = MaterialTheme.typography.titleLarge)
            MapkTextButton(
                { model.refresh(detail = true) },
                enabled = !model.busy) { Text("Обновить") }
            model.requests.forEach { row ->
                MapkCard(Modifier.fillMaxWidth(), enabled = !model.busy) {
                    Column(Modifier.padding(MapkSpace.card)) {
                        Text(row.optString("user_nickname"),
                            style = MaterialTheme.typography.titleMedium)
                        Text(row.optString("message"))
                        MapkActions {
                            // The ticket id is read once per row and shared by accept and reject.
                            val ticket = row.optString("ticket_id")
                            MapkButton(
                                { model.review(ticket, true) },
                                enabled = !model.busy,
                            ) { Text("Принять") }
                            MapkDestructiveButton("Отклонить",
                                { model.review(ticket, false) },
                                enabled = !model.busy,
                            ) { Text("Отклонить") }
                        }
                    }
                }
            }
        }
        if (manage) {
            MapkTextButton(
                { edit = !edit }, enabled = !model.busy,
            ) { Text(if (edit) "Не изменять" else "Изменить группу") }
            // The form closes as soon as update is called, without waiting for its result.
            if (edit) GroupSettings(group, model.busy) {
                model.update(it); edit = false
            }
        }
        if (invite) {
            Text("Пригласить пользователя",
                style = MaterialTheme.typography.titleLarge)
            OutlinedTextField(
                invitation, { invitation = it },
                Modifier.fillMaxWidth(), singleLine = true,
                enabled = !model.busy, label = { Text("Ник или UID") },
            )
            // The field is cleared right after the invite call, whatever its outcome.
            MapkButton({
                model.invite(invitation)
                invitation = ""
            }, enabled = invitation.isNotBlank() && !model.busy) { Text("Пригласить") }
        }
        Text("Участники", style = MaterialTheme.typography.titleLarge)
        MapkTextButton(
            { model.refresh(members = true) },
            enabled = !model.busy) { Text("Обновить") }
        if (manage) {
            Text("Добавить участника напрямую",
                style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(
                direct, { direct = it },
                Modifier.fillMaxWidth(), singleLine = true,
                enabled = !model.busy, label = { Text("Ник или UID") },
            )
            // The field is cleared right after the add call, whatever its outcome.
            MapkButton({
                model.addDirectly(direct)
                direct = ""
            }, enabled = direct.isNotBlank() && !model.busy) { Text("Добавить напрямую") }
        }
        model.members.forEach { row ->
            MapkCard(Modifier.fillMaxWidth(), enabled = !model.busy) {
                Column(Modifier.padding(MapkSpace.card)) {
                    Text(row.optString("user_nickname"),
                        style = MaterialTheme.typography.titleMedium)
                    Text(row.optString("role"))
                    if (manage) {
                        MapkErrorField(group.optInt("shared_objects_count"),
                            row.optString("purge_shared_objects"),
                            { row.put("purge_shared_objects", it) },
                            "Удалить объекты, опубликованные участником",
                            "Что будет с объектами, опубликованными этим участником",
                            model.busy)
                        MapkArchiveMode(
                            row.optString("archive_mode"),
                            row.optInt("shared_objects_count"),
                            { row.put("archive_mode", it) },
                            { archive ->
                                model.moderateMember(row.getString("id"), archive,
                                    row.optString("purge_shared_objects"))
                            },
                            { model.removeMember(row.getString("id")) },
                            model.busy,
                        )
                    }
                }
            }
        }
        // More members are offered only while nextMembers is non-null.
        if (model.nextMembers != null) {
            MapkTextButton(
                { model.refresh(append = true, members = true) },
                enabled = !model.busy) { Text("Ещё участники") }
        }
        if (manage) {
            Text("Приглашения", style = MaterialTheme.typography.titleLarge)
            MapkButton({
                model.refresh(invitations = nextInvitationNext == null)
            }, enabled = !model.busy) { Text("Обновить") }
            model.invitations.forEach { row ->
                MapkCard(Modifier.fillMaxWidth(), enabled = !model.busy) {
                    Column(Modifier.padding(MapkSpace.card)) {
                        Text(row.optString("nickname"),
                            style = MaterialTheme.typography.titleMedium)
                        Text(row.optString("status"))
                        MapkDestructiveButton("Отменить",
                            {
                                model.cancelInvitation(row.getString("id"),
                                    nextInvitationNext == null)
                            },
                            enabled = !model.busy,
                        ) { Text("Отменить") }
                    }
                }
            }
        }
    }
}
