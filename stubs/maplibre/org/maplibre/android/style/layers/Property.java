// Stand-in for the MapLibre Android SDK class Property, written for this app.
package org.maplibre.android.style.layers;

public final class Property {
    public static final String LINE_CAP_ROUND = "round";
    public static final String LINE_JOIN_ROUND = "round";
    public static final String CIRCLE_TRANSLATE_ANCHOR_VIEWPORT = "viewport";
    public static final String TEXT_TRANSLATE_ANCHOR_VIEWPORT = "viewport";

    private Property() {}
}
