package online.elvotro.mapka.preview

import org.json.JSONArray
import org.json.JSONObject

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map(::getJSONObject)
/**
 * An absent "fields" array yields an empty list.
 */
fun JSONObject.fields(): List<JSONObject> = (optJSONArray("fields")?.objects() ?: emptyList())
/**
 * A missing permissions object or action counts as not permitted.
 */
fun JSONObject.permitted(action: String) = optJSONObject("permissions")?.optBoolean(action) == true
