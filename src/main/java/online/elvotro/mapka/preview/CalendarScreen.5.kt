package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID
import org.json.JSONObject

/*
 * Editor form for creating or changing a calendar event: type, owner, category,
 * custom fields, dates, place, registration, consent deadline and photos.
 */
@Composable
private fun CalendarEditor(
    model: CalendarViewModel,
    defaultPoint: Pair<Double, Double>,
) {
    val uploading = remember { mutableStateOf(false) }
    val detail = model.detail
    // Pending changes live under "draft". Without a draft, the event itself is the source for
    // prefilling.
    val key = detail?.getString("id") ?: "new"; val draft = detail?.optJSONObject("draft") ?: detail
    // Temporary id for photos of an event that does not exist yet.
    val tempId = rememberSaveable(key) { UUID.randomUUID().toString() }
    val typeId = remember(key) { mutableStateOf(detail?.getString("type_id") ?: model.types.firstOrNull()?.getString("id").orEmpty()) }
    val objectType = model.types.firstOrNull { it.getString("id") == typeId.value }
    val fields = detail?.getJSONArray("fields")?.objects() ?: objectType?.getJSONObject("schema")?.getJSONArray("fields")?.objects() ?: emptyList()
    // Keyed on the type as well, so switching type clears the entered values. JSON nulls are
    // skipped and show as empty.
    val values = remember(key, typeId.value) { mutableStateMapOf<String, String>().apply {
        draft?.optJSONObject("values")?.let { obj -> obj.keys().forEach { name -> if (!obj.isNull(name)) this[name] = obj.get(name).toString() } }
    } }
    val timezone = remember(key) { mutableStateOf(draft?.optString("timezone") ?: java.time.ZoneId.systemDefault().id) }
    val allDay = remember(key) { mutableStateOf(draft?.optBoolean("all_day") ?: false) }
    // Converts a stored offset timestamp to wall time in the event's zone. A missing field gives
    // an empty string, which fails to parse, so the field falls back to now with seconds and nanos
    // cleared.
    fun initial(field: String): LocalDateTime = runCatching { OffsetDateTime.parse(draft?.optString(field).orEmpty()).atZoneSameInstant(ZoneId.of(timezone.value)).toLocalDateTime() }.getOrElse { LocalDateTime.now().withSecond(0).withNano(0) }
    val start = remember(key) { mutableStateOf(initial("start")) }
    val end = remember(key) { mutableStateOf(initial("end").let { value -> if (allDay.value) value.minusDays(1) else value }) }
    val filterId = remember(key) { mutableStateOf(categoryId(draft)) }
    // A JSON null read with optString comes back as the text "null", so it is treated as empty
    // here and in the fields below.
    val ownerGroup = remember(key) { mutableStateOf(detail?.optString("owner_group_id")?.takeUnless { it == "null" }.orEmpty()) }
    // The linked mode wins whenever a related object is present, even if the draft also has a
    // point.
    val place = rememberSaveable(key) { mutableStateOf(if (draft?.isNull("linked_object_id") == false || model.relatedObject != null) "link" else if (draft?.optJSONObject("point") != null) "point" else "none") }
    val latitude = rememberSaveable(key) { mutableStateOf(draft?.optJSONObject("point")?.optDouble("latitude")?.toString() ?: defaultPoint.first.toString()) }
    val longitude = rememberSaveable(key) { mutableStateOf(draft?.optJSONObject("point")?.optDouble("longitude")?.toString() ?: defaultPoint.second.toString()) }
    // The key includes the profile id, so address drafts of different accounts for the same event
    // do not mix.
    val placeAddress = rememberAddressDraft(model.photoAccount.profile?.id.orEmpty() + key, draft?.takeIf { it.isNull("linked_object_id") }?.optJSONObject("address"))
    val linkedObject = rememberSaveable(key) { mutableStateOf(draft?.optString("linked_object_id")?.takeUnless { it == "null" } ?: model.relatedObject.orEmpty()) }
    val enrollment = remember(key) { mutableStateOf(draft?.optBoolean("registration_enabled") ?: false) }
    val capacity = remember(key) { mutableStateOf(draft?.optString("capacity")?.takeUnless { it == "null" }.orEmpty()) }
    val registrationUntil = remember(key) { mutableStateOf(draft?.optString("registration_until")?.takeUnless { it == "null" }.orEmpty()) }
    // The event-level consent deadline takes precedence over the one inside the draft.
    val consentUntil = remember(key) { mutableStateOf(detail?.optString("draft_consent_until")?.takeUnless { it == "null" } ?: draft?.optString("consent_until")?.takeUnless { it == "null" }.orEmpty()) }
    val photoError = remember(key) { mutableStateOf<String?>(null) }
    Text(if (detail == null) "Новое событие" else "Изменить событие", style = MaterialTheme.typography.headlineMedium)
    if (detail == null) {
        Choice("Тип", typeId.value, model.types.map { it.getString("id") to it.getString("name") }, !model.busy) { typeId.value = it }
        Choice("От чьего имени", ownerGroup.value, listOf("" to "Личное событие") + model.groups.map { it.getString("id") to it.getString("name") }, !model.busy) { ownerGroup.value = it }
    }
    CategoryPicker(filterId.value, model.categories, ObjectCategory.parse(draft?.optJSONObject("category")), !model.busy, ownerGroup.value.isBlank()) { filterId.value = it }
    fields.forEach { field ->
        val name = field.getString("key"); val label = field.getString("label") + if (field.optBoolean("required")) " *" else ""; val kind = field.getString("kind")
        if (kind == "boolean") Choice(label, values[name].orEmpty(), listOf("" to "Не задано", "true" to "Да", "false" to "Нет"), !model.busy) { values[name] = it } else if (kind == "choice") Choice(label, values[name].orEmpty(), listOf("" to "Не задано") + field.getJSONArray("options").let { options -> (0 until options.length()).map { options.getString(it) to options.getString(it) } }, !model.busy) { values[name] = it } else OutlinedTextField(values[name].orEmpty(), { values[name] = it }, Modifier.fillMaxWidth(), enabled = !model.busy, label = { Text(label) }, supportingText = { if (kind == "date") Text("ГГГГ-ММ-ДД") })
    }
    Row(verticalAlignment = Alignment.Top) { Checkbox(allDay.value, { allDay.value = it }); Text("Весь день", Modifier.weight(1f), textAlign = TextAlign.Center) }
    CalendarDateTime("Начало", start.value, !allDay.value) { start.value = it }
    CalendarDateTime(if (allDay.value) "Последний день (включительно)" else "Окончание", end.value, !allDay.value) { end.value = it }
    OutlinedTextField(timezone.value, { timezone.value = it }, Modifier.fillMaxWidth(), label = { Text("Часовой пояс") })
    Choice("Место", place.value, listOf("none" to "Без места", "point" to "Точка на карте", "link" to "Объект или маршрут"), !model.busy) { place.value = it }
    if (place.value == "point") { LocationMapField(latitude.value.toDouble(), longitude.value.toDouble(), !model.busy) { value, point -> latitude.value = value.toString(); longitude.value = point.toString() }; AddressField(placeAddress, latitude.value.toDouble(), longitude.value.toDouble(), !model.busy) }
    if (place.value == "link") {
        Text("Адрес берётся из связанного места и доступен только тем, кто может его просматривать.", style = MaterialTheme.typography.bodySmall)
        Choice("Связанное место", linkedObject.value, model.places.map { it.getString("id") to it.getString("title") }, !model.busy) { linkedObject.value = it }
        OutlinedTextField(linkedObject.value, { linkedObject.value = it }, Modifier.fillMaxWidth(), label = { Text("ID объекта") })
    }
    Row(verticalAlignment = Alignment.Top) { Checkbox(enrollment.value, { enrollment.value = it }); Text("Запись с подтверждением организатора", Modifier.weight(1f), textAlign = TextAlign.Center) }
    if (enrollment.value) {
        OutlinedTextField(capacity.value, { capacity.value = it }, Modifier.fillMaxWidth(), label = { Text("Количество мест") })
        CalendarDeadline("Окончание записи (необязательно)", registrationUntil.value, timezone.value) { registrationUntil.value = it }
        Text("Одна заявка — одно место. Только подтверждённые заявки занимают места. Лист ожидания подтверждается вручную.", style = MaterialTheme.typography.bodySmall)
    }
    if (detail != null) {
        CalendarDeadline("Срок согласия при переносе", consentUntil.value, timezone.value) { consentUntil.value = it }
        Text("При изменении времени или места задайте срок ответа участников, раньше нового начала. Публичные изменения потребуют модерации.", style = MaterialTheme.typography.bodySmall)
    }
    val detailId = detail?.getString("id") ?: tempId
    PhotoSection(detailId, model.photoAccount, detail == null) { uploading.value = it }
    photoError.value?.let { Message(it) }
    MapkButton({
        if (detail == null && objectType == null) return@MapkButton
        // A blank required field blocks saving without any message.
        if (fields.any { it.optBoolean("required") && values[it.getString("key")].isNullOrBlank() }) return@MapkButton
        photoError.value = null
        val zone = ZoneId.of(timezone.value)
        // Works on a copy so the loaded draft is not changed, and keys the form does not edit are
        // kept.
        val copy = draft?.let { JSONObject(it.toString()) } ?: JSONObject()
        // The type is sent only when creating; existing events send null.
        copy.put("type_id", JSONObject.NULL.takeIf { detail != null } ?: typeId.value)
        copy.put("category_id", filterId.value.takeUnless { it.isNullOrBlank() } ?: JSONObject.NULL)
        // The owner group is sent only for a new event with a chosen group, otherwise null.
        copy.put("owner_group_id", JSONObject.NULL.takeIf { detail != null || ownerGroup.value.isBlank() } ?: ownerGroup.value)
        copy.put("values", JSONObject(values.toMap()))
        copy.put("all_day", allDay.value); copy.put("timezone", timezone.value)
        // The end stays exclusive for all-day events. A last day of the 10th is saved as the 11th
        // at 00:00 in the chosen zone.
        copy.put("start", start.value.atZone(zone).toOffsetDateTime().toString()); copy.put("end", (if (allDay.value) end.value.toLocalDate().plusDays(1).atStartOfDay() else end.value).atZone(zone).toOffsetDateTime().toString())
        // Each place mode sets all three of point, address and link, so a value left from another
        // mode is cleared.
        if (place.value == "none") { copy.put("point", JSONObject.NULL); copy.put("address", JSONObject.NULL); copy.put("linked_object_id", JSONObject.NULL) }
        else if (place.value == "point") { copy.put("point", JSONObject(mapOf("latitude" to latitude.value.toDouble(), "longitude" to longitude.value.toDouble()))); copy.put("address", placeAddress.toJson()); copy.put("linked_object_id", JSONObject.NULL) }
        else { copy.put("point", JSONObject.NULL); copy.put("address", JSONObject.NULL); copy.put("linked_object_id", linkedObject.value.ifBlank { null } ?: JSONObject.NULL) }
        // Capacity text that is not a whole number is saved as null. Registration fields are
        // nulled when registration is off.
        copy.put("registration_enabled", enrollment.value); copy.put("capacity", if (enrollment.value) capacity.value.toIntOrNull() ?: JSONObject.NULL else JSONObject.NULL); copy.put("registration_until", if (enrollment.value && registrationUntil.value.isNotBlank()) registrationUntil.value else JSONObject.NULL)
        // The consent deadline is sent only for existing events, and blank becomes null.
        if (detail != null) copy.put("consent_until", consentUntil.value.ifBlank { null } ?: JSONObject.NULL)
        model.save(detailId, detail == null, copy)
    }, enabled = !model.busy && !uploading.value && (detail != null || objectType != null)) { Text("Сохранить") }
}
