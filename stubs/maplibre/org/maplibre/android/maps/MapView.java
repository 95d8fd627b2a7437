// Stand-in for the MapLibre Android SDK class MapView, written for this app.
package org.maplibre.android.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.List;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.tile.TileOperation;

/** Draws nothing; keeps a MapLibreMap, its listeners and the camera across saved state. */
public class MapView extends FrameLayout {
    /** Size the projection uses while the view has not been laid out. */
    static final int FALLBACK_WIDTH = 1080;
    static final int FALLBACK_HEIGHT = 1920;
    private static final String CAMERA_KEY = "maplibre_camera";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MapLibreMap map = new MapLibreMap(this);
    private final MapLibreMapOptions options;
    private final List<OnDidFailLoadingMapListener> failListeners = new ArrayList<>();
    private final List<OnGlyphsErrorListener> glyphsListeners = new ArrayList<>();
    private final List<OnSpriteErrorListener> spriteListeners = new ArrayList<>();
    private final List<OnRenderErrorListener> renderErrorListeners = new ArrayList<>();
    private final List<OnTileActionListener> tileListeners = new ArrayList<>();
    private final List<OnDidFinishRenderingFrameListener> frameListeners = new ArrayList<>();
    private final List<OnDidFinishRenderingMapListener> renderedListeners = new ArrayList<>();
    private boolean destroyed;

    public MapView(Context context) {
        this(context, MapLibreMapOptions.createFromAttributes(context));
    }

    public MapView(Context context, MapLibreMapOptions options) {
        super(context);
        this.options = options;
    }

    public void onCreate(Bundle savedInstanceState) {
        double[] saved = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(CAMERA_KEY);
        if (saved != null) map.place(new CameraPosition(new LatLng(saved[0], saved[1]), saved[2], saved[4], saved[3]), false);
    }

    /**
     * This and the other lifecycle calls below do nothing here, unlike the SDK's MapView, which
     * drives its renderer and resources from them.
     */
    public void onStart() {}

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onLowMemory() {}

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = map.getCameraPosition();
        outState.putDoubleArray(CAMERA_KEY, new double[] {
            camera.target.getLatitude(), camera.target.getLongitude(), camera.zoom, camera.bearing, camera.tilt});
    }

    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }

    /** Calls back from the main looper, unless the view is destroyed first. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // Always posted, even once the map exists; the SDK calls back at once when the map is
        // already ready.
        schedule(() -> callback.onMapReady(map));
    }

    void schedule(Runnable action) {
        if (!destroyed) handler.post(action);
    }

    void cancel(Runnable action) {
        if (action != null) handler.removeCallbacks(action);
    }

    /** A full frame and a fully rendered map, reported once a style has loaded. */
    void rendered() {
        if (destroyed || map.getStyle() == null) return;
        for (OnDidFinishRenderingFrameListener listener : new ArrayList<>(frameListeners)) listener.onDidFinishRenderingFrame(true, 0);
        for (OnDidFinishRenderingMapListener listener : new ArrayList<>(renderedListeners)) listener.onDidFinishRenderingMap(true);
    }

    /** Test helper (not MapLibre API): the style fails to load; a pending style load is dropped. */
    public void failLoading(String message) {
        map.cancelStyle();
        for (OnDidFailLoadingMapListener listener : new ArrayList<>(failListeners)) listener.onDidFailLoadingMap(message);
    }

    /** Test helper (not MapLibre API): reports a tile operation of the given source to the tile listeners. */
    public void performTileAction(TileOperation operation, String sourceId) {
        for (OnTileActionListener listener : new ArrayList<>(tileListeners)) listener.onTileAction(operation, 0, 0, 0, 0, 0, sourceId);
    }

    public void addOnDidFailLoadingMapListener(OnDidFailLoadingMapListener listener) { failListeners.add(listener); }

    /**
     * Glyph, sprite and render-error listeners are stored but never called here; the SDK calls
     * them when those loads or renders fail.
     */
    public void addOnGlyphsErrorListener(OnGlyphsErrorListener listener) { glyphsListeners.add(listener); }

    public void addOnSpriteErrorListener(OnSpriteErrorListener listener) { spriteListeners.add(listener); }

    public void addOnRenderErrorListener(OnRenderErrorListener listener) { renderErrorListeners.add(listener); }

    public void addOnTileActionListener(OnTileActionListener listener) { tileListeners.add(listener); }

    public void addOnDidFinishRenderingFrameListener(OnDidFinishRenderingFrameListener listener) { frameListeners.add(listener); }

    public void addOnDidFinishRenderingMapListener(OnDidFinishRenderingMapListener listener) { renderedListeners.add(listener); }

    public interface OnDidFailLoadingMapListener {
        void onDidFailLoadingMap(String errorMessage);
    }

    public interface OnGlyphsErrorListener {
        void onGlyphsError(String[] fontStack, int rangeStart, int rangeEnd);
    }

    public interface OnSpriteErrorListener {
        void onSpriteError(String id, String url);
    }

    public interface OnRenderErrorListener {
        void onRenderError(String message);
    }

    public interface OnTileActionListener {
        void onTileAction(TileOperation operation, int x, int y, int z, int wrap, int overscaledZ, String sourceId);
    }

    public interface OnDidFinishRenderingFrameListener {
        void onDidFinishRenderingFrame(boolean fully, double frameRenderingTime);
    }

    public interface OnDidFinishRenderingMapListener {
        void onDidFinishRenderingMap(boolean fully);
    }
}
