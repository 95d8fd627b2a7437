/*
 * Tracks the editable address of one map point through lookup, manual edit, point moves,
 * suggestions and saving. Every transition returns a copy. Address JSON is stored as strings and
 * is tied to a location by its source_point. addressMatches compares that location with the
 * current point to tell whether an address is stale. saved and restore round-trip the whole state
 * as one JSON string.
 */
package online.elvotro.mapka.preview

import org.json.JSONException
import org.json.JSONObject

/**
 * value starts as original, so a draft from from() shows the stored address unchanged. suppressed
 * blocks lookups after removal. suggestion holds a lookup result withheld from a protected
 * address.
 */
data class AddressDraft(
    val original: String? = null,
    val value: String? = original,
    val changed: Boolean = false,
    val suppressed: Boolean = false,
    val suggestion: String? = null,
    val confirmReplacement: Boolean = false,
) {
    /**
     * Parses value again on each access and throws JSONException if the string is not a JSON
     * object.
     */
    val json: JSONObject? get() = value?.let(::JSONObject)
    val text: String get() = json?.optString("text").orEmpty()
    val landmark: String get() = json?.optString("landmark").orEmpty()
    /**
     * A user-edited, manual or landmarked address counts as protected: receive and moveTo keep it
     * and offer lookup results only as a suggestion.
     */
    val `protected`: Boolean
        get() = json?.let { it.optBoolean("manually_edited") || it.optString("source") == "manual" || it.optString("landmark").isNotBlank() } == true

    fun needsReview(point: JSONObject): Boolean = json?.let { !addressMatches(it, point) } == true

    /**
     * A lookup is wanted when there is no address or it belongs to another point, unless the user
     * removed it.
     */
    fun needsLookup(point: JSONObject): Boolean = !suppressed && (value == null || needsReview(point))

    /**
     * Defaults keep the current fields, so edit(landmark = "x", point = p) changes only the
     * landmark.
     */
    fun edit(text: String = this.text, landmark: String = this.landmark, point: JSONObject): AddressDraft {
        val cleanedText = cleanAddressText(text, 2_000)
        val cleanedLandmark = cleanAddressText(landmark, 500)
        if (cleanedText.isBlank() && cleanedLandmark.isBlank()) return remove()
        // The builder chain after ?: applies only when there is no current address; an existing
        // one keeps its own source and source_point.
        val next = json?.addressInput() ?: JSONObject()
            .put("source", "manual")
            .put("detail_level", "unknown")
            .put("components", JSONObject())
            .put("source_point", point)
        // New text clears components, detail_level and gar_id, which described the old text. A
        // landmark-only or whitespace-only edit keeps them.
        if (cleanedText.trim() != this.text.trim()) {
            next.put("components", JSONObject())
                .put("detail_level", "unknown")
                .put("gar_id", JSONObject.NULL)
        }
        return copy(
            value = next.put("text", cleanedText).put("landmark", cleanedLandmark).put("manually_edited", true).toString(),
            changed = true,
            suppressed = false,
        )
    }

    /**
     * A stale unprotected address is dropped, which makes needsLookup true. A protected one is
     * kept so writeTo can demand confirmation, and the suggestion survives only if it matches the
     * new point.
     */
    fun moveTo(point: JSONObject): AddressDraft = when {
        needsReview(point) && !`protected` -> copy(value = null, changed = true, suppressed = false, suggestion = null)
        else -> copy(suggestion = suggestion?.takeIf { addressMatches(JSONObject(it), point) })
    }

    fun remove(): AddressDraft = copy(
        value = null,
        changed = true,
        suppressed = true,
        suggestion = null,
        confirmReplacement = false,
    )

    /**
     * Clearing suppressed lets needsLookup return true again after a removal.
     */
    fun retry(): AddressDraft = copy(suppressed = false, suggestion = null)

    fun receive(result: JSONObject?, point: JSONObject): AddressDraft {
        // Results for an earlier point, or ones arriving after removal, are ignored.
        if (result == null || suppressed || !addressMatches(result, point)) return this
        return if (`protected`) {
            copy(suggestion = result.addressInput().toString())
        } else {
            copy(value = result.addressInput().toString(), changed = true, suggestion = null)
        }
    }

    fun useSuggestion(point: JSONObject): AddressDraft {
        val candidate = suggestion?.let(::JSONObject) ?: return this
        if (!addressMatches(candidate, point)) return copy(suggestion = null)
        return copy(
            value = candidate.addressInput().toString(),
            changed = true,
            suppressed = false,
            suggestion = null,
            confirmReplacement = true,
        )
    }

    /**
     * Re-stamping source_point with the current point makes addressMatches true, so a moved
     * protected address passes writeTo.
     */
    fun confirmPoint(point: JSONObject): AddressDraft {
        val current = json ?: return this
        return copy(
            value = current.addressInput().put("source_point", point).put("manually_edited", true).toString(),
            changed = true,
            suggestion = null,
        )
    }

    /**
     * Returns confirmReplacement. An unchanged draft on an existing record leaves target alone,
     * and a null value writes JSON null. An address for another point throws
     * IllegalArgumentException with a user-facing message.
     */
    @Throws(JSONException::class)
    fun writeTo(target: JSONObject, point: JSONObject, creating: Boolean): Boolean {
        if (!changed && !creating) return false
        val current = json
        if (current == null) {
            target.put("address", JSONObject.NULL)
            return confirmReplacement
        }
        if (!addressMatches(current, point)) {
            throw IllegalArgumentException("Проверьте адрес после переноса точки: подтвердите его или уберите, чтобы сохранить без адреса.")
        }
        target.put(
            "address",
            current.addressInput()
                .put("text", text.trim())
                .put("landmark", landmark.trim()),
        )
        return confirmReplacement
    }

    fun saved(): String = JSONObject()
        .put("original", original ?: JSONObject.NULL)
        .put("value", value ?: JSONObject.NULL)
        .put("changed", changed)
        .put("suppressed", suppressed)
        .put("suggestion", suggestion ?: JSONObject.NULL)
        .put("confirm", confirmReplacement)
        .toString()

    companion object {
        fun from(value: JSONObject?) = AddressDraft(original = value?.addressInput()?.toString())

        fun restore(raw: String): AddressDraft {
            val value = JSONObject(raw)
            // optString yields the text "null" for a JSON null, so isNull is checked first. Null
            // and blank entries restore as null.
            fun string(key: String) = value.optString(key).takeUnless { value.isNull(key) || it.isBlank() }
            return AddressDraft(
                original = string("original"),
                value = string("value"),
                changed = value.optBoolean("changed"),
                suppressed = value.optBoolean("suppressed"),
                suggestion = string("suggestion"),
                confirmReplacement = value.optBoolean("confirm"),
            )
        }
    }
}

