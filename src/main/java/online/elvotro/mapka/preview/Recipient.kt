/*
 * Holds one recipient and turns it into a JSON object; label stays on the object, but json() does
 * not write it.
 */
package online.elvotro.mapka.preview

import org.json.JSONObject

data class Recipient(
    val kind: String,
    val id: String,
    val value: String = "",
    val label: String = "",
) {
    // A "public" recipient carries no principal id.
    fun json(): JSONObject = JSONObject()
        .put("principal_kind", kind)
        .put("principal_id", if (kind == "public") JSONObject.NULL else id)
        .put("value", value)
}
