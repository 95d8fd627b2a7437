/*
 * Checks timed position samples and snaps each accepted one onto a route polyline, using
 * cumulative point distances as along-route offsets. update rejects stale, future, imprecise or
 * out-of-range samples. It then scores each segment inside a window around the last on-route
 * offset by perpendicular distance, heading mismatch and change in offset. The winning projection
 * drives the off-corridor and arrival checks, whose counters and start times persist between
 * calls. The remaining route length becomes a fraction that scales the supplied total distance and
 * seconds.
 */
package online.elvotro.mapka.preview

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Проверяет последовательные навигационные сигналы и проецирует их на полилинию маршрута.
 */
class NavigationProgressTracker(
    private val points: List<Pair<Double, Double>>,
    private val steps: List<Int>,
    private val car: Boolean,
    private val distance: Double,
    private val seconds: Double,
    bicycle: Boolean = false,
) {
    /**
     * Car wins over bicycle; the profile supplies the accuracy limit, maximum speed and off-route
     * distance used by update.
     */
    private val profile = NavigationProfile.forMode(if (car) "auto" else if (bicycle) "bicycle" else "pedestrian")
    /**
     * Cumulative meters from the first point, so lengths.last() is the route length; points 100 m
     * then 50 m apart give 0, 100, 150.
     */
    private val lengths = DoubleArray(points.size).also { values ->
        for (index in 1 until points.size) values[index] = values[index - 1] + meters(points[index - 1], points[index])
    }

    init {
        // These are the same latitude and longitude bounds that update applies to samples.
        require(points.size >= 2 && points.all { (lat, lon) -> lat.isFinite() && lon.isFinite() && lat in -85.0..85.0 && lon in -180.0..180.0 })
        // Step indexes must be valid and non-decreasing, so indexOfFirst in update finds the
        // nearest step ahead.
        require(steps.isNotEmpty() && steps.all { it in points.indices } && steps.zipWithNext().all { (a, b) -> a <= b })
        require(distance.isFinite() && distance >= 0 && seconds.isFinite() && seconds >= 0)
        // A zero route length would make the remaining fraction divide by zero.
        require(lengths.last() > 0)
    }

    /**
     * Elapsed time of the last accepted sample, with 0 meaning none; each new sample must be
     * strictly later.
     */
    private var lastTime = 0L
    /**
     * Offset of the last on-corridor projection; while it is null, the search spans the whole
     * route.
     */
    private var lastAlong: Double? = null
    /**
     * Consecutive off-corridor samples; offSince holds when the current run began.
     */
    private var offCount = 0
    /**
     * Consecutive arrival-qualifying samples; arrivalSince holds when the current run began.
     */
    private var arrivalCount = 0
    private var offSince = 0L
    private var arrivalSince = 0L

    /** Проецирует сигнал на маршрут; null — сигнал устаревший, из будущего, неточный или с неверными координатами. */
    fun update(fix: NavigationSample, now: Long): NavigationProgress? {
        // Negative age means a sample from the future; more than 10 000 ms means a stale sample.
        val age = now - fix.elapsed
        if (age !in 0..10_000 || fix.elapsed <= lastTime || !fix.accuracy.isFinite() || fix.accuracy <= 0 ||
            fix.accuracy > profile.accuracy || !fix.latitude.isFinite() || !fix.longitude.isFinite() ||
            fix.latitude !in -85.0..85.0 || fix.longitude !in -180.0..180.0
        ) return null
        // After a positioning gap of more than 15 s the off-route and arrival counters start over.
        if (lastTime != 0L && fix.elapsed - lastTime > 15_000) {
            offSince = 0L
            offCount = 0
            arrivalSince = 0L
            arrivalCount = 0
        }
        val previous = lastAlong
        val maxSpeed = profile.maxSpeed
        // Example: 2 s at a profile speed of 20 with 10 m accuracy gives 40 + 20 = 60, which is
        // raised to the 150 m floor; the gap is capped at 30 s.
        val maximumJump = if (previous == null) Double.POSITIVE_INFINITY else
            maxOf(150.0, (fix.elapsed - lastTime).coerceAtMost(30_000) / 1000.0 * maxSpeed + fix.accuracy * 2)
        // The fix is the origin of a local flat projection, with 111 195 m per degree of latitude
        // and longitude degrees shrunk by cos(latitude).
        val metersPerLon = cos(Math.toRadians(fix.latitude)) * 111_195.0
        var bestOffset = previous ?: 0.0
        var bestPoint = points.first()
        var bestDistance = Double.POSITIVE_INFINITY
        var bestScore = Double.POSITIVE_INFINITY
        var bestHeading = 0.0
        for (index in 0 until points.lastIndex) {
            // Skip segments lying wholly more than 80 m behind, or more than maximumJump ahead of,
            // the previous offset.
            if (previous != null && (lengths[index + 1] < previous - 80 || lengths[index] > previous + maximumJump)) continue
            val (lat1, lon1) = points[index]
            val (lat2, lon2) = points[index + 1]
            val x1 = (lon1 - fix.longitude) * metersPerLon
            val y1 = (lat1 - fix.latitude) * 111_195.0
            val x2 = (lon2 - lon1) * metersPerLon
            val y2 = (lat2 - lat1) * 111_195.0
            val denominator = x2 * x2 + y2 * y2
            // A squared length below 1e-3 (about 3 cm) would make the projection divide by nearly
            // zero.
            if (denominator < 1e-3) continue
            // low and high turn the allowed offset window into fractions 0..1 of this segment.
            val low = if (previous == null) 0.0 else ((previous - 80 - lengths[index]) / (lengths[index + 1] - lengths[index])).coerceIn(0.0, 1.0)
            val high = if (previous == null) 1.0 else ((previous + maximumJump - lengths[index]) / (lengths[index + 1] - lengths[index])).coerceIn(0.0, 1.0)
            // This is the fraction along the segment of the point closest to the fix, clamped into
            // the window.
            val ratio = (-(x1 * x2 + y1 * y2) / denominator).coerceIn(low, high)
            val cx = x1 + ratio * x2
            val cy = y1 + ratio * y2
            val segmentDistance = hypot(cx, cy)
            val offset = lengths[index] + ratio * (lengths[index + 1] - lengths[index])
            // Compass heading of the segment, measured clockwise from north, in 0..360.
            val heading = (Math.toDegrees(atan2(x2, y2)) + 360) % 360
            // Объявленный курс тоже голосует: на пересечении это нередко различает верную ветку
            // маршрута и близкую параллельную дорожку, когда одного одометра недостаточно.
            val bearingPenalty = fix.bearing?.takeIf { it.isFinite() }?.let { angle(heading, it) / 180 * 20 } ?: 0.0
            // Близкие ответвления не выбираем «вдруг» из-за погрешности: переключение требует
            // пройденных метров или сопоставимого преимущества, а не частной ошибки измерения.
            val score = bearingPenalty + segmentDistance + if (previous != null) abs(offset - previous) * 0.01 else 0.0
            // A strict comparison keeps the earliest segment on ties.
            if (score < bestScore) {
                bestDistance = segmentDistance
                bestOffset = offset
                bestScore = score
                bestPoint = points[index].let { (a, b) -> (a + (points[index + 1].first - a) * ratio to b + (points[index + 1].second - b) * ratio) }
                bestHeading = heading
            }
        }
        // This is set even for off-corridor samples, so the next gap and jump window are measured
        // from here.
        lastTime = fix.elapsed
        // Заметный откат назад по маршруту при курсе против направления отрезка тоже считается сходом.
        val moving = fix.bearing?.let { angle(bestHeading, it) > 110 } == true && previous != null && bestOffset < previous - maxOf(12.0, fix.accuracy)
        // lastAlong advances only on-corridor, so off-route samples do not drag the search window.
        val offCorridor = bestDistance > maxOf(profile.offDistance, fix.accuracy * 2) || moving
        if (offCorridor) {
            if (offSince == 0L) offSince = fix.elapsed
            offCount++
        } else {
            offSince = 0L
            offCount = 0
            lastAlong = bestOffset
        }
        val remaining = (lengths.last() - bestOffset).coerceAtLeast(0.0)
        // Example: with steps at 0, 200 and 500 m and an offset of 198 m, the step at 500 m is
        // chosen, because 200 m is within 5 m.
        val index = steps.indexOfFirst { lengths[it] > bestOffset + 5 }.let { if (it < 0) steps.lastIndex else it }.coerceAtLeast(0)
        // Финиш требует трёх близких наблюдений, потому что разовая хорошая точка или пешая
        // частица не должны закрывать маршрут до реального достижения точки.
        val arrived = !offCorridor && remaining <= maxOf(15.0, fix.accuracy) && meters(Pair(fix.latitude, fix.longitude), points.last()) <= maxOf(20.0, fix.accuracy)
        if (arrived) {
            if (arrivalSince == 0L) arrivalSince = fix.elapsed
            arrivalCount++
        } else {
            arrivalSince = 0L
            arrivalCount = 0
        }
        // Example: 300 m left of 1 200 m with 900 s given yields 225 s.
        val fraction = (remaining / lengths.last()).coerceIn(0.0, 1.0)
        // Off-route is confirmed after three off samples spanning at least 10 s, and arrival after
        // three qualifying samples spanning at least 5 s.
        return NavigationProgress(
            bestPoint.first, bestPoint.second, distance * fraction, seconds * fraction, index,
            steps.getOrNull(index)?.let { (lengths[it] - bestOffset).coerceAtLeast(0.0) } ?: remaining,
            offCorridor, offCount >= 3 && fix.elapsed - offSince >= 10_000, arrivalCount >= 3 && fix.elapsed - arrivalSince >= 5_000,
        )
    }

    companion object {
        /**
         * Smallest difference between two headings, 0..180; for example, 350 and 10 give 20.
         */
        private fun angle(a: Double, b: Double): Double = abs(((a - b) % 360 + 360) % 360).let { minOf(it, 360 - it) }

        /**
         * Haversine distance on a 6 371 km sphere; h is clamped so rounding cannot push asin out
         * of its domain.
         */
        fun meters(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
            val lat1 = Math.toRadians(a.first); val lat2 = Math.toRadians(b.first)
            val h = sin((lat2 - lat1) / 2).pow(2) + cos(lat1) * cos(lat2) * sin(Math.toRadians(b.second - a.second) / 2).pow(2)
            return 2 * 6_371_000 * asin(sqrt(h.coerceIn(0.0, 1.0)))
        }
    }
}
