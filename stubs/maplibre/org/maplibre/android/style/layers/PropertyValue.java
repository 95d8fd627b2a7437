// Stand-in for the MapLibre Android SDK class PropertyValue, written for this app.
package org.maplibre.android.style.layers;

public class PropertyValue<T> {
    public final String name;
    public final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public T getValue() { return value; }

    @Override
    public String toString() { return name + ": " + value; }
}
