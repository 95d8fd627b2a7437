/*
 * Loops once a second while the scope is active, ending expired live sharing and ended sessions
 * before reconciling.
 */
package online.elvotro.mapka.preview

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun GeoRuntime.runTicker(scope: CoroutineScope) {
    while (scope.isActive) {
        delay(1_000)
        clock = System.currentTimeMillis()
        if (activeLiveId != null && clock >= liveUntil) stopLive()
        if (identity != "guest" && account?.hasSavedAccount == false) sessionEnded()
        reconcile()
        navigationTick?.invoke()
        // Runs only when the clock's second count divides by 15.
        if ((clock / 1_000) % 15 == 0L) flush()
    }
}
