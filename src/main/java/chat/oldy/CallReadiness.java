/*
 * Builds a plain-text report on whether incoming calls can reach the user, and shows it in a sheet
 * with buttons that open the matching system settings. report() reads the background service's
 * shared static state, then the notification channels, ringer, Do Not Disturb and battery
 * settings. The refresh button rebuilds the same TextView in place. Each settings button goes
 * through open(), so a screen the device lacks shows a toast instead of crashing.
 */
package chat.oldy;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class CallReadiness {
  /**
   * Turns one notification channel into a single status line; a missing channel means the app has
   * not created it yet.
   */
  static String channel(Context c, String id, String label) {
    NotificationChannel channel = c.getSystemService(NotificationManager.class).getNotificationChannel(id);
    if (channel == null) return label + ": канал появится при первом входящем вызове";
    // Disabled is tested first; otherwise IMPORTANCE_NONE would fall into the "restricted" branch
    // below, since it is below IMPORTANCE_HIGH.
    if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
      return label + ": отключены в настройках телефона";
    }
    return label + ": " + (channel.getImportance() >= NotificationManager.IMPORTANCE_HIGH
        ? "всплывающее окно разрешено" : "всплывающее окно ограничено") + ", "
        + (channel.getSound() != null ? "звук выбран" : "звук выключен") + ", "
        + (channel.shouldVibrate() ? "вибрация включена" : "вибрация выключена");
  }

  static String report(Context c, Vault v) {
    StringBuilder s = new StringBuilder("Доставка вызовов: ");
    ChatService service = ChatService.instance;
    // The service line is live only if the running service belongs to this same Vault, so another
    // account's polling state is never shown here.
    boolean active = service != null && service.running && service.vault == v;
    s.append(active ? ChatService.state : "фоновая служба не запущена");
    if (active) {
      long lastSuccess = service.lastSuccessfulPoll;
      s.append("\nОтвет сервера для этого аккаунта: ");
      if (lastSuccess == 0) s.append("ещё не получен");
      else s.append(Math.max(0, (SystemClock.elapsedRealtime() - lastSuccess) / 1000)).append(" сек. назад");
    }
    NotificationManager manager = c.getSystemService(NotificationManager.class);
    s.append("\n\nУведомления приложения: ").append(manager.areNotificationsEnabled()
        ? "разрешены" : "ЗАПРЕЩЕНЫ — входящий может быть не виден вне приложения");
    s.append("\n").append(channel(c, "incoming_calls", "Голосовые звонки"));
    s.append("\n").append(channel(c, "video_calls", "Видеозвонки"));
    // canUseFullScreenIntent exists only from API 34, so older devices skip the line.
    if (Build.VERSION.SDK_INT >= 34) {
      s.append("\nЭкран входящего поверх блокировки: ")
          .append(manager.canUseFullScreenIntent() ? "разрешён" : "нужно разрешение телефона");
    }
    AudioManager audio = c.getSystemService(AudioManager.class);
    int mode = audio.getRingerMode();
    // Any mode other than normal or vibrate is reported as silent.
    s.append("\n\nРежим звонка телефона: ").append(mode == AudioManager.RINGER_MODE_NORMAL
        ? "обычный" : mode == AudioManager.RINGER_MODE_VIBRATE ? "только вибрация" : "без звука");
    s.append("\nГромкость звонка: ").append(audio.getStreamVolume(AudioManager.STREAM_RING))
        .append(" из ").append(audio.getStreamMaxVolume(AudioManager.STREAM_RING));
    s.append("\nРежим «Не беспокоить»: ")
        .append(manager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL
            ? "не ограничивает вызовы" : "проверьте ограничения телефона");
    PowerManager power = c.getSystemService(PowerManager.class);
    s.append("\n\nОптимизация батареи: ").append(power.isIgnoringBatteryOptimizations(c.getPackageName())
        ? "для приложения отключена" : "может задерживать входящие при погашенном экране");
    // isBackgroundRestricted needs API 28.
    if (Build.VERSION.SDK_INT >= 28) {
      s.append("\nОграничение работы в фоне: ").append(c.getSystemService(ActivityManager.class)
          .isBackgroundRestricted() ? "ВКЛЮЧЕНО" : "системный запрет не установлен");
    }
    s.append("\n\nЭто проверка настроек, а не тест звонка. Отдельное push-пробуждение пока не подключено. Принудительно остановленное приложение не принимает вызовы до запуска. Автозапуск производителя проверяется отдельно.");
    return s.toString();
  }

  static void open(MainActivity a, Intent intent) {
    try { a.startActivity(intent); }
    catch (RuntimeException e) {
      Toast.makeText(a, "Этот раздел недоступен. Откройте настройки приложения в телефоне", Toast.LENGTH_LONG).show();
    }
  }

  static void channelSettings(MainActivity a, String channel) {
    open(a, new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName())
        .putExtra(Settings.EXTRA_CHANNEL_ID, channel));
  }

  static void show(MainActivity a) {
    LinearLayout p = a.col();
    // The lambda below captures this view and re-reads a.vault on every click, so a refresh
    // reflects the account that is current at that moment.
    TextView report = a.label(report(a, a.vault), 15, a.TEXT);
    p.addView(report);
    a.space(p, 12);
    p.addView(a.button("Обновить проверку", false, () -> report.setText(report(a, a.vault))));
    p.addView(a.button("Разрешения уведомлений", false, () -> open(a,
        new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName()))));
    // These channel ids must match the ones report() inspects.
    p.addView(a.button("Звук голосовых звонков", false, () -> channelSettings(a, "incoming_calls")));
    p.addView(a.button("Звук видеозвонков", false, () -> channelSettings(a, "video_calls")));
    if (Build.VERSION.SDK_INT >= 34) {
      p.addView(a.button("Входящий на заблокированном экране", false, () -> open(a,
          new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
              Uri.parse("package:" + a.getPackageName())))));
    }
    p.addView(a.button("Автозапуск и работа в фоне", false, a::background));
    a.sheet("Проверка входящих звонков", p);
  }
}
