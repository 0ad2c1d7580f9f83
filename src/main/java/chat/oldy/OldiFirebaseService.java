/*
 * Receives Firebase Cloud Messaging (FCM) callbacks. A new token goes to PushDelivery tagged
 * "fcm". Each message's "oldi_event" data value is queued to PushEventWorker, together with
 * whether it arrived at high priority. When FCM reports dropped messages, the app catches up by
 * syncing and then refreshes push registration.
 */
package chat.oldy;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class OldiFirebaseService extends FirebaseMessagingService {
    @Override public void onNewToken(String token) {
        PushDelivery.token(this, "fcm", token);
    }
    @Override public void onMessageReceived(RemoteMessage message) {
        // get returns null when the message has no "oldi_event" key, and that null is passed on as
        // is.
        PushEventWorker.enqueue(this, message.getData().get("oldi_event"),
                message.getPriority() == RemoteMessage.PRIORITY_HIGH);
    }
    @Override public void onDeletedMessages() {
        ChatService service = ChatService.instance;
        // A running ChatService syncs right away; otherwise a restore job is scheduled to do the
        // catch-up.
        if (service != null) service.requestSync();
        else DeliveryRestoreJob.schedule(this, true);
        PushDelivery.refresh(this);
    }
}
