/*
 * Renders the calendar in Compose: CalendarScreen decides whether anything is shown, holds the
 * notification toggle and its permission launcher, and passes everything to calendarScreenContent.
 * calendarScreenContent picks one view from flags on CalendarViewModel, checked in this order: the
 * editor, then the notices list, then the event detail, then the month list. Event data arrives as
 * JSONObject, and user actions go back through model methods such as register, action, bookmark
 * and save, which take short string verbs. CalendarEditor keeps each form field in its own
 * remembered state keyed by the event id. saveEvent later turns that state into a JSON payload,
 * converting local times into instants in the chosen zone. Date inputs go through CalendarDateTime
 * and CalendarDeadline, which open the platform picker dialogs.
 */
package online.elvotro.mapka.preview

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * Entry point of the screen. close defaults to model.close(). The content is drawn inline when
 * embedded is true and inside a full-size dialog otherwise. Nothing is composed while model.opened
 * is false.
 */
@Composable
internal fun CalendarScreen(
    model: CalendarViewModel,
    signIn: () -> Unit,
    center: Pair<Double, Double>,
    showMap: (Double, Double) -> Unit,
    openObject: (String) -> Unit,
    access: (String) -> Unit,
    embedded: Boolean = false,
    close: () -> Unit = { model.close() },
) {
    // The early return sits before every remember call, so closing drops the remembered toggle and
    // launcher from composition, and the next opening starts from fresh state.
    if (!model.opened) return
    val context = LocalContext.current
    // Read once per opening and per signed-in account; afterwards only the permission result
    // updates it.
    val notificationsEnabled = remember(if (model.signedIn) model.photoAccount.profile?.id else null) {
        mutableStateOf(CalendarNotifications.enabled(context))
    }
    // Only onNotificationSwitch launches this, on Android 13 and later. The result both updates
    // the on-screen switch and is passed to CalendarNotifications.enable. A denial also leaves a
    // message in the model, so the user learns why the switch stayed off.
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        notificationsEnabled.value = granted
        CalendarNotifications.enable(context, granted)
        if (!granted) {
            model.message =
                "Системные уведомления запрещены. Сообщения доступны в календаре."
        }
    }
    // Built once as a lambda so that both branches below draw the same Surface and arguments.
    val content: @Composable () -> Unit = {
        Surface(Modifier.fillMaxSize()) {
            calendarScreenContent(
                embedded,
                close,
                model,
                center,
                showMap,
                openObject,
                access,
                signIn,
                permission,
                context,
                notificationsEnabled,
            )
        }
    }
    // Embedded screens render inline; otherwise the content is shown in a full-size dialog.
    if (embedded) {
        content()
    } else {
        // usePlatformDefaultWidth = false lets the dialog span the full width.
        // decorFitsSystemWindows = false leaves the system insets to the content, which is why
        // calendarScreenContent adds safeDrawing padding only when the screen is not embedded.
        MapkDialog(
            close,
            DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
        ) { content() }
    }
}

/*
 * Main content column of the calendar screen: the header, the editor, the notices list,
 * the event detail or the month view with the day's event list.
 */
