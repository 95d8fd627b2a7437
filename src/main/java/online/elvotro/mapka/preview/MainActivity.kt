package online.elvotro.mapka.preview

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

class MainActivity : ComponentActivity() {
    private val account by viewModels<AccountViewModel>()
    private val calendar by viewModels<CalendarViewModel>()
    private val objects by viewModels<ObjectsViewModel>()
    private val groups by viewModels<GroupsViewModel>()
    private val collections by viewModels<CollectionsViewModel>()
    private val collectionTrip by viewModels<CollectionTripViewModel>()
    private val geo by viewModels<GeoViewModel>()
    private val routing by viewModels<RoutingViewModel>()
    private val reach by viewModels<ReachabilityViewModel>()
    private var loadGeneration = 0
    private var loadJob: Job? = null
    private lateinit var map: MapLibreMap
    private var mapView: MapView? = null
    private val reachLayers = ReachabilityMapLayers()
    private val routeLayers = RoutingMapLayers()
    private var showGeo by mutableStateOf(false)
    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the activity reaches STARTED. The callback runs whatever the grant result.
     */
    private val geoPermissions: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { GeoRuntime.visible(true) }

    private fun requestGeoPermissions(notifications: Boolean) {
        val permissions = when {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older releases ask
            // for nothing.
            notifications && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                listOf(Manifest.permission.POST_NOTIFICATIONS)
            notifications -> emptyList()
            else -> listOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
            )
        }
        // An empty list skips the launch, so the callback and GeoRuntime.visible(true) do not run.
        if (permissions.isNotEmpty()) geoPermissions.launch(permissions.toTypedArray())
    }

    private var styleLoaded = false
    /**
     * Compose state, so writes trigger recomposition of the screens that read it.
     */
    private var objectStyleGeneration by mutableStateOf(0)
    private var catalog by mutableStateOf<MapCatalog?>(null)
    private var state by mutableStateOf(LoadState.LOADING)
    private var status by mutableStateOf("Подключаем карту…")
    private var showAccount by mutableStateOf(false)
    private var showAbout by mutableStateOf(false)
    private var diagnosticText by mutableStateOf<String?>(null)
    private var licenseText by mutableStateOf<String?>(null)
    private val loading = MapLoading()
    private val geoLayers = GeoMapLayers()
    private val main = Handler(Looper.getMainLooper())

    // Marks the map load as expired and refreshes the loading state.
    private val timeout = Runnable { loading.expired(); syncLoading() }
    /**
     * Lazy because getSharedPreferences needs the base context, which is not attached while the
     * activity is being constructed.
     */
    private val preferences by lazy { getSharedPreferences("map-camera", Context.MODE_PRIVATE) }
}
