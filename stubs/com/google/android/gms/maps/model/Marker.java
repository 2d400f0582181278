// Stand-in for Google Play services maps (not available on this host): only the members the app calls.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import java.util.List;

/** A marker on a stand-in map; it has no title, so its info window shows nothing. */
public final class Marker {
    private final List<Marker> owner;
    private final LatLng position;
    private final BitmapDescriptor icon;
    private final Runnable changed;

    /** Adds itself to owner, the map's marker list; changed runs when the list changes. */
    public Marker(MarkerOptions options, List<Marker> owner, Runnable changed) {
        this.owner = owner;
        this.changed = changed;
        this.position = options.position;
        this.icon = options.icon;
        owner.add(this);
        changed.run();
    }

    public LatLng getPosition() {
        return position;
    }

    /** The icon, or null for the default marker. */
    public Bitmap getIconBitmap() {
        return icon != null ? icon.bitmap : null;
    }

    public void remove() {
        owner.remove(this);
        changed.run();
    }

    public void showInfoWindow() {
    }
}
