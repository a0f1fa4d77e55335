// Stand-in for the Google Maps SDK (see README): a marker on the stand-in map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> map;

    public Marker(MarkerOptions options, List<Marker> map) {
        this.options = options;
        this.map = map;
    }

    public void remove() {
        map.remove(this);
    }

    @Override
    public String toString() {
        return options.position + " title=" + options.title + " snippet=" + options.snippet
                + " alpha=" + options.alpha + " icon=" + options.icon;
    }
}
