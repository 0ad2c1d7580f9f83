/*
 * Removes posted notifications whose tag starts with "oldi-news:" and saves an "off" mode for each
 * news item it is told about; building the object with a service clears them once, and close does
 * nothing.
 */
package chat.oldy;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import org.json.JSONObject;

/** Clears news notifications and keeps them switched off. */
final class NewsNotifications implements AutoCloseable {
    NewsNotifications(ChatService service) {
        cancelNews(service);
    }

    @Override public void close() {}

    static void cancelNews(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        for (StatusBarNotification live : manager.getActiveNotifications()) {
            if (live.getTag() != null && live.getTag().startsWith("oldi-news:"))
                manager.cancel(live.getTag(), live.getId());
        }
    }

    static void remember(Context context, String guid, JSONObject preview) {
        // Stores mode-<guid> as "off" in the news-notifications preferences, ignoring preview,
        // then clears any news notification still showing.
        context.getSharedPreferences("news-notifications", Context.MODE_PRIVATE).edit()
                .putString("mode-" + guid, "off").apply();
        cancelNews(context);
    }
}
