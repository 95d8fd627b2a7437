// Stand-in for the MapLibre Android SDK class WellKnownTileServer, written for this app.
package org.maplibre.android;

public enum WellKnownTileServer { MapLibre }