@Composable
private fun calendarScreenContent(
    embedded: Boolean,
    onBack: () -> Unit,
    model: CalendarViewModel,
    center: Pair<Double, Double>,
    showMap: (Double, Double) -> Unit,
    onOpenObject: (String) -> Unit,
    access: (String) -> Unit,
    signIn: () -> Unit,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    notificationsOn: MutableState<Boolean>,
) {
    // One scrolling column holds every view, including the notice, event and participant lists;
    // those are drawn with forEach, so every row is composed at once. imePadding keeps focused
    // editor fields above the keyboard.
    Column(
        Modifier.fillMaxSize()
            .then(if (embedded) Modifier else Modifier.windowInsetsPadding(WindowInsets.safeDrawing))
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(MapkSpace.page),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The back action is disabled while a request is running.
        if (!embedded) MapkPanelHeader(onBack, !model.busy)
        if (model.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        model.message?.let { Message(it) }
        when {
            // The branch order decides which view wins when several flags are set. For example,
            // with an event detail loaded and editing set to true, the editor is shown, and it
            // reads model.detail to prefill the form.
            model.editing -> {
                CalendarEditor(model, center)
                // Cancel only clears the flag. The editor's remembered field values leave
                // composition with it, so the unsaved input is discarded.
                MapkTextButton(onClick = { model.editing = false }, enabled = !model.busy, content = { Text("Отмена") })
            }
            model.inbox -> {
                Text("Сообщения календаря", style = MaterialTheme.typography.headlineSmall)
                MapkTextButton(onClick = { model.back() }, enabled = !model.busy, content = { Text("Назад") })
                Row(verticalAlignment = Alignment.Top) {
                    // The switch reads the shared state. Turning it on may first go through the
                    // permission request, so on Android 13+ the switch stays off until the result
                    // callback sets it.
                    Switch(
                        checked = notificationsOn.value,
                        onCheckedChange = { value -> onNotificationSwitch(launcher, context, notificationsOn, value) },
                    )
                    Text("Уведомления на этом телефоне", Modifier.padding(8.dp))
                }
                Text(
                    "Фоновая проверка примерно раз в 15 минут, когда Android разрешает. " +
                        "При энергосбережении, без сети и после принудительной остановки возможны задержки. " +
                        "Текст события на экране блокировки не показывается. Напоминания выбираются отдельно в карточке события.",
                    style = MaterialTheme.typography.bodySmall,
                )
                if (model.notices.isEmpty()) Text("Сообщений пока нет.")
                // Each notice must carry string keys "kind" and "created_at"; getString throws if
                // either is missing.
                model.notices.forEach { notice ->
                    MapkCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            // A notice without a "read" key counts as unread, because optBoolean
                            // returns false, so it gets the new-item prefix.
                            Text(
                                "${if (notice.optBoolean("read")) "" else "Новое · "}${calendarNotice(notice.getString("kind"))}"
                            )
                            // The timestamp is cut to its first 16 characters and the 'T' is
                            // swapped for a space. For example, "yyyy-MM-ddTHH:mm:ss..." becomes
                            // "yyyy-MM-dd HH:mm", and the text then adds the UTC label without any
                            // zone conversion.
                            Text(notice.getString("created_at").take(16).replace('T', ' ') + " UTC", style = MaterialTheme.typography.bodySmall)
                            if (!notice.isNull("event_id")) {
                                // inbox is cleared before load. Otherwise the inbox branch, which
                                // is checked before detail, would keep hiding the opened event.
                                MapkTextButton(onClick = { model.inbox = false; model.load(notice.getString("event_id")) }, enabled = !model.busy, content = { Text("Открыть") })
                            }
                        }
                    }
                }
                MapkTextButton(onClick = { model.moreNotices() }, enabled = !model.busy, content = { Text("Ещё") })
                MapkTextButton(
                    onClick = { model.readNotices() },
                    enabled = !model.busy,
                    content = { Text("Прочитано") },
                )
            }
            // Reached only when the editor and inbox flags are both off.
            model.detail != null -> CalendarDetail(model, showMap, onOpenObject, access, signIn)
            else -> {
                // The heading checks moderation mode first, then an event list scoped to one
                // place, and otherwise shows the general title.
                Text(
                    when {
                        model.moderation -> "Модерация событий"
                        model.relatedObject != null -> "События этого места"
                        else -> "Календарь"
                    },
                    style = MaterialTheme.typography.headlineMedium,
                )
                // Signed-out users get only a sign-in button here. The moderation queue button
                // also requires model.admin.
                if (model.signedIn) {
                    MapkActions {
                        MapkButton(onClick = { model.edit(true) }, enabled = !model.busy, content = { Text("Создать") })
                        MapkOutlinedButton(onClick = { model.inbox() }, enabled = !model.busy, content = { Text("Сообщения") })
                        if (model.admin) {
                            MapkOutlinedButton(onClick = { model.queue() }, enabled = !model.busy, content = { Text("Очередь") })
                        }
                    }
                } else MapkTextButton(onClick = signIn, content = { Text("Войти") })
                // Signed-out users get the two public scopes; the three personal scopes are added
                // only after sign-in. The key of each pair is what model.filter receives.
                val scopes = buildList {
                    add("all" to "Доступные")
                    add("public" to "Публичные")
                    if (model.signedIn) {
                        add("agenda" to "Моя повестка")
                        add("mine" to "Созданные мной")
                        add("group" to "Групповые")
                    }
                }
                // In moderation mode no chip shows as selected, whatever model.scope holds,
                // because selection also requires !model.moderation.
                MapkActions {
                    scopes.forEach { (key, label) ->
                        MapkFilterChip(selected = !model.moderation && model.scope == key, onClick = { model.filter(key) }, label = { Text(label) }, enabled = !model.busy)
                    }
                }
                // Month navigation and the day heading are hidden in moderation mode, since the
                // moderation list below is not filtered by day.
                if (!model.moderation) {
                    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                        MapkTextButton(onClick = { model.shift(-1) }, modifier = Modifier.semantics { contentDescription = "Предыдущий месяц" }, enabled = !model.busy, content = { Text("<") })
                        Text(
                            model.month.format(DateTimeFormatter.ofPattern("LLLL yyyy", Locale.forLanguageTag("ru"))),
                            Modifier.weight(1f),
                            textAlign = TextAlign.Center,
                        )
                        MapkTextButton(onClick = { model.shift(1) }, modifier = Modifier.semantics { contentDescription = "Следующий месяц" }, enabled = !model.busy, content = { Text(">") })
                    }
                    // hasEvents scans all loaded rows for every day cell, so the cost grows with
                    // rows times days in the month. Only rows already loaded can mark a day.
                    MapkMonthGrid(
                        month = model.month,
                        selected = model.day,
                        hasEvents = { value -> model.rows.any { it.onCalendarDay(value) } },
                        select = { model.day = it },
                    )
                    Text(
                        model.day.format(DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag("ru"))),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // The phone's current zone id is shown so that timed events placed by phone
                    // date can be told apart from the event's own zone.
                    Text("События со временем показаны по датам телефона: ${ZoneId.systemDefault()}. В карточке указан пояс события.", style = MaterialTheme.typography.bodySmall)
                }
                // Moderation shows every loaded row. Otherwise only rows whose onCalendarDay
                // matches the selected day remain.
                val visible = if (model.moderation) model.rows else model.rows.filter { it.onCalendarDay(model.day) }
                if (visible.isEmpty() && !model.busy) Text("Событий нет. Добавьте личный план или выберите другой день.")
                // sortedWith sorts a copy, so model.rows keeps its loaded order.
                visible.sortedWith(StartTimeComparator())
                    .forEach { row ->
                        MapkCard(onClick = { loadRowEvent(model, row) }, modifier = Modifier.fillMaxWidth(), enabled = !model.busy) {
                            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(row.getString("title"), style = MaterialTheme.typography.titleMedium)
                                Text(calendarTime(row))
                                // A cancelled row shows only the cancelled label, even if a
                                // transfer is also pending.
                                if (row.optBoolean("cancelled")) Text("Отменено")
                                else if (row.optBoolean("transfer_pending")) Text("Перенос на согласовании · запись приостановлена")
                                if (!row.isNull("my_status")) Text(calendarStatus(row.getString("my_status")))
                            }
                        }
                    }
                // The next-page button appears only while model.next is set; refresh(true) asks
                // for more rows.
                if (model.next != null) MapkOutlinedButton(onClick = { model.refresh(true) }, enabled = !model.busy, content = { Text("Дальше") })
                MapkTextButton(onClick = { model.refresh() }, enabled = !model.busy, content = { Text("Обновить") })
            }
        }
    }
}

/**
 * Switching off never prompts and takes effect at once. Switching on below API 33 is also applied
 * directly, because POST_NOTIFICATIONS is a runtime permission only from Android 13.
 */
private fun onNotificationSwitch(launcher: ManagedActivityResultLauncher<String, Boolean>, context: Context, notificationsOn: MutableState<Boolean>, value: Boolean) {
    // Android 13+ asks for the runtime permission first; the result callback enables notifications.
    if (value && Build.VERSION.SDK_INT >= 33) {
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        notificationsOn.value = value
        CalendarNotifications.enable(context, value)
    }
}

