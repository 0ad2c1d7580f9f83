/*
 * Requests the notification permission from a chat activity on API 33 and later, at most once per
 * preference store, which is kept in Notices.prefs.
 */
package chat.oldy;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

final class NotificationPermission {
    static final String ASKED = "notification_permission_requested";

    static void onChatStart(Activity activity) {
        // Below API 33 this permission is not requested at runtime, and a finishing or destroyed
        // activity cannot show the prompt.
        if (Build.VERSION.SDK_INT < 33 || activity.isFinishing() || activity.isDestroyed()) return;
        SharedPreferences prefs = Notices.prefs(activity);
        boolean granted = activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        if (shouldRequest(prefs, granted))
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 10);
    }

    // Marks the first call as asked, so the permission is requested at most once.
    static boolean shouldRequest(SharedPreferences prefs, boolean granted) {
        boolean asked = prefs.getBoolean(ASKED, false);
        // The flag is written even when permission is already granted, so a later revocation is
        // never asked about again.
        if (!asked) prefs.edit().putBoolean(ASKED, true).commit();
        return !granted && !asked;
    }
}
