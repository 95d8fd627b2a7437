// Stand-in for the MapLibre Android SDK class PropertyFactory, written for this app.
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

public final class PropertyFactory {
    private PropertyFactory() {}

    /**
     * Each property, layout or paint, becomes a plain PropertyValue in this stub. MapLibre returns
     * a LayoutPropertyValue for layout keys such as line-cap or text-field and a
     * PaintPropertyValue for paint keys.
     */
    private static <T> PropertyValue<T> of(String name, T value) { return new PropertyValue<>(name, value); }

    public static PropertyValue<String> fillColor(String value) { return of("fill-color", value); }
    public static PropertyValue<Float> fillOpacity(Float value) { return of("fill-opacity", value); }

    public static PropertyValue<String> lineColor(String value) { return of("line-color", value); }
    public static PropertyValue<Float> lineWidth(Float value) { return of("line-width", value); }
    public static PropertyValue<Float> lineOpacity(Float value) { return of("line-opacity", value); }
    public static PropertyValue<String> lineCap(String value) { return of("line-cap", value); }
    public static PropertyValue<String> lineJoin(String value) { return of("line-join", value); }
    public static PropertyValue<Float[]> lineDasharray(Float[] value) { return of("line-dasharray", value); }

    public static PropertyValue<String> circleColor(String value) { return of("circle-color", value); }
    public static PropertyValue<Expression> circleColor(Expression value) { return of("circle-color", value); }
    public static PropertyValue<Float> circleRadius(Float value) { return of("circle-radius", value); }
    public static PropertyValue<String> circleStrokeColor(String value) { return of("circle-stroke-color", value); }
    public static PropertyValue<Float> circleStrokeWidth(Float value) { return of("circle-stroke-width", value); }
    public static PropertyValue<Float[]> circleTranslate(Float[] value) { return of("circle-translate", value); }
    public static PropertyValue<String> circleTranslateAnchor(String value) { return of("circle-translate-anchor", value); }

    public static PropertyValue<Expression> textField(Expression value) { return of("text-field", value); }
    public static PropertyValue<Float> textSize(Float value) { return of("text-size", value); }
    public static PropertyValue<String> textColor(String value) { return of("text-color", value); }
    public static PropertyValue<Expression> textColor(Expression value) { return of("text-color", value); }
    public static PropertyValue<String> textHaloColor(String value) { return of("text-halo-color", value); }
    public static PropertyValue<Float> textHaloWidth(Float value) { return of("text-halo-width", value); }
    public static PropertyValue<Float[]> textOffset(Float[] value) { return of("text-offset", value); }
    public static PropertyValue<String[]> textFont(String[] value) { return of("text-font", value); }
    public static PropertyValue<Boolean> textAllowOverlap(Boolean value) { return of("text-allow-overlap", value); }
    public static PropertyValue<Boolean> textIgnorePlacement(Boolean value) { return of("text-ignore-placement", value); }
    public static PropertyValue<Float[]> textTranslate(Float[] value) { return of("text-translate", value); }
    public static PropertyValue<String> textTranslateAnchor(String value) { return of("text-translate-anchor", value); }

    public static PropertyValue<Expression> iconImage(Expression value) { return of("icon-image", value); }
    public static PropertyValue<Boolean> iconAllowOverlap(Boolean value) { return of("icon-allow-overlap", value); }
    public static PropertyValue<Boolean> iconIgnorePlacement(Boolean value) { return of("icon-ignore-placement", value); }
    public static PropertyValue<String> iconAnchor(String value) { return of("icon-anchor", value); }
}
