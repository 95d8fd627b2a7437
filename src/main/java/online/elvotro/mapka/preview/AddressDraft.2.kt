package online.elvotro.mapka.preview

import org.json.JSONObject

/**
 * Rounds to six decimal places, e.g. 55.7558249 becomes 55.755825, so addressMatches can compare
 * the stored and current points with exact equality.
 */
fun addressPoint(
    latitude: Double,
    longitude: Double
) = JSONObject()
    .put("latitude", Math.rint(latitude * 1e6) / 1e6)
    .put("longitude", Math.rint(longitude * 1e6) / 1e6)

/** Copies only the known address input fields present in |value|. */
fun addressInput(value: JSONObject): JSONObject {
    val result = JSONObject()
    // Output follows the addressInputKeys order; keys absent from value are skipped rather than
    // written as null.
    addressInputKeys.filter(value::has).forEach { result.put(it, value.get(it)) }
    return result
}

/** Drops control characters from |value| and keeps at most |maximumCharacters| characters. */
private fun cleanAddressText(value: String, maximumCharacters: Int) =
    value.filter { it.code >= 0x20 }.take(maximumCharacters)

/** Finds whether |value| was produced for |point|. */
fun addressMatches(
    value: JSONObject,
    point: JSONObject
) = value.optJSONObject("source_point").let { source ->
    source != null && source.optDouble("latitude") == point.optDouble("latitude") &&
        source.optDouble("longitude") == point.optDouble("longitude")
}

/** Converts an address lookup response into a draft, or null when it holds no usable suggestion. */
fun parseAddressSuggestion(response: JSONObject, point: JSONObject): JSONObject? {
    if (!response.optBoolean("found")) return null
    val suggestion = response.optJSONObject("suggestion") ?: return null
    // A missing display_name reads as an empty string, which yields null below; the 2,000 limit is
    // applied before trimming.
    val text = cleanAddressText(suggestion.optString("display_name"), 2_000).trim()
    if (text.isEmpty()) return null
    val components = JSONObject()
    val addressFields = suggestion.optJSONObject("address") ?: JSONObject()
    // Only lowercase keys up to 40 characters with string values qualify. take(32) counts keys
    // before the empty check, so blank values still use up slots.
    addressFields.keys().asSequence()
        .filter { key -> Regex("[a-z][a-z0-9_]{0,39}").matches(key) && addressFields.opt(key) is String }
        .take(32).forEach { key ->
            val value = cleanAddressText(addressFields.getString(key), 300).trim()
            if (value.isNotEmpty()) components.put(key, value)
        }
    // Any level outside this set, including a missing one, is stored as "unknown".
    val detailLevel = suggestion.optString("detail_level").takeIf { it in setOf("house", "street", "locality", "area") }
    return JSONObject()
        .put("text", text)
        .put("components", components)
        .put("source", "osm_nominatim")
        .put("detail_level", detailLevel ?: "unknown")
        .put("landmark", "")
        .put("manually_edited", false)
        .put("source_point", point)
        .also { draft ->
            if (!response.isNull("osm_data_at")) {
                draft.put("osm_data_at", response.getString("osm_data_at"))
            }
            val osmType = suggestion.optString("osm_type")
            val osmId = suggestion.optLong("osm_id")
            // optLong returns 0 for a missing or unparseable id, so the positive check drops
            // those.
            if (osmType in setOf("node", "way", "relation") && osmId > 0) {
                draft.put("osm_type", suggestion.getString("osm_type"))
                draft.put("osm_id", suggestion.getLong("osm_id"))
            }
        }
}

private val addressInputKeys =
    listOf(
        "text", "components", "source", "detail_level", "gar_id", "landmark", "manually_edited",
        "source_point", "osm_data_at", "osm_type", "osm_id"
    )
