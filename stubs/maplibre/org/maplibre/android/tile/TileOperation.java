// Stand-in for the MapLibre Android SDK class TileOperation, written for this app.
package org.maplibre.android.tile;

public enum TileOperation { EndParse, Error }
