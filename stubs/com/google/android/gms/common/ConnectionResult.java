// Stand-in for Google Play services (play-services-basement / -tasks): only the members the app calls.
// It answers as a device without Google Play services.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0, SERVICE_MISSING = 1;

    private ConnectionResult() {}
}
