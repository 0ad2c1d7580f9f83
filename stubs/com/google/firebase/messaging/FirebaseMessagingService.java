// Stand-in for Firebase (firebase-common / firebase-messaging 24): only the members the app calls.
// It answers as a device without Google Play services: no push token, service unavailable.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}

    public void onDeletedMessages() {}

    @Override public final IBinder onBind(Intent intent) { return null; }
}
