// Stand-in for the MapLibre Android SDK class MapLibreMap, written for this app.
package org.maplibre.android.maps;

import android.graphics.PointF;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.PropertyValue;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.geojson.CoordinateContainer;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.GeometryCollection;
import org.maplibre.geojson.Point;

public final class MapLibreMap {
    private static final double MAX_LATITUDE = 85.051128779806;
    /** Radius in px within which queryRenderedFeatures counts a feature as hit. */
    private static final float HIT_RADIUS = 24f;
    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection(this);
    private final List<OnCameraMoveStartedListener> moveStartedListeners = new ArrayList<>();
    private final List<OnCameraIdleListener> idleListeners = new ArrayList<>();
    private final List<OnMapClickListener> clickListeners = new ArrayList<>();
    private final List<OnMapLongClickListener> longClickListeners = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private double minZoom = 0;
    private double maxZoom = 25.5;
    private LatLngBounds targetBounds;
    private Style style;
    private Runnable pendingStyle;
    private boolean idlePending;

    MapLibreMap(MapView view) {
        this.view = view;
    }

    int width() { return view.getWidth() > 0 ? view.getWidth() : MapView.FALLBACK_WIDTH; }

    int height() { return view.getHeight() > 0 ? view.getHeight() : MapView.FALLBACK_HEIGHT; }

    public UiSettings getUiSettings() { return uiSettings; }

    public Projection getProjection() { return projection; }

    public Style getStyle() { return style; }

    public void setMinZoomPreference(double zoom) { minZoom = zoom; }

