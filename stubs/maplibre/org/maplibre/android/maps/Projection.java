// Stand-in for the MapLibre Android SDK class Projection, written for this app.
package org.maplibre.android.maps;

import android.graphics.PointF;
import java.util.Arrays;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.geometry.VisibleRegion;

/** Web Mercator with 512 px tiles around the camera target at the view centre; tilt is ignored. */
public class Projection {
    static final double TILE = 512;
    private final MapLibreMap map;

    Projection(MapLibreMap map) {
        this.map = map;
    }

    static double x(double longitude) { return (longitude + 180) / 360; }

    static double y(double latitude) {
        double phi = Math.toRadians(latitude);
        return (1 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / Math.PI) / 2;
    }

    static double longitude(double x) { return x * 360 - 180; }

    static double latitude(double y) { return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))); }

    /**
     * A latitude is projected without being clamped first, whereas MapLibre clamps it to about
     * ±85.05 degrees. A latitude of 90 therefore lands about 5.4 world-widths above the map here
     * instead of at its top edge.
     */
    public PointF toScreenLocation(LatLng location) {
        CameraPosition camera = map.getCameraPosition();
        double scale = TILE * Math.pow(2, camera.zoom), b = Math.toRadians(camera.bearing);
        double dx = (x(location.getLongitude()) - x(camera.target.getLongitude())) * scale;
        double dy = (y(location.getLatitude()) - y(camera.target.getLatitude())) * scale;
        return new PointF((float) (map.width() / 2.0 + dx * Math.cos(b) + dy * Math.sin(b)),
            (float) (map.height() / 2.0 - dx * Math.sin(b) + dy * Math.cos(b)));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double scale = TILE * Math.pow(2, camera.zoom), b = Math.toRadians(camera.bearing);
        double sx = point.x - map.width() / 2.0, sy = point.y - map.height() / 2.0;
        double dx = sx * Math.cos(b) - sy * Math.sin(b), dy = sx * Math.sin(b) + sy * Math.cos(b);
        return new LatLng(latitude(y(camera.target.getLatitude()) + dy / scale),
            longitude(x(camera.target.getLongitude()) + dx / scale));
    }

    public VisibleRegion getVisibleRegion() {
        float w = map.width(), h = map.height();
        LatLng farLeft = fromScreenLocation(new PointF(0, 0)), farRight = fromScreenLocation(new PointF(w, 0));
        LatLng nearLeft = fromScreenLocation(new PointF(0, h)), nearRight = fromScreenLocation(new PointF(w, h));
        return new VisibleRegion(farLeft, farRight, nearLeft, nearRight,
            new LatLngBounds.Builder().includes(Arrays.asList(farLeft, farRight, nearLeft, nearRight)).build());
    }
}
