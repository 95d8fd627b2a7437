/*
 * Models an object category read from server JSON; a null object gives no category.
 */
package online.elvotro.mapka.preview

import org.json.JSONObject

data class ObjectCategory(val id: String, val name: String, val icon: String, val active: Boolean) {
    companion object {
        /**
         * A missing id or name throws.
         */
        fun parse(obj: JSONObject?): ObjectCategory? = obj?.let { ObjectCategory(it.getString("id"), it.getString("name"), it.optString("icon", "pin"), it.optBoolean("active", true)) }
    }
}
