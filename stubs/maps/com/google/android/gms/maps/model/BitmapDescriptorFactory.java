// Stand-in for the Google Maps SDK (see README): only what MapsFragment calls. A bitmap is
// described by its size and the colour at its centre.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    public static final float HUE_BLUE = 240.0f;

    private BitmapDescriptorFactory() {}

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor("hue:" + hue);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(String.format("bitmap:%dx%d:#%08X", image.getWidth(), image.getHeight(),
                image.getPixel(image.getWidth() / 2, image.getHeight() / 2)));
    }
}
