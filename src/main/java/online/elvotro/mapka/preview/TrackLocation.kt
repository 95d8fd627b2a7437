/*
 * Waits for a usable location fix and stores it as the route's start point. It polls every 250 ms
 * and stops as soon as consent, permission or visibility is lost. After one accepted fix it stops
 * the routing fix and returns.
 */
package online.elvotro.mapka.preview

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.trackLocation(
    model: RoutingViewModel,
    started: Long,
) {
    while (isActive) {
        val fix = GeoRuntime.fix
        // Checked after reading the fix, so losing consent, permission or visibility during the
        // wait still stops tracking.
        if (!model.gpsAllowed || !GeoRuntime.permission() || !model.visible) return@trackLocation
        // Rejects fixes older than 5 s before the start, stale fixes, and accuracy above 100 m.
        // The negated comparison also rejects NaN, so 150.0 and NaN both wait.
        if (fix == null || fix.elapsed < started - 5_000 || !fix.fresh() || !(fix.accuracy <= 100.0)) {
            delay(250)
            continue
        }
        model.invalidate(false)
        model.from = RoutePoint(
            fix.latitude,
            fix.longitude,
            "Моя позиция · ±${fix.accuracy.toInt()} м",
            gpsElapsed = fix.elapsed,
        )
        model.suspended = model.hasReferences
        model.locating = false
        // The routing fix is stopped because one accepted position ends this tracking.
        GeoRuntime.stopRoutingFix()
        model.message = "Позиция получена. Сервер получит её только после нажатия «Построить»."
        return@trackLocation
    }
}
