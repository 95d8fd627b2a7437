// Stand-in for the MapLibre Android SDK class GeoJsonSource, written for this app.
package org.maplibre.android.style.sources;

import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

public class GeoJsonSource extends Source {
    private List<Feature> features = Collections.emptyList();

    public GeoJsonSource(String id, FeatureCollection features) {
        super(id);
        setGeoJson(features);
    }

    public void setGeoJson(FeatureCollection collection) {
        List<Feature> list = collection.features();
        features = list == null ? Collections.emptyList() : new ArrayList<>(list);
    }

    public void setGeoJson(Feature feature) {
        features = Collections.singletonList(feature);
    }

    public void setGeoJson(String json) {
        String type = JsonParser.parseString(json).getAsJsonObject().get("type").getAsString();
        if (type.equals("Feature")) setGeoJson(Feature.fromJson(json));
        else setGeoJson(FeatureCollection.fromJson(json));
    }

    /** Features passing the filter (all of them when it is null), in source order. */
    public List<Feature> querySourceFeatures(Expression filter) {
        // This scans the stored list, so each match comes back exactly once. MapLibre searches
        // only loaded tiles, so it can miss features and repeat ones that span tiles.
        List<Feature> result = new ArrayList<>();
        for (Feature feature : features) {
            if (filter == null || Boolean.TRUE.equals(filter.evaluate(feature))) result.add(feature);
        }
        return result;
    }
}
