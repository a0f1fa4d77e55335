// Stand-in for the Google Maps SDK (see README): keeps the settings MapsFragment sets.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean tiltGesturesEnabled, zoomControlsEnabled, compassEnabled;

    UiSettings() {}

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }
}
