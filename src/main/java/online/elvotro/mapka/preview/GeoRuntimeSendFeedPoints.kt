/*
 * Extends GeoRuntime with one sync pass: a fresh fix goes to the live feed, then a pending track
 * is registered once and sent from a stored offset saved after each batch, so later passes resume
 * there.
 */
package online.elvotro.mapka.preview

import org.json.JSONArray
import org.json.JSONObject

// Sends the latest live fix, then uploads the recorded track in batches of 100 points.
internal suspend fun GeoRuntime.sendFeedPoints(id: String?, p: GeoFix?) {
    // Skipped unless the fix belongs to the current live feed, is fresh and runs(...) passes; the
    // upload step runs either way.
    p?.takeIf { id != null && id == activeLiveId && it.fresh() && runs("live", "bg_live") }?.let { point ->
        try {
            val response = request("geo/feeds/$id/points", "POST", JSONObject().put("device_id", deviceId).put("consent_revision", consentRevision).put("points", JSONArray().put(point.json())))
            liveAudience = response.optString("audience", liveAudience)
            lastLive = point.time
            transmission = "Доступ к позиции: $liveAudience. До ${geoTime(liveUntil)}. Сервер принял: ${geoTime(System.currentTimeMillis())}"
        } catch (problem: AccountProblem) {
            // These statuses drop the live feed so later passes skip it; rethrowing also skips the
            // upload step this time.
            if (problem.status in listOf(401, 403, 404, 410)) {
                activeLiveId = null
                transmission = null
            }
            throw problem
        }
    }
    val current = upload ?: return
    if (!allowed("upload")) return
    if (!current.optBoolean("remote_ready")) {
        request(
            "geo/feeds", "POST", JSONObject()
                .put("id", current.getString("id")).put("device_id", deviceId)
                .put("consent_revision", consentRevision).put("kind", "track")
                .put("title", current.getString("name")).put("grants", JSONArray())
                .put("confirm", true).put("text_version", 1)
        )
        // Persisting the flag keeps a retry from registering the feed again.
        current.put("remote_ready", true)
        store.put(owner, current.getString("id"), "upload", current)
    }
    val feedId = current.getString("id")
    // The request suspends, so upload may have been replaced meanwhile.
    if (upload !== current || !allowed("upload")) return
    // E.g. offset 200 with 250 points sends 50; an offset past the end gives none.
    val batch = uploadPoints.drop(uploadOffset).take(100)
    if (batch.isNotEmpty()) {
        request("geo/feeds/$feedId/points", "POST", JSONObject().put("device_id", deviceId).put("consent_revision", consentRevision).put("points", JSONArray(batch)))
        if (upload === current) {
            uploadOffset += batch.size; current.put("offset", uploadOffset); store.put(owner, current.getString("id"), "upload", current)
        }
    }
    if (upload === current && uploadOffset >= uploadPoints.size) {
        store.remove(owner, current.getString("id"))
        upload = null
        uploadPoints = emptyList()
        message = "Запись сохранена на сервере лично для вас на 30 дней. Доступ открывается отдельно."
    }
}
