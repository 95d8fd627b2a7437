package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/*
 * Draws one calendar entry: its title, time, place, registration state, the people
 * taking part, and the actions the viewer may take.
 */
@Composable
private fun CalendarDetail(model: CalendarViewModel, showMap: (Double, Double) -> Unit, openObject: (String) -> Unit, access: (String) -> Unit, signIn: () -> Unit) {
    // Nothing is drawn until a detail object is loaded.
    val detail = model.detail ?: return
    val id = detail.getString("id")
    val canManage = detail.getJSONObject("permissions").optBoolean("manage")
    // Keyed by id, so a half-typed rejection note is dropped when another entry opens.
    val rejectNote = remember(id) { mutableStateOf("") }
    // Also keyed by id, so an open cancellation dialog does not carry over to another entry.
    var confirmingCancellation by remember(id) { mutableStateOf(false) }
    MapkTextButton(model::back, enabled = !model.busy) { Text("Назад") }
    PhotoSection(id, model.photoAccount, canModerate = true)
    Text(detail.getString("title"), style = MaterialTheme.typography.headlineMedium)
    Text(calendarTime(detail), style = MaterialTheme.typography.titleMedium)
    AddressDetails(detail.optJSONObject("address"))
    detail.getJSONArray("fields").objects().forEach { field ->
        val value = detail.getJSONObject("values").opt(field.getString("key"))
        // opt returns JSONObject.NULL for an explicit JSON null, so both checks are needed to skip
        // absent and null values.
        if (value != null && value != JSONObject.NULL) {
            Text(field.getString("label"), style = MaterialTheme.typography.labelLarge)
            Text(displayValue(value))
        }
    }
    Text(
        when {
            // Order matters: an approved publication reads as approved even if a new moderation is
            // pending.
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
    detail.optJSONObject("point")?.let { point -> MapkOutlinedButton({ showMap(point.getDouble("lat"), point.getDouble("lon")) }) { Text("Показать точку на карте") } }
    if (detail.optBoolean("location_unavailable")) Text("Связанное место сейчас недоступно.")
    if (!detail.isNull("linked_object_id")) MapkOutlinedButton({ openObject(detail.getString("linked_object_id")) }) {
        Text(if (detail.optString("linked_kind") == "route") "Открыть связанный маршрут" else "Открыть связанный объект")
    }
    MapkSectionTitle("Моя повестка")
    if (model.signedIn) {
        MapkOutlinedButton(
            { model.bookmark(!detail.optBoolean("saved"), null) },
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
            // A null reminder maps to "off"; "off".toIntOrNull() is null, so picking it calls
            // bookmark(true, null) and keeps the bookmark.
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
    // Also shown to someone who already holds a place, so they can still see their status and
    // cancel after registration is switched off.
    if (detail.optBoolean("registration_enabled") || detail.optString("my_status") in listOf("pending", "waiting", "confirmed", "reconfirm")) {
        Text(
            "Участники: ${detail.getInt("occupied")}" +
                if (detail.isNull("capacity")) " · без лимита" else " из ${detail.getInt("capacity")}",
            style = MaterialTheme.typography.titleMedium,
        )
        if (!detail.isNull("registration_until")) Text("Запись до ${detail.getString("registration_until")}")
        val status = detail.optString("my_status")
        Text(calendarStatus(status))
        // Any of these blocks new applications, but existing registrations keep their cancel
        // button.
        val closed = detail.optBoolean("transfer_pending") ||
            detail.optBoolean("registration_closed") ||
            detail.optBoolean("cancelled")
        if (closed) Text("Запись закрыта")
        if (model.signedIn) {
            if (status !in listOf("pending", "waiting", "confirmed", "reconfirm") &&
                !closed
            ) {
                MapkButton({ model.register("apply") }, enabled = !model.busy) {
                    Text("Записаться и принять правила")
                }
            }
            if (status in listOf("pending", "waiting", "confirmed", "reconfirm")) {
                // optInt gives 0 when my_accepted_version is absent, so a missing version counts
                // as not accepted unless terms_version is also 0.
                if (status == "reconfirm" ||
                    detail.optInt("my_accepted_version") != detail.getInt("terms_version")
                ) {
                    if (!detail.isNull("consent_until")) {
                        Text(
                            "Ответить до ${detail.getString("consent_until")}. " +
                                "Затем удерживаемое место освобождается.",
                        )
                    }
                    // Acceptance waits while a transfer is pending, since date and place may still
                    // change.
                    MapkButton(
                        { model.register("accept") },
                        enabled = !model.busy && !detail.optBoolean("transfer_pending"),
                    ) { Text("Принять правила и вместимость") }
                }
                // Cancelling stays available even when registration is closed.
                MapkTextButton({ model.register("cancel") }, enabled = !model.busy) { Text("Отменить запись") }
            }
        } else {
            MapkTextButton(signIn) { Text("Войти для записи") }
        }
    }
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
                { model.action(if (detail.optBoolean("registration_closed")) "reopen" else "close-registration") },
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
            // Cancelling only opens the dialog; the action itself is sent from its confirm button.
            MapkTextButton(
                { confirmingCancellation = true },
                enabled = !model.busy,
            ) { Text("Отменить событие…") }
        }
        if (detail.getJSONObject("permissions").optBoolean("access")) {
            MapkOutlinedButton({ access(id) }, enabled = !model.busy) { Text("Доступ события") }
        }
        MapkOutlinedButton({ model.participants() }, enabled = !model.busy) {
            Text("Загрузить участников")
        }
        model.people.forEach { person ->
            MapkCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(person.getString("name"))
                    Text(calendarStatus(person.getString("status")))
                    if (person.getString("status") in listOf("pending", "waiting")) {
                        // A person whose accepted version lags terms_version cannot be confirmed
                        // until they accept the current terms.
                        if (person.getInt("accepted_version") != detail.getInt("terms_version")) {
                            Text("Ожидается согласие с новым временем и местом")
                        }
                        MapkButton(
                            { model.person(person, "accept") },
                            enabled = !model.busy &&
                                person.getInt("accepted_version") ==
                                detail.getInt("terms_version"),
                        ) { Text("Подтвердить") }
                        MapkTextButton(
                            { model.person(person, "reject") },
                            enabled = !model.busy,
                        ) { Text("Отклонить заявку") }
                    }
                    if (person.getString("status") in listOf("confirmed", "reconfirm")) {
                        MapkTextButton(
                            { model.person(person, "remove") },
                            enabled = !model.busy,
                        ) { Text("Убрать участника") }
                    }
                }
            }
        }
        // Shown only while peopleNext is set.
        if (model.peopleNext != null) {
            MapkTextButton({ model.participants(true) }, enabled = !model.busy) { Text("Ещё участники") }
        }
    }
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
        // Approve and reject appear only for moderators and only while moderation is pending.
        if (detail.getJSONObject("permissions").optBoolean(
                "moderate",
            ) && detail.optString("moderation") == "pending"
        ) {
            MapkButton({ model.action("approve") }, enabled = !model.busy) { Text("Одобрить изменения") }
            // Input is cut to 1,000 characters as it is typed.
            OutlinedTextField(rejectNote.value, { rejectNote.value = it.take(1_000) }, label = { Text("Причина отклонения") }, modifier = Modifier.fillMaxWidth())
            // Rejection needs a non-blank reason.
            MapkTextButton({ model.action("reject", rejectNote.value) }, enabled = !model.busy && rejectNote.value.isNotBlank()) { Text("Отклонить") }
        }
    }
    MapkTextButton(model::reload, enabled = !model.busy) { Text("Обновить") }
    if (confirmingCancellation) {
        AlertDialog(
            onDismissRequest = { confirmingCancellation = false },
            confirmButton = {
                MapkTextButton({
                    // The dialog closes right after the request is sent, whatever its outcome.
                    model.action("remove")
                    confirmingCancellation = false
                }) { Text("Отменить событие") }
            },
            dismissButton = {
                MapkTextButton({
                    confirmingCancellation = false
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
