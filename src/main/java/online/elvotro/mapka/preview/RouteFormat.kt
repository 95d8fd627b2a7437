/*
 * Turns route metres and seconds into short Russian distance and duration strings.
 */
package online.elvotro.mapka.preview

import java.util.Locale
import kotlin.math.ceil

fun routeDistance(meters: Double) = if (meters < 1_000)
    "${meters.toInt()} м"
else
    "%.1f км".format(Locale.forLanguageTag("ru"), meters / 1_000)

fun routeDuration(seconds: Double): String
{
    // Rounds up with a one-minute floor: 3601 s gives 61 minutes, shown as "1 ч 1 мин".
    val minutes = ceil(seconds / 60).toInt().coerceAtLeast(1)
    val hours = minutes / 60
    val rest = minutes % 60
    return if (hours > 0) "$hours ч $rest мин" else "$minutes мин"
}
