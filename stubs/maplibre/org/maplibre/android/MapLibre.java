// Stand-in for the MapLibre Android SDK class MapLibre, written for this app.
package org.maplibre.android;

import android.content.Context;

public final class MapLibre {
    private static MapLibre instance;
    private final Context context;
    private final String apiKey;
    private final WellKnownTileServer tileServer;
    private final RenderingEngine.Type engine;

    private MapLibre(Context context, String apiKey, WellKnownTileServer tileServer, RenderingEngine.Type engine) {
        this.context = context;
        this.apiKey = apiKey;
        this.tileServer = tileServer;
        this.engine = engine;
    }

    public static synchronized MapLibre getInstance(Context context, String apiKey, WellKnownTileServer tileServer, RenderingEngine.Type engine) {
        if (instance == null) instance = new MapLibre(context.getApplicationContext(), apiKey, tileServer, engine);
        return instance;
    }
}