/**
 * Expects every list row to carry a string "id"; getString throws otherwise.
 */
private fun loadRowEvent(model: CalendarViewModel, row: JSONObject) {
    model.load(row.getString("id"))
}

/** A field value as shown on the card: booleans as the editor's Да/Нет, a JSON null as not set. */
private fun displayValue(value: Any?): String = when (value) {
    // A missing key and an explicit JSON null both read as not set. Other values use toString, so
    // a Double 2.5 prints as "2.5".
    null, JSONObject.NULL -> "Не задано"
    true -> "Да"
    false -> "Нет"
    else -> value.toString()
}

/*
 * Draws one calendar entry: its title, time, place, registration state, the people
 * taking part, and the actions the viewer may take.
 */
@Composable
private fun CalendarDetail(model: CalendarViewModel, showMap: (Double, Double) -> Unit, openObject: (String) -> Unit, access: (String) -> Unit, signIn: () -> Unit) {
    // Returns without drawing if the detail was cleared. The keys "id", "permissions", "title",
    // "fields" and "values" are read with getX, which throws when a key is missing.
    val detail = model.detail ?: return
    val id = detail.getString("id")
    val canManage = detail.getJSONObject("permissions").optBoolean("manage")
    // Both states are keyed by the event id, so opening another event clears the rejection note
    // and closes any open cancel dialog.
    val rejectNote = remember(id) { mutableStateOf("") }
    val confirmingCancellation = remember(id) { mutableStateOf(false) }
    MapkTextButton(model::back, enabled = !model.busy) { Text("Назад") }
    PhotoSection(id, model.photoAccount, canModerate = true)
    Text(detail.getString("title"), style = MaterialTheme.typography.headlineMedium)
    Text(calendarTime(detail), style = MaterialTheme.typography.titleMedium)
    AddressDetails(detail.optJSONObject("address"))
    // Fields follow the order of the "fields" array. A field whose value is missing or null is
    // skipped entirely, label included.
    detail.getJSONArray("fields").objects().forEach { field ->
        val value = detail.getJSONObject("values").opt(field.getString("key"))
        if (value != null && value != JSONObject.NULL) {
            Text(field.getString("label"), style = MaterialTheme.typography.labelLarge)
            Text(displayValue(value))
        }
    }
    // A published event reports approval even if a newer change is pending moderation; the pending
    // text shows only for unpublished events.
    Text(
        when {
            detail.optBoolean("published") -> "Публикация одобрена"
            detail.optString("moderation") == "pending" -> "Ожидает модерации"
            else -> "Личное или доступное по приглашению событие"
        },
    )
    if (detail.optBoolean("cancelled")) Text("Событие отменено", color = MaterialTheme.colorScheme.error)
    if (detail.optBoolean("transfer_pending")) Text(
        "Перенос согласуется. Пока действуют прежние дата и место. " +
            "Запись приостановлена.",
    )
    if (detail.optString("moderation_note").isNotBlank()) Text("Решение модерации: ${detail.getString("moderation_note")}")
    // Tapping closes the calendar through onCoordinates before the map is moved to the point.
    detail.optJSONObject("point")?.let { point -> MapkOutlinedButton({ onCoordinates(model, showMap, point) }) { Text("Показать точку на карте") } }
    if (detail.optBoolean("location_unavailable")) Text("Связанное место сейчас недоступно.")
    if (!detail.isNull("linked_object_id")) MapkOutlinedButton({ onLinkedObject(openObject, detail) }) {
        Text(if (detail.optString("linked_kind") == "route") "Открыть связанный маршрут" else "Открыть связанный объект")
    }
    MapkSectionTitle("Моя повестка")
    if (model.signedIn) {
        MapkOutlinedButton(
            { onBookmarkToggle(model, detail) },
            enabled = !model.busy,
        ) {
            Text(
                if (detail.optBoolean("saved")) {
                    "Убрать из моей повестки"
                } else {
                    "Сохранить в мою повестку"
                },
            )
        }
        Text("Сохранение в повестку не занимает место.", style = MaterialTheme.typography.bodySmall)
        if (detail.optBoolean("saved")) {
            // The reminder is held as a string so it can match the choice keys. A JSON null maps
            // to "off", and 60 maps to "60". Picking "off" sends bookmark(true, null), because
            // "off".toIntOrNull() is null; picking "1440" sends 1440.
            val current = if (detail.isNull("reminder_minutes")) "off" else detail.getInt("reminder_minutes").toString()
            Choice(
                "Напоминание",
                current,
                listOf(
                    "off" to "Выключено", "15" to "За 15 минут",
                    "60" to "За час", "1440" to "За день",
                ),
                enabled = !model.busy, { model.bookmark(true, it.toIntOrNull()) },
            )
            Text(
                "Сообщение появится в календаре; для фонового показа включите уведомления " +
                    "в разделе «Сообщения и настройки».",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    // The block also shows for a user who still holds an active status after registration was
    // turned off, so that user can still see and cancel the entry.
    if (detail.optBoolean("registration_enabled") || detail.optString("my_status") in listOf("pending", "waiting", "confirmed", "reconfirm")) {
        Text(
            "Участники: ${detail.getInt("occupied")}" +
                if (detail.isNull("capacity")) " · без лимита" else " из ${detail.getInt("capacity")}",
            style = MaterialTheme.typography.titleMedium,
        )
        // registration_until is shown as the raw stored string, with no zone conversion.
        if (!detail.isNull("registration_until")) Text("Запись до ${detail.getString("registration_until")}")
        val status = detail.optString("my_status")
        Text(calendarStatus(status))
        // A pending transfer, a manual close or a cancellation each close registration.
        val closed = detail.optBoolean("transfer_pending") ||
            detail.optBoolean("registration_closed") ||
            detail.optBoolean("cancelled")
        if (closed) Text("Запись закрыта")
        if (model.signedIn) {
            // The apply button shows only when the viewer has no active status and registration is
            // open.
            if (status !in listOf("pending", "waiting", "confirmed", "reconfirm") &&
                !closed
            ) {
                MapkButton({ model.register("apply") }, enabled = !model.busy) {
                    Text("Записаться и принять правила")
                }
            }
            if (status in listOf("pending", "waiting", "confirmed", "reconfirm")) {
                // Renewed consent is asked for when the status is reconfirm or the accepted terms
                // version lags. For example, my_accepted_version 2 against terms_version 3 shows
                // the button; a missing my_accepted_version reads as 0 through optInt.
                if (status == "reconfirm" ||
                    detail.optInt("my_accepted_version") != detail.getInt("terms_version")
                ) {
                    if (!detail.isNull("consent_until")) {
                        Text(
                            "Ответить до ${detail.getString("consent_until")}. " +
                                "Затем удерживаемое место освобождается.",
                        )
                    }
                    // Accepting stays disabled while a transfer is pending, even though the button
                    // is shown.
                    MapkButton(
                        { model.register("accept") },
                        enabled = !model.busy && !detail.optBoolean("transfer_pending"),
                    ) { Text("Принять правила и вместимость") }
                }
                // Cancelling is offered for any active status, even when registration is closed.
                MapkTextButton({ model.register("cancel") }, enabled = !model.busy) { Text("Отменить запись") }
            }
        } else {
            MapkTextButton(signIn) { Text("Войти для записи") }
        }
    }
    // The organizer section needs the "manage" permission flag. The editing and publication
    // buttons inside it are hidden once the event is cancelled.
    if (canManage) {
        Text("Организатор", style = MaterialTheme.typography.titleLarge)
        if (!detail.optBoolean("cancelled")) {
            MapkButton(model::edit, enabled = !model.busy) { Text("Создать проект изменений") }
            MapkOutlinedButton(
                { model.action("submit") },
                enabled = !model.busy && detail.optString("moderation") != "pending",
            ) { Text("Обновить публикацию") }
            if (detail.optJSONObject("draft") != null) {
                MapkTextButton(
                    { model.action("withdraw") },
                    enabled = !model.busy,
                ) { Text("Отозвать проект") }
            }
            MapkOutlinedButton(
                { onRegistrationToggle(model, detail) },
                enabled = !model.busy,
            ) {
                Text(
                    if (detail.optBoolean("registration_closed")) {
                        "Возобновить запись"
                    } else {
                        "Закрыть запись"
                    },
                )
            }
            // Cancelling only opens the confirmation dialog at the end of this function; no
            // request is sent yet.
            MapkTextButton(
                { confirmingCancellation.value = true },
                enabled = !model.busy,
            ) { Text("Отменить событие…") }
        }
        // The event access screen needs its own "access" permission on top of "manage".
        if (detail.getJSONObject("permissions").optBoolean("access")) {
            MapkOutlinedButton({ access(id) }, enabled = !model.busy) { Text("Доступ события") }
        }
        MapkOutlinedButton({ model.participants() }, enabled = !model.busy) {
            Text("Загрузить участников")
        }
        // Lists whatever participants model.participants has loaded so far; further pages append
        // through peopleNext.
        model.people.forEach { person ->
            MapkCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(person.getString("name"))
                    Text(calendarStatus(person.getString("status")))
                    if (person.getString("status") in listOf("pending", "waiting")) {
                        // The organizer may confirm only applicants who accepted the current
                        // terms. For example, accepted_version 2 against terms_version 3 shows
                        // this note and disables Confirm, while rejecting stays possible.
                        if (person.getInt("accepted_version") != detail.getInt("terms_version")) {
                            Text("Ожидается согласие с новым временем и местом")
                        }
                        MapkButton(
                            { onConfirmRegistration(model, person) },
                            enabled = !model.busy &&
                                person.getInt("accepted_version") ==
                                detail.getInt("terms_version"),
                        ) { Text("Подтвердить") }
                        MapkTextButton(
                            { onRejectRegistration(model, person) },
                            enabled = !model.busy,
                        ) { Text("Отклонить заявку") }
                    }
                    // Confirmed and reconfirm participants can be removed; this sends the same
                    // "cancel" verb with the participant's user_id.
                    if (person.getString("status") in listOf("confirmed", "reconfirm")) {
                        MapkTextButton(
                            { onCancelRegistration(model, person) },
                            enabled = !model.busy,
                        ) { Text("Убрать участника") }
                    }
                }
            }
        }
        if (model.peopleNext != null) {
            MapkTextButton({ model.participants(true) }, enabled = !model.busy) { Text("Ещё участники") }
        }
    }
    // Shows a pending draft of changes next to the live values. Draft keys are labelled from the
    // event's current field list, and a key not found there gets a generic label.
    detail.optJSONObject("draft")?.let { draft ->
        Text("Проект изменений", style = MaterialTheme.typography.titleLarge)
        Text(calendarTime(draft))
        val values = draft.getJSONObject("values")
        for (key in values.keys()) {
            val label = detail.getJSONArray("fields").objects()
                .firstOrNull { it.getString("key") == key }
                ?.optString("label") ?: "Свойство"
            Text("$label: ${displayValue(values.opt(key))}")
        }
        AddressDetails(draft.optJSONObject("address"))
        // The draft point is printed as raw JSON text, not as a map link.
        Text(
            "Место: ${draft.optJSONObject("point")?.toString() ?: "без точки"}" +
                (if (draft.isNull("linked_object_id")) "" else " · связанный объект ${draft.getString("linked_object_id")}"),
        )
        Text(
            "Запись: ${if (draft.optBoolean("registration_enabled")) "включена" else
                "выключена"}; " +
                "лимит: ${if (draft.isNull("capacity")) "нет" else draft.getInt(
                    "capacity",
                )}; " +
                "до: ${draft.optString("registration_until")}",
        )
        // Approve and reject appear only for users with the "moderate" permission while moderation
        // is pending.
        if (detail.getJSONObject("permissions").optBoolean(
                "moderate",
            ) && detail.optString("moderation") == "pending"
        ) {
            MapkButton({ model.action("approve") }, enabled = !model.busy) { Text("Одобрить изменения") }
            // The note is capped at 1,000 characters. The reject button below stays disabled until
            // the note has non-blank text.
            OutlinedTextField(rejectNote.value, { rejectNote.value = it.take(1_000) }, label = { Text("Причина отклонения") }, modifier = Modifier.fillMaxWidth())
            MapkTextButton({ onRejectClick(model, rejectNote) }, enabled = !model.busy && rejectNote.value.isNotBlank()) { Text("Отклонить") }
        }
    }
    // model::reload is passed as the click handler.
    MapkTextButton(model::reload, enabled = !model.busy) { Text("Обновить") }
    // The dialog is driven by the id-keyed flag set by the "cancel event" button.
    if (confirmingCancellation.value) {
        AlertDialog(
            onDismissRequest = { confirmingCancellation.value = false },
            confirmButton = {
                MapkTextButton({
                    // The dialog closes before the request is sent, whatever its outcome.
                    onCancelClick(model, confirmingCancellation)
                }) { Text("Отменить событие") }
            },
            dismissButton = {
                MapkTextButton({
                    // Dismissing only hides the dialog; no request is sent.
                    confirmingCancellation.value = false
                }) { Text("Оставить") }
            },
            title = { Text("Отменить событие?") },
            text = {
                Text(
                    "Событие исчезнет из публичного списка. " +
                        "Отменить операцию будет нельзя.",
                )
            },
        )
    }
}

