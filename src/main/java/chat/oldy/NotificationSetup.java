/*
 * Walks the user through Android's notification permission and battery-optimization exemption in a
 * dialog on the chats screen. The dialog is offered automatically at most once, tracked by a
 * preference flag. schedule posts offer after a delay, and offer checks the flag and eligibility,
 * opens the dialog and records the flag; resume refreshes an open dialog and schedules again. Each
 * instance owns one dialog and its views, and step derives progress from live system state on
 * every call instead of storing it. The activity's notificationSetup field points to the showing
 * instance and is cleared on dismiss only while it still refers to that instance.
 */
package chat.oldy;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * One-time guide through the system settings incoming messages depend on:
 * notification permission, battery-optimization exemption and the
 * notification channel. Offered once on the chats screen after a short delay;
 * each step opens the matching Android screen.
 */
final class NotificationSetup {
    /**
     * Preference key; once true, offer never shows the guide again, though open can still show it
     * directly.
     */
    static final String SEEN = "notification_setup95_seen";

    static void schedule(MainActivity activity) {
        // Eligibility is checked when the 3200 ms delay ends, not now, so anything that changes
        // during the wait is taken into account.
        activity.ui.postDelayed(() -> offer(activity), 3200);
    }

    static boolean eligible(MainActivity activity) {
        // Every condition must hold: the activity is resumed and alive, the vault exists with a
        // non-empty token, no policy dialog is up, Updates is not occupied, the chats screen is
        // current, and no sheet is showing.
        return activity.resumed
                && !activity.isFinishing()
                && !activity.isDestroyed()
                && activity.vault != null
                && !activity.vault.token().isEmpty()
                && !activity.policyDialog
                && !Updates.occupied()
                && activity.screen.equals("chats")
                && (activity.activeSheet == null || !activity.activeSheet.isShowing());
    }

    static void offer(MainActivity activity) {
        // Each resume posts another offer, so this guard keeps repeated offers from stacking a
        // second dialog over one already showing.
        if (Notices.prefs(activity).getBoolean(SEEN, false)
                || !eligible(activity)
                || (activity.notificationSetup != null
                && activity.notificationSetup.dialog != null
                && activity.notificationSetup.dialog.isShowing())) return;
        open(activity);
        // The flag is written right after opening, so closing with the later button still counts
        // as seen.
        Notices.prefs(activity).edit().putBoolean(SEEN, true).apply();
    }

    static void resume(MainActivity activity) {
        // Refresh an open guide, then offer it again if it has not been seen yet.
        if (activity.notificationSetup != null) activity.notificationSetup.update();
        schedule(activity);
    }

    static void open(MainActivity activity) {
        // A showing dialog is refreshed in place rather than replaced, which avoids leaving an
        // orphaned dialog behind.
        if (activity.notificationSetup != null && activity.notificationSetup.dialog != null
                && activity.notificationSetup.dialog.isShowing()) {
            activity.notificationSetup.update();
            return;
        }
        activity.notificationSetup = new NotificationSetup(activity);
        activity.notificationSetup.show();
    }

    static Intent appSettings(Context context) {
        return new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
    }

