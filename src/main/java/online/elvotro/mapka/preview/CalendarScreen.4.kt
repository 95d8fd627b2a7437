package online.elvotro.mapka.preview

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private fun stateText(state: MutableState<String>): String = state.value

private fun stateFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setStateFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onCoordinates(
    model: CalendarViewModel,
    selectMapPoint: (Double, Double) -> Unit,
    fieldsObject: JSONObject,
) {
    // close runs before the coordinates are read, so missing latitude or longitude still closes,
    // then getDouble throws.
    model.close()
    selectMapPoint(
        fieldsObject.getDouble("latitude"),
        fieldsObject.getDouble("longitude")
    )
}

private fun onLinkedObject(selectMapObject: (String) -> Unit, value: JSONObject) {
    selectMapObject(value.getString("linked_object_id"))
}

private fun onBookmarkToggle(model: CalendarViewModel, fieldsObject: JSONObject) {
    // optBoolean gives false when "saved" is absent, so bookmark(true) is sent.
    model.bookmark(!fieldsObject.optBoolean("saved"))
}

private fun onRegistrationToggle(model: CalendarViewModel, fieldsObject: JSONObject) {
    // A missing "registration_closed" counts as open, so "close" is sent.
    model.action(if (fieldsObject.optBoolean("registration_closed")) "open" else "close")
}

private fun onTextResult(onResult: (String) -> Unit, value: String) {
    onResult(value)
}

private fun onConfirmRegistration(model: CalendarViewModel, value: JSONObject) {
    // getString throws when "user_id" is absent, so register is never called.
    model.register("confirm", value.getString("user_id"))
}

private fun onRejectRegistration(model: CalendarViewModel, value: JSONObject) {
    model.register("reject", value.getString("user_id"))
}

private fun onCancelRegistration(model: CalendarViewModel, value: JSONObject) {
    model.register("cancel", value.getString("user_id"))
}

private fun onRejectClick(model: CalendarViewModel, reason: MutableState<String>) {
    model.action("reject", stateText(reason))
}

private fun onCancelClick(model: CalendarViewModel, showCancelConfirmation: MutableState<Boolean>) {
    // Cleared first, so the confirmation hides even if action throws.
    setStateFlag(showCancelConfirmation, false)
    model.action("cancel")
}
