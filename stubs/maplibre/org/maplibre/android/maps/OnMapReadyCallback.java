// Stand-in for the MapLibre Android SDK class OnMapReadyCallback, written for this app.
package org.maplibre.android.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapLibreMap map);
}