    public void setMaxZoomPreference(double zoom) { maxZoom = zoom; }

    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        targetBounds = bounds;
        CameraPosition clamped = clamp(camera);
        if (!clamped.target.equals(camera.target)) place(clamped, true);
    }

    public CameraPosition getCameraPosition() { return camera; }

    public void setCameraPosition(CameraPosition position) { place(position, true); }

    public void moveCamera(CameraUpdate update) { place(update.getCameraPosition(this), true); }

    /**
     * Same as moveCamera here; the SDK animates over a duration before the camera reaches the
     * target.
     */
    public void animateCamera(CameraUpdate update) { place(update.getCameraPosition(this), true); }

    /** The camera that shows the bounds inside the view less the padding (left, top, right, bottom), north up. */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        double x1 = Projection.x(bounds.getLongitudeWest()), x2 = Projection.x(bounds.getLongitudeEast());
        double y1 = Projection.y(bounds.getLatitudeNorth()), y2 = Projection.y(bounds.getLatitudeSouth());
        double w = Math.max(1, width() - padding[0] - padding[2]), h = Math.max(1, height() - padding[1] - padding[3]);
        double zoom = Math.min(log2(w / ((x2 - x1) * Projection.TILE)), log2(h / ((y2 - y1) * Projection.TILE)));
        zoom = Math.min(zoom, maxZoom);
        double scale = Projection.TILE * Math.pow(2, zoom);
        double cx = (x1 + x2) / 2 - (padding[0] - padding[2]) / 2.0 / scale;
        double cy = (y1 + y2) / 2 - (padding[1] - padding[3]) / 2.0 / scale;
        return new CameraPosition(new LatLng(Projection.latitude(cy), Projection.longitude(cx)), zoom, 0, 0);
    }

    private static double log2(double value) { return Math.log(value) / Math.log(2); }

    private CameraPosition clamp(CameraPosition position) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, position.target.getLatitude()));
        double lng = position.target.getLongitude();
        if (targetBounds != null) {
            lat = Math.max(targetBounds.getLatitudeSouth(), Math.min(targetBounds.getLatitudeNorth(), lat));
            lng = Math.max(targetBounds.getLongitudeWest(), Math.min(targetBounds.getLongitudeEast(), lng));
        }
        double zoom = Math.max(minZoom, Math.min(maxZoom, position.zoom));
        double bearing = ((position.bearing % 360) + 360) % 360;
        double tilt = Math.max(0, Math.min(60, position.tilt));
        return new CameraPosition(new LatLng(lat, lng), zoom, tilt, bearing);
    }

    /** Applies the camera at once (no animation); listeners hear move-started now and idle from the main looper. */
    void place(CameraPosition position, boolean notify) {
        camera = clamp(position.target != null ? position : new CameraPosition.Builder(position).target(camera.target).build());
        if (!notify) return;
        for (OnCameraMoveStartedListener listener : new ArrayList<>(moveStartedListeners)) {
            listener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_API_ANIMATION);
        }
        if (idlePending) return;
        idlePending = true;
        view.schedule(() -> {
            idlePending = false;
            view.rendered();
            for (OnCameraIdleListener listener : new ArrayList<>(idleListeners)) listener.onCameraIdle();
        });
    }

    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        Style next = builder.build();
        style = null;
        view.cancel(pendingStyle);
        pendingStyle = () -> {
            pendingStyle = null;
            style = next;
            if (callback != null) callback.onStyleLoaded(next);
            view.schedule(view::rendered);
        };
        view.schedule(pendingStyle);
    }

    /** Drops a style load that has not finished; true if one was pending. */
    boolean cancelStyle() {
        if (pendingStyle == null) return false;
        view.cancel(pendingStyle);
        pendingStyle = null;
        return true;
    }

    public void addOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) { moveStartedListeners.add(listener); }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) { idleListeners.add(listener); }

    public void addOnMapClickListener(OnMapClickListener listener) { clickListeners.add(listener); }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) { longClickListeners.add(listener); }

    /** Test helper (not MapLibre API): a tap at the point; listeners run in order until one consumes it. */
    public boolean performClick(LatLng point) {
        for (OnMapClickListener listener : new ArrayList<>(clickListeners)) if (listener.onMapClick(point)) return true;
        return false;
    }

    /** Test helper (not MapLibre API): a long press at the point. */
    public boolean performLongClick(LatLng point) {
        for (OnMapLongClickListener listener : new ArrayList<>(longClickListeners)) if (listener.onMapLongClick(point)) return true;
        return false;
    }

    /** Features of the named layers (all layers if none), topmost first, drawn within 24 px of the point. */
    public List<Feature> queryRenderedFeatures(PointF point, String... layerIds) {
        List<Feature> hits = new ArrayList<>();
        if (style == null) return hits;
        List<String> wanted = Arrays.asList(layerIds);
        List<Layer> layers = style.getLayers();
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            if (!wanted.isEmpty() && !wanted.contains(layer.getId())) continue;
            Source source = style.getSource(layer.getSourceId());
            // Only GeoJSON sources are searched here; the SDK also reports features of vector tile
            // sources.
            if (!(source instanceof GeoJsonSource)) continue;
            float[] shift = translate(layer);
            List<Feature> features = ((GeoJsonSource) source).querySourceFeatures(layer.getFilter());
            for (int j = features.size() - 1; j >= 0; j--) {
                if (near(features.get(j).geometry(), point.x - shift[0], point.y - shift[1])) hits.add(features.get(j));
            }
        }
        return hits;
    }

    /**
     * Only circle-translate and text-translate offset the hit test here; the SDK also applies the
     * translate of line, fill and icon layers.
     */
    private static float[] translate(Layer layer) {
        for (String name : new String[] {"circle-translate", "text-translate"}) {
            PropertyValue<?> value = layer.getProperty(name);
            if (value != null && value.value instanceof Float[]) {
                Float[] offset = (Float[]) value.value;
                return new float[] {offset[0], offset[1]};
            }
        }
        return new float[] {0, 0};
    }

    /** Whether any vertex of the geometry is drawn within the hit radius of (x, y). */
    private boolean near(Object geometry, float x, float y) {
        if (geometry instanceof Point) {
            Point p = (Point) geometry;
            PointF screen = projection.toScreenLocation(new LatLng(p.latitude(), p.longitude()));
            return Math.hypot(screen.x - x, screen.y - y) <= HIT_RADIUS;
        }
        if (geometry instanceof GeometryCollection) return near(((GeometryCollection) geometry).geometries(), x, y);
        // Lines and polygons are hit only near a vertex here, not along an edge or inside an area
        // as in the SDK.
        if (geometry instanceof CoordinateContainer) return near(((CoordinateContainer<?>) geometry).coordinates(), x, y);
        if (geometry instanceof List) for (Object item : (List<?>) geometry) if (near(item, x, y)) return true;
        return false;
    }

    public interface OnCameraMoveStartedListener {
        int REASON_API_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 2;
        int REASON_API_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(LatLng point);
    }
}
