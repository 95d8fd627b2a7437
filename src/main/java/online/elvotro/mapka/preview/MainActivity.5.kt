package online.elvotro.mapka.preview

import android.content.ClipData
import android.content.ClipboardManager
import android.view.View
import androidx.activity.ComponentActivity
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

/**
 * mapView is lateinit, so reading it before it is set throws. map stays null until the map is
 * ready, and every camera call uses ?. so it does nothing until then.
 */
class MainActivity : ComponentActivity() {
    private lateinit var mapView: MapView
    private var map: MapLibreMap? = null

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
                    // The safeDrawing insets keep the top actions, map and bottom navigation out
                    // of system bars and display cutouts.
                    Column(
                        Modifier
                            .fillMaxSize()
                            .windowInsetsPadding(WindowInsets.safeDrawing),
                    ) {
                        // The top action row exists only on the map screen, so the other screens
                        // give that height to the workspace.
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
                                                    // the object action at 532.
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
                                    }
                                }
                                // A bullet is appended to the label while any object filter is
                                // active.
                                MapkTonalButton(
                                    onClick = { activity.objects.showFilters() },
                                    contentPadding = PaddingValues(12 .dp),
                                    content = {
                                        Text(if (activity.objects.filtersActive) "Фильтры •" else "Фильтры")
                                    })
                            }
                        }
                        // weight(1f) gives the workspace whatever height remains after the top
                        // actions and bottom navigation. maxHeight inside is that remainder.
                        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                            // On a wide window the map stands beside the trip panels instead of above them.
                            val sideBySide = LocalWindowInfo.current.containerSize.let { it.width > it.height } &&
                                currentScreen.value == "map"
                            // Counts the open trip tools. Routing and reachability each add one,
                            // so the value is always 0, 1 or 2.
                            val tripCount = (if (activity.routing.active) 1 else 0) + (if (activity.reach.active) 1 else 0)
                            val tripHeight = if (sideBySide) {
                                // With the trip panels beside the map they share the full height,
                                // and tripCount is clamped to at least 1 so that no active panel
                                // does not divide by zero. For example, 800dp with both panels
                                // gives 400dp each; with one or none it stays 800dp. Stacked under
                                // the map, each panel gets 24% of the height when both are open
                                // and 45% otherwise: 700dp gives 168dp each, or 315dp for a single
                                // panel.
                                maxHeight / tripCount.coerceAtLeast(1)
                            } else maxHeight * if (tripCount > 1) 0.24f else 0.45f
                            MapkWorkspace(
                                sideBySide,
                                Modifier.fillMaxSize(),
                                {
                                    RetainedSection(currentScreen.value == "map") {
                                        BoxWithConstraints(Modifier.fillMaxSize()) {
                                            // The banner cap is the map height minus 200dp,
                                            // clamped to 56..120dp. A 250dp map gives 56dp (50 is
                                            // raised to the floor), a 300dp map gives 100dp, and
                                            // 600dp or more gives 120dp. This keeps a tall route
                                            // banner from covering most of a short map.
                                            val copyrightBannerHeight =
                                                (maxHeight - 200 .dp).coerceIn(minimumValue = 56 .dp, maximumValue = 120 .dp)
                                            // The factory returns the activity's single mapView,
                                            // so the map keeps its state across recompositions.
                                            // The update block hides it with INVISIBLE, not GONE,
                                            // while another screen is selected, so the view keeps
                                            // its size in the layout.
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
                                                NavigationBanner(activity.routing, Modifier.fillMaxWidth().heightIn(max = copyrightBannerHeight).verticalScroll(rememberScrollState()).padding(12 .dp))
                                                BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                                                    // Each control group is defined once as a lambda and
                                                    // placed by either the compact or the corner layout
                                                    // below, so both layouts show the same controls.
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
                                                                    // asks for consent. The dialog at 423 performs the
                                                                    // actual request.
                                                                    geoConsentShown.value = true
                                                                } else {
                                                                    // geoBusy is set before the permission request and
                                                                    // fix, so the button shows the spinner at 180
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
                                                                    // The current profile id is recorded when the sheet
                                                                    // opens. Unverified users are sent to the account
                                                                    // screen instead of the capture sheet.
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
                                                                            // below at 228.
                                                                            Text(
                                                                                if (plotExpanded.value) "Свернуть ▴" else activity.geo.plotTitle,
                                                                                maxLines = 1,
                                                                                overflow = TextOverflow.Ellipsis,
                                                                            )
                                                                        }
                                                                        // This removes the plot, which hides the whole card
                                                                        // because plotTitle becomes blank.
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
                                                            // and offers a way back to the full-map scope at
                                                            // 244.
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
                                                            // A list error, when present, is shown in the error
                                                            // container colour under the other cards.
                                                            Surface(
                                                                shape = MaterialTheme.shapes.small,
                                                                color = MaterialTheme.colorScheme.errorContainer,
                                                            ) { Text(it, Modifier.padding(8.dp)) }
                                                        }
                                                    }
                                                    val listButtons: @Composable () -> Unit = {
                                                        MapkTonalButton(onClick = { activity.objects.showList() }) { Text("Список") }
                                                        Box {
                                                            MapkButton(onClick = { scopeMenuExpanded.value = true }) { Text("Показывать") }
                                                            DropdownMenu(
                                                                expanded = scopeMenuExpanded.value,
                                                                onDismissRequest = { scopeMenuExpanded.value = false },
                                                            ) {
                                                                // The scope menu receives currentScreen and its own
                                                                // expanded flag so it can switch screens and close
                                                                // itself.
                                                                ScopeMenuItems(activity, currentScreen, scopeMenuExpanded)
                                                            }
                                                        }
                                                    }
                                                    // Under 180dp of free map height, all controls go
                                                    // into one bottom row. The map buttons, list buttons
                                                    // and status cards scroll sideways, and the create
                                                    // button stays pinned at the end. Taller maps place
                                                    // the controls in the two bottom corners instead.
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
                                                            Column(
                                                                Modifier.weight(1f, false).verticalScroll(rememberScrollState()),
                                                                Arrangement.spacedBy(8.dp),
                                                            ) {
                                                                mapButtons()
                                                            }
                                                            createButton()
                                                        }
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
                                                Surface(
                                                    Modifier.fillMaxWidth(),
                                                    color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f),
                                                ) {
                                                    // The attribution links scroll sideways, so on a
                                                    // narrow screen every link stays reachable without
                                                    // wrapping.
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
                                    // Unlike the map and calendar, which go through
                                    // RetainedSection, the "mine" and "profile" pages are plain if
                                    // blocks. They leave composition whenever another screen is
                                    // picked, which drops anything they remember.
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
                                                activity.apply { geo.setSection("tracks"); showGeo = true }
                                            }
                                        }
                                    }
                                    if (currentScreen.value == "profile") {
                                        HomePage("Профиль", true) {
                                            // The version and build here must match the about
                                            // dialog at 577. Both strings are written out by hand.
                                            Text("Mapk · 0.18.0 (29)", style = MaterialTheme.typography.bodySmall)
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
                                    // The calendar opens centred on the current camera target and
                                    // can send the user back to the map at a chosen point at zoom
                                    // 16.
                                    RetainedSection(currentScreen.value == "calendar") {
                                        CalendarScreen(
                                            activity.calendar,
                                            { activity.showAccount = true },
                                            activity.map?.cameraPosition?.target?.let { it.latitude to it.longitude }
                                                ?: (59.9391 to 30.3158),
                                            { lat, lon ->
                                                activity.apply {
                                                    // The map screen is selected before the camera
                                                    // moves, so the animation plays on a visible map.
                                                    // The other jump-to-point callbacks follow the same
                                                    // order.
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
                                // The trip panels take the height computed at 135 in both stacked
                                // and side-by-side layouts.
                                MapkaPanels(activity, tripHeight, currentScreen)
                            }
                        }
                        // Bottom navigation is hidden only while navigation runs on the map
                        // screen. On every other screen it stays available, even during
                        // navigation.
                        if (!(activity.routing.navigationRunning && currentScreen.value == "map")) {
                            HomeNavigation(currentScreen.value) {
                                // Switching screens goes through onHomeScreenSelected, which
                                // receives the focus manager and keyboard controller alongside the
                                // target screen.
                                onHomeScreenSelected(focusManager, keyboardController, activity, currentScreen, it)
                            }
                        }
                    }
                    // Confirming sets the "own" flag first and then runs the same steps as the
                    // location button: mark busy, request permissions, request a fix.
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
                    // The capture sheet appears only while the account is verified. Losing
                    // verification hides it even if quickCaptureShown is still true.
                    if (quickCaptureShown.value && activity.account.verified) {
                        // Keying on the profile id rebuilds QuickCapture when the signed-in
                        // profile changes, so the draft of one profile never carries over to
                        // another.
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
                    if (showCityPicker.value) {
                        AlertDialog(
                            onDismissRequest = { showCityPicker.value = false },
                            confirmButton = {
                                MapkTextButton(onClick = { showCityPicker.value = false }) { Text("Закрыть") }
                            },
                            title = { Text("Выбрать город") },
                            text = {
                                Column(Modifier.verticalScroll(rememberScrollState())) {
                                    // A null catalog lists no cities, leaving only the
                                    // whole-region button.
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
                    // The group, collection, trip and object screens are composed on every pass
                    // regardless of currentScreen. Each receives the verified state and a callback
                    // that opens the account screen.
                    GroupScreens(activity.groups, activity.account.verified, { activity.showAccount = true }) {
                        activity.objects.showGroup(it)
                    }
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
                    // Starting a trip from a collection switches to the map before routing takes
                    // the points. The routing active state is passed in as well.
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
                            // related-items callback at 511 does the same.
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
                            // This is the same exclusivity as the menu: routing's pending pick is
                            // cancelled and its panel collapsed before reachability starts from
                            // the object.
                            currentScreen.value = "map"
                            activity.routing.cancelPick()
                            activity.routing.expanded = false
                            activity.reach.fromObject(it)
                        },
                    ) { obj, name ->
                        currentScreen.value = "map"
                        activity.routing.openSaved(obj, name)
                    }
                    if (activity.showGeo) {
                        GeoScreens(
                            activity.geo,
                            activity.routing,
                            { activity.showGeo = false },
                            { activity.requestGeoPermissions(it) },
                            { lat, lon ->
                                currentScreen.value = "map"
                                // Latitude is clamped to ±85°, the edge of the Web Mercator map,
                                // so 89.5 becomes 85.0. Longitude is passed unchanged.
                                activity.map?.animateCamera(
                                    CameraUpdateFactory.newLatLngZoom(LatLng(lat.coerceIn(-85.0, 85.0), lon), 16.0)
                                )
                            },
                            { lat, lon -> activity.objects.beginCreate(lat, lon) },
                            { activity.objects.open(it, null) },
                        ) {
                            // This lambda gives the geolocation screens the current camera target,
                            // or the shared fallback pair when the map is not ready.
                            activity.map?.cameraPosition?.target?.let { it.latitude to it.longitude }
                                ?: (59.9391 to 30.3158)
                        }
                    }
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
                    // A non-null diagnosticText shows this dialog. Every button and dismissal sets
                    // it back to null, which closes it.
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
                                    // Clearing deletes the stored report and closes the dialog in
                                    // one step.
                                    MapkTextButton(onClick = {
                                        LocalDiagnostics.clear(activity)
                                        activity.diagnosticText = null
                                    }) { Text("Очистить") }
                                }
                            },
                        )
                    }
                    // The license dialog is driven by licenseText in the same way: non-null shows
                    // it and null closes it.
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

}
