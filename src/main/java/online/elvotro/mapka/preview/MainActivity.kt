/*
 * Hosts the map screen: it creates a MapLibre MapView, fetches a catalog off the main thread,
 * applies its style, and then keeps GeoJSON layers for objects, routing, reachability and
 * geolocation in step with the view models through Compose effects. Load progress flows from map
 * view listeners and the reload coroutine into MapLoading, and syncLoading copies its state and
 * message into Compose state that drives the status bar. A generation counter and the styleLoaded
 * flag keep asynchronous callbacks from acting on a superseded style. The Compose tree switches
 * between the map, home, profile and calendar sections and lays the trip panels beside or below
 * the map. Dialogs and screens are driven by activity-level flags. Activity lifecycle calls are
 * forwarded to the MapView and toggle the screen-visible state that gates the polling loops.
 */
package online.elvotro.mapka.preview

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.maplibre.android.MapLibre
import org.maplibre.android.RenderingEngine
import org.maplibre.android.WellKnownTileServer
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.tile.TileOperation
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

class MainActivity : ComponentActivity() {
    /**
     * Each view model comes from viewModels, so it is scoped to this activity and outlives
     * configuration changes. account is internal rather than private, so other code in the module
     * can read it.
     */
    internal val account by viewModels<AccountViewModel>()
    private val calendar by viewModels<CalendarViewModel>()
    private val objects by viewModels<ObjectsViewModel>()
    private val groups by viewModels<GroupsViewModel>()
    private val collections by viewModels<CollectionsViewModel>()
    private val collectionTrip by viewModels<CollectionTripViewModel>()
    private val geo by viewModels<GeoViewModel>()
    private val routing by viewModels<RoutingViewModel>()
    private val reach by viewModels<ReachabilityViewModel>()
    /**
     * Counts reload calls. Each load captures the value it was started with and drops its results
     * once a newer reload has bumped the counter. For example, a catalog fetched by load 3 is
     * ignored if reload ran again meanwhile and the counter now reads 4.
     */
    private var loadGeneration = 0
    /**
     * Coroutine of the current reload. It is cancelled when a new reload starts and in onDestroy.
     */
    private var loadJob: Job? = null
    /**
     * Assigned when getMapAsync delivers the map and cleared in onDestroy. While it is null,
     * reload, the camera helpers and the marker updates return early or do nothing.
     */
    var map: MapLibreMap? = null
        private set
    /**
     * Created in onCreate and handed to Compose through AndroidView. The activity lifecycle
     * callbacks below forward to its own lifecycle methods.
     */
    private lateinit var mapView: MapView
    /**
     * Layer helpers install their sources and layers into each new style, and are then updated
     * from the reachability and routing view models whenever their keyed state changes.
     */
    private val reachLayers = ReachabilityMapLayers()
    private val routeLayers = RoutingMapLayers()
    /**
     * Compose state. While it is true, the geo screens are shown over everything. Intents, taps on
     * live features, the status card and the home actions set it; the geo screens' close callback
     * clears it.
     */
    private var showGeo by mutableStateOf(false)
    /**
     * Registered as a field initializer because the activity result API requires registration
     * before the activity is started. The callback ignores which permissions were granted and only
     * reports the screen as visible again to GeoRuntime.
     */
    private val geoPermissions: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { GeoRuntime.visible(true) }

