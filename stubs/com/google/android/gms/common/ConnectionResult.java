// Stand-in for Google Play services (not available on this host): only the members the app calls.
package com.google.android.gms.common;

/** Status codes of the availability check. */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
}
