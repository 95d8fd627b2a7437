/*
 * Turns fixes into map geometry on a sphere of radius 6,371 km. track splits a fix list into
 * polylines, breaking wherever a fix is invalid or coarser than 100, the gap from the previous
 * kept fix is not 1 to 120,000 time units, or the jump exceeds 100 metres per 1,000 units; pieces
 * of one fix are dropped. distance gives haversine metres and ring traces the accuracy circle
 * around a fix.
 */
package online.elvotro.mapka.preview

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

internal object GeoDrawing {
    fun track(points: List<DrawFix>): DrawTrack {
        val lines = mutableListOf<List<DrawFix>>()
        var current = mutableListOf<DrawFix>()
        var start: DrawFix? = null
        var last: DrawFix? = null
        fun finish() {
            if (current.size >= 2) lines += current.toList()
            current = mutableListOf()
        }
        for (point in points) {
            if (!point.valid() || point.accuracy > 100.0) { finish(); continue }
            val previous = current.lastOrNull()
            if (previous != null) {
                val dt = point.time - previous.time
                if (dt !in 1..120_000 || distance(previous, point) > 100.0 * (dt / 1000.0)) finish()
            }
            // start and last cover every accepted fix, so they may lie in a one-fix piece that
            // track leaves out.
            start ?: run { start = point }
            current += point
            last = point
        }
        finish()
        // The end marker is only shown when it differs from the start.
        return DrawTrack(lines, start, last?.takeIf { it != start })
    }

    fun distance(a: DrawFix, b: DrawFix): Double {
        val radius = 6_371_000.0
        val latitudeSpan = Math.toRadians(b.latitude - a.latitude)
        val longitudeSpan = Math.toRadians(b.longitude - a.longitude)
        val h = sin(latitudeSpan / 2).pow(2) +
            cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) *
            sin(longitudeSpan / 2).pow(2)
        return radius * 2 * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    fun ring(p: DrawFix): List<Pair<Double, Double>> {
        if (!p.valid()) return emptyList()
        val radius = 6_371_000.0
        val angular = p.accuracy / radius
        val lat1 = Math.toRadians(p.latitude)
        val lon1 = Math.toRadians(p.longitude)
        return (0..64).map { step ->
            val bearing = Math.PI * 2 * (step % 64) / 64
            val lat = asin((sin(lat1) * cos(angular) + cos(lat1) * sin(angular) * cos(bearing)).coerceIn(-1.0, 1.0))
            val lon = lon1 + atan2(sin(bearing) * sin(angular) * cos(lat1), cos(angular) - sin(lat1) * sin(lat))
            Math.toDegrees(lat).coerceIn(-85.0, 85.0) to (((Math.toDegrees(lon) + 540) % 360) - 180)
        }
    }
}
