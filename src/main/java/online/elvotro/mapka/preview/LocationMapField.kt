/*
 * Shows a map field for a form: a small static preview of the given coordinates, and a full-screen
 * dialog in which the user pans or taps a map to pick new coordinates. The map catalog is loaded
 * off the main thread, and until it arrives a progress bar or a retry button is shown. Both the
 * preview and the picker use LocationMap, which can recreate its LocationMapInstance. Each
 * instance drives a MapLibre MapView from the host lifecycle and feeds camera and render events
 * into a LocationSelection. New coordinates reach the form's changed callback only when the user
 * confirms a point that the selection has reported.
 */
package online.elvotro.mapka.preview

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.tile.TileOperation
import java.util.concurrent.CancellationException

/**
 * Never writes latitude or longitude itself. A confirmed pick goes out through changed, and the
 * caller must pass the new values back in, which rebuilds the preview.
 */
@Composable
fun LocationMapField(
    latitude: Double,
    longitude: Double,
    enabled: Boolean,
    changed: (Double, Double) -> Unit
) {
    // Stays null until a load succeeds. A failed load leaves it null, so the loading card stays up
    // with the error text.
    var catalog by remember { mutableStateOf<MapCatalog?>(null) }
    var catalogError by remember { mutableStateOf(false) }
    // Incremented by the retry button. Because it is the LaunchedEffect key, each increment starts
    // a new load.
    var retry by remember { mutableIntStateOf(0) }
    // While true the preview map is removed from composition and the picker dialog is shown
    // instead.
    var picking by remember { mutableStateOf(false) }
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = LocalFocusManager.current
    val location = SelectedLocation(latitude, longitude)

    // Clears the error first so that the card switches back to the progress bar during a retry.
    LaunchedEffect(retry) {
        catalogError = false
        try {
            catalog = withContext(Dispatchers.IO) { loadLocationMapCatalog() }
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            catalogError = true
        }
    }

    Text("Место на карте", style = MaterialTheme.typography.titleMedium)
    Text(
        "Нажмите на карту, чтобы уточнить положение метки.",
        style = MaterialTheme.typography.bodySmall
    )

    // Copied to a local val so that the smart cast to non-null holds inside the branches; a
    // delegated var cannot be smart cast.
    val readyCatalog = catalog
    if (readyCatalog == null) {
        MapkCard(Modifier.fillMaxWidth()) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    if (catalogError) {
                        "Не удалось загрузить карту. Сохранённое положение не изменено."
                    } else {
                        "Загружаем карту места…"
                    }
                )
                if (catalogError) {
                    MapkTextButton({ retry += 1 }, enabled = enabled) { Text("Повторить") }
                } else {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
        }
    } else {
        if (!picking) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(208.dp)
            ) {
                // LocationMap remembers only its first location. Keying on the coordinates
                // disposes and recreates the preview map, so it shows new coordinates after a
                // pick.
                key(latitude, longitude) {
                    LocationMap(
                        catalog = readyCatalog,
                        location = location,
                        interactive = false,
                        modifier = Modifier.fillMaxSize()
                    )
                }
                // The preview map has its gestures disabled. This transparent box on top of it
                // takes the click and gives the whole preview a single button role and
                // description.
                Box(
                    Modifier
                        .matchParentSize()
                        .clickable(
                            enabled = enabled,
                            onClickLabel = "Уточнить положение на карте",
                            role = Role.Button,
                            onClick = {
                                choose(keyboard, focus) { picking = true }
                            }
                        )
                        .semantics {
                            contentDescription =
                                "Карта выбранного места. Открыть уточнение положения"
                        }
                )
            }
            LocationAttribution()
        }
        // A second way to open the picker. It is shown whether or not the picker is open, and it
        // is disabled together with the field.
        MapkOutlinedButton(
            onClick = { choose(keyboard, focus) { picking = true } },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled
        ) { Text("Уточнить место на карте") }
        if (picking) {
            // selected forwards the pick to the caller and closes the dialog, while close only
            // closes it and leaves the coordinates untouched.
            LocationPicker(
                catalog = readyCatalog,
                location = location,
                close = { picking = false },
                selected = {
                    changed(it.latitude, it.longitude)
                    picking = false
                }
            )
        }
    }
}

