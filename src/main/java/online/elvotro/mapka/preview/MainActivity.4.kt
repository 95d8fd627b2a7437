package online.elvotro.mapka.preview

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import kotlinx.coroutines.delay
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

class MainActivity : ComponentActivity() {
    private var map: MapLibreMap? = null
    private val reachLayers = ReachabilityMapLayers()
    private val routeLayers = RoutingMapLayers()

    @Composable
    private fun MapkaScreen() {
        val focusManager = LocalFocusManager.current
        val keyboard = LocalSoftwareKeyboardController.current
        var drawerOpen by remember { mutableStateOf(false) }
        // Section and the quick-capture flags survive recreation through rememberSaveable; the
        // drawer, the panels and fixVisible reset to closed.
        var section by rememberSaveable { mutableStateOf("map") }
        var layerPanelOpen by remember { mutableStateOf(false) }
        var quickCaptureSeen by rememberSaveable { mutableStateOf(false) }
        var quickCaptureUserId by rememberSaveable { mutableStateOf<String?>(null) }
        var fixVisible by remember { mutableStateOf(false) }
        var plotSheetOpen by remember { mutableStateOf(false) }
        // Back returns to the map section first; only on the map section does back fall through to
        // the default handling.
        BackHandler(enabled = section != "map") { section = "map" }
        LaunchedEffect(calendar.opened) { if (calendar.opened) section = "calendar" }
        LaunchedEffect(fixVisible, GeoRuntime.fix, GeoRuntime.clock) {
            if (GeoRuntime.follow && GeoRuntime.fix?.fresh() == true)
                map?.animateCamera(CameraUpdateFactory.newLatLng(LatLng(GeoRuntime.fix!!.latitude, GeoRuntime.fix!!.longitude)))
        }
        LaunchedEffect(fixVisible) {
        }
        var sheetOpen by remember { mutableStateOf(false) }
        // Keyed on the plot title, so a new plot starts with its sheet closed.
        val routePlotSheetState = remember(geo.plotTitle) { mutableStateOf(false) }
        // Changes whenever the signed-in account or its access generation changes.
        val dataReady = if (account.verified) account.profile?.id + ":" + account.accessGeneration else "guest"
        // Unlike dataReady, this key ignores verification and the access generation, so GeoRuntime
        // rebinds only when the saved account changes.
        val geoReady = if (account.hasSavedAccount) account.profile?.id ?: "guest" else "guest"
        LaunchedEffect(dataReady) {
            // The quick-capture prompt is shown again for a different verified user or while
            // signed out.
            if (account.verified && quickCaptureUserId != account.profile?.id)
                quickCaptureSeen = false
            if (!account.verified) quickCaptureSeen = false
            calendar.bind(account)
            CalendarNotifications.accountChanged(applicationContext)
            // Every store is bound with the same dataReady key, so all of them switch accounts
            // together.
            objects.bind(account, dataReady); groups.bind(account, dataReady); collections.bind(account, dataReady)
            collectionTrip.bind(account, dataReady); geo.bind(account, dataReady); routing.bind(account, dataReady)
            reach.bind(account, dataReady)
        }
        LaunchedEffect(geoReady) { GeoRuntime.bind(account, geoReady) }
        // The checks run before the first delay, so they fire at once on start and again every 15
        // s while the screen is visible.
        LaunchedEffect(GeoRuntime.screenVisible, dataReady) {
            while (GeoRuntime.screenVisible) {
                objects.revalidateRoutes(); collections.revalidateRoutes(); geo.expireRouteResults(); calendar.revalidate(); delay(15_000L)
            }
        }
        // Visibility is reported on every restart; polling stops once the trip id is null.
        LaunchedEffect(GeoRuntime.screenVisible, collectionTrip.id) {
            collectionTrip.visibility(GeoRuntime.screenVisible)
            while (GeoRuntime.screenVisible && collectionTrip.id != null) {
                // Here the delay comes first, so the first refresh lands 15 s after start.
                delay(15_000L)
                collectionTrip.refresh()
            }
        }
        LaunchedEffect(collections.detail, collections.panel) { objects.refresh() }
        LaunchedEffect(groups.group) { objects.refresh() }
        // Dividing by 10_000 makes the clock key change only once per 10 000 units, e.g. 12_345
        // and 19_999 both give 1, so markers redraw on that step rather than on every tick.
        LaunchedEffect(GeoRuntime.fix, GeoRuntime.flags, routing.navigationRunning, geo.plotted, geo.plotIsTrack, geo.livePeople, objectStyleGeneration, GeoRuntime.clock / 10_000L) { updateGeoMarkers() }
        LaunchedEffect(routing.navigationProgress, routing.navigationFollow) {
            routing.navigationProgress?.takeIf {
                // Progress is not followed while off route.
                routing.navigationRunning && routing.navigationFollow && !it.offRoute
            }?.let {
                map?.animateCamera(CameraUpdateFactory.newLatLng(LatLng(it.latitude, it.longitude)))
            }
        }
        LaunchedEffect(GeoRuntime.fix, GeoRuntime.follow) {
            if (GeoRuntime.follow && GeoRuntime.fix?.fresh() == true)
                GeoRuntime.fix?.let {
                    map?.animateCamera(CameraUpdateFactory.newLatLng(LatLng(it.latitude, it.longitude)))
                }
        }
        LaunchedEffect(GeoRuntime.screenVisible, geo.plotTitle) {
            while (GeoRuntime.screenVisible && geo.plotTitle.isNotBlank()) {
                delay(15_000L)
                geo.refreshPlot()
            }
        }
        LaunchedEffect(objects.rows, objectStyleGeneration) { updateObjectMarkers() }
        LaunchedEffect(routing.result, routing.from, routing.to, routing.via, routing.checking, routing.suspended, objectStyleGeneration) {
            map?.style?.let { routeLayers.update(it, routing) }
        }
        LaunchedEffect(GeoRuntime.screenVisible) {
            routing.visibility(GeoRuntime.screenVisible)
            geo.liveVisibility(GeoRuntime.screenVisible)
        }
        // Fast one-second tick for permission, object and live-people checks.
        LaunchedEffect(GeoRuntime.screenVisible, dataReady) {
            while (GeoRuntime.screenVisible) {
                routing.checkGpsPermission()
                objects.tick()
                geo.tickLivePeople()
                delay(1_000L)
            }
        }
        // Route endpoint and version keys restart the loop, so access is checked at once after any
        // route change.
        LaunchedEffect(GeoRuntime.screenVisible, routing.from, routing.to, routing.via, routing.changeVersion) {
            while (GeoRuntime.screenVisible) {
                routing.verifyAccess()
                delay(15_000L)
            }
        }
        LaunchedEffect(routing.result) {
            if (routing.result != null) {
                // Follow is turned off first, so the follow effect does not pull the camera away
                // from the route overview.
                GeoRuntime.changeFollow(false)
                if (!routing.navigationRunning) { showRouteOverview() }
            }
        }
        LaunchedEffect(reach.page, reach.rows, reach.origin, reach.active, reach.busy, reach.checking, reach.suspended, objectStyleGeneration) {
            map?.style?.let { reachLayers.update(it, reach) }
        }
        LaunchedEffect(GeoRuntime.screenVisible) {
            reach.visibility(GeoRuntime.screenVisible)
        }
        LaunchedEffect(GeoRuntime.screenVisible, dataReady) {
            while (GeoRuntime.screenVisible) {
                delay(15_000L)
                reach.verify()
            }
        }
        // Starting a routing pick cancels any reachability pick and collapses its panel.
        LaunchedEffect(routing.picking) {
            if (routing.picking != null) {
                reach.cancelPick()
                reach.setExpanded(false)
            }
        }
        LaunchedEffect(reach.page, reach.busy) {
            // The overview is shown again when busy changes, so it also fits the final rows.
            if (reach.page != null) showReachOverview()
        }
        MapkTheme {
            Surface(Modifier.fillMaxSize()) {
                BoxWithConstraints {
                    Box(Modifier.fillMaxSize()) {
                        Text(
                            stringResource(R.string.map),
                            Modifier.fillMaxSize(),
                            textAlign = TextAlign.Center
                        )
                        Box(Modifier.padding(10.dp).align(Alignment.TopStart)) { PlaceSearch(map) }
                        Box(Modifier.align(Alignment.BottomStart).offset(10.dp, 8.dp)) { OsmAttribution(map) }
                        Box(
                            Modifier
                                .align(Alignment.TopEnd)
                                .padding(end = 8.dp, top = 86.dp, bottom = 16.dp)
                        ) { MapControls(map, fixVisible, onMenu = { drawerOpen = true }) }
                        Box(
                            Modifier
                                .align(Alignment.BottomEnd)
                                .padding(end = 16.dp, bottom = if (geo.plotTitle.isEmpty()) 16.dp else 88.dp)
                        ) { online.elvotro.mapka.map.FabColumn(map) }
                        val tripLine = trip.liveLine(reach.checking || routing.checking || collectionTrip.checking || geo.checking)
                        if (geo.plotTitle.isNotEmpty()) {
                            RoutePlotWidget(
                                open = { routePlotSheetState.value = true },
                                onClear = { geo.clearPlot() },
                                modifier = Modifier
                                    .align(Alignment.BottomCenter)
                                    .widthIn(max = 520.dp)
                                    .padding(bottom = 8.dp)
                            )
                        } else if ((account.hasSavedAccount || trip.entries.isNotEmpty()) && tripLine.isNotEmpty()) {
                            TripMiniMapWidget(
                                label = tripLine,
                                title = trip.selectedTitle,
                                busy = trip.busy,
                                onPrevious = { trip.change(-1) { objects.refresh(focus = true) } },
                                onRefresh = { trip.refresh() },
                                onNext = { trip.change(1) { objects.refresh(focus = true) } },
                                modifier = Modifier
                                    .align(Alignment.BottomCenter)
                                    .widthIn(max = 560.dp)
                                    .padding(bottom = 8.dp)
                            )
                        }
                        if (layerPanelOpen) Box(Modifier.align(Alignment.TopEnd).padding(8.dp, 0.dp)) {
                            LayerTogglePanel(
                                { layer -> applyRasterLayerVisibility(layer, layer !in appSettings.hiddenRasterLayerIds); appSettings.save(this@MainActivity); layerPanelOpen = false },
                                Modifier.width(min(340.dp, maxWidth - 16.dp)).heightIn(max = 520.dp)
                            )
                        }
                        // && binds tighter than ||, so the overlay shows while active, or when
                        // idle with a page.
                        if (reach.active || !reach.busy && reach.page != null) ReachabilityOverlay(reach)
                        if (routing.active || routing.status.isNotBlank() || routing.result != null && !routing.busy) RoutingOverlay(routing)
                        // `!= false` treats a missing profile id as owned, so the row still shows
                        // without a profile.
                        if (reach.active && account.profile?.id?.let { reach.entityOwned(it) } != false || reach.picking != null && account.profile?.id?.let { routing.entityOwned(it) } != false) ObjectRow(objects)
                        if (sheetOpen) SheetOpenTrigger()
                    }
                }
            }
        }
    }
}
