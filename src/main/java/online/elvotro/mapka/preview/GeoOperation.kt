/*
 * Runs one account operation while holding the GeoRuntime.network lock, so operations never
 * overlap, and reports failures other than cancellation to GeoRuntime.message. Cleanup in
 * finishOperation happens whatever the outcome.
 */
package online.elvotro.mapka.preview

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

suspend fun CoroutineScope.runOperation(key: String, oldOffset: Int, block: suspend () -> Unit) {
    try {
        GeoRuntime.network.withLock {
            GeoRuntime.controls()
            // Throws if the scope was cancelled while waiting for the lock, so block is skipped.
            ensureActive()
            block()
        }
    } catch (exception: CancellationException) {
        // Cancellation is not reported as a server error.
        throw exception
    } catch (exception: Exception) {
        // Failures of an operation started for an earlier account are dropped silently.
        if (key == GeoRuntime.accountKey) {
            GeoRuntime.message =
                if (exception is AccountProblem) {
                    exception.message
                } else {
                    "Нет подтверждения сервера. Проверьте связь; локальные режимы управляются отдельно."
                }
        }
    } finally {
        // Runs on success, failure and cancellation, so busy = false always runs for the current
        // account.
        finishOperation(key, oldOffset)
    }
}

private fun CoroutineScope.finishOperation(key: String, oldOffset: Int) {
    if (key != GeoRuntime.accountKey) return
    GeoRuntime.busy = false
    // Retries only when the upload offset moved past oldOffset during this operation, for example
    // from 0 to 512.
    if (GeoRuntime.upload != null && GeoRuntime.uploadOffset > oldOffset && GeoRuntime.allowed("upload")) {
        GeoRuntime.scope.launch { GeoRuntime.uploadRetry() }
    }
}
