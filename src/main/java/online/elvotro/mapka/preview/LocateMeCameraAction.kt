/*
 * Centers the map at zoom 16 on the current location fix while a locate-me request is pending,
 * then clears that request.
 */
package online.elvotro.mapka.preview

import androidx.compose.runtime.MutableState
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng

internal suspend fun locateMeCameraAction(
    state: MutableState<Boolean>,
    activity: MainActivity,
) {
    if (!state.value) return
    // Without the "own" permission or a fresh fix it returns early, so the request stays pending.
    val result = GeoRuntime.takeIf { it.allowed("own") }?.fix?.takeIf { it.fresh() } ?: return
    activity.map?.animateCamera(
        CameraUpdateFactory.newLatLngZoom(LatLng(result.latitude, result.longitude), 16.0),
    )
    state.value = false
}
