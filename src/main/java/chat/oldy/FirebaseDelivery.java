/*
 * Sets up Firebase Cloud Messaging as a push transport when Google Play services is available.
 * init builds the Firebase app from explicit options, enables auto-init and marks delivery ready.
 * refresh does nothing until then; after that it fetches the token and hands it to PushDelivery.
 */
package chat.oldy;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

final class FirebaseDelivery {
    /**
     * Written by init and read by refresh, which may run on other threads. It stays false unless
     * init succeeds.
     */
    static volatile boolean ready;

    static boolean available(Context context) {
        return GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    static boolean init(Application application) {
        String app = "YOUR_FIREBASE_APP_ID", key = "YOUR_FIREBASE_API_KEY",
            project = "YOUR_FIREBASE_PROJECT_ID", sender = "YOUR_GCM_SENDER_ID";
        // Returns false without touching Firebase when any option is empty or Play services is
        // unavailable.
        if (app.isEmpty() || key.isEmpty() || project.isEmpty() || sender.isEmpty() || !available(application)) return false;
        try {
            FirebaseApp.initializeApp(application,
                new FirebaseOptions.Builder().setApplicationId(app).setApiKey(key)
                    .setProjectId(project).setGcmSenderId(sender).build());
            // ready is set only after initialization has not thrown. A RuntimeException returns
            // false and leaves ready false.
            FirebaseMessaging.getInstance().setAutoInitEnabled(true); ready = true; return true;
        } catch (RuntimeException error) { return false; }
    }

    static void refresh(Context context) {
        if (!ready) return;
        // On success the token is registered under "fcm". On failure the status text is set only
        // when ruStoreInitialized is false, but PushDelivery.register is always scheduled on io.
        FirebaseMessaging.getInstance().getToken()
            .addOnSuccessListener(token -> PushDelivery.token(context, "fcm", token))
            .addOnFailureListener(error -> { if (!PushDelivery.ruStoreInitialized)
                PushDelivery.status = "Не удалось получить адрес push-доставки"; PushDelivery.io.execute(() -> PushDelivery.register(context)); });
    }
}
