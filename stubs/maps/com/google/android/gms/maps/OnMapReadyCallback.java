// Stand-in for the Google Maps SDK (see README): only what MapsFragment calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