    static Intent channelSettings(Context context) {
        Notices.prepare(context);
        return new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, Notices.channelId(context));
    }

    static Intent backgroundRequest(Context context) {
        // The package: URI names this app as the one the system asks about.
        return new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + context.getPackageName()));
    }

    /**
     * These views stay null until show builds them, which is why update returns early while status
     * is null.
     */
    TextView status;
    TextView explanation;
    TextView next;
    final MainActivity activity;
    AlertDialog dialog;

    NotificationSetup(MainActivity activity) {
        this.activity = activity;
    }

    boolean notificationsAllowed() {
        return activity.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    boolean backgroundAllowed() {
        return activity.getSystemService(PowerManager.class)
                .isIgnoringBatteryOptimizations(activity.getPackageName());
    }

    /** 0 = notifications, 1 = background work, 2 = complete. */
    int step() {
        // Notifications are checked first: with both missing the result is 0, and with only the
        // battery exemption missing it is 1.
        if (!notificationsAllowed()) return 0;
        if (!backgroundAllowed()) return 1;
        return 2;
    }

    void launch(Intent intent) {
        try {
            // If no screen handles the intent, startActivity throws ActivityNotFoundException, a
            // RuntimeException, and the app details screen is opened instead.
            activity.startActivity(intent);
        } catch (RuntimeException error) {
            CallDeliverySettings.open(activity, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
        }
    }

    void permission() {
        // The runtime prompt is used only on API 33+ while the permission is missing, and only if
        // it was never requested or the system still allows a rationale. Otherwise, for example
        // after a permanent denial, the prompt would not appear, so the app notification settings
        // open instead.
        if (Build.VERSION.SDK_INT >= 33
                && activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
                && (!Notices.prefs(activity).getBoolean("notification_permission_requested", false)
                || activity.shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS))) {
            // The flag is stored before asking, so a later tap after a permanent denial goes to
            // settings.
            Notices.prefs(activity).edit().putBoolean("notification_permission_requested", true).apply();
            activity.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 10);
        } else {
            launch(appSettings(activity));
        }
    }

    void advance() {
        switch (step()) {
            case 0 -> permission();
            case 1 -> launch(backgroundRequest(activity));
            // At step 2 the button reads "Завершить" and simply closes the dialog.
            default -> dialog.dismiss();
        }
    }

    void update() {
        if (status == null) return;
        status.setText("Уведомления: " + (notificationsAllowed() ? "разрешены"
                : "нужно разрешение") + "\nРабота в фоне: "
                + (backgroundAllowed() ? "общее ограничение батареи снято"
                : "нужно подтверждение Android"));
        // The step is read once here so the explanation and the button label agree with each
        // other.
        int step = step();
        explanation.setText(step == 0
                ? "Разрешите Oldi показывать сообщения и воспроизводить звук уведомлений. Нажмите кнопку ниже и подтвердите выбор в окне Android."
                : step == 1
                ? "Теперь разрешите фоновую работу, чтобы Android реже приостанавливал получение сообщений при выключенном экране. Это может увеличить расход батареи."
                : "Системные разрешения включены. Ограничения прошивки и режим «Не беспокоить» могут влиять на уведомления. Разрешения сами по себе не подтверждают доставку после долгого сна.");
        next.setText(step == 0 ? "Разрешить уведомления"
                : step == 1 ? "Разрешить работу в фоне" : "Завершить");
    }

    void show() {
        Notices.prepare(activity);
        IncomingCallNotice.channels(activity);
        LinearLayout col = activity.col();
        activity.pad(col, 16);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(col);
        activity.paragraph(col, "В Oldi появилась пошаговая настройка уведомлений. Пройдите её после обновления или первого входа — нужные окна Android откроются прямо отсюда.");
        // Labels start empty and are filled by update before the dialog is created.
        col.addView(status = activity.label("", 14, activity.TEXT));
        explanation = activity.label("", 15, activity.TEXT);
        explanation.setPadding(0, activity.dp(16.0F), 0, activity.dp(12.0F));
        col.addView(explanation);
        // advance acts on whichever step is current at tap time, so after returning from a
        // settings screen the same button moves on.
        col.addView(next = activity.button("", true, this::advance));
        col.addView(activity.button("Звук и показ на экране блокировки", false,
                () -> launch(channelSettings(activity))));
        activity.paragraph(col, "Показ уведомления и включение подсветки экрана — разные настройки телефона. Oldi открывает настройки уведомлений, но не может автоматически включить пробуждение экрана в прошивке.");
        col.addView(activity.button("Настройки входящих звонков", false, () -> {
            // Dismissing first runs the dismiss listener and clears the activity's reference
            // before the call settings appear.
            dialog.dismiss();
            CallDeliverySettings.show(activity);
        }));
        activity.paragraph(col, "Камера и микрофон понадобятся только при звонке или записи. Для звука входящего уведомления разрешение микрофона не требуется.");
        update();
        dialog = activity.dialog()
                .setTitle("Настроим уведомления Oldi")
                .setView(scroll)
                .setNegativeButton("Позже", null)
                .create();
        dialog.setOnDismissListener(ignored -> {
            // The identity check stops an older dialog's late dismissal from clearing a newer
            // instance.
            if (activity.notificationSetup == this) activity.notificationSetup = null;
        });
        dialog.show();
    }
}
