/*
 * Draws the own position with its accuracy circle, a track or a shared point, and live points of
 * people onto a MapLibre style. install must run on each newly loaded style before update: it adds
 * one empty GeoJSON source per kind, named with a geo- prefix, and the layers that draw them, in
 * bottom-to-top order. update rebuilds every source from the current fixes, using GeoDrawing for
 * the track and the circle, and pushes a source only when its JSON text differs from the last one
 * pushed.
 */
package online.elvotro.mapka.preview

import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon

class GeoMapLayers {
    /**
     * Last GeoJSON text pushed to each source, keyed by the name without the geo- prefix; lets
     * update skip unchanged sources.
     */
    private val previous = mutableMapOf<String, String>()
    fun install(style: Style) {
        // A new style starts with empty sources, so cached text from the old style must go or
        // unchanged data would never be pushed.
        previous.clear()
        listOf("accuracy", "outline", "track", "start", "end", "shared", "position", "live")
            .forEach { style.addSource(GeoJsonSource("geo-$it", FeatureCollection.fromFeatures(emptyArray<Feature>()))) }
        style.addLayer(FillLayer("geo-accuracy", "geo-accuracy").withProperties(
            PropertyFactory.fillColor("#336CCC"), PropertyFactory.fillOpacity(.12f)))
        style.addLayer(LineLayer("geo-outline", "geo-outline").withProperties(
            PropertyFactory.lineColor("#336CCC"), PropertyFactory.lineWidth(1f), PropertyFactory.lineOpacity(.45f)))
        style.addLayer(LineLayer("geo-track", "geo-track").withProperties(
            PropertyFactory.lineColor("#336CCC"), PropertyFactory.lineWidth(3f),
            PropertyFactory.lineCap(Property.LINE_CAP_ROUND), PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND)))
        listOf("start" to "#329452", "end" to "#C8814D", "shared" to "#336CCC", "position" to "#336CCC").forEach { (id, color) ->
            style.addLayer(CircleLayer("geo-$id", "geo-$id").withProperties(
                PropertyFactory.circleColor(color), PropertyFactory.circleRadius(if (id == "position") 7f else 5f),
                PropertyFactory.circleStrokeColor("#FFFFFF"), PropertyFactory.circleStrokeWidth(2f)))
        }
        // Live points of visible people, labelled with their names.
        style.addLayer(CircleLayer("geo-live", "geo-live").withProperties(
            PropertyFactory.circleColor("#7A4CB1"), PropertyFactory.circleRadius(8f),
            PropertyFactory.circleStrokeColor("#FFFFFF"), PropertyFactory.circleStrokeWidth(2f)))
        // Labels read the label property set in update and share the geo-live source, drawn above
        // the circles and raised 1.5 ems above each point.
        style.addLayer(SymbolLayer("geo-live-labels", "geo-live").withProperties(
            PropertyFactory.textField(Expression.get("label")), PropertyFactory.textSize(12f),
            PropertyFactory.textColor("#633891"), PropertyFactory.textHaloColor("#FFFFFF"),
            PropertyFactory.textHaloWidth(2f), PropertyFactory.textOffset(arrayOf(0f, -1.5f)),
            PropertyFactory.textFont(arrayOf("Noto Sans Regular"))))
    }
    private fun point(p: DrawFix) = Point.fromLngLat(p.longitude, p.latitude)
    private fun marker(p: DrawFix?) = p?.takeIf { it.valid() }?.let { listOf(Feature.fromGeometry(point(it))) }.orEmpty()
    private fun put(style: Style, id: String, features: List<Feature>) {
        val json = FeatureCollection.fromFeatures(features).toJson()
        if (previous[id] == json) return
        style.getSourceAs<GeoJsonSource>("geo-$id")?.setGeoJson(json)
        previous[id] = json
    }
    internal fun update(style: Style, own: DrawFix?, plotted: List<DrawFix>, isTrack: Boolean, people: List<GeoLiveMarker>) {
        // ring returns (latitude, longitude) pairs, swapped here to longitude-latitude points; no
        // own fix or an invalid one gives an empty ring, which clears both circle sources.
        val ring = own?.let(GeoDrawing::ring).orEmpty().map { Point.fromLngLat(it.second, it.first) }
        put(style, "accuracy", if (ring.isEmpty()) emptyList() else listOf(Feature.fromGeometry(Polygon.fromLngLats(listOf(ring)))))
        put(style, "outline", if (ring.isEmpty()) emptyList() else listOf(Feature.fromGeometry(LineString.fromLngLats(ring))))
        // Outside track mode an empty list is drawn, which clears the track, start and end
        // sources; plotted then feeds only the shared marker.
        val rendered = GeoDrawing.track(if (isTrack) plotted else emptyList())
        put(style, "track", rendered.lines.map { line -> Feature.fromGeometry(LineString.fromLngLats(line.map(::point))) })
        put(style, "start", marker(rendered.start))
        put(style, "end", marker(rendered.end))
        put(style, "shared", marker(if (isTrack) null else plotted.firstOrNull()))
        put(style, "position", marker(own))
        // People whose fixes are invalid are left off.
        put(style, "live", people.filter { it.fix.valid() }.map { row ->
            Feature.fromGeometry(point(row.fix)).also { feature ->
                feature.addStringProperty("feed_id", row.id)
                feature.addStringProperty("label", row.name)
            }
        })
    }
}
