/*
 * Draws the current route on a MapLibre style: the route line, snapped points, and numbered stop
 * markers. The install method must run on each new style before update; it creates three empty
 * GeoJSON sources and stacks the layers that read them. The update method rebuilds features from
 * RoutingViewModel on every call. It pushes a source's data only when its serialised JSON differs
 * from what was last sent.
 */
package online.elvotro.mapka.preview

import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression.eq
import org.maplibre.android.style.expressions.Expression.get
import org.maplibre.android.style.expressions.Expression.literal
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory.circleColor
import org.maplibre.android.style.layers.PropertyFactory.circleRadius
import org.maplibre.android.style.layers.PropertyFactory.circleStrokeColor
import org.maplibre.android.style.layers.PropertyFactory.circleStrokeWidth
import org.maplibre.android.style.layers.PropertyFactory.circleTranslate
import org.maplibre.android.style.layers.PropertyFactory.circleTranslateAnchor
import org.maplibre.android.style.layers.PropertyFactory.lineCap
import org.maplibre.android.style.layers.PropertyFactory.lineColor
import org.maplibre.android.style.layers.PropertyFactory.lineJoin
import org.maplibre.android.style.layers.PropertyFactory.lineWidth
import org.maplibre.android.style.layers.PropertyFactory.textAllowOverlap
import org.maplibre.android.style.layers.PropertyFactory.textColor
import org.maplibre.android.style.layers.PropertyFactory.textField
import org.maplibre.android.style.layers.PropertyFactory.textFont
import org.maplibre.android.style.layers.PropertyFactory.textIgnorePlacement
import org.maplibre.android.style.layers.PropertyFactory.textSize
import org.maplibre.android.style.layers.PropertyFactory.textTranslate
import org.maplibre.android.style.layers.PropertyFactory.textTranslateAnchor
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

class RoutingMapLayers
{
    // Holds the last GeoJSON string sent to each source, keyed by the source suffix ("line",
    // "endpoints", "snapped").
    private val previous = mutableMapOf<String, String>()

    fun install(style: Style)
    {
        // A freshly installed style starts with empty sources, so old cached JSON would wrongly
        // skip the first update.
        previous.clear()
        listOf("line", "endpoints", "snapped").forEach { source ->
            style.addSource(GeoJsonSource("route-$source", FeatureCollection.fromFeatures(emptyArray<Feature>())))
        }
        // Layers added later draw above earlier ones. The wide white halo therefore sits under the
        // 5 px orange line, and the endpoint markers come above the snapped dots.
        style.addLayer(
            LineLayer("route-halo", "route-line").withProperties(
                lineColor("#FFFFFF"),
                lineWidth(8.0f),
                lineCap(Property.LINE_CAP_ROUND),
                lineJoin(Property.LINE_JOIN_ROUND),
            ),
        )
        style.addLayer(
            LineLayer("route-line", "route-line").withProperties(
                lineColor("#CE682F"),
                lineWidth(5.0f),
                lineCap(Property.LINE_CAP_ROUND),
                lineJoin(Property.LINE_JOIN_ROUND),
            ),
        )
        style.addLayer(
            CircleLayer("route-snapped", "route-snapped").withProperties(
                circleRadius(4.0f),
                circleColor("#293F39"),
                circleStrokeColor("#FFFFFF"),
                circleStrokeWidth(1.5f),
            ),
        )
        // Совпадающие старт и финиш рисуются отдельными слоями со сдвигом в стороны
        val spreadStops = listOf(Triple(0, "", 0.0f), Triple(-1, "-start", -14.0f), Triple(1, "-finish", 14.0f))
        // Each spread value gets its own circle and label layer, filtered on the feature's
        // "spread" property. Value 0 is unshifted, while -1 and 1 are moved 14 px left and right
        // in screen space.
        spreadStops.forEach { (spread, suffix, shift) ->
            val filter = eq(get("spread"), literal(spread))
            val offset = arrayOf(shift, 0.0f)
            style.addLayer(
                CircleLayer("route-endpoints$suffix", "route-endpoints").withFilter(filter).withProperties(
                    circleRadius(12.0f),
                    circleColor(get("color")),
                    circleStrokeColor("#FFFFFF"),
                    circleStrokeWidth(2.0f),
                    circleTranslate(offset),
                    circleTranslateAnchor(Property.CIRCLE_TRANSLATE_ANCHOR_VIEWPORT),
                ),
            )
            style.addLayer(
                SymbolLayer("route-labels$suffix", "route-endpoints").withFilter(filter).withProperties(
                    textField(get("label")),
                    textSize(12.0f),
                    textColor(get("ink")),
                    textAllowOverlap(true),
                    textIgnorePlacement(true),
                    textTranslate(offset),
                    textTranslateAnchor(Property.TEXT_TRANSLATE_ANCHOR_VIEWPORT),
                    textFont(arrayOf("Noto Sans Regular")),
                ),
            )
        }
    }

    private fun put(style: Style, id: String, data: List<Feature>)
    {
        val json = FeatureCollection.fromFeatures(data).toJson()
        // Identical JSON means the source already shows this data, so setGeoJson is skipped.
        if (previous[id] == json) return
        style.getSourceAs<GeoJsonSource>("route-$id")?.setGeoJson(json)
        previous[id] = json
    }

    fun update(style: Style, model: RoutingViewModel)
    {
        val shownResult = model.shownResult
        val result = shownResult?.let {
            // Route coordinates are pairs with latitude first, so they are swapped into
            // longitude-latitude order for GeoJSON. With no shown result, the line source is
            // cleared.
            listOf(Feature.fromGeometry(LineString.fromLngLats(it.coordinates.map { point -> Point.fromLngLat(point.second, point.first) })))
        }.orEmpty()
        put(style, "line", result)
        val from = model.from
        val to = model.to
        val sameEndpoint = from != null && to != null &&
            kotlin.math.abs(from.latitude - to.latitude) < 0.000001 &&
            kotlin.math.abs(from.longitude - to.longitude) < 0.000001
        // While the model is suspended or checking, no stop markers are drawn.
        val endpoints = if (model.suspended || model.checking) emptyList() else model.points.mapIndexed { index, point ->
            val identity = routeStopIdentity(index, model.points.size, from != null, to != null)
            Feature.fromGeometry(Point.fromLngLat(point.longitude, point.latitude)).apply {
                addStringProperty("label", identity.label)
                addStringProperty("color", identity.color)
                addStringProperty("ink", identity.ink)
                addNumberProperty("stop_index", index)
                // Spread is non-zero only when the endpoints coincide. The stops with these two
                // labels then move to the -start and -finish layers, so both markers stay visible.
                addNumberProperty("spread", when {
                    sameEndpoint && identity.label == "\u0410" -> -1
                    sameEndpoint && identity.label == "\u0411" -> 1
                    else -> 0
                })
            }
        }
        put(style, "endpoints", endpoints)
        // Snapped points are drawn only for a shown result; otherwise the source is emptied.
        put(style, "snapped", shownResult?.snapped?.map { Feature.fromGeometry(Point.fromLngLat(it.longitude, it.latitude)) }.orEmpty())
    }
}
