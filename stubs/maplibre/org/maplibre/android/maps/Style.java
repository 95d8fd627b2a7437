// Stand-in for the MapLibre Android SDK class Style, written for this app.
package org.maplibre.android.maps;

import android.graphics.Bitmap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.Source;

public class Style {
    private final String uri;
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Bitmap> images = new LinkedHashMap<>();

    Style(String uri) {
        this.uri = uri;
    }

    public String getUri() { return uri; }

    public void addSource(Source source) {
        // A duplicate id throws IllegalArgumentException in this stub, unlike MapLibre, which
        // throws CannotAddSourceException, so a catch for that type never runs here.
        if (sources.containsKey(source.getId())) throw new IllegalArgumentException("Source " + source.getId() + " already exists");
        sources.put(source.getId(), source);
    }

    public Source getSource(String id) { return sources.get(id); }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String id) { return (T) sources.get(id); }

    public void addLayer(Layer layer) { insert(layer, layers.size()); }

    public void addLayerBelow(Layer layer, String below) { insert(layer, indexOf(below)); }

    public void addLayerAbove(Layer layer, String above) { insert(layer, indexOf(above) + 1); }

    public Layer getLayer(String id) {
        int index = find(id);
        return index < 0 ? null : layers.get(index);
    }

    /** Layers from bottom to top. */
    public List<Layer> getLayers() { return Collections.unmodifiableList(layers); }

    public void addImage(String name, Bitmap image) { images.put(name, image); }

    public Bitmap getImage(String id) { return images.get(id); }

    private int find(String id) {
        for (int i = 0; i < layers.size(); i++) if (layers.get(i).getId().equals(id)) return i;
        return -1;
    }

    private int indexOf(String id) {
        int index = find(id);
        if (index < 0) throw new IllegalArgumentException("No layer " + id + " in the style");
        return index;
    }

    private void insert(Layer layer, int index) {
        // A duplicate layer id throws IllegalArgumentException in this stub, unlike MapLibre,
        // which throws CannotAddLayerException.
        if (find(layer.getId()) >= 0) throw new IllegalArgumentException("Layer " + layer.getId() + " already exists");
        layers.add(index, layer);
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {
        private String uri;

        public Builder fromUri(String uri) {
            this.uri = uri;
            return this;
        }

        Style build() { return new Style(uri); }
    }
}
