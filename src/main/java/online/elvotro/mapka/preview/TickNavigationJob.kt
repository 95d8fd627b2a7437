/*
 * Handles one location fix during navigation. It computes progress off the main thread and drops
 * the result if the run, the fix or the state has gone stale. It then updates the status and
 * handles arrival, rerouting and voice prompts.
 */
package online.elvotro.mapka.preview

import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RoutingViewModel.tickNavigationJob(
    ticket: Long,
    fix: GeoFix,
    calculator: NavigationProgressTracker,
    now: Long,
) {
    val progress = withContext(Dispatchers.Default) {
        calculateNavigationProgress(calculator, fix, now)
    }
    // Checked again after the background computation, because the epoch or the state may have
    // changed while suspended.
    if (ticket != navigationEpoch || !navigationRunning || checking || suspended) return
    // Skip a fix that is not the current GeoRuntime sample or is older than ten seconds.
    val latest = GeoRuntime.fix ?: return
    if (latest.elapsed != fix.elapsed) return
    if (SystemClock.elapsedRealtime() - fix.elapsed !in 0L..10_000L) return
    navigationProgress = progress
    if (progress != null && !progress.offRoute) {
        val beginning = result?.instructions?.getOrNull(progress.step)?.begin ?: 0
        // Counts intermediate leg ends before the current instruction's start, with the final end
        // dropped; for example, legEnds [10, 40, 90] with begin 25 gives 1.
        remainingVia = result?.legEnds?.dropLast(1)?.count { it < beginning } ?: 0
    }
    if (progress == null) {
        speaker.stop()
        navigationStatus = "Позиция ненадёжна. Ожидаем новое измерение."
        return
    }
    navigationStatus = if (progress.offRoute) {
        "Вы вне рассчитанного пути. Вернитесь к нему или разрешите перестроение."
    } else {
        instruction(progress)
    }

    if (progress.arrived) {
        // The last offset is the distance left off the route to the chosen point, and anything
        // over 20 is reported in the final status.
        val gap = result?.offsets?.lastOrNull() ?: 0.0
        finishNavigation()
        navigationStatus = if (gap > 20.0) {
            "Конец рассчитанного пути. До выбранной точки около ${routeDistance(gap)} вне маршрута."
        } else {
            "Вы достигли конца рассчитанного пути."
        }
        if (voiceEnabled) speaker.speak(navigationStatus)
        return
    }

    if (progress.offRoute) {
        speaker.stop()
        attemptReroute(progress, fix)
        return
    }

    val profile = NavigationProfile.forMode(mode)
    val near = profile.voiceNear
    val far = profile.voiceFar
    val stage = if (progress.toStep <= near) "near" else "far"
    // Each step is announced at most once per stage: a key such as "3:near" is added to spoken
    // only when speak returns true.
    val key = "${progress.step}:$stage"
    if (
        voiceEnabled &&
        progress.toStep <= far &&
        key !in spoken &&
        speaker.speak(instruction(progress))
    ) spoken += key
}
