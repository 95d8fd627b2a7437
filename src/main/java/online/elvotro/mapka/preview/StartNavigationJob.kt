/*
 * Builds a navigation tracker off the main thread and installs it only if no newer navigation run
 * started in the meantime.
 */
package online.elvotro.mapka.preview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun RoutingViewModel.startNavigationJob(
    ticket: Long,
    route: RouteResult,
) {
    try {
        val prepared = withContext(Dispatchers.Default) { prepareNavigationTracker(route) }
        if (ticket != navigationEpoch) return
        tracker = prepared
    } catch (cancelled: CancellationException) {
        // Rethrown so that cancellation still propagates instead of being reported as an
        // unsuitable route.
        throw cancelled
    } catch (error: Exception) {
        if (ticket == navigationEpoch) {
            pauseNavigation("Этот маршрут слишком короткий или не подходит для сопровождения.")
        }
    }
}
