package online.elvotro.mapka.preview

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import kotlinx.coroutines.Job
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

class MainActivity : ComponentActivity() {

    private lateinit var mapView: MapView
    private var loadJob: Job? = null
    private val main = Handler(Looper.getMainLooper())
    private lateinit var timeout: Runnable                 // подстраховка зависшего «Загружаю…»

    /**
     * Re-arms the load timeout that onStop removed, but only if loading is still in progress when
     * the screen returns.
     */
    override fun onStart() { super.onStart(); mapView.onStart(); if (state == LoadState.LOADING) armTimeout() }

    // Внешние действия: открыть календарь, настройки гео или навигацию по маршруту
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later getIntent calls see this action instead of the launching
        // one.
        setIntent(intent)
        if (intent.action == "CALENDAR_NOTICES") calendar.open()
        if (intent.action == "GEO_SETTINGS") setShowGeo(true)
        if (intent.action == "ROUTE_NAV") routing.open()
    }

    private var map: MapLibreMap? = null

    override fun onResume() {
        super.onResume(); mapView.onResume()
        GeoRuntime.visible(true)       // экран на виду
        geo.liveVisibility(true)
        account.refresh()
        objects.resume()
        groups.resume()
        collections.resume()
    }

    override fun onPause() {
        saveCamera()
        mapView.onPause()
        super.onPause()
    }

    override fun onStop() {
        geo.liveVisibility(false)
        objects.pause()
        reach.visibility(false)
        collectionTrip.visibility(false)
        routing.visibility(false)
        GeoRuntime.visible(false)       // экран ушёл в фон
        // в фоне подстраховка загрузки не должна срабатывать
        main.removeCallbacks(timeout)
        mapView.onStop(); super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); mapView.onSaveInstanceState(outState) }
    override fun onLowMemory() { super.onLowMemory(); mapView.onLowMemory() }

    override fun onDestroy() {
        // A null token drops every pending post on this handler, the timeout included, so none
        // runs after the map view is destroyed.
        main.removeCallbacksAndMessages(null)
        loadJob?.cancel()
        // Cleared before the view is destroyed, so later reads of this field find no map.
        map = null
        mapView.onDestroy()
        super.onDestroy()
    }
}
