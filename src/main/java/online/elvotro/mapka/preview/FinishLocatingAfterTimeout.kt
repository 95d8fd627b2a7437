/*
 * Waits QuickCapturePolicy.TIMEOUT_MS, then stops the listener's updates and clears the locating
 * flag. A fix that is already stored is kept; otherwise a message asks the user to pick the place
 * on the map.
 */
package online.elvotro.mapka.preview

import android.location.Location
import android.location.LocationManager
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun finishLocatingAfterTimeout(
    manager: LocationManager,
    listener: CaptureLocationListener,
    locating: MutableState<Boolean>,
    position: MutableState<Location?>,
    locationMessage: MutableState<String?>
) { delay(QuickCapturePolicy.TIMEOUT_MS); manager.removeUpdates(listener); locating.value = false
            if (position.value == null) locationMessage.value = "Не удалось определить место. Укажите его на карте." }
