// Stand-in for the Google Maps SDK (see README): says which marker image the map would draw.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final String description;

    BitmapDescriptor(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
