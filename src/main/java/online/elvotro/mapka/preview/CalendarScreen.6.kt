package online.elvotro.mapka.preview

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import org.json.JSONObject

private fun readFlag141(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag142(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readText146(state: MutableState<String>): String {
    return state.value
}

private fun readText154(state: MutableState<String>): String {
    return state.value
}

private fun readFlag157(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag158(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readDateTime160(state: MutableState<LocalDateTime>): LocalDateTime {
    return state.value
}

private fun readDateTime164(state: MutableState<LocalDateTime>): LocalDateTime {
    return state.value
}

private fun readText167(state: MutableState<String>): String {
    return state.value
}

private fun readText171(state: MutableState<String>): String {
    return state.value
}

private fun readText175(state: MutableState<String>): String {
    return state.value
}

private fun readText179(state: MutableState<String>): String {
    return state.value
}

private fun readText183(state: MutableState<String>): String {
    return state.value
}

private fun readText189(state: MutableState<String>): String {
    return state.value
}

private fun readFlag192(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag193(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readText196(state: MutableState<String>): String {
    return state.value
}

private fun readText200(state: MutableState<String>): String {
    return state.value
}

private fun readText205(state: MutableState<String>): String {
    return state.value
}

private fun readText208(state: MutableState<String>): String {
    return state.value
}

private fun calendarEditorInitial(
    obj: JSONObject?,
    model: CalendarViewModel,
    state: MutableState<String>,
    s: String
): LocalDateTime {
    return try {
        // All-day values are date-only strings and get a fixed time of 10:00 for "start" and 11:00
        // otherwise. Timed values are offset date-times, shown as local time in the selected zone.
        if (obj!!.getBoolean("all_day")) LocalDate.parse(obj.getString(s))
            .atTime(if (s == "start") 10 else 11, 0) else OffsetDateTime.parse(obj.getString(s))
            .atZoneSameInstant(ZoneId.of(readText154(state))).toLocalDateTime()
    } catch (e: Exception) {
        // Any failure (null obj, missing key, unparsable value or unknown zone) falls back to the
        // model's day at the same 10:00/11:00 times.
        model.day.atTime(if (s == "start") 10 else 11, 0)
    }
}

private fun putLimitedValue(
    map: SnapshotStateMap<String, String>,
    s: String,
    object1: JSONObject,
    it: String
) {
    // Input longer than max_length is cut silently. The limit is 4000 when the field has no
    // max_length.
    map[s] = it.take(object1.optInt("max_length", 4000))
}

private fun moveAddressPoint(
    state: MutableState<AddressDraft>,
    state1: MutableState<String>,
    state2: MutableState<String>,
    d: Double,
    d1: Double
) {
    setLatitudeText(state1, d.toString())
    setLongitudeText(state2, d1.toString())
    // Text fields get dot decimals from toString, which the save path parses back.
    state.value = state.value.moveTo(addressPoint(d, d1))
}

private fun saveEvent(
    list: List<JSONObject>,
    draftState: MutableState<AddressDraft>,
    existing: JSONObject?,
    eventId: String,
    eventType: JSONObject?,
    model: CalendarViewModel,
    timezoneState: MutableState<String>,
    map: SnapshotStateMap<String, String>,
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
        val id = ZoneId.of(readText154(timezoneState))
        val object2 = JSONObject()
        for (object3 in list) {
            val string = object3.getString("key")
            val it = map[string] ?: ""
            val value = when {
                it.isBlank() -> JSONObject.NULL
                // A decimal comma is accepted, so "1,5" becomes 1.5. toBooleanStrict throws for
                // anything but "true" or "false". Blank fields are sent as explicit nulls rather
                // than left out.
                object3.getString("kind") == "number" -> it.replace(',', '.').toDouble()
                object3.getString("kind") == "boolean" -> it.toBooleanStrict()
                else -> it
            }
            object2.put(string, value)
        }
        // Rejects local times that fall into a time zone gap or overlap.
        fun toZonedInstant(time: LocalDateTime): String {
            // A gap yields zero valid offsets and an overlap yields two. The require message
            // contains "переход", which the catch below passes to the user unchanged.
            val validOffsets: List<ZoneOffset> = id.rules.getValidOffsets(time)
            require(validOffsets.size == 1) {
                "Время попало в переход часового пояса. Выберите другое время."
            }
            return time.atOffset(validOffsets.single()).toInstant().toString()
        }
        // All-day events send plain dates, and the end is the day after the chosen end date, so an
        // event ending on the 5th sends the 6th. Timed events send UTC instants.
        val object3 = JSONObject().put(
            "category_id",
            readText167(categoryState).takeUnless { it.isBlank() } ?: JSONObject.NULL)
            .put("values", object2).put("timezone", readText154(timezoneState))
            .put("all_day", readFlag157(allDayState)).put(
                "start",
                if (readFlag157(allDayState)) readDateTime160(startState).toLocalDate()
                    .toString() else toZonedInstant(readDateTime160(startState))
            ).put(
            "end",
            if (readFlag157(allDayState)) readDateTime164(endState).toLocalDate()
                .plusDays(1).toString() else toZonedInstant(readDateTime164(endState))
        ).put(
            "point",
            if (readText175(kindState) == "point") JSONObject().put(
                "latitude",
                readText179(latitudeState).replace(',', '.').toDouble()
            ).put(
                "longitude",
                readText183(longitudeState).replace(',', '.').toDouble()
            ) else JSONObject.NULL
        ).put(
            "linked_object_id",
            if (readText175(kindState) == "link") readText189(linkedState) else JSONObject.NULL
        ).put("registration_enabled", readFlag192(registrationState)).put(
            "capacity",
            if (readText196(capacityState).isBlank()) JSONObject.NULL else readText196(
                capacityState
            ).toInt()
        ).put(
            "registration_until",
            readText200(registrationUntilState).takeUnless { it.isBlank() } ?: JSONObject.NULL
        ).put(
            "consent_until",
            readText205(consentUntilState).takeUnless { it.isBlank() } ?: JSONObject.NULL)
        // Because of &&, writeTo runs only for point events. The last argument is true only when
        // creating a new event.
        val addressSelected = readText175(kindState) == "point" && draftState.value.writeTo(
            object3,
            addressPoint(
                readText179(latitudeState).replace(',', '.').toDouble(),
                readText183(longitudeState).replace(',', '.').toDouble()
            ),
            existing == null
        )
        if (readText175(kindState) != "point") object3.put("address", JSONObject.NULL)
        val payload = JSONObject().put("event", object3)
        // Editing an event whose address was written also sends the replace confirmation.
        if (addressSelected && existing != null) payload.put(
            "confirm_address_replace",
            true
        )
        // New events carry id, type and type version. Edits instead carry the revision the editor
        // loaded.
        if (existing == null) payload
            .put("id", eventId)
            .put("type_id", readText146(typeIdState))
            .put("type_version", eventType!!.getInt("version"))
            .put(
                "owner_group_id",
                readText171(ownerGroupState).takeUnless { it.isBlank() } ?: JSONObject.NULL
            )
        else payload.put("expected_revision", existing.getInt("revision"))
        // Saving happens only after the whole payload was built, and the old error is cleared
        // first.
        setErrorMessage(errorState, null); model.save(payload)
    } catch (error: Exception) {
        // Only messages containing "переход" or "адрес" reach the user. Every other failure, such
        // as a bad number, an unknown zone or a missing key, shows the generic hint.
        setErrorMessage(errorState, error.message?.takeIf {
            it.contains(
                "переход"
            ) || it.contains("адрес")
        } ?: "Проверьте числа, даты и часовой пояс.")
    }
}
