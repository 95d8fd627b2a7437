/*
 * Receives location fixes and publishes into Compose state only those that carry an accuracy and
 * pass QuickCapturePolicy.usable, together with an accuracy message in metres. Turning the
 * provider off replaces the message.
 */
package online.elvotro.mapka.preview

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import android.os.SystemClock
import androidx.compose.runtime.MutableState

class CaptureLocationListener(
    private val position: MutableState<Location?>,
    private val locationMessage: MutableState<String?>
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        // Age of the fix in milliseconds, measured on the monotonic clock.
        val ageMs = (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000
        // Fixes without an accuracy are dropped before the policy check, and a rejected fix leaves
        // both states as they were.
        if (location.hasAccuracy() && QuickCapturePolicy.usable(
                location.latitude,
                location.longitude,
                location.accuracy,
                ageMs
        )) {
            // Stores a copy, so later changes to the callback's object cannot alter the state.
            position.value = Location(location)
            locationMessage.value = "Точность места: ±${location.accuracy.toInt()} м"
        }
    }
    @Deprecated("Android legacy callback")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    override fun onProviderEnabled(provider: String) = Unit
    override fun onProviderDisabled(provider: String) {
        locationMessage.value = "Геолокация выключена. Место можно выбрать на карте."
    }
}
