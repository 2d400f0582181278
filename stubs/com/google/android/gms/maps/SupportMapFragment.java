// Stand-in for Google Play services maps (not available on this host): only the members the app calls.
// The map is a plain view: a background, the markers at their projected points, and taps
// handed to the map-click listener as points (see GoogleMap).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap(inflater.getContext());
        map.view = new MapSurface(inflater.getContext(), map);
        for (OnMapReadyCallback callback : waiting)
            deliver(callback);
        waiting.clear();
        return map.view;
    }

    /** The map is handed over on the main thread once the fragment's view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null)
            waiting.add(callback);
        else
            deliver(callback);
    }

    private void deliver(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    static final class MapSurface extends View {
        private final GoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapSurface(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            setClickable(true);
            setBackgroundColor(Color.rgb(0xE4, 0xEE, 0xD8));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!isClickable())
                return false;
            // Any ACTION_UP is taken as a tap, even at the end of a drag, and nothing pans or
            // zooms; Google Maps calls onMapClick only for a tap.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                map.click(event.getX(), event.getY(), getWidth(), getHeight());
                performClick();
            }
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            for (Marker marker : map.markers) {
                float[] p = map.toScreen(marker.getPosition(), getWidth(), getHeight());
                Bitmap icon = marker.getIconBitmap();
                if (icon != null) {
                    canvas.drawBitmap(icon, p[0] - icon.getWidth() / 2f, p[1] - icon.getHeight(), null);
                } else {
                    paint.setColor(Color.RED);
                    canvas.drawCircle(p[0], p[1], 12 * getResources().getDisplayMetrics().density, paint);
                }
            }
        }
    }
}