/**
 * Closes the calendar first, then hands the point's "latitude" and "longitude" to the map; both
 * keys are read with getDouble, which throws if either is missing.
 */
private fun onCoordinates(
    model: CalendarViewModel,
    selectMapPoint: (Double, Double) -> Unit,
    point: JSONObject,
) {
    model.close()
    selectMapPoint(
        point.getDouble("latitude"),
        point.getDouble("longitude")
    )
}

private fun onLinkedObject(selectMapObject: (String) -> Unit, value: JSONObject) {
    selectMapObject(value.getString("linked_object_id"))
}

/**
 * Sends the opposite of the current "saved" flag. No reminder argument is passed here, unlike the
 * reminder choice.
 */
private fun onBookmarkToggle(model: CalendarViewModel, detail: JSONObject) {
    model.bookmark(!detail.optBoolean("saved"))
}

/**
 * Sends "open" when registration is closed and "close" otherwise, matching the button label.
 */
private fun onRegistrationToggle(model: CalendarViewModel, detail: JSONObject) {
    model.action(if (detail.optBoolean("registration_closed")) "open" else "close")
}

/**
 * Confirm, reject and remove below all pass the participant's "user_id" with a different verb.
 */
private fun onConfirmRegistration(model: CalendarViewModel, value: JSONObject) {
    model.register("confirm", value.getString("user_id"))
}

