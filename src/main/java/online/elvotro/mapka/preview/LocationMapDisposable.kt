package online.elvotro.mapka.preview

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlin.jvm.internal.Ref
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

class LocationMapDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val resumed: Ref.BooleanRef,
    private val mapView: MapView,
    private val started: Ref.BooleanRef,
    private val alive: MutableState<Boolean>,
    private val notify: State<(SelectedLocation?) -> Unit>,
    private val map: MutableState<MapLibreMap?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Mark dead and clear the selection before teardown, so no stale location is reported.
        alive.value = false
        notify.value(null)
        // Remove the observer first, so later lifecycle events cannot reach the destroyed view.
        lifecycle.removeObserver(observer)
        // Only undo the lifecycle steps the map view actually went through
        if (resumed.element) mapView.onPause()
        if (started.element) mapView.onStop()
        mapView.onDestroy()
        // Drop the map after destroy.
        map.value = null
    }
}
