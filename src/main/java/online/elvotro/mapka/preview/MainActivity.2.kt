package online.elvotro.mapka.preview

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import org.maplibre.android.MapLibre
import org.maplibre.android.RenderingEngine
import org.maplibre.android.WellKnownTileServer
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.tile.TileOperation

class MainActivity : ComponentActivity() {

    private lateinit var mapView: MapView
    var map: MapLibreMap? = null
        private set
    private var styleLoaded = false

    private lateinit var loading: MapLoading
    private lateinit var main: Handler

    private val timeout = Runnable {
        fail("Тайлы долго загружаются. Проверьте интернет и попробуйте ещё раз.")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.rgb(25, 75, 64)),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.rgb(25, 75, 64))
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Opting out of force dark on Android 10+ keeps the map and its colours from being
            // auto-darkened.
            window.decorView.isForceDarkAllowed = false
        }
        GeoRuntime.initialize(application)
        if (intent?.action == "GEO_SETTINGS") showGeo = true
        if (intent?.action == "CALENDAR_NOTICES") calendar.opened = true
        if (intent?.action == "ROUTE_NAV") routing.open()
        // MapLibre must be initialised before the MapView below is constructed.
        MapLibre.getInstance(
            this,
            null,
            WellKnownTileServer.MapLibre,
            RenderingEngine.Type.OPENGL
        )

        mapView = MapView(this)
        mapView.onCreate(savedInstanceState)
        mapView.contentDescription =
            "Карта Mapk. Для перемещения с TalkBack используйте два пальца. " +
                "Кнопки масштаба и местоположения находятся рядом с картой."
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
        // Tile errors count only once the style has loaded; before that this listener never
        // reports a failure.
        mapView.addOnTileActionListener { operation, _, _, _, _, _, _ ->
            if (operation == TileOperation.Error && styleLoaded) {
                fail("Часть карты не загрузилась. Проверьте интернет и повторите.", fatal = false)
            }
        }
        mapView.addOnDidFinishRenderingMapListener {
            // Only a fully rendered frame after the style has loaded counts as success, and only
            // while the activity is alive. It cancels the pending timeout so that timeout cannot
            // later overwrite the finished state.
            if (it && styleLoaded && !isDestroyed) {
                main.removeCallbacks(timeout)
                loading.rendered(true)
                syncLoading()
            }
        }

        mapView.getMapAsync { map ->
            if (isDestroyed || isFinishing) return@getMapAsync
            this.map = map
            map.uiSettings.isLogoEnabled = false
            map.uiSettings.isAttributionEnabled = false
            map.uiSettings.isCompassEnabled = true
            getDrawable(R.drawable.mapk_compass)?.let {
                map.uiSettings.setCompassImage(it)
            }
            map.setMinZoomPreference(4.0)
            map.setMaxZoomPreference(19.0)
            // On recreation the bundle passed to mapView.onCreate carries the camera, so the saved
            // camera is applied only on a fresh start.
            if (savedInstanceState == null) map.cameraPosition = restoreCamera()

            map.addOnCameraIdleListener {
                saveCamera()
                updateObjectBounds()
            }
            map.addOnMapClickListener { point ->
                if (!styleLoaded) return@addOnMapClickListener false
                // Priority order is pick modes first, then route stops, live feeds and objects;
                // the first match handles the click.
                if (reach.picking) {
                    reach.picked(point.latitude, point.longitude)
                    true
                } else if (routing.picking != null) {
                    routing.picked(point.latitude, point.longitude)
                    true
                } else {
                    val screen = map.projection.toScreenLocation(point)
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
            // A long press is always consumed. Outside pick modes it starts creating an object at
            // that point.
            map.addOnMapLongClickListener { point ->
                if (reach.picking) reach.picked(point.latitude, point.longitude)
                else if (routing.picking != null) routing.picked(point.latitude, point.longitude)
                else objects.beginCreate(point.latitude, point.longitude)
                true
            }
            reload()
        }

        setContent { MapkaScreen() }
    }

    private fun armTimeout() {
        // Removing before posting keeps at most one timeout pending; each arm restarts the full 35
        // seconds.
        main.removeCallbacks(timeout)
        main.postDelayed(timeout, 35_000L)
    }

    private fun syncLoading() {
        state = loading.state
        status = loading.message
    }

    private fun fail(message: String, fatal: Boolean = false) {
        // The timeout is cancelled first, so a late timeout cannot replace this message.
        if (isDestroyed) return
        main.removeCallbacks(timeout)
        loading.fail(message, fatal)
        syncLoading()
    }

}
