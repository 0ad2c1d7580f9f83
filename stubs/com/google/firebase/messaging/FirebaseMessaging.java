// Stand-in for Firebase (firebase-common / firebase-messaging 24): only the members the app calls.
// It answers as a device without Google Play services: no push token, service unavailable.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public final class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private volatile boolean autoInit;

    private FirebaseMessaging() {}

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public void setAutoInitEnabled(boolean enable) { autoInit = enable; }

    /** Without Play services the token request fails as the real client reports it. */
    public Task<String> getToken() { return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE")); }
}
