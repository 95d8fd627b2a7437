// Stand-in for the MapLibre Android SDK class CameraUpdateFactory, written for this app.
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newLatLng(LatLng latLng) {
        return map -> new CameraPosition.Builder(map.getCameraPosition()).target(latLng).build();
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        return map -> new CameraPosition.Builder(map.getCameraPosition()).target(latLng).zoom(zoom).build();
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return map -> map.getCameraForLatLngBounds(bounds, new int[] {padding, padding, padding, padding});
    }

    public static CameraUpdate zoomIn() { return zoomBy(1); }

    public static CameraUpdate zoomOut() { return zoomBy(-1); }

    private static CameraUpdate zoomBy(double amount) {
        return map -> {
            CameraPosition current = map.getCameraPosition();
            return new CameraPosition.Builder(current).zoom(current.zoom + amount).build();
        };
    }
}
