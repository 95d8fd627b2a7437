package online.elvotro.mapka.preview

import org.json.JSONException
import org.json.JSONObject

data class AddressDraft(
    val original: String? = null,
    val value: String? = original,
    val changed: Boolean = false,
    val suppressed: Boolean = false,
    val suggestion: String? = null,
    val confirmReplacement: Boolean = false,
) {
    val json: JSONObject? get() = value?.let(::JSONObject)
    val text: String get() = json?.optString("text").orEmpty()
    val landmark: String get() = json?.optString("landmark").orEmpty()
    /**
     * Manually edited, manual-source or landmarked addresses are never cleared by a point move.
     * Lookup results become suggestions for them instead of replacing them.
     */
    val `protected`: Boolean
        get() = json?.let { it.optBoolean("manually_edited") || it.optString("source") == "manual" || it.optString("landmark").isNotBlank() } == true

    fun needsReview(point: JSONObject): Boolean = json?.let { !addressMatches(it, point) } == true

    /**
     * A removed address stays empty until retry() clears suppression.
     */
    fun needsLookup(point: JSONObject): Boolean = !suppressed && (value == null || needsReview(point))

    fun edit(text: String = this.text, landmark: String = this.landmark, point: JSONObject): AddressDraft {
        val cleanedText = cleanAddressText(text, 2_000)
        val cleanedLandmark = cleanAddressText(landmark, 500)
        // Clearing both fields counts as removal and blocks automatic lookup.
        if (cleanedText.isBlank() && cleanedLandmark.isBlank()) return remove()
        // The elvis binds the whole put chain, so these defaults apply only to a new address. An
        // existing one keeps its fields.
        val next = json?.addressInput() ?: JSONObject()
            .put("source", "manual")
            .put("detail_level", "unknown")
            .put("components", JSONObject())
            .put("source_point", point)
        // New text invalidates the structured components and gar_id. A landmark-only edit keeps
        // them.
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

    fun moveTo(point: JSONObject): AddressDraft = when {
        // An unprotected address that no longer fits the point is dropped so a fresh lookup runs.
        // A stale suggestion is discarded either way.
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

    fun retry(): AddressDraft = copy(suppressed = false, suggestion = null)

    fun receive(result: JSONObject?, point: JSONObject): AddressDraft {
        // Results for an outdated point, or arriving after the user removed the address, are
        // ignored.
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

    fun confirmPoint(point: JSONObject): AddressDraft {
        val current = json ?: return this
        return copy(
            value = current.addressInput().put("source_point", point).put("manually_edited", true).toString(),
            changed = true,
            suggestion = null,
        )
    }

    @Throws(JSONException::class)
    fun writeTo(target: JSONObject, point: JSONObject, creating: Boolean): Boolean {
        // An unchanged existing record writes nothing. A new record always writes an address, even
        // null.
        if (!changed && !creating) return false
        val current = json
        if (current == null) {
            target.put("address", JSONObject.NULL)
            return confirmReplacement
        }
        // This is IllegalArgumentException, not JSONException, and its message is meant for the
        // user.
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
            // JSON null and blank strings both restore as null.
            fun string(key: String) = value.optString(key).takeUnless { value.isNull(key) || it.isBlank() }
            // value is passed explicitly, so a stored null stays null instead of defaulting to
            // original.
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
