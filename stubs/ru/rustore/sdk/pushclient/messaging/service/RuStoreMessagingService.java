// Stand-in for the RuStore push client SDK (ru.rustore.sdk:pushclient), which is not served: only the
// members the app calls. It answers as a device without RuStore: no push token.
package ru.rustore.sdk.pushclient.messaging.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage;

public abstract class RuStoreMessagingService extends Service {
    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}

    public void onDeletedMessages() {}

    @Override public IBinder onBind(Intent intent) { return null; }
}
