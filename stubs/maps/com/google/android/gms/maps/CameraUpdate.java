// Stand-in for the Google Maps SDK (see README): a camera move that MapView's map applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    abstract CameraPosition apply(CameraPosition current);
}