private fun onRejectRegistration(model: CalendarViewModel, value: JSONObject) {
    model.register("reject", value.getString("user_id"))
}

private fun onCancelRegistration(model: CalendarViewModel, value: JSONObject) {
    model.register("cancel", value.getString("user_id"))
}

private fun onRejectClick(model: CalendarViewModel, reason: MutableState<String>) {
    model.action("reject", reason.value)
}

private fun onCancelClick(model: CalendarViewModel, showCancelConfirmation: MutableState<Boolean>) {
    showCancelConfirmation.value = false
    model.action("cancel")
}

/*
 * Editor form for creating or changing a calendar event: type, owner, category,
 * custom fields, dates, place, registration, consent deadline and photos.
 */
@Composable
private fun CalendarEditor(
    model: CalendarViewModel,
    defaultPoint: Pair<Double, Double>,
) {
    // Set by PhotoSection's callback and used to block saving while an upload runs. It is not
    // keyed, so it lives as long as the editor stays composed.
    val uploading = remember { mutableStateOf(false) }
    val detail = model.detail
    // key is the event id, or "new" for a new event. draft prefers a pending draft over the live
    // detail, so editing an event that already has a draft starts from the draft's values.
    val key = detail?.getString("id") ?: "new"; val draft = detail?.optJSONObject("draft") ?: detail
    // Temporary id for photos of an event that does not exist yet.
    val tempId = rememberSaveable(key) { UUID.randomUUID().toString() }
    // A new event defaults to the first loaded type. With no types the id is empty, objectType
    // stays null, and Save stays disabled.
    val typeId = remember(key) { mutableStateOf(detail?.getString("type_id") ?: model.types.firstOrNull()?.getString("id").orEmpty()) }
    val objectType = model.types.firstOrNull { it.getString("id") == typeId.value }
    // An existing event uses its own field list; only new events take fields from the chosen
    // type's schema.
    val fields = detail?.getJSONArray("fields")?.objects() ?: objectType?.getJSONObject("schema")?.getJSONArray("fields")?.objects() ?: emptyList()
    // Keyed by typeId too, so switching type clears the entered values. Non-null draft values are
    // stored as strings, so a number 12 becomes "12" and true becomes "true", which matches the
    // boolean choice keys.
    val values = remember(key, typeId.value) { mutableStateMapOf<String, String>().apply {
        draft?.optJSONObject("values")?.let { obj -> obj.keys().forEach { name -> if (!obj.isNull(name)) this[name] = obj.get(name).toString() } }
    } }
    val timezone = remember(key) { mutableStateOf(draft?.optString("timezone") ?: java.time.ZoneId.systemDefault().id) }
    val allDay = remember(key) { mutableStateOf(draft?.optBoolean("all_day") ?: false) }
    // Plain all-day dates or offset timestamps in the event's zone; anything unreadable falls back
    // to the selected day.
    fun initial(field: String): LocalDateTime = calendarEditorInitial(draft, model, timezone, field)
    // Both defaults come from calendarEditorInitial and are read once per key.
    val start = remember(key) { mutableStateOf(initial("start")) }
    // All-day events store an exclusive end date, and the editor shows the inclusive last day. A
    // stored end of day D+1 is shown as day D, and saveEvent adds the day back.
    val end = remember(key) { mutableStateOf(initial("end").let { value -> if (allDay.value) value.minusDays(1) else value }) }
    val filterId = remember(key) { mutableStateOf(categoryId(draft)) }
    // org.json's optString returns the text "null" for a JSON null, hence the takeUnless check;
    // the same guard recurs below.
    val ownerGroup = remember(key) { mutableStateOf(detail?.optString("owner_group_id")?.takeUnless { it == "null" }.orEmpty()) }
    // Starts in link mode when the draft has a linked object or the screen was opened for one
    // place, then point mode if the draft has a point, and otherwise no place. rememberSaveable
    // keeps the choice across configuration changes.
    val place = rememberSaveable(key) { mutableStateOf(if (draft?.isNull("linked_object_id") == false || model.relatedObject != null) "link" else if (draft?.optJSONObject("point") != null) "point" else "none") }
    // Without a draft point, the coordinates start at the map center passed in, held as text so
    // the user can type them.
    val latitude = rememberSaveable(key) { mutableStateOf(draft?.optJSONObject("point")?.optDouble("latitude")?.toString() ?: defaultPoint.first.toString()) }
    val longitude = rememberSaveable(key) { mutableStateOf(draft?.optJSONObject("point")?.optDouble("longitude")?.toString() ?: defaultPoint.second.toString()) }
    // The address draft key combines the signed-in profile id with the event key. A draft address
    // is used only when the event has no linked object.
    val placeAddress = rememberAddressDraft(model.photoAccount.profile?.id.orEmpty() + key, draft?.takeIf { it.isNull("linked_object_id") }?.optJSONObject("address"))
    val linkedObject = rememberSaveable(key) { mutableStateOf(draft?.optString("linked_object_id")?.takeUnless { it == "null" } ?: model.relatedObject.orEmpty()) }
    val enrollment = remember(key) { mutableStateOf(draft?.optBoolean("registration_enabled") ?: false) }
    val capacity = remember(key) { mutableStateOf(draft?.optString("capacity")?.takeUnless { it == "null" }.orEmpty()) }
    val registrationUntil = remember(key) { mutableStateOf(draft?.optString("registration_until")?.takeUnless { it == "null" }.orEmpty()) }
    // The draft-level consent deadline from the detail wins over the one stored inside the draft.
    val consentUntil = remember(key) { mutableStateOf(detail?.optString("draft_consent_until")?.takeUnless { it == "null" } ?: draft?.optString("consent_until")?.takeUnless { it == "null" }.orEmpty()) }
    val photoError = remember(key) { mutableStateOf<String?>(null) }
    Text(if (detail == null) "Новое событие" else "Изменить событие", style = MaterialTheme.typography.headlineMedium)
    // Type and owner can be picked only for a new event; an existing one keeps both.
    if (detail == null) {
        Choice("Тип", typeId.value, model.types.map { it.getString("id") to it.getString("name") }, !model.busy) { typeId.value = it }
        Choice("От чьего имени", ownerGroup.value, listOf("" to "Личное событие") + model.groups.map { it.getString("id") to it.getString("name") }, !model.busy) { ownerGroup.value = it }
    }
    CategoryPicker(filterId.value, model.categories, ObjectCategory.parse(draft?.optJSONObject("category")), !model.busy, ownerGroup.value.isBlank()) { filterId.value = it }
    // Boolean and choice fields become pickers whose empty key means not set. Every other kind,
    // date included, is free text limited by putLimitedValue; for date fields only a format hint
    // is shown here.
    fields.forEach { field ->
        val name = field.getString("key"); val label = field.getString("label") + if (field.optBoolean("required")) " *" else ""; val kind = field.getString("kind")
        if (kind == "boolean") Choice(label, values[name].orEmpty(), listOf("" to "Не задано", "true" to "Да", "false" to "Нет"), !model.busy) { values[name] = it } else if (kind == "choice") Choice(label, values[name].orEmpty(), listOf("" to "Не задано") + field.getJSONArray("options").let { options -> (0 until options.length()).map { options.getString(it) to options.getString(it) } }, !model.busy) { values[name] = it } else OutlinedTextField(values[name].orEmpty(), { putLimitedValue(values, name, field, it) }, Modifier.fillMaxWidth(), enabled = !model.busy, label = { Text(label) }, supportingText = { if (kind == "date") Text("ГГГГ-ММ-ДД") })
    }
    // Toggling all-day hides the time pickers but keeps the times in the start and end states.
    Row(verticalAlignment = Alignment.Top) { Checkbox(allDay.value, { allDay.value = it }); Text("Весь день", Modifier.weight(1f), textAlign = TextAlign.Center) }
    CalendarDateTime("Начало", start.value, !allDay.value) { start.value = it }
    CalendarDateTime(if (allDay.value) "Последний день (включительно)" else "Окончание", end.value, !allDay.value) { end.value = it }
    // The zone is free text. An unknown id makes ZoneId.of throw in saveEvent, and the user then
    // sees the generic error message.
    OutlinedTextField(timezone.value, { timezone.value = it }, Modifier.fillMaxWidth(), label = { Text("Часовой пояс") })
    Choice("Место", place.value, listOf("none" to "Без места", "point" to "Точка на карте", "link" to "Объект или маршрут"), !model.busy) { place.value = it }
    // Moving the map pin updates both coordinate texts and the address draft together through
    // moveAddressPoint.
    if (place.value == "point") { LocationMapField(latitude.value.toDouble(), longitude.value.toDouble(), !model.busy) { lat, lon -> moveAddressPoint(placeAddress, latitude, longitude, lat, lon) }; AddressField(placeAddress, latitude.value.toDouble(), longitude.value.toDouble(), !model.busy) }
    if (place.value == "link") {
        Text("Адрес берётся из связанного места и доступен только тем, кто может его просматривать.", style = MaterialTheme.typography.bodySmall)
        // The picker and the raw id field edit the same state, so either one overrides the other.
        Choice("Связанное место", linkedObject.value, model.places.map { it.getString("id") to it.getString("title") }, !model.busy) { linkedObject.value = it }
        OutlinedTextField(linkedObject.value, { linkedObject.value = it }, Modifier.fillMaxWidth(), label = { Text("ID объекта") })
    }
    Row(verticalAlignment = Alignment.Top) { Checkbox(enrollment.value, { enrollment.value = it }); Text("Запись с подтверждением организатора", Modifier.weight(1f), textAlign = TextAlign.Center) }
    // Capacity and registration deadline are shown only with registration on, but saveEvent still
    // sends their current values when it is off.
    if (enrollment.value) {
        OutlinedTextField(capacity.value, { capacity.value = it }, Modifier.fillMaxWidth(), label = { Text("Количество мест") })
        CalendarDeadline("Окончание записи (необязательно)", registrationUntil.value, timezone.value) { registrationUntil.value = it }
        Text("Одна заявка — одно место. Только подтверждённые заявки занимают места. Лист ожидания подтверждается вручную.", style = MaterialTheme.typography.bodySmall)
    }
    // The consent deadline is offered only when an existing event is edited.
    if (detail != null) {
        CalendarDeadline("Срок согласия при переносе", consentUntil.value, timezone.value) { consentUntil.value = it }
        Text("При изменении времени или места задайте срок ответа участников, раньше нового начала. Публичные изменения потребуют модерации.", style = MaterialTheme.typography.bodySmall)
    }
    // A new event uses tempId here, and saveEvent sends the same value as the new event's "id", so
    // photos uploaded before saving share the created event's id.
    val detailId = detail?.getString("id") ?: tempId
    PhotoSection(detailId, model.photoAccount, detail == null) { uploading.value = it }
    photoError.value?.let { Message(it) }
    // Save returns without a message when a new event has no type or a required field is blank.
    // Other input errors are reported by saveEvent through photoError.
    MapkButton({
        if (detail == null && objectType == null) return@MapkButton
        if (fields.any { it.optBoolean("required") && values[it.getString("key")].isNullOrBlank() }) return@MapkButton
        saveEvent(
            fields, placeAddress, detail, detailId, objectType, model, timezone, values, filterId, allDay, start, end,
            place, latitude, longitude, linkedObject, enrollment, capacity, registrationUntil, consentUntil, typeId, ownerGroup, photoError,
        )
    }, enabled = !model.busy && !uploading.value && (detail != null || objectType != null)) { Text("Сохранить") }
}

