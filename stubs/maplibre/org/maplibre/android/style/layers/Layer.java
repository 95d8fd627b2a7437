// Stand-in for the MapLibre Android SDK class Layer, written for this app.
package org.maplibre.android.style.layers;

import java.util.LinkedHashMap;
import java.util.Map;
import org.maplibre.android.style.expressions.Expression;

public abstract class Layer {
    private final String id;
    private final String sourceId;
    private final Map<String, PropertyValue<?>> properties = new LinkedHashMap<>();
    private Expression filter;

    protected Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() { return id; }

    public String getSourceId() { return sourceId; }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> value : values) properties.put(value.name, value);
    }

    /** The property set under its style name, e.g. "circle-color" (stand-in helper, not MapLibre API). */
    public PropertyValue<?> getProperty(String name) { return properties.get(name); }

    public void setFilter(Expression filter) { this.filter = filter; }

    public Expression getFilter() { return filter; }
}
