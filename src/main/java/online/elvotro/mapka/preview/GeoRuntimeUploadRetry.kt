/*
 * Waits one second, then calls flush once more.
 */
package online.elvotro.mapka.preview

import kotlinx.coroutines.delay

internal suspend fun GeoRuntime.uploadRetry() {
    delay(1_000)
    flush()
}
