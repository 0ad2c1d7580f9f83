// Stand-in for Firebase (firebase-common / firebase-messaging 24): only the members the app calls.
// It answers as a device without Google Play services: no push token, service unavailable.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static FirebaseApp defaultApp;

    final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) { this.options = options; }

    /** As the real library: a second initialisation of the default app is an IllegalStateException. */
    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (defaultApp != null) throw new IllegalStateException("FirebaseApp name [DEFAULT] already exists!");
        defaultApp = new FirebaseApp(options);
        return defaultApp;
    }
}
