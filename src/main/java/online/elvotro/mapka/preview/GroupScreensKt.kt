package online.elvotro.mapka.preview

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Helpers that read and write screen state and submit definition and assignment changes to the view model.
private fun readDefinitionName(state: MutableState<String>): String = state.value

private fun readDefinitionKind(state: MutableState<String>): String = state.value

private fun submitNewDefinition(model: GroupsViewModel, nameState: MutableState<String>, kindState: MutableState<String>) {
    // A new definition carries no id or expected_revision and always starts with active set to
    // true.
    val payload =JSONObject().put("name", readDefinitionName(nameState)).put("kind", readDefinitionKind(kindState)).put("active", true)
    model.definition(payload)
}

private fun readEditedName(state: MutableState<String>): String = state.value

private fun submitEditedDefinition(model: GroupsViewModel, definition: JSONObject, nameState: MutableState<String>) {
    // Only the name comes from the screen; id, kind and active are copied from the loaded
    // definition, and its revision is sent as expected_revision. getString, getLong and getBoolean
    // throw JSONException if a key is absent.
    val payload =JSONObject().put("id", definition.getString("id")).put("expected_revision", definition.getLong("revision")).put("name", readEditedName(nameState)).put("kind", definition.getString("kind")).put("active", definition.getBoolean("active"))
    model.definition(payload)
}

private fun submitToggledDefinition(model: GroupsViewModel, definition: JSONObject) {
    // Resends every field unchanged except active, which is inverted, so one call flips a
    // definition on or off.
    val payload =JSONObject().put("id", definition.getString("id")).put("expected_revision", definition.getLong("revision")).put("name", definition.getString("name")).put("kind", definition.getString("kind")).put("active", !definition.getBoolean("active"))
    model.definition(payload)
}

private fun readUserId(state: MutableState<String>): String = state.value

private fun readAssignedValue(state: MutableState<String>): String = state.value

private fun submitAssignment(model: GroupsViewModel, definition: JSONObject, userIdState: MutableState<String>, valueState: MutableState<String>) {
    // The definition's revision, not one from the assignment, is sent as expected_revision.
    val payload =JSONObject().put("definition_id", definition.getString("id")).put("expected_revision", definition.getLong("revision")).put("user_id", readUserId(userIdState)).put("value", readAssignedValue(valueState))
    model.assign(payload)
}

private fun submitRemoval(model: GroupsViewModel, definition: JSONObject, assignment: JSONObject) {
    // Sends remove=true with the assignment's user_id and no value key.
    val payload =JSONObject().put("definition_id", definition.getString("id")).put("expected_revision", definition.getLong("revision")).put("user_id", assignment.getString("user_id")).put("remove", true)
    model.assign(payload)
}

private fun setScreenText(state: MutableState<String>, value: String) {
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

private fun setSelectedDetail(state: MutableState<Pair<String, JSONObject>?>, pair: Pair<String, JSONObject>?) {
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