/**
 * Builds an editor start or end time from a draft. An all-day value is a plain date set to 10:00
 * for start and 11:00 for end. A timed value is an offset timestamp moved into the editor's zone:
 * 08:00Z in a zone at +03:00 gives 11:00 local.
 */
private fun calendarEditorInitial(
    draft: JSONObject?,
    model: CalendarViewModel,
    timezone: MutableState<String>,
    field: String
): LocalDateTime {
    return try {
        if (draft!!.getBoolean("all_day")) LocalDate.parse(draft.getString(field))
            .atTime(if (field == "start") 10 else 11, 0) else OffsetDateTime.parse(draft.getString(field))
            .atZoneSameInstant(ZoneId.of(timezone.value)).toLocalDateTime()
    } catch (e: Exception) {
        // Any failure (null draft, missing key, unparsable value or unknown zone) falls back to the
        // model's day at the same 10:00/11:00 times.
        model.day.atTime(if (field == "start") 10 else 11, 0)
    }
}

/**
 * Keeps at most the field's max_length characters, 4000 when the field sets none; longer input is
 * cut, not rejected.
 */
private fun putLimitedValue(
    values: SnapshotStateMap<String, String>,
    name: String,
    field: JSONObject,
    text: String
) {
    values[name] = text.take(field.optInt("max_length", 4000))
}

