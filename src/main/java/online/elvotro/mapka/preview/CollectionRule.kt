/*
 * Holds one rule and serializes it by adding the action and the conditions array to the
 * recipient's JSON object.
 */
package online.elvotro.mapka.preview

import org.json.JSONArray
import org.json.JSONObject

internal data class CollectionRule(
    val action: String,
    val recipient: Recipient,
    val conditions: List<Recipient>
) {
    fun json(): JSONObject = recipient.json().put("action", action).put("conditions", JSONArray(conditions.map { it.json() }))
}
