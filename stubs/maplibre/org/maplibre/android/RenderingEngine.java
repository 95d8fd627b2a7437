// Stand-in for the MapLibre Android SDK class RenderingEngine, written for this app.
package org.maplibre.android;

public final class RenderingEngine {
    private RenderingEngine() {}

    public enum Type { OPENGL }
}
