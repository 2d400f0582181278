// Stand-in for Google Play services maps (not available on this host): only the members the app calls.
// There are no tiles: the camera target is the centre of a plain view, and a point lies
// (256 * 2^zoom) dp per 360 degrees away from it in both directions (a simple projection).
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private final Context context;
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<Marker>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private boolean myLocationEnabled;
    private OnMapClickListener clickListener;
    View view;

    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            if (view != null)
                view.invalidate();
        }
    };

    GoogleMap(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Ignored: this stub draws one plain background for every type, where Google Maps changes its
     * tiles.
     */
    public void setMapType(int type) {
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /** The platform's newest last-known fix while the my-location layer is on, else null. */
    public Location getMyLocation() {
        if (!myLocationEnabled)
            return null;
        return LocationServices.FusedLocationApi.getLastLocation(new GoogleApiClient.Builder(context).build());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null)
            target = update.target;
        if (update.zoom != null)
            zoom = update.zoom;
        redraw.run();
    }

    /** Moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, markers, redraw);
    }

    public void clear() {
        markers.clear();
        redraw.run();
    }

    private double pixelsPerDegree() {
        // Latitude is scaled linearly, not by Google Maps' Mercator projection. At zoom 2 and
        // density 1 this gives 256 * 4 / 360, about 2.84 px per degree.
        return 256 * Math.pow(2, zoom) * context.getResources().getDisplayMetrics().density / 360;
    }

    /** The point under view pixel (x, y) of a view of the given size. */
    LatLng fromScreen(float x, float y, int width, int height) {
        double ppd = pixelsPerDegree();
        return new LatLng(target.latitude - (y - height / 2f) / ppd, target.longitude + (x - width / 2f) / ppd);
    }

    /** View pixel {x, y} of a point. */
    float[] toScreen(LatLng point, int width, int height) {
        double ppd = pixelsPerDegree();
        return new float[]{(float) (width / 2f + (point.longitude - target.longitude) * ppd),
                (float) (height / 2f - (point.latitude - target.latitude) * ppd)};
    }

    void click(float x, float y, int width, int height) {
        if (clickListener != null)
            clickListener.onMapClick(fromScreen(x, y, width, height));
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }
}
