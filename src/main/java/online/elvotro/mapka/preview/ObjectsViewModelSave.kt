/*
 * Builds the request body for a map object from its category, point, values and address changes,
 * then creates it with a POST to "objects" or updates it with a PATCH to its path. The returned
 * object becomes the detail panel's content, the draft point is cleared, a status message is set,
 * and refresh runs last.
 */
package online.elvotro.mapka.preview

import org.json.JSONObject

internal suspend fun ObjectsViewModel.saveObject(
    category: String,
    latitude: Double,
    longitude: Double,
    values: JSONObject,
    addressPatch: JSONObject,
    creating: Boolean,
    obj: JSONObject?,
    type: JSONObject?,
    currentDraftId: String,
    ownerGroup: String
) {
    // A blank category is sent as JSON null, not an empty string.
    val body = JSONObject().put("category_id", category.ifBlank { JSONObject.NULL })
        .put("point", JSONObject().put("latitude", latitude).put("longitude", longitude))
        .put("values", values)
    listOf("address", "confirm_address_replace").filter(addressPatch::has).forEach { key ->
        body.put(key, addressPatch.get(key))
    }
    // Edits of route objects send no point.
    if (!creating && obj?.optString("geometry_kind") == "route") body.remove("point")
    val result = if (creating && type != null) {
        body.put("id", currentDraftId)
            .put("type_id", type.getString("id"))
            .put("type_version", type.getInt("version"))
        if (ownerGroup.isNotBlank()) body.put("owner_group_id", ownerGroup)
        account.objectRequest("objects", "POST", body)
    } else {
        // Creating without a type also reaches this branch, so obj must be present then too.
        require(obj != null)
        body.put("expected_revision", obj.getLong("revision"))
        account.objectRequest(objectPath(obj.getString("id")), "PATCH", body)
    }
    detail = result.getJSONObject("object")
    panel = "detail"
    draftPoint = null
    message = if (creating) {
        if (ownerGroup.isBlank()) "Личный объект создан. Доступ настраивается в карточке."
        else "Объект создан от имени группы. Он сохранится после выхода автора."
    } else "Изменения сохранены."
    refresh()
}
