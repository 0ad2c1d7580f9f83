/*
 * Builds a status report on whether chat notifications can reach the user, and shows it in a sheet
 * with buttons that open the matching system settings screens. The report covers the app-level
 * permission, the chat channel's importance, sound and vibration, the push status, Do Not Disturb,
 * battery-optimization exemption and the last time a notification was posted. show runs
 * Notices.prepare before reading anything. Its refresh button calls report again, so settings
 * changed while the user was away show up without reopening the sheet.
 */
package chat.oldy;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.widget.LinearLayout;
import android.widget.TextView;

final class MessageDeliverySettings {
    static String report(MainActivity activity) {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // The channel can be null before it is first created, so every channel line checks for
        // null and shows a placeholder text instead.
        NotificationChannel channel = manager.getNotificationChannel(Notices.channelId(activity));
        PowerManager power = activity.getSystemService(PowerManager.class);
        // A stored value of 0 means nothing has been posted yet, and the timestamp line is then
        // left out. Any positive value is read as epoch milliseconds, as DateFormat.format
        // expects.
        long posted = Notices.account(activity, activity.vault).getLong("last_posted_at", 0);
        return "Уведомления Android: " + (manager.areNotificationsEnabled() ? "разрешены" : "ЗАПРЕЩЕНЫ") +
                "\nБаннеры сообщений: " + (channel == null ? "канал появится после первого сообщения" :
                        channel.getImportance() >= NotificationManager.IMPORTANCE_HIGH ? "высокий приоритет" : "выключены или понижен приоритет") +
                "\nЗвук канала: " + (channel == null ? "ещё не настроен" : channel.getSound() == null ? "выключен" : "включён") +
                "\nВибрация канала: " + (channel != null && channel.shouldVibrate() ? "включена" : "выключена") +
                "\nСистемная push-доставка: " + PushDelivery.status +
                "\nНе беспокоить: " + (manager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL ? "выключен" : "может скрывать баннеры") +
                "\nРабота при выключенном экране: " + (power.isIgnoringBatteryOptimizations(activity.getPackageName()) ? "без ограничения батареи" : "возможны ограничения Android") +
                (posted > 0 ? "\nПоследнее уведомление передано Android: " + DateFormat.format("dd.MM HH:mm:ss", posted) : "") +
                "\n\nЕсли баннеры пропадают только в игре, разрешите уведомления Oldi в игровом режиме телефона. Приложение не может самостоятельно изменить этот запрет.";
    }

    static void show(MainActivity activity) {
        Notices.prepare(activity);
        LinearLayout box = activity.col();
        TextView state = activity.label(report(activity), 15, activity.TEXT);
        box.addView(state);
        box.addView(activity.button("Настроить уведомления и экран", true, () -> NotificationSetup.open(activity)));
        // Rewrites the existing TextView in place with a freshly built report instead of reopening
        // the sheet.
        box.addView(activity.button("Обновить проверку", false, () -> state.setText(report(activity))));
        box.addView(activity.button("Разрешить уведомления Android", true, () -> activity.startActivity(
                new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()))));
        // Opens the settings page for this app's chat channel, using the same channel id that
        // report reads.
        box.addView(activity.button("Баннеры поверх приложений", false, () -> activity.startActivity(
                new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                        .putExtra(Settings.EXTRA_CHANNEL_ID, Notices.channelId(activity)))));
        box.addView(activity.button("Фоновая работа и батарея", false, activity::background));
        activity.sheet("Доставка сообщений", box);
    }
}
