package net.melsafen.amaroidsdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics/crash-reporting SDK: it sends nothing anywhere, it only logs what it
 * is given. A screen view is logged under the subject's @TrackName, or its class name without one.
 */
public class TrackHelper {
    private static final String TAG = "TrackHelper";

    public static void trackViewSubject(Activity activity, Object subject) {
        TrackName name = subject.getClass().getAnnotation(TrackName.class);
        Log.i(TAG, "view: " + (name != null ? name.value() : subject.getClass().getSimpleName()));
    }

    public static void trackFatalException(Context context, Throwable throwable) {
        Log.e(TAG, "fatal exception", throwable);
    }
}
