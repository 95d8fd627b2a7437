// Stand-in for the MapLibre Android SDK class UiSettings, written for this app.
package org.maplibre.android.maps;

import android.graphics.drawable.Drawable;

/**
 * Each setter only stores its flag in this stub. In MapLibre, the logo, attribution and compass
 * setters also show or hide those views, and the gesture setters switch the map's gesture
 * handling.
 */
public final class UiSettings {
    private boolean logo = true;
    private boolean attribution = true;
    private boolean compass = true;
    private Drawable compassImage;
    private boolean scrollGestures = true;
    private boolean zoomGestures = true;
    private boolean rotateGestures = true;
    private boolean tiltGestures = true;

    UiSettings() {}

    public boolean isLogoEnabled() { return logo; }
    public void setLogoEnabled(boolean enabled) { logo = enabled; }

    public boolean isAttributionEnabled() { return attribution; }
    public void setAttributionEnabled(boolean enabled) { attribution = enabled; }

    public boolean isCompassEnabled() { return compass; }
    public void setCompassEnabled(boolean enabled) { compass = enabled; }

    public Drawable getCompassImage() { return compassImage; }
    public void setCompassImage(Drawable image) { compassImage = image; }

    public void setAllGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
        zoomGestures = enabled;
        rotateGestures = enabled;
        tiltGestures = enabled;
    }

    public boolean isScrollGesturesEnabled() { return scrollGestures; }
    public boolean isZoomGesturesEnabled() { return zoomGestures; }

    public boolean isRotateGesturesEnabled() { return rotateGestures; }
    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }

    public boolean isTiltGesturesEnabled() { return tiltGestures; }
    public void setTiltGesturesEnabled(boolean enabled) { tiltGestures = enabled; }
}