/**
 * Rounds to six decimals, e.g. 55.12345678 becomes 55.123457, so the exact double comparison in
 * addressMatches sees equal points.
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
    addressInputKeys.filter(value::has).forEach { result.put(it, value.get(it)) }
    return result
}
@JvmName("addressInputOf")
fun JSONObject.addressInput(): JSONObject = addressInput(this)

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
    val text = cleanAddressText(suggestion.optString("display_name"), 2_000).trim()
    if (text.isEmpty()) return null
    val components = JSONObject()
    val addressFields = suggestion.optJSONObject("address") ?: JSONObject()
    // Only lowercase keys of up to 40 characters with string values pass. The first 32 are taken
    // in iteration order, and each value is cut to 300 characters. Blank values still count toward
    // the 32.
    addressFields.keys().asSequence()
        .filter { key -> Regex("[a-z][a-z0-9_]{0,39}").matches(key) && addressFields.opt(key) is String }
        .take(32).forEach { key ->
            val value = cleanAddressText(addressFields.getString(key), 300).trim()
            if (value.isNotEmpty()) components.put(key, value)
        }
    // An unrecognised level becomes "unknown".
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
            // optLong gives 0 for a missing id, so the OSM reference is kept only with a positive
            // id and a known type.
            if (osmType in setOf("node", "way", "relation") && osmId > 0) {
                draft.put("osm_type", suggestion.getString("osm_type"))
                draft.put("osm_id", suggestion.getLong("osm_id"))
            }
        }
}

/**
 * addressInput keeps only these keys and drops anything else from responses or stored drafts.
 */
private val addressInputKeys =
    listOf(
        "text", "components", "source", "detail_level", "gar_id", "landmark", "manually_edited",
        "source_point", "osm_data_at", "osm_type", "osm_id"
    )
