// Stand-in for Google Play services (play-services-basement / -tasks): only the members the app calls.
// It answers as a device without Google Play services.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiAvailabilityLight {
    private static final GoogleApiAvailabilityLight INSTANCE = new GoogleApiAvailabilityLight();

    GoogleApiAvailabilityLight() {}

    public static GoogleApiAvailabilityLight getInstance() { return INSTANCE; }

    /** SUCCESS only when the com.google.android.gms package is installed, else SERVICE_MISSING. */
    public int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException missing) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
