// Stand-in for the MapLibre Android SDK class MapLibreMapOptions, written for this app.
package org.maplibre.android.maps;

import android.content.Context;

public class MapLibreMapOptions {
    private boolean textureMode;

    public static MapLibreMapOptions createFromAttributes(Context context) { return new MapLibreMapOptions(); }

    public MapLibreMapOptions textureMode(boolean textureMode) {
        this.textureMode = textureMode;
        return this;
    }

    public boolean getTextureMode() { return textureMode; }
}