/**
 * Updates the latitude and longitude text first, then moves the address draft to the same point,
 * so all three stay in step.
 */
private fun moveAddressPoint(
    draft: MutableState<AddressDraft>,
    latitude: MutableState<String>,
    longitude: MutableState<String>,
    lat: Double,
    lon: Double
) {
    latitude.value = lat.toString()
    longitude.value = lon.toString()
    draft.value = draft.value.moveTo(addressPoint(lat, lon))
}

/**
 * Converts the editor states into the save payload and calls model.save only if every step
 * succeeds. Any exception, such as a bad number, zone or time, lands in errorState instead.
 */
private fun saveEvent(
    fields: List<JSONObject>,
    draftState: MutableState<AddressDraft>,
    existing: JSONObject?,
    eventId: String,
    eventType: JSONObject?,
    model: CalendarViewModel,
    timezoneState: MutableState<String>,
    values: SnapshotStateMap<String, String>,
    categoryState: MutableState<String>,
    allDayState: MutableState<Boolean>,
    startState: MutableState<LocalDateTime>,
    endState: MutableState<LocalDateTime>,
    kindState: MutableState<String>,
    latitudeState: MutableState<String>,
    longitudeState: MutableState<String>,
    linkedState: MutableState<String>,
    registrationState: MutableState<Boolean>,
    capacityState: MutableState<String>,
    registrationUntilState: MutableState<String>,
    consentUntilState: MutableState<String>,
    typeIdState: MutableState<String>,
    ownerGroupState: MutableState<String>,
    errorState: MutableState<String?>
) {
    try {
        // ZoneId.of throws for an unknown id, which ends the save with the generic message.
        val zone = ZoneId.of(timezoneState.value)
        val fieldValues = JSONObject()
        for (field in fields) {
            val key = field.getString("key")
            val text = values[key] ?: ""
            // Blank text becomes JSON null. Number fields accept a comma decimal, so "3,5" becomes
            // 3.5. Boolean fields accept only "true" or "false". Everything else, dates and
            // choices included, is sent as text.
            val value = when {
                text.isBlank() -> JSONObject.NULL
                field.getString("kind") == "number" -> text.replace(',', '.').toDouble()
                field.getString("kind") == "boolean" -> text.toBooleanStrict()
                else -> text
            }
            fieldValues.put(key, value)
        }
        // Rejects local times that fall into a time zone gap or overlap.
        fun toZonedInstant(time: LocalDateTime): String {
            // A local time in a spring-forward gap has no valid offset, and one in a fall-back
            // overlap has two. Either case fails require, and its message contains the word the
            // catch block passes through to the user.
            val validOffsets: List<ZoneOffset> = zone.rules.getValidOffsets(time)
            require(validOffsets.size == 1) {
                "Время попало в переход часового пояса. Выберите другое время."
            }
            // Sent as a UTC instant: local 10:00 in a zone at +03:00 becomes an instant at 07:00Z.
            return time.atOffset(validOffsets.single()).toInstant().toString()
        }
        // An all-day end is sent as the day after the inclusive last day shown in the editor, so
        // last day D is stored as D+1. A non-numeric capacity makes toInt throw and falls to the
        // generic error.
        val event = JSONObject().put(
            "category_id",
            categoryState.value.takeUnless { it.isBlank() } ?: JSONObject.NULL)
            .put("values", fieldValues).put("timezone", timezoneState.value)
            .put("all_day", allDayState.value).put(
                "start",
                if (allDayState.value) startState.value.toLocalDate()
                    .toString() else toZonedInstant(startState.value)
            ).put(
            "end",
            if (allDayState.value) endState.value.toLocalDate()
                .plusDays(1).toString() else toZonedInstant(endState.value)
        ).put(
            "point",
            if (kindState.value == "point") JSONObject().put(
                "latitude",
                latitudeState.value.replace(',', '.').toDouble()
            ).put(
                "longitude",
                longitudeState.value.replace(',', '.').toDouble()
            ) else JSONObject.NULL
        ).put(
            "linked_object_id",
            if (kindState.value == "link") linkedState.value else JSONObject.NULL
        ).put("registration_enabled", registrationState.value).put(
            "capacity",
            if (capacityState.value.isBlank()) JSONObject.NULL else capacityState.value.toInt()
        ).put(
            "registration_until",
            registrationUntilState.value.takeUnless { it.isBlank() } ?: JSONObject.NULL
        ).put(
            "consent_until",
            consentUntilState.value.takeUnless { it.isBlank() } ?: JSONObject.NULL)
        // The address is written only in point mode; the && skips writeTo otherwise. Its result
        // records whether an address was selected. The last argument tells writeTo whether the
        // event is new.
        val addressSelected = kindState.value == "point" && draftState.value.writeTo(
            event,
            addressPoint(
                latitudeState.value.replace(',', '.').toDouble(),
                longitudeState.value.replace(',', '.').toDouble()
            ),
            existing == null
        )
        // Without a point, an explicit null is sent for the address.
        if (kindState.value != "point") event.put("address", JSONObject.NULL)
        val payload = JSONObject().put("event", event)
        // Only edits of existing events send the replacement confirmation, and only when writeTo
        // reported a selected address.
        if (addressSelected && existing != null) payload.put(
            "confirm_address_replace",
            true
        )
        // New events send id, type, type version and owner. The !! on eventType relies on the
        // editor's Save check for a null type. Edits send the revision they started from as
        // expected_revision.
        if (existing == null) payload
            .put("id", eventId)
            .put("type_id", typeIdState.value)
            .put("type_version", eventType!!.getInt("version"))
            .put(
                "owner_group_id",
                ownerGroupState.value.takeUnless { it.isBlank() } ?: JSONObject.NULL
            )
        else payload.put("expected_revision", existing.getInt("revision"))
        // The old error is cleared only after the payload has been built without errors.
        errorState.value = null; model.save(payload)
    } catch (error: Exception) {
        // Only messages containing one of these two words reach the user as they are. Other
        // errors, such as a NumberFormatException from a coordinate or capacity, show the generic
        // hint.
        errorState.value = error.message?.takeIf {
            it.contains(
                "переход"
            ) || it.contains("адрес")
        } ?: "Проверьте числа, даты и часовой пояс."
    }
}

