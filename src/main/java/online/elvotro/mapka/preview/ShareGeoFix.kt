/*
 * Sends one location fix to the server as a "live" feed or another kind of feed. The function
 * checks the kind and the location permission, then queues and persists a stop key. It waits for
 * settings, checks again and posts the fix. It clears the key only when the response arrives while
 * the kind is still allowed.
 */
package online.elvotro.mapka.preview

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun shareGeoFix(
    kind: String,
    fid: String,
    title: String,
    minutes: Int,
    grants: JSONArray,
    p: GeoFix,
    audience: String,
) {
    if (!GeoRuntime.allowed(kind) || !GeoRuntime.permission()) return
    // Stop key stays queued until the server confirms the feed.
    val stopKey = if (kind == "live") fid else "delete:$fid"
    GeoRuntime.pendingStops.add(stopKey)
    GeoRuntime.persist()
    GeoRuntime.awaitSettings()
    // Checked again because awaitSettings suspends and consent may change meanwhile; returning
    // here leaves the stop key queued.
    if (!GeoRuntime.allowed(kind) || !GeoRuntime.permission()) return
    val body = JSONObject()
        .put("id", fid)
        .put("device_id", GeoRuntime.deviceId)
        .put("consent_revision", GeoRuntime.consentRevision)
        .put("kind", kind)
        .put("title", title)
        .put("minutes", minutes)
        .put("grants", grants)
        .put("point", p.json())
        .put("confirm", true)
        .put("text_version", 1)
    val response = GeoRuntime.request("geo/feeds", "POST", body)
    // If sharing was turned off during the request, the key stays queued so the created feed can
    // still be stopped.
    if (!GeoRuntime.allowed(kind)) {
        GeoRuntime.persist()
        return
    }
    GeoRuntime.pendingStops.remove(stopKey)
    GeoRuntime.persist()
    if (kind == "live") {
        GeoRuntime.activeLiveId = response.getJSONObject("feed").getString("id")
        // The Long literal keeps the product from overflowing Int: 30 minutes gives 1,800,000 ms.
        GeoRuntime.liveUntil = System.currentTimeMillis() + minutes * 60_000L
        GeoRuntime.lastLive = p.time
        // Falls back to the caller's audience when the response has none.
        GeoRuntime.liveAudience = response.getJSONObject("feed").optString("audience", audience)
        GeoRuntime.transmission =
            "Передача включена. Доступ: ${GeoRuntime.liveAudience}. " +
                "До ${geoTime(GeoRuntime.liveUntil)}. История не сохраняется."
        GeoRuntime.reconcile()
    } else {
        GeoRuntime.message = "Снимок позиции передан на $minutes мин. Управление — в «Мои передачи»."
    }
}
