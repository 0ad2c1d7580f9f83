/*
 * Collects and shows how incoming calls reach this phone. record keeps the latest received call in
 * the "call_delivery_status" preferences. report reads that file together with notification,
 * power, audio, build and delivery-service state into one text block, and calls channel for the
 * voice and video channels. show puts the report in a sheet with buttons that rerun it or open
 * system settings screens through open.
 */
package chat.oldy;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.widget.LinearLayout;
import android.widget.TextView;

final class CallDeliverySettings {
    /**
     * Each call overwrites the same keys, so only the latest call is kept. apply() writes in the
     * background. kind is stored as ready display text, and report prints it as it stands.
     */
    static void record(Context context, boolean video, boolean posted) {
        SharedPreferences preferences = context.getSharedPreferences("call_delivery_status", Context.MODE_PRIVATE);
        preferences.edit().putLong("received_at", System.currentTimeMillis())
                .putString("kind", video ? "Видеозвонок" : "Голосовой звонок")
                .putBoolean("posted", posted).apply();
    }

    /**
     * false selects the voice channel and true the video channel. A null channel is reported as
     * not yet set up, and IMPORTANCE_NONE as blocked in Android. Otherwise HIGH or above counts as
     * a pop-up notification. For example, DEFAULT importance with a sound and no vibration gives
     * "Всплывающее уведомление отключено; звук включён; без вибрации".
     */
    static String channel(Context context, boolean video) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(IncomingCallNotice.channel(video));
        if (channel == null) return "Ещё не настроен";
        if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return "Запрещён в Android";
        return (channel.getImportance() >= NotificationManager.IMPORTANCE_HIGH
                ? "Всплывающее уведомление включено" : "Всплывающее уведомление отключено")
                + "; " + (channel.getSound() == null ? "без звука" : "звук включён")
                + "; " + (channel.shouldVibrate() ? "вибрация включена" : "без вибрации");
    }

    static String report(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        PowerManager power = context.getSystemService(PowerManager.class);
        AudioManager audio = context.getSystemService(AudioManager.class);
        ChatService active = ChatService.instance;
        // 0 stands both for no service instance and for no poll yet, and either case prints "ещё
        // не получен".
        long lastPoll = active == null ? 0 : active.lastSuccessfulPoll;
        // The poll age subtracts lastPoll from elapsedRealtime, uses integer division by 1000 and
        // clamps negatives to 0. For example, lastPoll 10000 with a clock of 25500 gives "15 с
        // назад". Below API 34 the full-screen line reads allowed, and because of the
        // short-circuit canUseFullScreenIntent is not called there.
        StringBuilder text = new StringBuilder("Проверка этого телефона\n\n")
                .append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
                .append(" · Android ").append(Build.VERSION.RELEASE).append("\n\n")
                .append("Служба доставки: ")
                .append(active != null && active.running ? "работает" : "не запущена")
                .append("\nСистемная доставка: ").append(PushDelivery.status)
                .append("\nПодключение: ").append(I18n.t(ChatService.state))
                .append("\nПоследний ответ службы доставки: ")
                .append(lastPoll == 0 ? "ещё не получен"
                        : Math.max(0, (SystemClock.elapsedRealtime() - lastPoll) / 1000)
                        + " с назад")
                .append("\n\nУведомления Android: ")
                .append(manager.areNotificationsEnabled() ? "разрешены" : "запрещены")
                .append("\nГолосовые: ").append(channel(context, false))
                .append("\nВидео: ").append(channel(context, true))
                .append("\nПолноэкранный вызов: ")
                .append(Build.VERSION.SDK_INT < 34 || manager.canUseFullScreenIntent()
                        ? "разрешён" : "не разрешён")
                .append("\nОграничение батареи: ")
                .append(power.isIgnoringBatteryOptimizations(context.getPackageName())
                        ? "снято" : "может задерживать доставку");
        // isBackgroundRestricted exists from API 28, so on older versions this line is left out of
        // the report.
        if (Build.VERSION.SDK_INT >= 28) {
            text.append("\nФоновая работа: ").append(
                    context.getSystemService(ActivityManager.class).isBackgroundRestricted()
                            ? "ограничена Android" : "общий запрет не обнаружен");
        }
        // Any ringer mode other than normal or vibrate is shown as silent. Any interruption filter
        // other than ALL is shown as possibly restricting.
        text.append("\nГромкость звонка: ").append(audio.getStreamVolume(AudioManager.STREAM_RING))
                .append('/').append(audio.getStreamMaxVolume(AudioManager.STREAM_RING))
                .append("\nРежим звука: ").append(audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
                ? "со звуком" : audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE ? "вибрация" : "без звука")
                .append("\nНе беспокоить: ")
                .append(manager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL
                        ? "выключен" : "возможны ограничения");
        // Same preferences file that record writes. Absent keys read as 0 or an empty string, and
        // the matching lines are then skipped.
        SharedPreferences status = context.getSharedPreferences("call_delivery_status", Context.MODE_PRIVATE);
        long lastCall = status.getLong("received_at", 0);
        long boot = status.getLong("boot_at", 0);
        long restored = status.getLong("started_at", 0);
        if (boot > 0) text.append("\nПосле перезапуска: ")
                .append(DateFormat.format("dd.MM HH:mm", boot));
        if (restored > 0) text.append("\nДоставка запущена: ")
                .append(DateFormat.format("dd.MM HH:mm", restored));
        // A non-empty restore_error is appended verbatim on its own line.
        if (!status.getString("restore_error", "").isEmpty())
            text.append("\n").append(status.getString("restore_error", ""));
        // The stored posted flag decides whether the note says the notification was handed to
        // Android or that only the in-app banner was available.
        if (lastCall > 0) {
            text.append("\n\nПоследний полученный вызов: ")
                    .append(status.getString("kind", "")).append(" · ")
                    .append(DateFormat.format("dd.MM HH:mm:ss", lastCall))
                    .append(status.getBoolean("posted", false)
                            ? "\nУведомление передано Android. Это не подтверждает воспроизведение звука."
                            : "\nСистемное уведомление не показано. В открытом приложении доступна плашка.");
        } else {
            text.append("\n\nПосле обновления входящие вызовы ещё не получены.");
        }
        return text.append("\n\nНастройки прошивки могут дополнительно ограничивать автозапуск. ")
                .append("Проверка не изменяет разрешения и не отправляет данные на сервер.")
                .toString();
    }

    /**
     * A settings screen the phone does not provide can make startActivity throw. Catching
     * RuntimeException turns that into an error message instead of a crash.
     */
    static void open(MainActivity ui, Intent intent) {
        try { ui.startActivity(intent); }
        catch (RuntimeException ignored) { ui.error("Не удалось открыть этот раздел настроек телефона"); }
    }

    /**
     * IncomingCallNotice.channels runs before the first report, so the channel lines reflect the
     * state after that call.
     */
    static void show(MainActivity ui) {
        IncomingCallNotice.channels(ui);
        LinearLayout holder = ui.col();
        // The label holds one snapshot. The refresh button runs report again and replaces the
        // label text.
        TextView result = ui.label(report(ui), 14, ui.TEXT);
        holder.addView(result);
        holder.addView(ui.button("Обновить проверку", false,
                () -> result.setText(report(ui))));
        holder.addView(ui.button("Разрешения уведомлений", false, () -> open(ui,
                new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, ui.getPackageName()))));
        // One button per channel kind. Each lambda captures its own loop value, so the buttons
        // open different channels.
        for (boolean video : new boolean[]{false, true}) {
            holder.addView(ui.button(video ? "Звук и плашка видеозвонков"
                            : "Звук и плашка голосовых звонков", false,
                    () -> open(ui, new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, ui.getPackageName())
                            .putExtra(Settings.EXTRA_CHANNEL_ID, IncomingCallNotice.channel(video)))));
        }
        // Matches the API 34 check in report: the full-screen permission screen is offered only
        // where it exists.
        if (Build.VERSION.SDK_INT >= 34) holder.addView(ui.button("Полноэкранный вызов",
                false, () -> open(ui, new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:" + ui.getPackageName())))));
        holder.addView(ui.button("Автозапуск и работа в фоне", false, ui::background));
        ui.sheet("Проверка входящих звонков", holder);
    }
}
