// Stand-in for the MapLibre Android SDK class Source, written for this app.
package org.maplibre.android.style.sources;

public abstract class Source {
    private final String id;

    protected Source(String id) {
        this.id = id;
    }

    public String getId() { return id; }
}
