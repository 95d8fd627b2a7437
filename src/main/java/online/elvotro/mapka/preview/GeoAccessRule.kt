/*
 * Builds a recipient's JSON and adds its conditions, each in its own JSON form, as a "conditions"
 * array.
 */
package online.elvotro.mapka.preview

import org.json.JSONArray
import org.json.JSONObject

/** One recipient with its conditions. */
data class GeoAccessRule(
    val recipient: Recipient,
    val conditions: List<Recipient> = emptyList(),
) {
    fun json(): JSONObject = recipient.json()
        .put("conditions", JSONArray(conditions.map { it.json() }))
}
