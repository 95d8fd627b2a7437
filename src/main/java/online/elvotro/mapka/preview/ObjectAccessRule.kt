/*
 * Holds one access rule and writes it as a flat JSON object: the recipient's keys plus field_key,
 * action and a conditions array, the same layout parseObjectAccessRule reads.
 */
package online.elvotro.mapka.preview

import org.json.JSONArray
import org.json.JSONObject

internal data class ObjectAccessRule(
    val field: String,
    val action: String,
    val recipient: Recipient,
    val conditions: List<Recipient> = emptyList(),
) {
    fun json(): JSONObject = recipient.json()
        .put("field_key", field)
        .put("action", action)
        .put("conditions", JSONArray(conditions.map { it.json() }))
}
