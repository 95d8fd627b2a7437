package online.elvotro.mapka.preview

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

/*
 * Main content column of the calendar screen: the header, the editor, the notices list,
 * the event detail or the month view with the day's event list.
 */
@Composable
private fun calendarScreenContent(
    embedded: Boolean,
    onBack: () -> Unit,
    model: CalendarViewModel,
    editingPoint: Pair<Double, Double>,
    onPick: (Double, Double) -> Unit,
    onOpenObject: (String) -> Unit,
    onOpenReport: (String) -> Unit,
    onOauth: () -> Unit,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    notificationsOn: MutableState<Boolean>,
) {
    // Safe-drawing insets are applied only when the screen is not embedded. IME padding is applied
    // before the scroll modifier, so the keyboard shrinks the scrollable area instead of covering
    // it.
    Column(
        Modifier.fillMaxSize()
            .then(if (embedded) Modifier else Modifier.windowInsetsPadding(WindowInsets.safeDrawing))
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(MapkSpace.page),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Back is disabled while a request is running, like every other action on this screen.
        if (!embedded) MapkPanelHeader(onBack, !model.busy)
        if (model.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        model.message?.let { Message(it) }
        when {
            // The branch order sets precedence. The editor wins over the inbox, the inbox over an
            // open event, and the event over the month list.
            model.editing -> {
                CalendarEditor(model, editingPoint)
                MapkTextButton(onClick = { model.editing = false }, enabled = !model.busy, content = { Text("Отмена") })
            }
            model.inbox -> {
                Text("Сообщения календаря", style = MaterialTheme.typography.headlineSmall)
                MapkTextButton(onClick = { model.back() }, enabled = !model.busy, content = { Text("Назад") })
                Row(verticalAlignment = Alignment.Top) {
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
                model.notices.forEach { notice ->
                    MapkCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            // optBoolean yields false when "read" is absent, so such notices are
                            // labelled as new.
                            Text(
                                "${if (notice.optBoolean("read")) "" else "Новое · "}${notice.getString("kind").calendarNotice()}"
                            )
                            // Keeps the first 16 characters of the timestamp and swaps 'T' for a
                            // space, so "yyyy-MM-ddTHH:mm:ss…" becomes "yyyy-MM-dd HH:mm". The "
                            // UTC" suffix is appended as is, with no zone conversion.
                            Text(notice.getString("created_at").take(16).replace('T', ' ') + " UTC", style = MaterialTheme.typography.bodySmall)
                            // A notice whose event_id is missing or JSON null gets no Open button.
                            if (!notice.isNull("event_id")) {
                                // The inbox flag is cleared before loading, so the detail branch
                                // can take over once the event arrives.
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
            model.detail != null -> CalendarDetail(model, onPick, onOpenObject, onOpenReport, onOauth)
            else -> {
                Text(
                    when {
                        model.moderation -> "Модерация событий"
                        model.relatedObject != null -> "События этого места"
                        else -> "Календарь"
                    },
                    style = MaterialTheme.typography.headlineMedium,
                )
                if (model.signedIn) {
                    MapkActions {
                        MapkButton(onClick = { model.edit(true) }, enabled = !model.busy, content = { Text("Создать") })
                        MapkOutlinedButton(onClick = { model.inbox() }, enabled = !model.busy, content = { Text("Сообщения") })
                        if (model.admin) {
                            MapkOutlinedButton(onClick = { model.queue() }, enabled = !model.busy, content = { Text("Очередь") })
                        }
                    }
                } else MapkTextButton(onClick = onOauth, content = { Text("Войти") })
                // Personal scopes are offered only to signed-in users. Anonymous users get just
                // "all" and "public".
                val scopes = buildList {
                    add("all" to "Доступные")
                    add("public" to "Публичные")
                    if (model.signedIn) {
                        add("agenda" to "Моя повестка")
                        add("mine" to "Созданные мной")
                        add("group" to "Групповые")
                    }
                }
                MapkActions {
                    scopes.forEach { (key, label) ->
                        MapkFilterChip(selected = !model.moderation && model.scope == key, onClick = { model.filter(key) }, label = { Text(label) }, enabled = !model.busy)
                    }
                }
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
                    MapkMonthGrid(
                        month = model.month,
                        selected = model.day,
                        hasEvents = { value -> model.rows.any { it.onCalendarDay(value) } },
                        onSelect = { model.day = it },
                    )
                    Text(
                        model.day.format(DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag("ru"))),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text("События со временем показаны по датам телефона: ${ZoneId.systemDefault()}. В карточке указан пояс события.", style = MaterialTheme.typography.bodySmall)
                }
                // Moderation lists every loaded row regardless of the selected day. The month
                // navigation above is hidden in that mode.
                val visible = if (model.moderation) model.rows else model.rows.filter { it.onCalendarDay(model.day) }
                // The empty notice is held back while loading, so it does not flash before rows
                // arrive.
                if (visible.isEmpty() && !model.busy) Text("Событий нет. Добавьте личный план или выберите другой день.")
                visible.sortedBy { it.calendarTimeSort() }
                    .forEach { row ->
                        MapkCard(onClick = { loadRowEvent(model, row) }, modifier = Modifier.fillMaxWidth(), enabled = !model.busy) {
                            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(row.getString("title"), style = MaterialTheme.typography.titleMedium)
                                Text(row.calendarTime())
                                // Cancellation takes precedence. The transfer notice shows only
                                // for events that are not cancelled.
                                if (row.optBoolean("cancelled")) Text("Отменено")
                                else if (row.optBoolean("transfer_pending")) Text("Перенос на согласовании · запись приостановлена")
                                // Guarded by isNull, so rows without a status show nothing instead
                                // of a raw value.
                                if (!row.isNull("my_status")) Text(row.getString("my_status").calendarStatus())
                            }
                        }
                    }
                // The button is shown only while model.next is set.
                if (model.next != null) MapkOutlinedButton(onClick = { model.refresh(true) }, enabled = !model.busy, content = { Text("Дальше") })
                MapkTextButton(onClick = { model.refresh() }, enabled = !model.busy, content = { Text("Обновить") })
            }
        }
    }
}

private fun onNotificationSwitch(launcher: ManagedActivityResultLauncher<String, Boolean>, context: Context, notificationsOn: MutableState<Boolean>, value: Boolean) {
    // Android 13+ asks for the runtime permission first; the result callback enables notifications.
    if (value && Build.VERSION.SDK_INT >= 33) {
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        // Turning the switch off never requests permission, and below API 33 there is no runtime
        // permission. In both cases the state and the scheduler change at once.
        notificationsOn.value = value
        CalendarNotifications.enable(context, value)
    }
}

/**
 * The list card opens the event by its "id" field. getString throws if the row lacks it.
 */
private fun loadRowEvent(model: CalendarViewModel, row: JSONObject) {
    model.load(row.getString("id"))
}