// Date field with an optional time field; each opens the platform picker dialog.
@Composable
private fun CalendarDateTime(
    label: String,
    value: LocalDateTime,
    showTime: Boolean = true,
    change: (LocalDateTime) -> Unit
) {
    // Each click lambda is remembered against value, so the picker opens on the current date and
    // time and keeps the other part when one changes.
    val context = LocalContext.current
    Text(label, style = MaterialTheme.typography.labelLarge)
    MapkActions {
        MapkOutlinedButton(remember(context, change, value) { {
            // DatePickerDialog months are zero-based
            DatePickerDialog(context, { _, y, m, d ->
                change(LocalDate.of(y, m + 1, d).atTime(value.toLocalTime()))
            }, value.year, value.monthValue - 1, value.dayOfMonth).show()
        } }) { Text(value.toLocalDate().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))) }
        if (showTime) {
            MapkOutlinedButton(remember(context, change, value) { {
                // The time picker uses the 24-hour mode and changes only hour and minute, leaving
                // the date as it is.
                TimePickerDialog(context, { _, h, min ->
                    change(value.withHour(h).withMinute(min))
                }, value.hour, value.minute, true).show()
            } }) { Text(value.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm"))) }
        }
    }
}

// Deadline stored as an ISO instant string, edited as a local date in the given zone.
@Composable
private fun CalendarDeadline(label: String, value: String, zone: String, change: (String) -> Unit) {
    // An unknown zone falls back to the phone zone instead of failing.
    val zoneId = runCatching { ZoneId.of(zone) }.getOrElse { ZoneId.systemDefault() }
    // A blank or unparsable value opens the picker one day ahead of now, seconds cleared. With
    // showTime false only the date changes, so the time of day comes from that value. For example,
    // a date picked at 15:20 local in a +03:00 zone is sent as an instant at 12:20Z.
    val local = runCatching { OffsetDateTime.parse(value).atZoneSameInstant(zoneId).toLocalDateTime() }
        .getOrElse { LocalDateTime.now(zoneId).plusDays(1).withSecond(0).withNano(0) }
    CalendarDateTime(label, local, showTime = false) { next ->
        change(next.atZone(zoneId).toInstant().toString())
    }
    // Shows the stored instant string as it is; only a blank value shows the not-set text.
    Text(value.ifBlank { "Не задан" })
    // Clearing sends an empty string, which saveEvent turns into JSON null.
    MapkTextButton({ change("") }) { Text("Снять") }
}