    /**
     * notifications selects what is asked. With true, POST_NOTIFICATIONS is requested on Android
     * 13 and newer, and nothing is requested below that, because the permission only exists from
     * API 33. With false, coarse and fine location are requested together. An empty list never
     * launches the system dialog, so the result callback does not run in that case.
     */
    private fun requestGeoPermissions(notifications: Boolean) {
        val permissions = when {
            notifications && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                listOf(Manifest.permission.POST_NOTIFICATIONS)
            notifications -> emptyList()
            else -> listOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
            )
        }
        if (permissions.isNotEmpty()) geoPermissions.launch(permissions.toTypedArray())
    }

    /**
     * False from the start of each reload until the new style has all its sources and layers. Map
     * taps, tile error reports and the render-finished signal check it, so they do not act on a
     * half-built style.
     */
    private var styleLoaded = false
    /**
     * Bumped after each style load. Compose effects keyed on it rerun and push the current view
     * model data into the new style's sources, which start empty.
     */
    private var objectStyleGeneration by mutableStateOf(0)
    /**
     * Catalog applied by the last successful reload. The city picker, the about dialog and the
     * status bar read it, and it is null until the first fetch succeeds.
     */
    private var catalog by mutableStateOf<MapCatalog?>(null)
    /**
     * state and status are Compose mirrors of loading. They change only through syncLoading, apart
     * from the direct LOADING assignment inside reload.
     */
    private var state by mutableStateOf(LoadState.LOADING)
    private var status by mutableStateOf("Подключаем карту…")
    private var showAccount by mutableStateOf(false)
    /**
     * Incremented on each calendar notice intent. It keys the effect that selects the calendar
     * section, so a repeated tap reruns that effect even though calendar.opened stays true.
     */
    private var noticeTaps by mutableStateOf(0)
    private var showAbout by mutableStateOf(false)
    /**
     * A non-null value opens the diagnostics or license dialog, and setting it back to null closes
     * it. licenseText also carries a link as plain text when no app can open it.
     */
    private var diagnosticText by mutableStateOf<String?>(null)
    private var licenseText by mutableStateOf<String?>(null)
    /**
     * Holds the load state machine. The activity calls begin, styleReady, rendered, fail and
     * expired on it, each followed by syncLoading to publish the result to Compose.
     */
    private val loading = MapLoading()
    private val geoLayers = GeoMapLayers()
    /**
     * Main-looper handler that, in this class, only carries the load timeout runnable. Clearing
     * all its callbacks in onDestroy therefore only drops a pending timeout.
     */
    private val main = Handler(Looper.getMainLooper())

    // Marks the map load as expired and refreshes the loading state.
    private val timeout = Runnable { loading.expired(); syncLoading() }
    /**
     * Lazy because the preferences need a fully attached context, which field initialisation runs
     * too early for. Camera values are stored as strings and parsed back in restoreCamera.
     */
    private val preferences by lazy { getSharedPreferences("map-camera", Context.MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is drawn behind the system bars, and the Compose column pads itself with the
        // safeDrawing insets. Both bars use the light style with a transparent scrim; the dark
        // green is the scrim the library falls back to where dark bar icons can't be drawn.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.rgb(25, 75, 64)),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.rgb(25, 75, 64))
        )
        // On Android 10 and newer the system may otherwise auto-darken the view tree, including
        // the map view. Disabling it keeps the app's own colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.decorView.isForceDarkAllowed = false
        }
        // GeoRuntime is initialized before the intent checks and before Compose effects start
        // reading its fix, flags and visibility.
        GeoRuntime.initialize(application)
        // The launch intent's action opens its target directly here. Intents delivered later to
        // the running activity are handled in onNewIntent.
        if (intent?.action == "GEO_SETTINGS") showGeo = true
        if (intent?.action == "CALENDAR_NOTICES") calendar.opened = true
        if (intent?.action == "ROUTE_NAV") routing.open()
        // MapLibre must be initialized before any MapView is constructed. No API key is passed,
        // and the OpenGL engine is selected.
        MapLibre.getInstance(
            this,
            null,
            WellKnownTileServer.MapLibre,
            RenderingEngine.Type.OPENGL
        )

        mapView = MapView(this)
        // The saved state is passed to the map view so it can restore its own state after
        // recreation. This is why the camera is only read from preferences on a fresh start.
        mapView.onCreate(savedInstanceState)
        mapView.contentDescription =
            "Карта Mapk. Для перемещения с TalkBack используйте два пальца. " +
                "Кнопки масштаба и местоположения находятся рядом с картой."
        // Style, glyph, sprite and tile failures are passed with fatal = false. Only a render
        // error is passed with fatal = true, and MapLoading decides the resulting state in each
        // case.
        mapView.addOnDidFailLoadingMapListener {
            fail("Не удалось загрузить карту. Проверьте интернет и повторите.", fatal = false)
        }
        mapView.addOnGlyphsErrorListener { _, _, _ ->
            fail("Не удалось загрузить подписи карты. Повторите загрузку.", fatal = false)
        }
        mapView.addOnSpriteErrorListener { _, _ ->
            fail("Не удалось загрузить значки карты. Повторите загрузку.", fatal = false)
        }
        mapView.addOnRenderErrorListener {
            fail("Не удалось отобразить карту. Повторите загрузку.", fatal = true)
        }
        // Tile errors are reported only once the style is fully installed. Tile errors that arrive
        // during a reload, before styleLoaded is set, are ignored.
        mapView.addOnTileActionListener { operation, _, _, _, _, _, _ ->
            if (operation == TileOperation.Error && styleLoaded) {
                fail("Часть карты не загрузилась. Проверьте интернет и повторите.", fatal = false)
            }
        }
        // The flag says whether the frame was fully rendered. Only a complete frame of an
        // installed style cancels the timeout and marks the load as rendered. The isDestroyed
        // check drops callbacks that arrive after teardown.
        mapView.addOnDidFinishRenderingMapListener {
            if (it && styleLoaded && !isDestroyed) {
                main.removeCallbacks(timeout)
                loading.rendered(true)
                syncLoading()
            }
        }

        // The map arrives asynchronously. A callback after the activity has started finishing is
        // dropped, so no listeners, camera changes or reloads are attached to a screen that is
        // going away.
        mapView.getMapAsync { map ->
            if (isDestroyed || isFinishing) return@getMapAsync
            this.map = map
            // The logo and attribution overlays are turned off. The attribution links appear in
            // the Compose bar under the map instead.
            map.uiSettings.isLogoEnabled = false
            map.uiSettings.isAttributionEnabled = false
            map.uiSettings.isCompassEnabled = true
            getDrawable(R.drawable.mapk_compass)?.let {
                map.uiSettings.setCompassImage(it)
            }
            // The zoom range 4–19 matches the range restoreCamera accepts for a saved zoom, so a
            // restored position never needs clamping by the map.
            map.setMinZoomPreference(4.0)
            map.setMaxZoomPreference(19.0)
            // Only a fresh start takes the camera from preferences. After recreation the camera is
            // left to the map view's own saved-state restore.
            if (savedInstanceState == null) map.cameraPosition = restoreCamera()

            // Each time the camera comes to rest, the position is persisted and the visible region
            // is passed to objects as its bounds.
            map.addOnCameraIdleListener {
                saveCamera()
                updateObjectBounds()
            }
            // A tap is resolved in priority order, and the first match consumes it by returning
            // true: a pending reachability pick, then a pending routing pick, a route endpoint
            // marker, a live geo feature, and finally an object marker. Taps before the style is
            // installed, or on empty map, return false.
            map.addOnMapClickListener { point ->
                if (!styleLoaded) return@addOnMapClickListener false
                if (reach.picking) {
                    reach.picked(point.latitude, point.longitude)
                    true
                } else if (routing.picking != null) {
                    routing.picked(point.latitude, point.longitude)
                    true
                } else {
                    // The tap is converted to screen coordinates once, and all three feature
                    // queries reuse that point.
                    val screen = map.projection.toScreenLocation(point)
                    // Only the three route endpoint layers are queried. stop_index comes back as a
                    // JSON number, so it is read as a Number and truncated to Int before routing
                    // shows that stop.
                    val stopIndex = map.queryRenderedFeatures(
                        screen,
                        "route-endpoints",
                        "route-endpoints-start",
                        "route-endpoints-finish"
                    ).firstOrNull()?.getNumberProperty("stop_index")?.toInt()
                    if (stopIndex != null) {
                        routing.showStops(stopIndex)
                        true
                    } else {
                        // A live person feature carries feed_id. Tapping one opens that feed in
                        // geo and shows the geo screens.
                        val live = map.queryRenderedFeatures(
                            screen,
                            "geo-live",
                            "geo-live-labels"
                        ).firstOrNull()?.getStringProperty("feed_id")
                        if (live != null) {
                            geo.openLive(live)
                            showGeo = true
                            true
                        } else {
                            // Hits from the reachability object layer and from the app's own
                            // object layer are treated alike, provided the feature has an
                            // object_id. For the own layer, updateObjectMarkers writes that
                            // property.
                            val objectId = map.queryRenderedFeatures(
                                screen,
                                "reach-objects",
                                "mapka-objects"
                            )
                                .firstOrNull()
                                ?.getStringProperty("object_id")
                            if (objectId != null) {
                                objects.open(objectId)
                                true
                            } else false
                        }
                    }
                }
            }
            // A long press is always consumed. In either picking mode it acts like a tap at that
            // point; otherwise it starts creating an object at the pressed location, even on top
            // of an existing marker.
            map.addOnMapLongClickListener { point ->
                if (reach.picking) reach.picked(point.latitude, point.longitude)
                else if (routing.picking != null) routing.picked(point.latitude, point.longitude)
                else objects.beginCreate(point.latitude, point.longitude)
                true
            }
            // The first load starts only here, because reload returns at once while map is still
            // null.
            reload()
        }

        // Content is set after mapView is assigned. The AndroidView factory returns mapView, and
        // reading an uninitialised lateinit would throw.
        setContent { MapkaScreen() }
    }

    /**
     * The pending runnable is removed first, so at most one timeout is queued and re-arming
     * restarts the 35-second window. Example: armed at load start and again when the style is
     * ready at 10 s, it fires at 45 s unless a full render cancels it first.
     */
    private fun armTimeout() {
        main.removeCallbacks(timeout)
        main.postDelayed(timeout, 35_000L)
    }

    /**
     * Copies MapLoading into the Compose state. Each call that changes loading must be followed by
     * this, or the status bar keeps showing the previous state.
     */
    private fun syncLoading() {
        state = loading.state
        status = loading.message
    }

    /**
     * Ignored after destruction. The timeout is cancelled before the failure is recorded, so a
     * later expiry can't overwrite the failure message with a timeout state.
     */
    private fun fail(message: String, fatal: Boolean = false) {
        if (isDestroyed) return
        main.removeCallbacks(timeout)
        loading.fail(message, fatal)
        syncLoading()
    }

    /**
     * Restarts the whole load: it cancels the previous job, clears styleLoaded, bumps the
     * generation, publishes the loading state and arms the timeout before fetching. The fetch runs
     * on the IO dispatcher; the catalog, camera bounds and style are then applied on the main
     * thread inside lifecycleScope. The retry button in the status bar calls it again.
     */
    private fun reload() {
        val current = map ?: return
        loadJob?.cancel()
        styleLoaded = false
        val generation = ++loadGeneration
        loading.begin()
        syncLoading()
        armTimeout()
        loadJob = lifecycleScope.launch {
            try {
                // reloadFetchResult runs off the main thread. Any exception it throws, other than
                // cancellation, ends up as the server-unavailable failure below.
                val catalog = withContext(Dispatchers.IO) { reloadFetchResult() }
                // Results of a superseded load are dropped
                if (isDestroyed || generation != loadGeneration) return@launch
                this@MainActivity.catalog = catalog
                // A missing target or one outside the new catalog bounds is moved to the catalog
                // center at zoom 11.3. The target is checked before the bounds clamp it into them.
                val outside = current.cameraPosition.target?.let(catalog.bounds::contains) != true
                current.setLatLngBoundsForCameraTarget(catalog.bounds)
                if (outside) {
                    current.cameraPosition = CameraPosition.Builder().target(catalog.center).zoom(11.3).build()
                }
                state = LoadState.LOADING
                // The style callback can arrive after another reload has started, so the
                // generation is checked again before anything is added to the style.
                current.setStyle(Style.Builder().fromUri(catalog.style)) { style ->
                    if (isDestroyed || generation != loadGeneration) return@setStyle
                    // The object source starts empty. updateObjectMarkers fills it at the end of
                    // this callback and again whenever objects.rows changes.
                    style.addSource(GeoJsonSource("mapka-objects-source", FeatureCollection.fromFeatures(emptyArray())))
                    // Icons are registered before the symbol layer whose icon-image expression
                    // reads each feature's marker_icon property.
                    CategoryIcons.install(style, this@MainActivity)
                    // This layer is added before the reachability, routing and geo layers, so
                    // those are drawn above the object markers. Allow-overlap and ignore-placement
                    // keep markers shown even when they collide, and the bottom anchor makes each
                    // icon stand on its point.
                    style.addLayer(
                        SymbolLayer("mapka-objects", "mapka-objects-source").withProperties(
                            PropertyFactory.iconImage(Expression.get("marker_icon")),
                            PropertyFactory.iconAllowOverlap(true),
                            PropertyFactory.iconIgnorePlacement(true),
                            PropertyFactory.iconAnchor("bottom")
                        )
                    )
                    // Each helper installs its layers into the new style and is filled right away
                    // from current view model state, without waiting for its Compose effect to
                    // rerun.
                    reachLayers.install(style)
                    reachLayers.update(style, reach)
                    routeLayers.install(style)
                    routeLayers.update(style, routing)
                    geoLayers.install(style)
                    updateGeoMarkers()
                    objectStyleGeneration++
                    updateObjectMarkers()
                    updateObjectBounds()
                    // styleLoaded is raised only after every layer exists, and the timeout is
                    // re-armed so the new window covers the wait for the first full render.
                    styleLoaded = true
                    loading.styleReady()
                    syncLoading()
                    armTimeout()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                fail("Сервер карты недоступен. Проверьте интернет и повторите.")
            }
        }
    }

    /**
     * The visible region can go past the valid ranges at low zoom or across the antimeridian, so
     * each edge is clamped before being passed as west, south, east, north. Example: a west edge
     * of -183.2 becomes -180 and a north edge of 86.4 becomes 85.
     */
    private fun updateObjectBounds() {
        val current = map ?: return
        val visible = current.projection.visibleRegion.latLngBounds
        objects.setBounds(
            visible.longitudeWest.coerceIn(-180.0, 180.0),
            visible.latitudeSouth.coerceIn(-85.0, 85.0),
            visible.longitudeEast.coerceIn(-180.0, 180.0),
            visible.latitudeNorth.coerceIn(-85.0, 85.0)
        )
    }

    /**
     * Rebuilds the whole object source from objects.rows, skipping rows that lack either
     * coordinate. Each feature carries object_id for the tap handler and marker_icon for the layer
     * expression; the icon key is chosen from the row's category icon and its owned flag. Does
     * nothing until the style and its source exist.
     */
    private fun updateObjectMarkers() {
        val map = this.map ?: return
        val style = map.style ?: return
        val source = style.getSourceAs<GeoJsonSource>("mapka-objects-source") ?: return
        source.setGeoJson(FeatureCollection.fromFeatures(objects.rows.mapNotNull {
            val latitude = it.latitude ?: return@mapNotNull null
            val longitude = it.longitude ?: return@mapNotNull null
            Feature.fromGeometry(Point.fromLngLat(longitude, latitude)).apply {
                addStringProperty("object_id", it.id)
                addStringProperty("marker_icon", CategoryIcons.key(this@MainActivity, it.category?.icon, it.owned))
            }
        }))
    }

    /**
     * Because && binds tighter than ||, the own-fix condition reads (allowed and fresh) or
     * (navigating and age within 0–10 000 ms of elapsedRealtime). Example: during navigation a fix
     * 7 s old that is no longer fresh is still drawn, while at 12 s, or with a negative age, it is
     * dropped.
     */
    private fun updateGeoMarkers() {
        if (isDestroyed) return
        val map = map ?: return
        val style = map.style ?: return
        // Own fix is drawn when permitted and fresh, or when recent enough during navigation
        val fix = GeoRuntime.fix
            ?.takeIf { GeoRuntime.allowed("own") && it.fresh() || routing.navigationRunning && (SystemClock.elapsedRealtime() - it.elapsed).let { age -> age in 0..10_000 } }
            ?.let { DrawFix(it.latitude, it.longitude, it.accuracy, it.time) }
        // geoLayers gets everything in one call: the own fix or null, the plotted points, whether
        // those points form a track, and the live people.
        geoLayers.update(
            style,
            fix,
            geo.plotted.map {
                // Plotted points are JSON objects. A missing coordinate or accuracy becomes NaN
                // and a missing time becomes 0; the point is kept rather than skipped.
                DrawFix(
                    it.optDouble("latitude", Double.NaN),
                    it.optDouble("longitude", Double.NaN),
                    it.optDouble("accuracy", Double.NaN),
                    it.optLong("time", 0)
                )
            },
            geo.plotIsTrack,
            geo.livePeople
        )
    }

    /**
     * Frames the shown route geometry together with the route's waypoints. Navigation follow is
     * switched off first, so the follow effect does not pull the camera back. With fewer than two
     * points there is nothing to frame. When all points lie within 0.000001 degrees of each other
     * in both directions, the camera centres on the first point at zoom 16 instead of fitting a
     * zero-size box; otherwise the box is fitted with 48 px padding.
     */
    private fun showRouteOverview() {
        val preview = routing.shownResult ?: return
        routing.navigationFollow = false
        val points = preview.coordinates.map { (latitude, longitude) -> LatLng(latitude, longitude) } +
            routing.points.map { LatLng(it.latitude, it.longitude) }
        if (points.size < 2) return
        val box = LatLngBounds.Builder().includes(points).build()
        if (box.latitudeNorth - box.latitudeSouth < 0.000001 && box.longitudeEast - box.longitudeWest < 0.000001) {
            map?.animateCamera(CameraUpdateFactory.newLatLngZoom(points.first(), 16.0))
        } else {
            map?.animateCamera(CameraUpdateFactory.newLatLngBounds(box, 48))
        }
    }

    /**
     * A closed polygon ring has at least four positions, so shorter rings are skipped before any
     * follow mode is touched. Both GeoRuntime follow and navigation follow are turned off, so
     * neither moves the camera away from the framed area, which gets 40 px padding.
     */
    private fun showReachOverview() {
        val preview = reach.shown ?: return
        val ring = preview.coordinates ?: return
        val points = ring.map { (latitude, longitude) -> LatLng(latitude, longitude) }
        if (points.size < 4) return
        GeoRuntime.changeFollow(false)
        routing.navigationFollow = false
        map?.animateCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds.Builder().includes(points).build(), 40))
    }

    /**
     * Parses the strings written by saveCamera. A missing or unparsable latitude, longitude or
     * zoom, a non-finite bearing or tilt, or any value out of range discards the whole saved
     * position in favour of the fixed default at zoom 11.3. Bearing and tilt default to 0 when
     * absent. Example: a saved zoom of 3.5 is below the 4.0 minimum, so the default is used even
     * with valid coordinates.
     */
    private fun restoreCamera(): CameraPosition {
        val latitude = preferences.getString("latitude", null)?.toDoubleOrNull()
        val longitude = preferences.getString("longitude", null)?.toDoubleOrNull()
        val zoom = preferences.getString("zoom", null)?.toDoubleOrNull()
        val bearing = preferences.getString("bearing", null)?.toDoubleOrNull() ?: 0.0
        val tilt = preferences.getString("tilt", null)?.toDoubleOrNull() ?: 0.0
        return if (
            latitude?.isFinite() == true && latitude in -85.0..85.0 &&
            longitude?.isFinite() == true && longitude in -180.0..180.0 &&
            zoom?.isFinite() == true && zoom in 4.0..19.0 &&
            bearing.isFinite() && tilt.isFinite() && tilt in 0.0..60.0
        ) CameraPosition.Builder()
            .target(LatLng(latitude, longitude))
            .zoom(zoom)
            .bearing(bearing)
            .tilt(tilt)
            .build()
        else CameraPosition.Builder().target(LatLng(59.9391, 30.3158)).zoom(11.3).build()
    }

    private fun saveCamera() {
        val current = map ?: return
        val position = current.cameraPosition ?: return
        val center = position.target ?: return
        preferences.edit()
            .putString("latitude", center.latitude.toString())
            .putString("longitude", center.longitude.toString())
            .putString("zoom", position.zoom.toString())
            .putString("bearing", position.bearing.toString())
            .putString("tilt", position.tilt.toString())
            .apply()
    }

    /**
     * When no app handles ACTION_VIEW, an ActivityNotFoundException is thrown. The link is then
     * shown as text in the license dialog so it can be opened by hand.
     */
    private fun openLink(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            licenseText = "Откройте ссылку в браузере:\n$url"
        }
    }

    /**
     * Owns the screen-level UI state and the side effects. These bind the view models to the
     * account, run polling loops while the screen is visible, and push view model state into the
     * map layers. The layout itself is built by mapkaScreenContent.
     */
    @Composable
    private fun MapkaScreen() {
        val focusManager = LocalFocusManager.current
        val keyboard = LocalSoftwareKeyboardController.current
        val menuExpanded = remember { mutableStateOf(false) }
        // Section and the quick-capture flags survive recreation through rememberSaveable; the
        // menus, the dialogs and geoBusy reset to closed.
        val currentScreen = rememberSaveable { mutableStateOf("map") }
        val quickCaptureShown = rememberSaveable { mutableStateOf(false) }
        val profileId = rememberSaveable { mutableStateOf<String?>(null) }
        val geoBusy = remember { mutableStateOf(false) }
        val geoConsentShown = remember { mutableStateOf(false) }
        val scopeMenuExpanded = remember { mutableStateOf(false) }
        val showCityPicker = remember { mutableStateOf(false) }
        // Back from any non-map section returns to the map. On the map section the handler is
        // disabled and the default back behaviour applies.
        BackHandler(enabled = currentScreen.value != "map") { currentScreen.value = "map" }
        // A notice tapped while the calendar is already open still brings its screen forward.
        LaunchedEffect(calendar.opened, noticeTaps) { if (calendar.opened) currentScreen.value = "calendar" }
        // A pending locate-me request moves the camera to the first fresh fix, or ends after 30 s.
        LaunchedEffect(geoBusy.value, GeoRuntime.fix, GeoRuntime.clock) {
            locateMeCameraAction(geoBusy, this@MainActivity)
        }
        // Keyed only on geoBusy: each switch to true starts a fresh reset timer, and a change back
        // to false cancels the pending one.
        LaunchedEffect(geoBusy.value) {
            locateMeResetDelay(geoBusy)
        }
        // The plot card collapses again whenever the plot title changes, because the remembered
        // state is keyed on the title.
        val plotExpanded = remember(geo.plotTitle) { mutableStateOf(false) }
        // Changes whenever the signed-in account or its access generation changes.
        val dataReady = if (account.verified) account.profile?.id + ":" + account.accessGeneration else "guest"
        // dataReady has the form "<profile id>:<access generation>" for a verified account and
        // "guest" otherwise. geoReady depends only on the saved account's profile id. Example:
        // access generation 3 changing to 4 for the same profile changes dataReady and rebinds the
        // data view models, while geoReady and the geolocation binding stay as they are.
        val geoReady = if (account.hasSavedAccount) account.profile?.id ?: "guest" else "guest"
        // On each change, the quick capture sheet is closed when signed out, or when the verified
        // profile differs from the one that opened it. Then the calendar, calendar notifications
        // and every data view model are bound to the account, and the data view models also
        // receive the new key.
        LaunchedEffect(dataReady) {
            if (account.verified && profileId.value != account.profile?.id)
                quickCaptureShown.value = false
            if (!account.verified) quickCaptureShown.value = false
            calendar.bind(account)
            CalendarNotifications.accountChanged(applicationContext)
            objects.bind(account, dataReady); groups.bind(account, dataReady); collections.bind(account, dataReady)
            collectionTrip.bind(account, dataReady); geo.bind(account, dataReady); routing.bind(account, dataReady)
            reach.bind(account, dataReady)
        }
        LaunchedEffect(geoReady) { GeoRuntime.bind(account, geoReady) }
        // While the screen is visible, this revalidates object and collection routes, expires geo
        // route results and revalidates the calendar, first at once and then every 15 s. A change
        // of visibility or account cancels the loop and restarts it.
        LaunchedEffect(GeoRuntime.screenVisible, dataReady) {
            while (GeoRuntime.screenVisible) {
                objects.revalidateRoutes(); collections.revalidateRoutes(); geo.expireRouteResults(); calendar.revalidate(); delay(15_000L)
            }
        }
        // Visibility is reported to the trip first. The loop waits 15 s before each refresh and
        // exits once no trip is open; a change of trip id restarts it.
        LaunchedEffect(GeoRuntime.screenVisible, collectionTrip.id) {
            collectionTrip.visibility(GeoRuntime.screenVisible)
            while (GeoRuntime.screenVisible && collectionTrip.id != null) {
                delay(15_000L)
                collectionTrip.refresh()
            }
        }
        // The object list refreshes whenever the shown collection, the collection panel or the
        // selected group changes, including on first composition.
        LaunchedEffect(collections.detail, collections.panel) { objects.refresh() }
        LaunchedEffect(groups.group) { objects.refresh() }
        // The key GeoRuntime.clock / 10_000 changes once per 10 000 clock units, so the markers
        // are redrawn and an ageing own fix drops out even when no new fix arrives. Example: clock
        // values 25 300 and 29 900 share key 2, and at 30 000 the key becomes 3 and the effect
        // reruns.
        LaunchedEffect(GeoRuntime.fix, GeoRuntime.flags, routing.navigationRunning, geo.plotted, geo.plotIsTrack, geo.livePeople, objectStyleGeneration, GeoRuntime.clock / 10_000L) { updateGeoMarkers() }
        // While navigation runs with follow on, the camera pans to each new progress position.
        // Progress flagged as off route is not followed.
        LaunchedEffect(routing.navigationProgress, routing.navigationFollow) {
            routing.navigationProgress?.takeIf {
                routing.navigationRunning && routing.navigationFollow && !it.offRoute
            }?.let {
                map?.animateCamera(CameraUpdateFactory.newLatLng(LatLng(it.latitude, it.longitude)))
            }
        }
        // With GeoRuntime follow on, each new fix pans the camera, provided it is still fresh. A
        // stale fix leaves the camera where it is.
        LaunchedEffect(GeoRuntime.fix, GeoRuntime.follow) {
            if (GeoRuntime.follow && GeoRuntime.fix?.fresh() == true)
                GeoRuntime.fix?.let {
                    map?.animateCamera(CameraUpdateFactory.newLatLng(LatLng(it.latitude, it.longitude)))
                }
        }
        // The shown plot is refreshed every 15 s while the screen is visible and a plot title is
        // set; the first refresh comes after the first wait.
        LaunchedEffect(GeoRuntime.screenVisible, geo.plotTitle) {
            while (GeoRuntime.screenVisible && geo.plotTitle.isNotBlank()) {
                delay(15_000L)
                geo.refreshPlot()
            }
        }
        // Object markers are rebuilt when the rows change or when a new style has replaced the
        // sources.
        LaunchedEffect(objects.rows, objectStyleGeneration) { updateObjectMarkers() }
        // Route layers redraw on any route field that affects the drawing. objectStyleGeneration
        // reruns the update against a freshly loaded style; before a style exists, nothing
        // happens.
        LaunchedEffect(routing.result, routing.from, routing.to, routing.via, routing.checking, routing.suspended, objectStyleGeneration) {
            map?.style?.let { routeLayers.update(it, routing) }
        }
        // Routing and live geo updates follow screen visibility, which onResume and onStop also
        // set directly.
        LaunchedEffect(GeoRuntime.screenVisible) {
            routing.visibility(GeoRuntime.screenVisible)
            geo.liveVisibility(GeoRuntime.screenVisible)
        }
        // One-second ticks while the screen is visible: the GPS permission check, object timers
        // and live people ageing. The loop restarts when the account key changes.
        LaunchedEffect(GeoRuntime.screenVisible, dataReady) {
            while (GeoRuntime.screenVisible) {
                routing.checkGpsPermission()
                objects.tick()
                geo.tickLivePeople()
                delay(1_000L)
            }
        }
        // verifyAccess runs immediately whenever the endpoints, via points or change version
        // change, and then every 15 s while the screen is visible.
        LaunchedEffect(GeoRuntime.screenVisible, routing.from, routing.to, routing.via, routing.changeVersion) {
            while (GeoRuntime.screenVisible) {
                routing.verifyAccess()
                delay(15_000L)
            }
        }
        // A new route result stops GeoRuntime follow. Outside navigation, the camera then frames
        // the whole route.
        LaunchedEffect(routing.result) {
            if (routing.result != null) {
                GeoRuntime.changeFollow(false)
                if (!routing.navigationRunning) { showRouteOverview() }
            }
        }
        // Reachability layers redraw on any of their inputs and against each new style; before a
        // style exists, nothing happens.
        LaunchedEffect(reach.page, reach.rows, reach.origin, reach.active, reach.busy, reach.checking, reach.suspended, objectStyleGeneration) {
            map?.style?.let { reachLayers.update(it, reach) }
        }
        LaunchedEffect(GeoRuntime.screenVisible) {
            reach.visibility(GeoRuntime.screenVisible)
        }
        // Reachability is verified every 15 s while the screen is visible, first after the initial
        // wait, and the loop restarts when the account key changes.
        LaunchedEffect(GeoRuntime.screenVisible, dataReady) {
            while (GeoRuntime.screenVisible) {
                delay(15_000L)
                reach.verify()
            }
        }
        // Routing and reachability stay exclusive: entering a routing pick cancels any
        // reachability pick and collapses its panel.
        LaunchedEffect(routing.picking) {
            if (routing.picking != null) {
                reach.cancelPick()
                reach.expanded = false
            }
        }
        // Frames the reachability area when a page appears, and again each time busy toggles while
        // a page is shown.
        LaunchedEffect(reach.page, reach.busy) {
            if (reach.page != null) showReachOverview()
        }
        MapkTheme {
            Surface(Modifier.fillMaxSize()) {
                mapkaScreenContent(
                    this@MainActivity, quickCaptureShown, currentScreen, focusManager, keyboard, menuExpanded,
                    geoConsentShown, geoBusy, profileId, plotExpanded, scopeMenuExpanded, showCityPicker,
                )
            }
        }
    }

    // Content of the map screen: the top actions, the workspace with the map and the home
    // pages, the bottom navigation and the dialogs and screens shown above them.
    @Composable
    private fun mapkaScreenContent(
        activity: MainActivity,
        quickCaptureShown: MutableState<Boolean>,
        currentScreen: MutableState<String>,
        focusManager: FocusManager,
        keyboardController: SoftwareKeyboardController?,
        menuExpanded: MutableState<Boolean>,
        geoConsentShown: MutableState<Boolean>,
        geoBusy: MutableState<Boolean>,
        profileId: MutableState<String?>,
        plotExpanded: MutableState<Boolean>,
        scopeMenuExpanded: MutableState<Boolean>,
        showCityPicker: MutableState<Boolean>
    ) {
                    // The column pads itself by the safeDrawing insets, because edge-to-edge
                    // drawing lets the window extend under the system bars and cutouts.
                    Column(
                        Modifier
                            .fillMaxSize()
                            .windowInsetsPadding(WindowInsets.safeDrawing),
                    ) {
                        // The logo, the menu and the filter button are shown only on the map
                        // section.
                        if (currentScreen.value == "map") {
                            MapkActions(Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
                                MapkLogo(Modifier.width(106 .dp).height(48 .dp))
                                Box(contentAlignment = Alignment.TopStart) {
                                    MapkTonalButton(
                                        onClick = { menuExpanded.value = true },
                                        contentPadding = PaddingValues(12 .dp),
                                        content = { Text("Меню") })
                                    DropdownMenu(
                                        expanded = menuExpanded.value,
                                        onDismissRequest = { menuExpanded.value = false },
                                    ) {
                                        DropdownMenuItem(
                                            text = {
                                                Text("Маршрут")
                                            },
                                            onClick = {
                                                activity.apply {
                                                    // Routing and reachability are kept exclusive.
                                                    // Reachability's pending map pick is cancelled and
                                                    // its panel collapsed before routing opens. The
                                                    // reachability item below mirrors this, and so does
                                                    // the object action.
                                                    menuExpanded.value = false
                                                    reach.cancelPick()
                                                    reach.expanded = false
                                                    routing.open()
                                                }
                                            },
                                        )
                                        DropdownMenuItem(
                                            text = {
                                                Text("Досягаемость")
                                            },
                                            onClick = {
                                                activity.apply {
                                                    menuExpanded.value = false
                                                    routing.cancelPick()
                                                    routing.expanded = false
                                                    reach.open()
                                                }
                                            },
                                        )
                                        // The point-marking and calendar items follow the routing
                                        // and reachability entries.
                                        dropdownMenuItems(currentScreen, menuExpanded)
                                    }
                                }
                                // The filter label gains a bullet while any object filter is
                                // active.
                                MapkTonalButton(
                                    onClick = { activity.objects.showFilters() },
                                    contentPadding = PaddingValues(12 .dp),
                                    content = {
                                        Text(if (activity.objects.filtersActive) "Фильтры •" else "Фильтры")
                                    })
                            }
                        }
                        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                            // On a wide window the map stands beside the trip panels instead of above them.
                            val sideBySide = LocalWindowInfo.current.containerSize.let { it.width > it.height } &&
                                currentScreen.value == "map"
                            // Panel height comes from the number of open trip panels. Example with
                            // maxHeight 800 dp and both panels open: side by side, each gets 400
                            // dp; stacked, each gets 0.24 × 800 = 192 dp. With one panel or none
                            // stacked, the limit is 0.45 × 800 = 360 dp.
                            val tripCount = (if (activity.routing.active) 1 else 0) + (if (activity.reach.active) 1 else 0)
                            val tripHeight = if (sideBySide) {
                                maxHeight / tripCount.coerceAtLeast(1)
                            } else maxHeight * if (tripCount > 1) 0.24f else 0.45f
                            MapkWorkspace(
                                sideBySide,
                                Modifier.fillMaxSize(),
                                {
                                    RetainedSection(currentScreen.value == "map") {
                                        BoxWithConstraints(Modifier.fillMaxSize()) {
                                            // The banner cap is the map area's height minus 200
                                            // dp, clamped to 56–120 dp. Example: 300 dp gives 100
                                            // dp, 600 dp gives 120 dp and 220 dp gives 56 dp.
                                            val navigationBannerMaxHeight =
                                                (maxHeight - 200 .dp).coerceIn(minimumValue = 56 .dp, maximumValue = 120 .dp)
                                            // The factory returns the activity's single MapView.
                                            // The update block hides it instead of removing it
                                            // while another section is current, so the same view
                                            // stays in the tree and keeps its state.
                                            AndroidView(
                                                { activity.mapView },
                                                Modifier.fillMaxSize().semantics { contentDescription = "Карта. Перемещайте одним пальцем, масштабируйте двумя." },
                                            ) { v ->
                                                v.visibility =
                                                    if (currentScreen.value ==
                                                        "map"
                                                    ) View.VISIBLE else View.INVISIBLE
                                            }
                                            Column(Modifier.fillMaxSize()) {
                                                // Long navigation instructions scroll inside the
                                                // capped banner height instead of pushing the map
                                                // controls down.
                                                NavigationBanner(activity.routing, Modifier.fillMaxWidth().heightIn(max = navigationBannerMaxHeight).verticalScroll(rememberScrollState()).padding(12 .dp))
                                                BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                                                    val mapButtons: @Composable () -> Unit = {
                                                        FilledTonalIconButton(
                                                            onClick = { activity.map?.animateCamera(CameraUpdateFactory.zoomIn()) },
                                                            modifier = Modifier.size(48.dp).semantics { contentDescription = "Увеличить карту" },
                                                        ) { Text("+") }
                                                        FilledTonalIconButton(
                                                            onClick = { activity.map?.animateCamera(CameraUpdateFactory.zoomOut()) },
                                                            modifier = Modifier.size(48.dp).semantics { contentDescription = "Уменьшить карту" },
                                                        ) { Text("−") }
                                                        FilledTonalIconButton(
                                                            onClick = {
                                                                if (!GeoRuntime.allowed("own")) {
                                                                    // Until the "own" flag is allowed, the button only
                                                                    // asks for consent. The consent dialog performs the
                                                                    // actual request.
                                                                    geoConsentShown.value = true
                                                                } else {
                                                                    // geoBusy is set before the permission request and
                                                                    // fix, so the button shows the spinner
                                                                    // instead of the icon straight away. This block only
                                                                    // ever sets it to true.
                                                                    geoBusy.value = true
                                                                    activity.requestGeoPermissions(false)
                                                                    GeoRuntime.requestFix()
                                                                }
                                                            },
                                                            modifier = Modifier.size(48.dp).semantics { contentDescription = "Моё местоположение" },
                                                        ) {
                                                            if (geoBusy.value) {
                                                                CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                                                            } else {
                                                                HomeIcon("location")
                                                            }
                                                        }
                                                    }
                                                    val createButton: @Composable () -> Unit = {
                                                        FloatingActionButton(
                                                            onClick = {
                                                                if (activity.account.verified) {
                                                                    // The opening profile is recorded so that the
                                                                    // account-change effect can close the sheet if a
                                                                    // different profile signs in. Without a verified
                                                                    // account, the button opens the account screen
                                                                    // instead.
                                                                    profileId.value = activity.account.profile?.id
                                                                    quickCaptureShown.value = true
                                                                } else {
                                                                    activity.showAccount = true
                                                                }
                                                            },
                                                            modifier = Modifier.size(56.dp).semantics { contentDescription = "Быстро создать объект — фото и текущее место" },
                                                            shape = CircleShape,
                                                            containerColor = MaterialTheme.colorScheme.tertiary,
                                                            contentColor = MaterialTheme.colorScheme.onTertiary,
                                                        ) { Text("+") }
                                                    }
                                                    // Status cards appear only when there is something
                                                    // to show: a running geo recording, transmission or
                                                    // zones; a shown plot; collection scope; or an
                                                    // object list message.
                                                    val statusCards: @Composable () -> Unit = {
                                                        if (GeoRuntime.recording != null || GeoRuntime.transmission != null || GeoRuntime.zonesRunning) {
                                                            Surface(shape = MaterialTheme.shapes.small) {
                                                                Column(Modifier.padding(8.dp).widthIn(max = 270.dp)) {
                                                                    Text(GeoRuntime.status, style = MaterialTheme.typography.bodySmall)
                                                                    MapkTextButton(onClick = { activity.showGeo = true }) { Text("Открыть") }
                                                                }
                                                            }
                                                        }
                                                        if (activity.geo.plotTitle.isNotBlank()) {
                                                            Surface(shape = MaterialTheme.shapes.small) {
                                                                Column(Modifier.widthIn(max = 280.dp).padding(horizontal = 8.dp)) {
                                                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                                                        MapkTextButton(
                                                                            onClick = { plotExpanded.value = !plotExpanded.value },
                                                                            modifier = Modifier.weight(1f),
                                                                        ) {
                                                                            // Collapsed, the button shows the plot title on one
                                                                            // line with an ellipsis. Expanded, the button turns
                                                                            // into the collapse label and the full title appears
                                                                            // below.
                                                                            Text(
                                                                                if (plotExpanded.value) "Свернуть ▴" else activity.geo.plotTitle,
                                                                                maxLines = 1,
                                                                                overflow = TextOverflow.Ellipsis,
                                                                            )
                                                                        }
                                                                        MapkTextButton(onClick = { activity.geo.clearPlot() }) { Text("✕") }
                                                                    }
                                                                    if (plotExpanded.value) {
                                                                        Text(
                                                                            activity.geo.plotTitle,
                                                                            Modifier.padding(bottom = 8.dp),
                                                                            style = MaterialTheme.typography.bodySmall,
                                                                        )
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        if (activity.objects.scope == "collection") {
                                                            // In collection scope a card names the collection
                                                            // and offers a way back to the full-map scope.
                                                            Surface(shape = MaterialTheme.shapes.small) {
                                                                Column(Modifier.padding(8.dp).widthIn(max = 280.dp)) {
                                                                    Text(
                                                                        "Коллекция: " + activity.objects.collectionName,
                                                                        style = MaterialTheme.typography.bodySmall,
                                                                    )
                                                                    MapkTextButton(onClick = { activity.objects.chooseScope("map") }) { Text("Вся карта") }
                                                                }
                                                            }
                                                        }
                                                        activity.objects.listMessage?.let {
                                                            Surface(
                                                                shape = MaterialTheme.shapes.small,
                                                                color = MaterialTheme.colorScheme.errorContainer,
                                                            ) { Text(it, Modifier.padding(8.dp)) }
                                                        }
                                                    }
                                                    // The list button and the scope menu share
                                                    // scopeMenuExpanded, which ScopeMenuItems clears on
                                                    // selection.
                                                    val listButtons: @Composable () -> Unit = {
                                                        MapkTonalButton(onClick = { activity.objects.showList() }) { Text("Список") }
                                                        Box {
                                                            MapkButton(onClick = { scopeMenuExpanded.value = true }) { Text("Показывать") }
                                                            DropdownMenu(
                                                                expanded = scopeMenuExpanded.value,
                                                                onDismissRequest = { scopeMenuExpanded.value = false },
                                                            ) {
                                                                ScopeMenuItems(activity, currentScreen, scopeMenuExpanded)
                                                            }
                                                        }
                                                    }
                                                    // Below 180 dp of map height, all controls share a
                                                    // single bottom row that scrolls horizontally, with
                                                    // the status cards capped at 120 dp. Otherwise the
                                                    // zoom and location buttons stack at the bottom end
                                                    // and the status cards at the bottom start.
                                                    if (maxHeight < 180.dp) {
                                                        Row(
                                                            Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(8.dp),
                                                            Arrangement.spacedBy(8.dp),
                                                            Alignment.Bottom,
                                                        ) {
                                                            Row(
                                                                Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                                                                Arrangement.spacedBy(8.dp),
                                                                Alignment.CenterVertically,
                                                            ) {
                                                                mapButtons()
                                                                listButtons()
                                                                Column(
                                                                    Modifier.widthIn(max = 280.dp).heightIn(max = 120.dp)
                                                                        .verticalScroll(rememberScrollState()),
                                                                ) {
                                                                    statusCards()
                                                                }
                                                            }
                                                            createButton()
                                                        }
                                                    } else {
                                                        Column(
                                                            Modifier.align(Alignment.BottomEnd).padding(12.dp),
                                                            Arrangement.spacedBy(8.dp),
                                                            Alignment.CenterHorizontally,
                                                        ) {
                                                            // weight(1f, false) lets the button column shrink
                                                            // and scroll when space is short, while the create
                                                            // button below it stays fully visible.
                                                            Column(
                                                                Modifier.weight(1f, false).verticalScroll(rememberScrollState()),
                                                                Arrangement.spacedBy(8.dp),
                                                            ) {
                                                                mapButtons()
                                                            }
                                                            createButton()
                                                        }
                                                        // The end padding of 86 dp keeps the status cards
                                                        // and list buttons clear of the right-hand column of
                                                        // map buttons.
                                                        Column(
                                                            Modifier.align(Alignment.BottomStart)
                                                                .padding(start = 12.dp, end = 86.dp, bottom = 12.dp)
                                                                .verticalScroll(rememberScrollState()),
                                                            Arrangement.spacedBy(6.dp),
                                                        ) {
                                                            statusCards()
                                                            MapkActions {
                                                                listButtons()
                                                            }
                                                        }
                                                    }
                                                }
                                                // The attribution bar replaces MapLibre's own
                                                // overlays, which are disabled on the map. Its links
                                                // go through openLink.
                                                Surface(
                                                    Modifier.fillMaxWidth(),
                                                    color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f),
                                                ) {
                                                    Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.Center, Alignment.Top) {
                                                        MapkTextButton(
                                                            onClick = { activity.openLink("https://www.openstreetmap.org/copyright") },
                                                            contentPadding = PaddingValues(8 .dp),
                                                            content = { Text("© OpenStreetMap") })
                                                        MapkTextButton(
                                                            onClick = { activity.openLink("https://openmaptiles.org/") },
                                                            contentPadding = PaddingValues(8 .dp),
                                                            content = { Text("© OpenMapTiles") })
                                                        MapkTextButton(
                                                            onClick = { activity.showAbout = true },
                                                            contentPadding = PaddingValues(8 .dp),
                                                            content = { Text("О приложении") })
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // The "mine" page starts the object list in the matching
                                    // scope, opens collections, or opens the geo screens on the
                                    // tracks section.
                                    if (currentScreen.value == "mine") {
                                        HomePage("Моё", false) {
                                            HomeAction("Мои объекты", "Созданные вами места и другие объекты", "pin") {
                                                activity.apply {
                                                    objects.chooseScope("mine")
                                                    objects.showList()
                                                }
                                            }
                                            HomeAction("Коллекции", "Подборки объектов и совместные коллекции", "collection") {
                                                activity.collections.show()
                                            }
                                            HomeAction(
                                                "Сохранённые маршруты",
                                                "Открыть маршрут и начать движение",
                                                "route",
                                            ) {
                                                activity.apply { objects.chooseScope("routes"); objects.showList() }
                                            }
                                            HomeAction(
                                                "Мои пути",
                                                "Записи движения на этом телефоне",
                                                "tracks",
                                            ) {
                                                activity.apply { geo.section = "tracks"; showGeo = true }
                                            }
                                        }
                                    }
                                    if (currentScreen.value == "profile") {
                                        HomePage("Профиль", true) {
                                            // The version and build here must match the about
                                            // dialog. Both strings are written out by hand.
                                            Text("Mapk · 0.18.0 (29)", style = MaterialTheme.typography.bodySmall)
                                            // The label switches to sign-in when the account isn't
                                            // verified. Either way the account screen opens and
                                            // the account is refreshed.
                                            HomeAction(
                                                if (activity.account.verified) "Аккаунт" else "Войти",
                                                "Пароль, сеансы и управление учётной записью",
                                                "profile",
                                            ) { activity.apply { showAccount = true; account.refresh() } }
                                            HomeAction(
                                                "Выбрать город",
                                                "Перейти к городу или увидеть весь регион",
                                                "city",
                                            ) { showCityPicker.value = true }
                                            HomeAction(
                                                "Группы",
                                                "Участники, совместная работа и доступ",
                                                "groups",
                                            ) { activity.groups.show() }
                                            HomeAction(
                                                "Геолокация",
                                                "Моя позиция, доступные люди, разрешения и передачи",
                                                "location",
                                            ) { activity.showGeo = true }
                                            HomeAction(
                                                "О приложении",
                                                "Карта, лицензии и диагностика",
                                                "info",
                                            ) { activity.showAbout = true }
                                        }
                                    }
                                    // The calendar gets the camera centre, or the fixed default
                                    // when the map or its target is missing. Showing a location
                                    // returns to the map before zooming to 16, and both object
                                    // callbacks open the object without a collection.
                                    RetainedSection(currentScreen.value == "calendar") {
                                        CalendarScreen(
                                            activity.calendar,
                                            { activity.showAccount = true },
                                            activity.map?.cameraPosition?.target?.let { it.latitude to it.longitude }
                                                ?: (59.9391 to 30.3158),
                                            { lat, lon ->
                                                activity.apply {
                                                    currentScreen.value = "map"
                                                    map?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lon), 16.0))
                                                }
                                            },
                                            { activity.objects.open(it, null) },
                                            { activity.objects.open(it, null) },
                                            true,
                                        )
                                    }
                                },
                            ) {
                                // The trip panels take the height computed above in both stacked
                                // and side-by-side layouts.
                                MapkaPanels(activity, tripHeight, currentScreen)
                            }
                        }
                        // Home navigation is hidden while route navigation runs on the map
                        // section; on other sections it stays visible.
                        if (!(activity.routing.navigationRunning && currentScreen.value == "map")) {
                            HomeNavigation(currentScreen.value) {
                                onHomeScreenSelected(focusManager, keyboardController, activity, currentScreen, it)
                            }
                        }
                    }
                    // Confirming sets the "own" flag and then performs the same steps as the
                    // location button once allowed: the spinner, a location permission request and
                    // a fix request.
                    if (geoConsentShown.value) {
                        AlertDialog(
                            onDismissRequest = { geoConsentShown.value = false },
                            confirmButton = {
                                MapkTextButton(onClick = {
                                    geoConsentShown.value = false
                                    GeoRuntime.setFlag("own", true)
                                    geoBusy.value = true
                                    activity.requestGeoPermissions(false)
                                    GeoRuntime.requestFix()
                                }) { Text("Разрешить") }
                            },
                            dismissButton = {
                                MapkTextButton(onClick = { geoConsentShown.value = false }) { Text("Отмена") }
                            },
                            title = { Text("Геолокация") },
                            text = { Text("Показать ваше местоположение на карте?") },
                        )
                    }
                    // The sheet renders only for a verified account, and it is keyed by profile id
                    // so that a profile change discards its state. Finishing the capture returns
                    // to the map and starts object creation at the chosen point.
                    if (quickCaptureShown.value && activity.account.verified) {
                        key(activity.account.profile?.id) {
                            QuickCapture(
                                activity.account.profile!!.id,
                                activity.map?.cameraPosition?.target?.let { it.latitude to it.longitude }
                                    ?: (59.9391 to 30.3158),
                                { quickCaptureShown.value = false },
                            ) { id, point, notice, flag ->
                                quickCaptureShown.value = false
                                currentScreen.value = "map"
                                activity.objects.beginCreate(point.first, point.second, id, notice, flag)
                            }
                        }
                    }
                    // Each place flies to its own position and zoom. "Весь регион" fits the
                    // catalog bounds with 24 px padding. Both return to the map section, and
                    // without a catalog they only close the dialog.
                    if (showCityPicker.value) {
                        AlertDialog(
                            onDismissRequest = { showCityPicker.value = false },
                            confirmButton = {
                                MapkTextButton(onClick = { showCityPicker.value = false }) { Text("Закрыть") }
                            },
                            title = { Text("Выбрать город") },
                            text = {
                                Column(Modifier.verticalScroll(rememberScrollState())) {
                                    activity.catalog?.places?.forEach { place ->
                                        MapkTextButton(
                                            onClick = {
                                                activity.map?.animateCamera(CameraUpdateFactory.newLatLngZoom(place.position, place.zoom))
                                                showCityPicker.value = false
                                                currentScreen.value = "map"
                                            },
                                            modifier = Modifier.fillMaxWidth(),
                                        ) { Text(place.label) }
                                    }
                                    MapkTextButton(onClick = {
                                        activity.catalog?.let { catalog ->
                                            activity.map?.animateCamera(CameraUpdateFactory.newLatLngBounds(catalog.bounds, 24))
                                        }
                                        showCityPicker.value = false
                                        currentScreen.value = "map"
                                    }) { Text("Весь регион") }
                                }
                            },
                        )
                    }
                    // The group screens call back to sign in, or to show a group's objects on the
                    // map.
                    GroupScreens(activity.groups, activity.account.verified, { activity.showAccount = true }) {
                        activity.objects.showGroup(it)
                    }
                    // Opening an object from a collection passes the collection id. Showing a
                    // collection on the map switches to the map section, and a trip request goes
                    // to collectionTrip.
                    CollectionScreens(
                        activity.collections,
                        activity.account.verified,
                        { activity.showAccount = true },
                        { cid, oid -> activity.objects.open(oid, cid) },
                        { id, name ->
                            currentScreen.value = "map"
                            activity.objects.showCollection(id, name)
                        },
                    ) { activity.collectionTrip.open(it) }
                    // The trip screen is told whether routing is already active. Starting a route
                    // from it switches to the map and seeds routing from the trip's points.
                    CollectionTripScreen(activity.collectionTrip, activity.routing.active) { points, flag ->
                        currentScreen.value = "map"
                        activity.routing.fromCollection(points, flag)
                    }
                    ObjectScreens(
                        activity.objects,
                        activity.account.verified,
                        {
                            // The calendar screen is selected before the calendar opens the
                            // object, so the result is shown on the visible screen. The
                            // related-items callback below does the same.
                            currentScreen.value = "calendar"
                            activity.calendar.open(it)
                        },
                        {
                            currentScreen.value = "calendar"
                            activity.calendar.openRelated(it)
                        },
                        { activity.showAccount = true },
                        { id ->
                            activity.objects.close()
                            activity.collections.pick(id)
                        },
                        { lat, lon ->
                            currentScreen.value = "map"
                            activity.map?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lon), 16.0))
                        },
                        {
                            currentScreen.value = "map"
                            activity.routing.destination(it)
                        },
                        {
                            currentScreen.value = "map"
                            activity.routing.addStop(it)
                        },
                        {
                            // Starting reachability from an object first cancels any routing pick
                            // and collapses the routing panel, keeping the two exclusive.
                            currentScreen.value = "map"
                            activity.routing.cancelPick()
                            activity.routing.expanded = false
                            activity.reach.fromObject(it)
                        },
                    ) { obj, name ->
                        currentScreen.value = "map"
                        activity.routing.openSaved(obj, name)
                    }
                    // Latitude is clamped to ±85 before the camera moves, matching the range used
                    // elsewhere. Creating an object is skipped when either coordinate is missing.
                    if (activity.showGeo) {
                        GeoScreens(
                            activity.geo,
                            activity.routing,
                            { activity.showGeo = false },
                            { activity.requestGeoPermissions(it) },
                            { lat, lon ->
                                currentScreen.value = "map"
                                activity.map?.animateCamera(
                                    CameraUpdateFactory.newLatLngZoom(LatLng(lat.coerceIn(-85.0, 85.0), lon), 16.0)
                                )
                            },
                            { lat, lon -> if (lat != null && lon != null) activity.objects.beginCreate(lat, lon) },
                            { activity.objects.open(it, null) },
                        ) {
                            // The trailing provider reads the camera centre each time it is
                            // called, falling back to the fixed default coordinates.
                            activity.map?.cameraPosition?.target?.let { it.latitude to it.longitude }
                                ?: (59.9391 to 30.3158)
                        }
                    }
                    // The account screen's extra action opens an administration page through
                    // openLink.
                    if (activity.showAccount) {
                        AccountScreen(activity.account, { activity.showAccount = false }) {
                            activity.openLink("https://app.example/admin/")
                        }
                    }
                    if (activity.showAbout) {
                        AlertDialog(
                            onDismissRequest = { activity.showAbout = false },
                            confirmButton = {
                                MapkTextButton(onClick = { activity.showAbout = false }) { Text("Закрыть") }
                            },
                            title = { Text("О приложении") },
                            text = {
                                Column(
                                    Modifier.verticalScroll(rememberScrollState()),
                                    verticalArrangement = Arrangement.spacedBy(12.dp),
                                ) {
                                    // The about dialog reads the bundled NOTICE asset
                                    // synchronously on click. The OSM data date and map version
                                    // appear only once a catalog has loaded.
                                    Text("Версия 0.18.0 · сборка 29")
                                    Text("Собственная карта Петербурга, Москвы, областей и территории между ними. Для загрузки нужен интернет.")
                                    activity.catalog?.let { catalog ->
                                        Text("Данные OSM: " + catalog.dataDate + "\nКарта: " + catalog.version)
                                    }
                                    Text("Картография: MapLibre Native. Данные: © участники OpenStreetMap (ODbL). Схема и стиль: © OpenMapTiles (BSD / CC BY). Интерфейс и логотип: Raleway (SIL OFL 1.1). Подписи карты: Noto Sans (OFL).")
                                    MapkTextButton(onClick = {
                                        activity.licenseText = activity.assets.open("licenses/NOTICE.txt")
                                            .bufferedReader().use { it.readText() }
                                    }) { Text("Лицензии") }
                                    MapkTextButton(onClick = { activity.openLink("https://app.example") }) { Text("Сайт") }
                                    MapkTextButton(onClick = {
                                        activity.diagnosticText = LocalDiagnostics.read(activity)
                                    }) { Text("Диагностика") }
                                }
                            },
                        )
                    }
                    // Copying puts the report on the clipboard and closes the dialog; clearing
                    // wipes the stored diagnostics and closes it too.
                    activity.diagnosticText?.let { diagnosticText ->
                        AlertDialog(
                            onDismissRequest = { activity.diagnosticText = null },
                            confirmButton = {
                                MapkTextButton(onClick = {
                                    activity.getSystemService(ClipboardManager::class.java)
                                        .setPrimaryClip(ClipData.newPlainText("Mapk: отчёт о сбое", diagnosticText))
                                    activity.diagnosticText = null
                                }) { Text("Скопировать") }
                            },
                            dismissButton = {
                                MapkTextButton(onClick = { activity.diagnosticText = null }) { Text("Закрыть") }
                            },
                            title = { Text("Отчёт о сбое") },
                            text = {
                                Column(Modifier.verticalScroll(rememberScrollState())) {
                                    Text("Хранится только на телефоне, автоматически не отправляется. Содержит версию и техническое место ошибки; без координат и текста исключений.")
                                    Text(diagnosticText, style = MaterialTheme.typography.bodySmall)
                                    MapkTextButton(onClick = {
                                        LocalDiagnostics.clear(activity)
                                        activity.diagnosticText = null
                                    }) { Text("Очистить") }
                                }
                            },
                        )
                    }
                    // The license dialog also shows the fallback text from openLink, because it
                    // only displays whatever string licenseText holds.
                    activity.licenseText?.let { licenseText ->
                        AlertDialog(
                            onDismissRequest = { activity.licenseText = null },
                            confirmButton = {
                                MapkTextButton(onClick = { activity.licenseText = null }) { Text("Закрыть") }
                            },
                            title = { Text("Лицензии") },
                            text = {
                                Text(
                                    licenseText,
                                    Modifier.verticalScroll(rememberScrollState()),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            },
                        )
                    }
    }

    // Items of the "Показывать" menu: the scopes of the objects shown on the map and in the list.
    @Composable
    private fun ColumnScope.ScopeMenuItems(
        activity: MainActivity,
        currentScreen: MutableState<String>,
        expanded: MutableState<Boolean>,
    ) {
        // Each scope returns to the map section before objects switches its scope, so the result
        // is visible.
        listOf("map" to "Вся карта", "mine" to "Мои объекты", "routes" to "Сохранённые маршруты").forEach { (scope, label) ->
            DropdownMenuItem(
                text = { Text(label) },
                onClick = {
                    expanded.value = false
                    currentScreen.value = "map"
                    activity.objects.chooseScope(scope)
                },
            )
        }
    }

    // Switches the home section after clearing focus and the keyboard; the calendar tab opens
    // the calendar unless it is open already.
    private fun onHomeScreenSelected(
        focusManager: FocusManager,
        keyboardController: SoftwareKeyboardController?,
        activity: MainActivity,
        currentScreen: MutableState<String>,
        section: String,
    ) {
        focusManager.clearFocus()
        keyboardController?.hide()
        currentScreen.value = section
        // A calendar that is already open keeps its current state instead of being reopened.
        if (section == "calendar" && !activity.calendar.opened) activity.calendar.open()
    }

    // Items of the map screen's dropdown menu.
    @Composable
    private fun ColumnScope.dropdownMenuItems(
        selectedState: MutableState<String>,
        showDropdownState: MutableState<Boolean>
    ) {
        // When the camera has no target, nothing is created and the menu just closes.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.mark_point)) },
            onClick = {
                showDropdownState.value = false
                // Start a new object at the current camera centre.
                map?.cameraPosition?.target?.let { t ->
                    objects.beginCreate(t.latitude, t.longitude)
                }
            }
        )
        // Disabled while the calendar is busy. A verified account starts creating an event
        // directly; otherwise the calendar opens and the account screen is shown over it.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.calendar)) },
            onClick = {
                showDropdownState.value = false
                selectedState.value = "calendar"
                if (account.verified) calendar.startCreate()
                else {
                    calendar.open()
                    showAccount = true
                }
            },
            enabled = !calendar.busy
        )
    }

    // Map tab content: reachability and routing panels plus the load status bar.
    @Composable
    private fun MapkaPanels(
        activity: MainActivity,
        panelLimit: Dp,
        selectedTab: MutableState<String>,
    ) {
        // The trip panels and the status bar exist only on the map section.
        if (selectedTab.value != "map") {
            return
        }

        // The callbacks are remembered with the activity as key, so the panel receives the same
        // lambda instances across recompositions. Choosing reachability cancels a routing pick and
        // collapses routing, keeping the two exclusive.
        ReachabilityPanel(
            reach,
            panelLimit,
            routing.active,
            remember(this) {
                {
                    routing.cancelPick()
                    routing.expanded = false
                    reach.choose()
                }
            },
            remember(this) {
                {
                    showReachOverview()
                }
            },
            remember(this) {
                { id ->
                    objects.open(id, null)
                    Unit
                }
            },
            remember(this) {
                { a, b, mode, options ->
                    routing.fromReachability(a, b, mode, options)
                }
            },
        )
        // The routing panel's permission callback passes its flag straight through as
        // requestGeoPermissions' notifications argument. Showing a point turns off navigation
        // follow before zooming to 16.
        RoutingPanel(
            routing,
            panelLimit,
            remember(this) {
                { enableFollow ->
                    requestGeoPermissions(enableFollow)
                }
            },
            remember(this) {
                {
                    showRouteOverview()
                }
            },
            remember(this) {
                { latitude, longitude ->
                    routing.navigationFollow = false
                    map?.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 16.0),
                    )
                    Unit
                }
            },
            remember(this) {
                { id ->
                    objects.open(id, null)
                    Unit
                }
            },
        )

        // The status bar is shown in every state except READY. It uses the error colors for ERROR,
        // shows a spinner only while LOADING, and offers a reload for ERROR and PARTIAL.
        if (state != LoadState.READY) {
            Surface(
                color = when (state) {
                    LoadState.ERROR -> MaterialTheme.colorScheme.errorContainer
                    else -> MaterialTheme.colorScheme.secondaryContainer
                },
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (state == LoadState.LOADING) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                        )
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            status,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        if (state == LoadState.READY) {
                            catalog?.let { loadedCatalog ->
                                Text(
                                    "Данные OSM: ${loadedCatalog.dataDate}",
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    }
                    if (state == LoadState.ERROR || state == LoadState.PARTIAL) {
                        MapkTextButton(
                            remember(this@MainActivity) {
                                {
                                    reload()
                                }
                            },
                        ) { Text("Загрузить заново") }
                    }
                }
            }
        }
    }

    /**
     * onStop removes the timeout, so starting again re-arms it if the load is still in progress.
     */
    override fun onStart() { super.onStart(); mapView.onStart(); if (state == LoadState.LOADING) armTimeout() }

    // Внешние действия: открыть календарь, настройки гео или навигацию по маршруту
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this one rather than the launch intent.
        setIntent(intent)
        // noticeTaps is bumped so the calendar section comes forward even when the calendar was
        // already open.
        if (intent.action == "CALENDAR_NOTICES") { calendar.open(); noticeTaps++ }
        if (intent.action == "GEO_SETTINGS") showGeo = true
        if (intent.action == "ROUTE_NAV") routing.open()
    }


    /**
     * Returning to the foreground marks the screen visible, resumes live geo, and refreshes the
     * account and the object, group and collection data.
     */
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
        // The camera is saved before the map view pauses, so the last position survives even
        // without another camera idle.
        saveCamera()
        mapView.onPause()
        super.onPause()
    }

    /**
     * Visibility is turned off for the live, reachability, trip and routing updates and for
     * GeoRuntime, so the loops keyed on screenVisible stop.
     */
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
        // Every pending main-handler message is dropped and the load job is cancelled. map is
        // cleared before the view is destroyed, so later callbacks find no map and return.
        main.removeCallbacksAndMessages(null)
        loadJob?.cancel()
        map = null
        mapView.onDestroy()
        super.onDestroy()
    }
}
