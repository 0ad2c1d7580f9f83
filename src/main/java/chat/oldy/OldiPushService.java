/*
 * Receives RuStore push callbacks. Unlike the Firebase service, it passes a token without a
 * provider tag and hands each "oldi_event" value straight to PushDelivery.event instead of
 * queueing it. It handles dropped messages the same way: it syncs through ChatService or schedules
 * a restore job, then refreshes push registration.
 */
package chat.oldy;

import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage;
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService;

public final class OldiPushService extends RuStoreMessagingService {
    @Override public void onNewToken(String token) {
        PushDelivery.token(this, token);
    }
    @Override public void onMessageReceived(RemoteMessage message) {
        PushDelivery.event(this, message.getData().get("oldi_event"));
    }
    @Override public void onDeletedMessages() {
        ChatService service = ChatService.instance;
        if (service != null) service.requestSync();
        else DeliveryRestoreJob.schedule(this, true);
        PushDelivery.refresh(this);
    }
}
