/*
 * Runs an action block, turning failures into a message and conflict flag only while its epoch is
 * still current, and clears busy afterwards.
 */
package online.elvotro.mapka.preview

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

internal suspend fun ObjectsViewModel.refresh(
    coroutine: CoroutineScope,
    more: Boolean,
    oldWindow: ObjectWindow?,
    requestedScope: String,
    requestedGroup: String,
    requestedCollection: String,
    filterQuery: String,
    cursor: String?,
    epoch: Int,
    sequence: Int,
) {
    // Only the request that still matches generation and listSequence clears listBusy, so an older
    // request finishing late leaves a newer one's busy state alone.
    fun finish() { if (epoch == generation && sequence == listSequence) listBusy = false }
    try {
        // If the coroutine is cancelled during this 350 ms delay, no request is sent.
        delay(350)
        // A later page reuses the first page's window bounds, so every page covers the same area.
        val bounds = if (more) oldWindow?.bounds else this.bounds?.padded()
        // The map and collection scopes need non-null bounds; otherwise !! throws and the catch
        // below turns that into a message.
        val scopeQuery = when (requestedScope) {
            "map" -> "bbox=${bounds!!.query()}"
            "routes" -> "scope=all&geometry_kind=route"
            "group" -> "scope=group&group_id=$requestedGroup"
            "collection" -> "bbox=${bounds!!.query()}"
            else -> "scope=$requestedScope"
        }
        val startedAt = SystemClock.elapsedRealtime()
        val response = account.objectRequest(
            ((if (requestedScope == "collection") "collections/${requestedCollection}/objects" else "objects") + "?$scopeQuery$filterQuery" + if (cursor == null) "" else "&after=$cursor")
        )
        coroutine.ensureActive()
        if (epoch != generation || sequence != listSequence || requestedScope != scope || !visible) return
        // Responses that took too long to arrive are discarded.
        if (SystemClock.elapsedRealtime() - startedAt >= 15_000) {
            rows = emptyList(); next = null; window = null
            listMessage = "Ответ сервера устарел. Проверьте соединение и обновите список."
            return
        }
        // An expired window clears the list instead of appending a page for an outdated area.
        if (more && (oldWindow == null || oldWindow.expired(SystemClock.elapsedRealtime()))) {
            rows = emptyList(); next = null; window = null; return
        }
        val nextRows = response.getJSONArray("objects").objects().map { parseObjectMarker(it) }
        // distinctBy keeps the first occurrence, so a row repeated on the next page stays in its
        // earlier place.
        rows = (if (more) (rows + nextRows).distinctBy { it.id } else nextRows)
        // An empty value or the literal "null" means there is no further page.
        next = response.optString("next").takeIf { it.isNotBlank() && it != "null" }
        window = if (more) oldWindow else ObjectWindow(if (requestedScope == "map" || requestedScope == "collection") bounds else null, startedAt)
    } catch (cause: CancellationException) { throw cause } catch (cause: Exception) {
        if (epoch == generation && sequence == listSequence) {
            rows = emptyList(); next = null; window = null; listMessage = errorText(cause)
            // A 403 or 404 on a collection also marks its name as unavailable.
            if (requestedScope == "collection" && cause is AccountProblem && cause.status in listOf(403, 404)) collectionName = "Недоступна"
        }
    } finally { finish() }
}
