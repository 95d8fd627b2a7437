package online.elvotro.mapka.preview

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

class MainActivity : ComponentActivity() {
    private var map: MapLibreMap? = null
    private var styleLoaded = false
    private var loadJob: Job? = null
    private var loadGeneration = 0
    private lateinit var loading: MapLoading
    private lateinit var geoLayers: GeoMapLayers
    private lateinit var routeLayers: RoutingMapLayers
    private lateinit var reachLayers: ReachabilityMapLayers

    private fun reload() {
        val current = map ?: return
        // Only one catalog fetch runs at a time; the previous one is cancelled before the counter
        // moves.
        loadJob?.cancel()
        styleLoaded = false
        // Every reload takes a new generation number, and async callbacks compare against it so a
        // slower, older load cannot overwrite a newer one.
        val generation = ++loadGeneration
        loading.begin()
        syncLoading()
        armTimeout()
        loadJob = lifecycleScope.launch {
            try {
                val catalog = withContext(Dispatchers.IO) { MapCatalog.load() }
                // Results of a superseded load are dropped
                if (isDestroyed || generation != loadGeneration) return@launch
                setCatalog(catalog)
                current.setLatLngBoundsForCameraTarget(catalog.bounds)
                // A missing target or one outside the new catalog bounds is moved to the catalog
                // center at zoom 11.3.
                if (current.cameraPosition.target?.let(catalog.bounds::contains) != true) {
                    current.cameraPosition = CameraPosition.Builder().target(catalog.center).zoom(11.3).build()
                }
                setState(LoadState.LOADING)
                current.setStyle(Style.Builder().fromUri(catalog.style)) { style ->
                    if (isDestroyed || generation != loadGeneration) return@setStyle
                    // The source starts empty because the symbol layer below refers to its id;
                    // updateObjectMarkers fills it once the style is ready.
                    style.addSource(GeoJsonSource("mapka-objects-source", FeatureCollection.fromFeatures(emptyArray())))
                    CategoryIcons.install(style, this@MainActivity)
                    style.addLayer(
                        SymbolLayer("mapka-objects", "mapka-objects-source").withProperties(
                            PropertyFactory.iconImage(Expression.get("marker_icon")),
                            PropertyFactory.iconAllowOverlap(true),
                            PropertyFactory.iconIgnorePlacement(true),
                            PropertyFactory.iconAnchor("bottom")
                        )
                    )
                    reachLayers.install(style)
                    reachLayers.update(style, reach)
                    routeLayers.install(style)
                    routeLayers.update(style, routing)
                    geoLayers.install(style)
                    updateGeoMarkers()
                    objectStyleGeneration++
                    updateObjectMarkers()
                    updateObjectBounds()
                    // Set only after every source and layer is installed and filled.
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

    private fun updateObjectBounds() {
        val current = map ?: return
        val visible = current.projection.visibleRegion.latLngBounds
        // The visible region can go past the world edges when zoomed out, e.g. a west edge of -200
        // is sent as -180, and latitudes stop at ±85.
        objects.setBounds(
            visible.longitudeWest.coerceIn(-180.0, 180.0),
            visible.latitudeSouth.coerceIn(-85.0, 85.0),
            visible.longitudeEast.coerceIn(-180.0, 180.0),
            visible.latitudeNorth.coerceIn(-85.0, 85.0)
        )
    }

    private fun updateObjectMarkers() {
        val map = this.map ?: return
        val style = map.style ?: return
        val source = style.getSourceAs<GeoJsonSource>("mapka-objects-source") ?: return
        // Rows without both coordinates get no marker.
        source.setGeoJson(FeatureCollection.fromFeatures(objects.rows.mapNotNull {
            val latitude = it.latitude ?: return@mapNotNull null
            val longitude = it.longitude ?: return@mapNotNull null
            Feature.fromGeometry(Point.fromLngLat(longitude, latitude)).apply {
                addStringProperty("object_id", it.id)
                addStringProperty("marker_icon", CategoryIcons.key(this@MainActivity, it.category?.icon, it.owned))
            }
        }))
    }

    private fun updateGeoMarkers() {
        if (isDestroyed) return
        val map = map ?: return
        val style = map.style ?: return
        // Own fix is drawn when permitted and fresh, or when recent enough during navigation
        val fix = GeoRuntime.fix
            ?.takeIf { GeoRuntime.allowed("own") && it.fresh() || routing.navigationRunning && (SystemClock.elapsedRealtime() - it.elapsed).let { age -> age in 0..10_000 } }
            ?.let { DrawFix(it.latitude, it.longitude, it.accuracy, it.time) }
        geoLayers.update(
            style,
            fix,
            geo.plotted.map {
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

    private fun showRouteOverview() {
        val preview = routing.shownResult ?: return
        routing.navigationFollow = false
        val points = preview.coordinates.map { (latitude, longitude) -> LatLng(latitude, longitude) } +
            routing.points.map { LatLng(it.latitude, it.longitude) }
        // Fewer than two points give nothing to frame.
        if (points.size < 2) return
        val box = LatLngBounds.Builder().includes(points).build()
        // When all points fall within about 1e-6 degrees the box has almost no size, so the camera
        // centers on the first point at zoom 16 instead.
        if (box.latitudeNorth - box.latitudeSouth < 0.000001 && box.longitudeEast - box.longitudeWest < 0.000001) {
            map?.animateCamera(CameraUpdateFactory.newLatLngZoom(points.first(), 16.0))
        } else {
            map?.animateCamera(CameraUpdateFactory.newLatLngBounds(box, 48))
        }
    }

    private fun showReachOverview() {
        val preview = reach.shown ?: return
        val ring = preview.coordinates ?: return
        val points = ring.map { (latitude, longitude) -> LatLng(latitude, longitude) }
        // A closed ring needs at least four positions.
        if (points.size < 4) return
        GeoRuntime.changeFollow(false)
        routing.navigationFollow = false
        map?.animateCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds.Builder().includes(points).build(), 40))
    }

    private fun restoreCamera(): CameraPosition {
        val latitude = preferences.getString("latitude", null)?.toDoubleOrNull()
        val longitude = preferences.getString("longitude", null)?.toDoubleOrNull()
        val zoom = preferences.getString("zoom", null)?.toDoubleOrNull()
        val bearing = preferences.getString("bearing", null)?.toDoubleOrNull() ?: 0.0
        val tilt = preferences.getString("tilt", null)?.toDoubleOrNull() ?: 0.0
        // Any missing, non-numeric, non-finite or out-of-range value falls back to the default
        // view; a missing bearing or tilt counts as 0, and bearing has no range check.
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

    private fun openLink(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            setLicenseText("Откройте ссылку в браузере:\n$url")
        }
    }

}
