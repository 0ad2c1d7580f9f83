/*
 * Keeps call delivery running by starting ChatService, or asking an already running instance to
 * sync. If Android refuses the foreground start, start records the error, posts a notice and
 * schedules a retry job. schedule keeps a persisted 15-minute periodic job and, on request, a
 * one-off retry job; both fire onStartJob, which calls start again. Every entry point first checks
 * hasAccount.
 */
package chat.oldy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.UserManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class DeliveryRestoreJob extends JobService {
    /**
     * Job ids; NOTICE is also the notification id and the PendingIntent request code.
     */
    static final int PERIODIC = 8701;
    static final int RETRY = 8702;
    static final int NOTICE = 8703;

    static boolean unlocked(final Context context) {
        return context.getSystemService(UserManager.class).isUserUnlocked();
    }

    /**
     * Reads app files, so it first requires an unlocked user; any read failure counts as no
     * account.
     */
    static boolean hasAccount(final Context context) {
        if (!unlocked(context)) return false;
        try {
            final File selection = new File(context.getFilesDir(), "active-account");
            if (selection.isFile()) {
                // A selection file alone decides: its trimmed text must be 3-24 lowercase letters,
                // digits or underscores, so "user_01" passes and "User" fails.
                return new String(Files.readAllBytes(selection.toPath()), StandardCharsets.UTF_8).trim()
                    .matches("[a-z0-9_]{3,24}");
            }
            // With no selection file, an existing history vault counts as an account.
            return new File(context.getFilesDir(), "history.vault").isFile();
        } catch (final Exception e) { return false; }
    }

    static void schedule(final Context context, final boolean retry) {
        if (!hasAccount(context)) return;
        try {
            final JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            final ComponentName service = new ComponentName(context, DeliveryRestoreJob.class);
            // Checking for a pending job first avoids schedule replacing it and restarting its
            // 15-minute period.
            if (scheduler.getPendingJob(PERIODIC) == null) {
                scheduler.schedule(new JobInfo.Builder(PERIODIC, service).setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15L * 60L * 1_000L).build());
            }
            // The retry waits at least 30 s, and its backoff grows exponentially from 30 s.
            if (retry && scheduler.getPendingJob(RETRY) == null) {
                scheduler.schedule(new JobInfo.Builder(RETRY, service).setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setMinimumLatency(30_000L)
                    .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
            }
        } catch (final RuntimeException ignored) {}
    }

    static boolean start(final Context context, final String trigger) {
        if (!hasAccount(context)) return false;
        final ChatService instance = ChatService.instance;
        // A live service only needs a sync; true means delivery is running or being started.
        if (instance != null && instance.running) {
            instance.requestSync();
            return true;
        }
        try {
            context.startForegroundService(new Intent(context, ChatService.class).putExtra("restore_source", trigger));
            return true;
        } catch (final RuntimeException e) {
            // The start was refused, so the user is told and a retry job takes over.
            failed(context, "Android ограничил запуск в фоне");
            schedule(context, true);
            return false;
        }
    }

    static void started(final Context context) {
        context.getSharedPreferences("call_delivery_status", Context.MODE_PRIVATE).edit()
            .putLong("started_at", System.currentTimeMillis()).putString("restore_error", "").apply();
        context.getSystemService(NotificationManager.class).cancel(NOTICE);
        schedule(context, false);
    }

    /**
     * The error is stored even when notifications are off, so it can still be read from the
     * preferences.
     */
    static void failed(final Context context, final String cause) {
        context.getSharedPreferences("call_delivery_status", Context.MODE_PRIVATE).edit()
            .putString("restore_error", cause).apply();
        final NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) return;
        try {
            manager.createNotificationChannel(new NotificationChannel("oldi-delivery-recovery",
                "Приём звонков после перезапуска", NotificationManager.IMPORTANCE_DEFAULT));
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
            // request code.
            final PendingIntent open = PendingIntent.getActivity(context, NOTICE,
                new Intent(context, MainActivity.class).putExtra("delivery_settings", true)
                    .setAction("chat.oldy.DELIVERY_SETTINGS"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            manager.notify(NOTICE, new Notification.Builder(context, "oldi-delivery-recovery")
                .setSmallIcon(R.drawable.ic_notice)
                .setContentTitle("Включите приём звонков OldЫ")
                .setContentText("Телефон ограничил автозапуск. Нажмите, чтобы восстановить приём звонков.")
                .setContentIntent(open).setAutoCancel(true).setOnlyAlertOnce(true).build());
        } catch (final RuntimeException ignored) {}
    }

    /**
     * With no account the periodic job cancels itself; the work is handed off synchronously, hence
     * false.
     */
    @Override public boolean onStartJob(final JobParameters parameters) {
        if (!hasAccount(this)) {
            getSystemService(JobScheduler.class).cancel(PERIODIC);
            return false;
        }
        start(this, "job");
        return false;
    }
    /**
     * True asks the scheduler to reschedule the job if it is stopped early.
     */
    @Override public boolean onStopJob(final JobParameters parameters) { return true; }
}
