// Stand-in for Google Play services maps (not available on this host): only the members the app calls.
// The stand-in map has no controls or gestures besides a tap, so these settings are only kept.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean zoomControls = true, myLocationButton = true, scroll = true, zoom = true, tilt = true, rotate = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scroll = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoom = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tilt = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotate = enabled;
    }
}
