// Stand-in for the MapLibre Android SDK class LatLngBounds, written for this app.
package org.maplibre.android.geometry;

import java.util.ArrayList;
import java.util.List;

public class LatLngBounds {
    private final double north;
    private final double east;
    private final double south;
    private final double west;

    private LatLngBounds(double north, double east, double south, double west) {
        this.north = north;
        this.east = east;
        this.south = south;
        this.west = west;
    }

    /**
     * No checks here; the SDK rejects north below south.
     */
    public static LatLngBounds from(double north, double east, double south, double west) {
        return new LatLngBounds(north, east, south, west);
    }

    public double getLatitudeNorth() { return north; }

    public double getLatitudeSouth() { return south; }

    public double getLongitudeEast() { return east; }

    public double getLongitudeWest() { return west; }

    public LatLng getCenter() { return new LatLng((north + south) / 2, (east + west) / 2); }

    public boolean contains(LatLng point) {
        return point.getLatitude() >= south && point.getLatitude() <= north
            && point.getLongitude() >= west && point.getLongitude() <= east;
    }

    @Override
    public String toString() { return "N:" + north + "; E:" + east + "; S:" + south + "; W:" + west; }

    public static final class Builder {
        private final List<LatLng> points = new ArrayList<>();

        public Builder includes(List<LatLng> latLngs) {
            points.addAll(latLngs);
            return this;
        }

        /**
         * No points gives north −∞ and south +∞ here; the SDK throws InvalidLatLngBoundsException
         * below two points.
         */
        public LatLngBounds build() {
            double n = Double.NEGATIVE_INFINITY, s = Double.POSITIVE_INFINITY, e = n, w = s;
            for (LatLng p : points) {
                n = Math.max(n, p.getLatitude());
                s = Math.min(s, p.getLatitude());
                e = Math.max(e, p.getLongitude());
                w = Math.min(w, p.getLongitude());
            }
            return new LatLngBounds(n, e, s, w);
        }
    }
}
