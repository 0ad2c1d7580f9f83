/*
 * Lets the user pick a notification sound with the system ringtone picker and saves the choice.
 * chooseSystem opens the picker under request code REQUEST, with the current sound preselected.
 * The activity then passes its result to result, which returns true for that code even when the
 * picker was cancelled or failed, so the caller can stop handling it. An accepted pick is stored
 * in Notices prefs as a URI string and a display name.
 */
package chat.oldy;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.Toast;

final class NotificationSounds {
    static final int REQUEST = 782;
    static void chooseSystem(MainActivity a) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, I18n.t("Звук уведомления"))
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Notices.soundUri(a));
        // Shows an error instead of crashing when the device has no picker activity.
        try { a.startActivityForResult(intent, REQUEST); }
        catch (ActivityNotFoundException e) { a.error(I18n.t("Выберите мелодию через настройки звука Android.")); }
    }
    static boolean result(MainActivity a, int requestCode, int resultCode, Intent data) {
        // Returning false tells the caller this result belongs to another request.
        if (requestCode != REQUEST) return false;
        if (resultCode != Activity.RESULT_OK || data == null) return true;
        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        if (uri == null) return true;
        // Only content: and android.resource: URIs are accepted; any other scheme is rejected with
        // an error.
        if (!"content".equals(uri.getScheme()) && !"android.resource".equals(uri.getScheme())) {
            a.error(I18n.t("Этот источник звука не поддерживается. Выберите мелодию телефона.")); return true;
        }
        try {
            Ringtone tone = RingtoneManager.getRingtone(a, uri);
            // A null Ringtone is turned into an exception so it takes the same error path as other
            // failures.
            if (tone == null) throw new IllegalArgumentException();
            String name = tone.getTitle(a);
            Notices.prefs(a).edit()
                    .putString("custom_tone_uri", uri.toString())
                    .putString("custom_tone_name", name == null ? I18n.t("Звук телефона") : name).apply();
            // The toast reads the name back through Notices.toneName instead of using the local
            // name.
            Toast.makeText(a, I18n.t("Звук выбран: ") + Notices.toneName(a), Toast.LENGTH_SHORT).show();
        } catch (Exception e) { a.error(I18n.t("Не удалось выбрать звук. Попробуйте другую мелодию.")); }
        return true;
    }
}
