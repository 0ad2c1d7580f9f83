/*
 * Reacts to device boot or to this app's package being replaced. If an account exists, it records
 * the time and action in shared preferences and starts and schedules delivery restoration. It then
 * reschedules news updates, refreshes widgets and restores reminders on a background thread,
 * keeping the broadcast alive until that work ends.
 */
package chat.oldy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BootConnection extends BroadcastReceiver {
  @Override public void onReceive(Context ctx, Intent intent) {
    if (intent == null) return;
    String action = intent.getAction();
    if (!Intent.ACTION_BOOT_COMPLETED.equals(action) && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return;
    if (DeliveryRestoreJob.hasAccount(ctx)) {
      ctx.getSharedPreferences("call_delivery_status", 0).edit()
          .putLong("boot_at", System.currentTimeMillis())
          .putString("boot_action", action)
          .apply();
      DeliveryRestoreJob.start(ctx, action);
      DeliveryRestoreJob.schedule(ctx, true);
    }
    // goAsync keeps the broadcast pending after onReceive returns, and finish in the finally block
    // releases it even if a step throws.
    PendingResult result = goAsync();
    // Each step runs on its own so one failure does not skip the others.
    new Thread(() -> {
      try { try { UpdateNewsJob.schedule(ctx); } catch (RuntimeException ignored) {} try { OldiWidgets.changed(ctx); WidgetNews.schedule(ctx, false); } catch (RuntimeException ignored) {} try { PersonalReminders.restore(ctx); } catch (RuntimeException ignored) {} }
      finally { result.finish(); }
    }, "oldi-boot").start();
  }
}
