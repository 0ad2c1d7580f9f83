/*
 * Keeps per-message reminders in the vault's "reminders" JSON object, keyed by message id, where
 * each entry holds the due time, the peer and, once shown, a fired flag. choose offers preset
 * delays or a date-then-time picker and passes the chosen instant to put, which stores the entry,
 * saves the vault and arms an alarm that broadcasts back to this receiver. show lists the entries
 * by due time and cancels one on long press. After boot, restore re-arms every unfired entry; when
 * an alarm arrives, onReceive posts a notification and marks the entry fired so it is not armed
 * again.
 */
package chat.oldy;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/** Client-only reminders for messages, fired through the alarm manager. */
public final class PersonalReminders extends BroadcastReceiver {
    /**
     * Returns the live "reminders" object inside vault.data, attaching an empty one on first use;
     * callers change it in place, so they must hold the vault lock and call vault.save for the
     * change to persist.
     */
    static JSONObject entries(Vault vault) throws Exception {
        synchronized (vault) {
            JSONObject item = vault.data.optJSONObject("reminders");
            if (item == null) vault.data.put("reminders", item = new JSONObject());
            return item;
        }
    }

    /**
     * Because the intent is rebuilt identically from account and message id, the cancel in show
     * matches the alarm that schedule armed, and rescheduling the same message replaces its alarm
     * instead of adding one.
     */
    static PendingIntent alarm(Context context, String account, String mid) {
        // The data URI keeps one distinct pending intent per account and message.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, PersonalReminders.class)
                .setData(Uri.parse("oldy-reminder://" + account + "/" + mid))
                .putExtra("account", account).putExtra("mid", mid),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Alarm type 0 is RTC_WAKEUP, so the time is wall-clock and wakes the device; the trigger is
     * clamped to at least one second ahead, so an overdue time from restore fires almost at once
     * instead of being dropped.
     */
    static void schedule(Context context, String account, String mid, long when) {
        ((AlarmManager) context.getSystemService(AlarmManager.class)).setAndAllowWhileIdle(0,
                Math.max(when, System.currentTimeMillis() + 1000), alarm(context, account, mid));
    }

    static void put(MainActivity activity, JSONObject item, long when) {
        // Equal-to-now counts as past, so the user is asked to pick again and nothing is stored.
        if (when <= System.currentTimeMillis()) {
            activity.error("Выберите время в будущем");
            return;
        }
        try {
            String mid = item.getString("id");
            Vault vault = activity.vault;
            // A fresh object replaces any earlier reminder for the same message and drops its
            // fired flag, so reminding about an already-fired message arms it again.
            synchronized (vault) {
                entries(vault).put(mid, new JSONObject().put("at", when)
                        .put("peer", item.getString("peer")));
                vault.save();
            }
            // The alarm is armed only after the entry is saved; a failure while storing skips
            // scheduling and shows the error.
            schedule(activity, vault.nick(), mid, when);
            Toast.makeText(activity, "Напоминание: " + format(when), Toast.LENGTH_LONG).show();
        } catch (Exception error) { activity.error(Api.message(error)); }
    }

    /**
     * Gives day, abbreviated month in the app locale and 24-hour time with no year.
     */
    static String format(long when) {
        return new SimpleDateFormat("d MMM, HH:mm", I18n.locale()).format(new Date(when));
    }

    static void choose(MainActivity activity, JSONObject item) {
        LinearLayout body = activity.col();
        String[] names = {"Через 1 час", "Завтра", "Через неделю", "Выбрать дату"};
        // Captured when the sheet is built, so presets count from opening the sheet rather than
        // from the tap.
        long now = System.currentTimeMillis();
        // One hour, one day and seven days in milliseconds: 60×60×1000 = 3,600,000, ×24 =
        // 86,400,000, ×7 = 604,800,000. The fourth name has no offset and goes to the pickers
        // instead.
        long[] offsets = {3_600_000L, 86_400_000L, 604_800_000L};
        for (int index = 0; index < names.length; index++) {
            int selected = index;
            body.addView(activity.button(names[index], false, () -> {
                if (selected < 3) put(activity, item, now + offsets[selected]);
                else {
                    // The calendar starts at the current moment, so the pickers default to today
                    // and now; the date step keeps the current hour until the time step overwrites
                    // hour, minute and second.
                    Calendar calendar = Calendar.getInstance();
                    new DatePickerDialog(activity, (picker, year, month, day) -> {
                        calendar.set(year, month, day);
                        new TimePickerDialog(activity, (clock, hour, minute) -> {
                            calendar.set(Calendar.HOUR_OF_DAY, hour);
                            calendar.set(Calendar.MINUTE, minute);
                            calendar.set(Calendar.SECOND, 0);
                            put(activity, item, calendar.getTimeInMillis());
                        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH)).show();
                }
            }));
            activity.space(body, 7);
        }
        activity.sheet("Напомнить о сообщении", body);
    }

    static void show(MainActivity activity) {
        try {
            LinearLayout body = PersonalHub.page(activity, "Напоминания");
            JSONObject entries;
            // Works on a deep copy made under the lock through a JSON round trip, so sorting and
            // building views do not hold the vault lock.
            synchronized (activity.vault) { entries = new JSONObject(entries(activity.vault).toString()); }
            List<String> ids = new ArrayList<>();
            Iterator<String> iterator = entries.keys();
            iterator.forEachRemaining(ids::add);
            // Earliest due first; an entry without "at" reads as 0 and sorts to the top.
            ids.sort(Comparator.comparingLong(id -> entries.optJSONObject(id).optLong("at")));
            if (ids.isEmpty()) activity.paragraph(body, "Удержите сообщение и выберите «Напомнить».");
            for (String mid : ids) {
                JSONObject item = entries.getJSONObject(mid);
                // The message may no longer be stored; the card then shows a placeholder and
                // ignores taps.
                JSONObject message = activity.vault.message(mid);
                String text = message == null ? "Сообщение недоступно" : Payload.preview(message);
                LinearLayout card = activity.col();
                activity.pad(card, 12);
                card.setBackground(activity.glass(18));
                // Fired entries stay listed and are only tagged, so they remain until cancelled.
                card.addView(activity.label(format(item.optLong("at")) + (item.optBoolean("fired")
                        ? " · Напомнили" : ""), 13, activity.MUTED));
                TextView preview = activity.label(text, 16, activity.TEXT);
                preview.setMaxLines(3);
                card.addView(preview);
                card.setOnClickListener(click -> { if (message != null) PersonalHub.open(activity, message); });
                card.setOnLongClickListener(click -> {
                    activity.dialog().setTitle("Отменить напоминание?")
                            .setPositiveButton("Отменить", (dialog, which) -> {
                                try {
                                    Vault vault = activity.vault;
                                    // Removes and saves first, then cancels the alarm through the
                                    // rebuilt pending intent, then redraws the page by calling
                                    // show again.
                                    synchronized (vault) { entries(vault).remove(mid); vault.save(); }
                                    activity.getSystemService(AlarmManager.class)
                                            .cancel(alarm(activity, activity.vault.nick(), mid));
                                    show(activity);
                                } catch (Exception error) { activity.error(Api.message(error)); }
                            }).setNegativeButton("Оставить", null).show();
                    return true;
                });
                body.addView(card);
                activity.space(body, 8);
            }
        } catch (Exception error) { activity.error(Api.message(error)); }
    }

    /**
     * Runs from the boot broadcast, so every error is swallowed; with no token nothing is armed,
     * and overdue unfired entries fire about a second later through the clamp in schedule.
     */
    static void restore(Context context) {
        try {
            Vault vault = ChatService.vault(context);
            if (vault.token().isEmpty()) return;
            JSONObject entries;
            synchronized (vault) { entries = new JSONObject(entries(vault).toString()); }
            Iterator<String> iterator = entries.keys();
            while (iterator.hasNext()) {
                String mid = iterator.next();
                JSONObject item = entries.getJSONObject(mid);
                if (!item.optBoolean("fired")) schedule(context, vault.nick(), mid, item.optLong("at"));
            }
        } catch (Exception ignored) {}
    }

    @Override public void onReceive(Context context, Intent intent) {
        // Any other intent is treated as a reminder alarm.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) { restore(context); return; }
        try {
            Vault vault = ChatService.vault(context);
            String mid = intent.getStringExtra("mid");
            // Drops alarms for an account other than the vault's current nick, or when the token
            // or message id is missing.
            if (!vault.nick().equals(intent.getStringExtra("account")) || vault.token().isEmpty() || mid == null) return;
            JSONObject message = vault.message(mid);
            JSONObject item;
            synchronized (vault) { item = entries(vault).optJSONObject(mid); }
            // A cancelled entry is gone and a fired one is flagged, so stale or repeated
            // deliveries do nothing; an entry whose message is missing stays unfired.
            if (item == null || item.optBoolean("fired") || message == null) return;
            long when = item.optLong("at");
            // Alarms may fire early; reschedule until the stored time is reached.
            if (when > System.currentTimeMillis() + 1000) { schedule(context, vault.nick(), mid, item.getLong("at")); return; }
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // Returns before marking the entry fired, so it stays pending and restore arms it
            // again on the next boot.
            if (!manager.areNotificationsEnabled()) return;
            manager.createNotificationChannel(
                    new NotificationChannel("oldi-reminders", "Напоминания", NotificationManager.IMPORTANCE_DEFAULT));
            // The data URI keeps this pending intent distinct per message, so two reminder
            // notifications do not share extras.
            PendingIntent opening = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class)
                    .putExtra("chat", message.optString("peer")).putExtra("message", mid)
                    .putExtra("reminder_account", vault.nick())
                    .setData(Uri.parse("oldy-reminder://" + vault.nick() + "/" + mid)),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder = new Notification.Builder(context, "oldi-reminders");
            // The tag is per account and the id comes from the message id's hash, so a repeat
            // reminder for the same message replaces its earlier notification.
            manager.notify("reminder:" + vault.nick(), mid.hashCode(), builder
                    .setSmallIcon(R.drawable.ic_launcher).setContentTitle("Вы просили напомнить")
                    .setContentText(Notices.prefs(context).getBoolean("preview", false)
                            ? Payload.preview(message) : "Откройте сообщение в Oldi Chat")
                    .setContentIntent(opening).setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PRIVATE).build());
            // Marks fired on the live entry after notifying; if the entry was cancelled meanwhile,
            // getJSONObject throws and the exception is swallowed.
            synchronized (vault) { entries(vault).getJSONObject(mid).put("fired", true); vault.save(); }
        } catch (Exception ignored) {}
    }
}
