/*
 * Builds request query fragments and turns server JSON into markers and display labels.
 * parseObjectMarker reads the nested point and hands the category to ObjectCategory.parse.
 */
package online.elvotro.mapka.preview

import java.util.UUID

import org.json.JSONObject

/**
 * Yields an empty string when the object is null or has no category or id.
 */
fun categoryId(obj: JSONObject?): String = obj?.optJSONObject("category")?.optString("id").orEmpty()

/**
 * The personal flag wins over a group name, and a blank group falls to the last label.
 */
fun ownershipLabel(personal: Boolean, group: String?): String = when {
    personal -> "Мой объект"
    !group.isNullOrBlank() -> "Группа: $group"
    else -> "Чужой доступный"
}

// Categories must be canonical UUIDs or the literal "none"; at most 100 of them.
fun objectFilterQuery(ownership: String, categories: Set<String>): String {
    require(ownership in setOf("all", "mine", "others"))
    // The round trip rejects UUIDs that parse but are not canonical, such as uppercase ones, and
    // parse errors count as false.
    require(categories.size <= 100 && categories.all { it == "none" || runCatching { UUID.fromString(it).toString() == it }.getOrDefault(false) })
    // Sorting makes equal sets give the same string; an empty set omits the categories parameter.
    return "&ownership=$ownership" + if (categories.isEmpty()) "" else "&categories=${categories.sorted().joinToString(",")}"
}

// Without "is_personal_owner", ownership through a group does not count as personal.
fun parseObjectMarker(obj: JSONObject): ObjectMarker = ObjectMarker(obj.getString("id"), obj.getString("title"), obj.getString("type_name"), obj.optJSONObject("point")?.getDouble("latitude"), obj.optJSONObject("point")?.getDouble("longitude"), if (obj.has("is_personal_owner")) obj.optBoolean("is_personal_owner") else obj.optBoolean("is_owner") && obj.optString("ownership") != "group", obj.optString("geometry_kind", "point"), ObjectCategory.parse(obj.optJSONObject("category")), obj.optString("owner_group_name").takeIf { it.isNotBlank() && it != "null" })
