/*
 * Extension helpers read an org.json array as a list of objects, an object's optional "fields"
 * array, and one boolean under "permissions"; the @JvmName wrappers expose each as a plain
 * function.
 */
package online.elvotro.mapka.preview

import org.json.JSONArray
import org.json.JSONObject

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map(::getJSONObject)
fun JSONObject.fields(): List<JSONObject> = (optJSONArray("fields")?.objects() ?: emptyList())
/**
 * A missing permissions object or action key counts as false.
 */
fun JSONObject.permitted(action: String) = optJSONObject("permissions")?.optBoolean(action) == true

@JvmName("objectsOf")
fun objects(array: JSONArray): List<JSONObject> = array.objects()
@JvmName("fieldsOf")
fun fields(value: JSONObject): List<JSONObject> = value.fields()
@JvmName("permittedTo")
fun permitted(value: JSONObject, action: String) = value.permitted(action)
