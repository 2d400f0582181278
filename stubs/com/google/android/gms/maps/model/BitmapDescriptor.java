// Stand-in for Google Play services maps (not available on this host): only the members the app calls.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker image. */
public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