/**
 * Hides the soft keyboard and clears focus before opening, so a form text field does not keep the
 * keyboard over the dialog. clearFocus is not forced, so a target that captures focus may keep it.
 */
private fun choose(
    keyboard: SoftwareKeyboardController?,
    focus: FocusManager,
    open: () -> Unit
) {
    keyboard?.hide()
    focus.clearFocus(force = false)
    open()
}

@Composable
private fun LocationPicker(
    catalog: MapCatalog,
    location: SelectedLocation,
    close: () -> Unit,
    selected: (SelectedLocation) -> Unit
) {
    // Null until the map reports a point, and set back to null whenever the map reports nothing,
    // which keeps the confirm button disabled.
    var chosen by remember { mutableStateOf<SelectedLocation?>(null) }
    MapkDialog(
        close,
        DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        Surface(Modifier.fillMaxSize()) {
            // Keeps content clear of the system bars; the actions stay reachable
            // in a scrollable column.
            BoxWithConstraints(
                Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing)
            ) {
                // The map gets 55% of the available height but never less than 180dp. At 800dp
                // available it gets 440dp; at 300dp it would get 165dp and is raised to 180dp, and
                // the column scrolls to reach the buttons.
                val mapHeight = (maxHeight * 0.55f).coerceAtLeast(180.dp)
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top
                ) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "Уточнить место",
                            style = MaterialTheme.typography.titleLarge,
                            modifier = Modifier.weight(1f)
                        )
                        MapkTextButton({ close() }) { Text("Отмена") }
                    }
                    Text(
                        "Двигайте карту под меткой или нажмите на нужное место. Приблизьте карту для точного выбора.",
                        Modifier.padding(16.dp, 8.dp),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    LocationMap(
                        catalog = catalog,
                        location = location,
                        interactive = true,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(mapHeight),
                        onSelected = { chosen = it }
                    )
                    LocationAttribution()
                    // Passes on the last reported point. The enabled flag and the let both keep a
                    // null from being passed.
                    MapkButton(
                        onClick = { chosen?.let(selected) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp, 8.dp),
                        enabled = chosen != null
                    ) { Text("Использовать это место") }
                    Text(
                        "Положение применится к форме. Объект сохранится после нажатия кнопки сохранения в форме.",
                        Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

@Composable
private fun LocationAttribution() {
    // Map attribution is shown here because the map's own attribution is disabled.
    val handler = LocalUriHandler.current
    // Scrolls horizontally so that both credits stay on one line on a narrow screen.
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        MapkTextButton(
            onClick = { handler.openUri("https://www.openstreetmap.org/copyright") },
            contentPadding = PaddingValues(4.dp, 0.dp)
        ) { Text("© OpenStreetMap") }
        MapkTextButton(
            onClick = { handler.openUri("https://openmaptiles.org/") },
            contentPadding = PaddingValues(4.dp, 0.dp)
        ) { Text("OpenMapTiles") }
    }
}

/**
 * confirmed is seeded once from location and then ignores later values of location, which is why
 * the preview keys this call on the coordinates.
 */
@Composable
private fun LocationMap(
    catalog: MapCatalog,
    location: SelectedLocation,
    interactive: Boolean,
    modifier: Modifier,
    onSelected: (SelectedLocation?) -> Unit = {}
) {
    // Each increment changes the key below. This disposes the current instance, destroying its
    // MapView, and builds a new one with freshly remembered state.
    var revision by remember { mutableIntStateOf(0) }
    var confirmed by remember { mutableStateOf(location) }
    Box(modifier) {
        // Bumping the revision recreates the map instance at the last confirmed location.
        key(revision) {
            // onChange is called only by an instance's retry button, with that instance's current
            // point, so a retried map opens where the camera was left.
            LocationMapInstance(catalog, confirmed, interactive, onSelected) {
                confirmed = it
                revision += 1
            }
        }
    }
}

/**
 * Builds one MapView and one LocationSelection. Load, render and camera callbacks funnel into
 * publish or fail, which update the ready flags and the error text and report the point to
 * onNotify.
 */
@Composable
private fun LocationMapInstance(
    catalog: MapCatalog,
    location: SelectedLocation,
    interactive: Boolean,
    onNotify: (SelectedLocation?) -> Unit,
    onChange: (SelectedLocation) -> Unit
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The listeners are registered once on the MapView. Reading notify through this state lets
    // them use the latest onNotify even if the caller passes a new lambda.
    val notify by rememberUpdatedState(onNotify)
    // A location counts as inside only if it is valid and lies within the catalog bounds.
    val inside = location.valid && catalog.bounds.contains(
        LatLng(location.latitude, location.longitude)
    )
    // The picker's camera cannot leave the bounds, so an outside or invalid location starts it at
    // the catalog center. The preview keeps the location and shows an outside-area message
    // instead.
    val cameraStart = if (interactive && !inside) {
        SelectedLocation(catalog.center.latitude, catalog.center.longitude)
    } else {
        location
    }
    // Remembered once, with the start point and the catalog's south, west, north and east limits.
    // publish reads its canConfirm, confirm and point.
    val selection = remember {
        LocationSelection(
            cameraStart,
            catalog.bounds.latitudeSouth,
            catalog.bounds.longitudeWest,
            catalog.bounds.latitudeNorth,
            catalog.bounds.longitudeEast
        )
    }
    val mapView = remember {
        // textureMode renders the map into a TextureView. onCreate gets no saved state; the
        // position comes from cameraStart.
        MapView(context, MapLibreMapOptions.createFromAttributes(context).textureMode(true)).also {
            it.onCreate(null)
            it.contentDescription = if (interactive) {
                "Выбор места на карте. Переместите карту или нажмите на нужное место."
            } else {
                "Положение объекта на карте"
            }
        }
    }
    var map by remember { mutableStateOf<MapLibreMap?>(null) }
    // Set to false on dispose. Each listener checks it, so callbacks that arrive after dispose do
    // nothing.
    var active by remember { mutableStateOf(true) }
    var ready by remember { mutableStateOf(false) }
    // Latches to true the first time publish finds the map ready, and is never reset within this
    // instance. Once true it hides the loading overlay and stops the timeout from firing.
    var frameRendered by remember { mutableStateOf(false) }
    // True only between the MapView's onResume and onPause, as driven by sync.
    var surfaceVisible by remember { mutableStateOf(false) }
    // Holds the latest failure message. When non-null it shows the overlay, with a retry button in
    // the picker, and it suppresses the timeout.
    var issue by remember { mutableStateOf<String?>(null) }

    // Reports the current selection, or nothing while the map is not resumed.
    fun publish() {
        // Ready needs both the selection's own condition and a resumed map. While the map is
        // paused the caller receives null, even if the selection could confirm a point.
        ready = selection.canConfirm && surfaceVisible
        if (ready) {
            frameRendered = true
        }
        notify(if (surfaceVisible) selection.confirm() else null)
    }

    // Ignored after dispose. Otherwise it marks the selection failed and republishes, so the
    // caller's point is refreshed at once.
    fun fail(message: String) {
        if (active) {
            selection.failed()
            issue = message
            publish()
        }
    }

    // Drives the MapView lifecycle from the host lifecycle; a location is only
    // reported while the map is resumed.
    DisposableEffect(mapView, lifecycle) {
        active = true
        // These flags track which calls the MapView has already received, so sync can run any
        // number of times and sends only the transitions still missing.
        var started = false
        var resumed = false

        // Compares the host's current state rather than the event, so skipped or repeated events
        // still converge. The order is pause, stop, start, resume: going from RESUMED to CREATED
        // calls onPause then onStop, and coming back calls onStart then onResume.
        fun sync() {
            val resumedNow = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            val startedNow = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            if (resumed && !resumedNow) {
                mapView.onPause()
                resumed = false
                surfaceVisible = false
                // Withdraws the caller's point at once, so a paused map cannot be confirmed.
                notify(null)
            }
            if (started && !startedNow) {
                mapView.onStop()
                started = false
            }
            if (!started && startedNow) {
                mapView.onStart()
                started = true
            }
            if (!resumed && resumedNow) {
                mapView.onResume()
                resumed = true
                surfaceVisible = true
                // Publishing on resume reports a point right away if the selection already allows
                // one.
                publish()
            }
        }

        val observer = LifecycleEventObserver { _, _ -> sync() }

        mapView.addOnDidFailLoadingMapListener { _ ->
            fail("Не удалось загрузить карту. Повторите загрузку.")
        }
        mapView.addOnRenderErrorListener {
            fail("Не удалось отобразить карту. Повторите загрузку.")
        }
        // Only tile errors are acted on. A single failed tile fails the whole map and shows the
        // retry text.
        mapView.addOnTileActionListener { operation, _, _, _, _, _, _ ->
            if (operation == TileOperation.Error) {
                fail("Часть карты не загрузилась. Повторите загрузку перед выбором места.")
            }
        }
        // On every frame the fully flag is passed to the selection, and the state is then
        // republished.
        mapView.addOnDidFinishRenderingFrameListener { fully, _ ->
            if (active) {
                selection.rendered(fully)
                publish()
            }
        }
        // Runs asynchronously, and returns early if the instance was disposed before the map
        // became available.
        mapView.getMapAsync { maplibreMap ->
            if (!active) return@getMapAsync
            map = maplibreMap
            // The logo and the built-in attribution are hidden because LocationAttribution shows
            // the credits. Rotation and tilt stay off even in the picker, and the preview gets no
            // gestures at all.
            maplibreMap.uiSettings.apply {
                setLogoEnabled(false)
                setAttributionEnabled(false)
                setCompassEnabled(false)
                setAllGesturesEnabled(interactive)
                setRotateGesturesEnabled(false)
                setTiltGesturesEnabled(false)
            }
            maplibreMap.setMinZoomPreference(4.0)
            maplibreMap.setMaxZoomPreference(19.0)
            // Only the picker is bounded, which keeps the camera target, and so the selected
            // point, inside the catalog area. The preview can still be centred on an outside
            // location.
            if (interactive) maplibreMap.setLatLngBoundsForCameraTarget(catalog.bounds)
            // Each camera move is reported to the selection before the new position is known; the
            // idle listener below supplies the position.
            maplibreMap.addOnCameraMoveStartedListener {
                if (!active) return@addOnCameraMoveStartedListener
                selection.moveStarted()
                publish()
            }
            maplibreMap.addOnCameraIdleListener {
                if (!active) return@addOnCameraIdleListener
                // The selected point is the camera target, which is the screen centre where the
                // pin tip sits.
                maplibreMap.cameraPosition.target?.let {
                    selection.cameraIdle(SelectedLocation(it.latitude, it.longitude))
                }
                publish()
            }
            if (interactive) {
                // A tap moves the camera; the selection follows on camera idle.
                maplibreMap.addOnMapClickListener { tapped ->
                    if (active) {
                        // moveCamera jumps without animation, and the camera idle callback then
                        // records the tapped point.
                        maplibreMap.moveCamera(CameraUpdateFactory.newLatLng(tapped))
                    }
                    // Returning true consumes the tap.
                    true
                }
            }
            // The initial camera is at zoom 16.5, north-up and flat, within the 4 to 19 zoom range
            // set above.
            maplibreMap.cameraPosition = CameraPosition.Builder()
                .target(LatLng(cameraStart.latitude, cameraStart.longitude))
                .zoom(16.5)
                .bearing(0.0)
                .tilt(0.0)
                .build()
            // The style comes from the catalog. Only after it loads is the selection told that the
            // style is ready.
            maplibreMap.setStyle(Style.Builder().fromUri(catalog.style)) {
                if (!active) return@setStyle
                selection.styleReady()
                publish()
            }
        }

        lifecycle.addObserver(observer)
        sync()
        // Undoes the setup: stops observing, blocks late callbacks and withdraws the caller's
        // point. It then pauses and stops the MapView only if it was resumed or started, and
        // destroys it last.
        onDispose {
            lifecycle.removeObserver(observer)
            active = false
            notify(null)
            map = null
            if (resumed) {
                mapView.onPause()
                resumed = false
            }
            if (started) {
                mapView.onStop()
                started = false
            }
            mapView.onDestroy()
        }
    }

    // Fails the map if no frame has been shown in time.
    LaunchedEffect(mapView) {
        // Waits 35 seconds from the creation of the MapView.
        delay(35_000L)
        // The timeout is skipped once the map has been ready or an error is showing. It is also
        // skipped for a preview of an outside location, whose overlay already explains the
        // situation.
        if (
            active &&
            !frameRendered &&
            (inside || interactive) &&
            issue == null
        ) {
            fail("Карта загружается слишком долго. Проверьте соединение и повторите.")
        }
    }

    Box(Modifier.fillMaxSize()) {
        // The factory returns the remembered MapView, so recomposition never creates a second
        // view.
        AndroidView({ mapView }, Modifier.fillMaxSize())
        // The tip, not the pin center, is the selected point.
        LocationPin(Modifier.align(Alignment.Center))
        if (interactive) {
            Column(
                Modifier
                    .align(Alignment.CenterEnd)
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The zoom buttons do nothing until getMapAsync has set map.
                MapkTonalButton(
                    onClick = { map?.animateCamera(CameraUpdateFactory.zoomIn()) },
                    modifier = Modifier.semantics { contentDescription = "Приблизить карту" }
                ) { Text("+") }
                MapkTonalButton(
                    onClick = { map?.animateCamera(CameraUpdateFactory.zoomOut()) },
                    modifier = Modifier.semantics { contentDescription = "Отдалить карту" }
                ) { Text("−") }
            }
        }
        // Shown on an error and until the map is first ready. Its text shows the error if there is
        // one, otherwise the loading text, or the outside-area message for a preview of an outside
        // location.
        if (issue != null || !frameRendered) {
            Surface(
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(8.dp),
                shape = MaterialTheme.shapes.small
            ) {
                Column(
                    Modifier.padding(10.dp)
                ) {
                    val message = issue ?: if (interactive || inside) {
                        "Загружаем карту…"
                    } else {
                        "Это место вне области карты. Нажмите, чтобы выбрать другое."
                    }
                    Text(message, style = MaterialTheme.typography.bodySmall)
                    if (issue != null && interactive) {
                        // Retry recreates the whole instance through LocationMap at the current
                        // point, rather than reloading the style in place.
                        MapkTextButton({ onChange(selection.point) }) { Text("Повторить") }
                    }
                }
            }
        }
        // Stays visible for the whole life of a picker opened from an outside location, even after
        // the user moves to a valid point.
        if (interactive && !inside) {
            Surface(
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(8.dp),
                shape = MaterialTheme.shapes.small
            ) {
                Text(
                    "Сохранённое место вне области карты. Выберите место заново.",
                    Modifier.padding(10.dp),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

@Composable
private fun LocationPin(modifier: Modifier) {
    // The canvas is 32 by 44dp and centred on the map. Shifting it up by 22dp, half its height,
    // puts its bottom edge, where the path's tip is, exactly on the map centre.
    Canvas(
        modifier
            .offset(y = (-22).dp)
            .size(32.dp, 44.dp)
            .semantics { contentDescription = "Положение объекта под острием метки" }
    ) {
        // The outline runs from the tip at bottom centre up the left side to 34% of the height,
        // 2px from the edge. It then arcs over the top with control points 1px below the top edge,
        // and returns by the mirror curve to the tip.
        val path = Path().apply {
            moveTo(size.width / 2, size.height)
            cubicTo(
                size.width * 0.30f,
                size.height * 0.70f,
                2f,
                size.height * 0.48f,
                2f,
                size.height * 0.34f
            )
            cubicTo(
                2f,
                1f,
                size.width - 2f,
                1f,
                size.width - 2f,
                size.height * 0.34f
            )
            cubicTo(
                size.width - 2f,
                size.height * 0.48f,
                size.width * 0.70f,
                size.height * 0.70f,
                size.width / 2,
                size.height
            )
            close()
        }
        drawPath(path, Color(0xFF194B40))
        drawPath(path, Color.White, style = Stroke(2.dp.toPx()))
        // Draws a white dot with a 5dp radius at the head's centre, 34% of the height, which is
        // about 15dp from the top of the 44dp pin.
        drawCircle(
            color = Color.White,
            radius = 5.dp.toPx(),
            center = Offset(size.width / 2, size.height * 0.34f)
        )
    }
}
