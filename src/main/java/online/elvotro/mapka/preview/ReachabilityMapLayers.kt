/*
 * Draws a reachability overlay on a MapLibre style: a shaded, dash-outlined area, circles for
 * reachable objects and an origin marker. install runs once per style, adding three empty GeoJSON
 * sources with their layers and clearing the cache of last-sent JSON. update then builds each
 * source's GeoJSON from the view model and passes it to put, which sends only text that differs
 * from the last call.
 */
package online.elvotro.mapka.preview

import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory.circleColor
import org.maplibre.android.style.layers.PropertyFactory.circleRadius
import org.maplibre.android.style.layers.PropertyFactory.circleStrokeColor
import org.maplibre.android.style.layers.PropertyFactory.circleStrokeWidth
import org.maplibre.android.style.layers.PropertyFactory.fillColor
import org.maplibre.android.style.layers.PropertyFactory.fillOpacity
import org.maplibre.android.style.layers.PropertyFactory.lineColor
import org.maplibre.android.style.layers.PropertyFactory.lineDasharray
import org.maplibre.android.style.layers.PropertyFactory.lineWidth
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

class ReachabilityMapLayers {
    /**
     * Last GeoJSON text sent, keyed by area, origin or objects.
     */
    private val previous = mutableMapOf<String, String>()
    /**
     * Empty collection JSON, used to clear the area when no result is shown.
     */
    private val empty = FeatureCollection.fromFeatures(emptyArray<Feature>()).toJson()

    fun install(style: Style) {
        // A new style starts with empty sources, so stale entries here would make put skip its
        // first real update.
        previous.clear()
        listOf("area", "origin", "objects").forEach {
            style.addSource(GeoJsonSource("reach-$it", FeatureCollection.fromFeatures(emptyArray<Feature>())))
        }
        // Fill and outline sit below the mapka-objects layer, which must already exist in the
        // style.
        style.addLayerBelow(FillLayer("reach-fill", "reach-area")
            .withProperties(fillColor("#477DB2"), fillOpacity(0.17f)), "mapka-objects")
        style.addLayerBelow(LineLayer("reach-outline", "reach-area")
            .withProperties(lineColor("#477DB2"), lineWidth(2f), lineDasharray(arrayOf(3f, 2f))),
            "mapka-objects")
        // Added later and on top, so the origin circle draws over object circles.
        style.addLayer(CircleLayer("reach-objects", "reach-objects")
            .withProperties(
                circleRadius(10f),
                circleColor("#477DB2"),
                circleStrokeWidth(2f),
                circleStrokeColor("#FFFFFF"),
            ))
        style.addLayer(CircleLayer("reach-origin", "reach-origin")
            .withProperties(
                circleRadius(12f),
                circleColor("#194B40"),
                circleStrokeWidth(3f),
                circleStrokeColor("#FFFFFF"),
            ))
    }

    // Skips the source update when the GeoJSON has not changed since the last call.
    private fun put(style: Style, key: String, json: String) {
        if (previous[key] == json) return
        style.getSourceAs<GeoJsonSource>("reach-$key")?.setGeoJson(json)
        previous[key] = json
    }

    fun update(style: Style, model: ReachabilityViewModel) {
        // The contour string is passed on unparsed as the area's GeoJSON.
        val contourString = model.shown?.contour ?: empty
        put(style, "area", contourString)
        // The origin shows only while active and idle (not busy, checking or suspended); an origin
        // tied to an object also needs a shown result.
        val origin = model.origin
            ?.takeIf { model.active && !model.busy && !model.checking && !model.suspended &&
                (it.objectId == null || model.shown != null) }
            ?.let {
                Feature.fromGeometry(Point.fromLngLat(it.longitude, it.latitude))
            }
        val originFeatures = listOfNotNull(origin)
        put(style, "origin", FeatureCollection.fromFeatures(originFeatures).toJson())
        // Each point carries its objectId as the object_id property.
        val objectFeatures = model.shownRows.map { row ->
            Feature.fromGeometry(Point.fromLngLat(row.point.longitude, row.point.latitude)).apply {
                addStringProperty("object_id", row.point.objectId)
            }
        }
        put(style, "objects", FeatureCollection.fromFeatures(objectFeatures).toJson())
    }
}
