/*
 * Validates recipient access rules for geo sharing and turns live-location feed objects into
 * short-lived map markers. prepareGeoAccess runs each rule through checkedRule, which throws
 * IllegalArgumentException on a bad recipient or condition and sorts and deduplicates conditions
 * before duplicate rules are dropped. liveGeoMarker gives each marker an expiry no later than
 * GEO_MAP_TTL after the request, and currentGeoMarkers later drops the expired ones.
 */
package online.elvotro.mapka.preview

import org.json.JSONArray
import org.json.JSONObject

/**
 * Upper bound, in milliseconds, on how long a live marker stays valid after its request.
 */
internal const val GEO_MAP_TTL = 20_000L

internal fun parseGeoAccessRule(obj: JSONObject): GeoAccessRule {
    val primary = parseRecipient(obj)
    // A missing conditions array gives an empty list rather than null.
    val restrictions = obj.optJSONArray("conditions")?.objects()
        ?.map(::parseRecipient).orEmpty()
    return GeoAccessRule(primary, restrictions)
}

internal fun prepareGeoAccess(
    rules: List<GeoAccessRule>,
    pending: GeoAccessRule?,
    email: String,
): List<GeoAccessRule> {
    require(email.isBlank()) { "Сначала найдите человека по email или очистите поле." }
    // Duplicates are dropped only after checkedRule has normalized the conditions, and the 32-rule
    // cap counts distinct rules only.
    return (rules + listOfNotNull(pending)).map(::checkedRule).distinctBy { rule ->
        rule.json().toString()
    }.also { prepared ->
        require(prepared.size <= 32) { "Допускается до 32 правил получателей." }
    }
}

private fun checkedRule(rule: GeoAccessRule): GeoAccessRule {
    val primary = rule.recipient
    require(primary.kind in listOf("user", "group", "role", "attribute", "public")) {
        "Выберите получателя."
    }
    require(primary.kind == "public" || primary.id.isNotBlank()) {
        "Выберите получателя."
    }
    require(primary.kind != "attribute" || primary.value.isNotBlank()) {
        "Укажите значение свойства получателя."
    }
    require(primary.kind != "public" || rule.conditions.isEmpty()) {
        "Публичное правило не может содержать условий."
    }
    rule.conditions.forEach { condition ->
        require(condition.kind in listOf("group", "role", "attribute") && condition.id.isNotBlank()) {
            "Выберите дополнительное условие."
        }
        require(condition.kind != "attribute" || condition.value.isNotBlank()) {
            "Укажите значение дополнительного условия."
        }
    }
    // Example: role r1, group g1, role r1 becomes group g1, role r1, and the three-condition cap
    // is checked after this step.
    val conditions = rule.conditions.distinctBy { Triple(it.kind, it.id, it.value) }
        .sortedWith(compareBy({ it.kind }, { it.id }, { it.value }))
    require(conditions.size <= 3) { "В одном правиле допускается до трёх условий." }
    return rule.copy(conditions = conditions)
}

internal fun liveGeoMarker(
    feed: JSONObject,
    requestedAt: Long,
    now: Long,
): GeoLiveMarker? {
    if (feed.optString("kind") != "live" || !feed.optBoolean("active") || feed.optBoolean("is_owner")) {
        return null
    }
    // Example: requestedAt 1000 with valid_for_ms 60000 is clamped to 20000, so validUntil is
    // 21000 and a call with now 21000 already returns null.
    val validUntil = requestedAt + feed.optLong("valid_for_ms", 0L)
        .coerceIn(0L, GEO_MAP_TTL)
    if (now >= validUntil) return null
    val point = feed.optJSONObject("point") ?: return null
    val fix = DrawFix(
        latitude = point.optDouble("latitude", Double.NaN),
        longitude = point.optDouble("longitude", Double.NaN),
        accuracy = point.optDouble("accuracy", Double.NaN),
        time = point.optLong("time"),
    )
    if (!fix.valid()) return null
    return GeoLiveMarker(
        id = feed.getString("id"),
        name = feed.optString("owner_name").ifBlank { "Участник" },
        fix = fix,
        validUntil = validUntil,
    )
}

internal fun currentGeoMarkers(rows: List<GeoLiveMarker>, now: Long): List<GeoLiveMarker> =
    rows.filter { now < it.validUntil }.distinctBy { it.id }
