/*
 * Runs PushDelivery.event for a single push event id under WorkManager. Each request is unique
 * work named after the id and needs a network connection, so repeated pushes for the same event
 * collapse into one job. doWork turns event's result into success, retry or failure, and
 * getForegroundInfo supplies the notification for expedited runs.
 */
package chat.oldy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public final class PushEventWorker extends Worker {
    public PushEventWorker(Context context, WorkerParameters parameters) { super(context, parameters); }

    static void enqueue(Context context, String event, boolean urgent) {
        // Uses the same 48-character hex check as event, so malformed ids are never queued.
        if (event == null || !event.matches("[a-f0-9]{48}")) return;
        try {
        OneTimeWorkRequest.Builder request = new OneTimeWorkRequest.Builder(PushEventWorker.class)
                .setInputData(new Data.Builder().putString("event", event).build())
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build())
                // Retries back off exponentially from ten seconds; doWork gives up
                // after three attempts.
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS);
        // Urgent events run expedited and fall back to ordinary work when the expedited quota is
        // used up.
        if (urgent) request.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        // With KEEP, a request whose name is already pending or running is discarded.
        WorkManager.getInstance(context).enqueueUniqueWork("oldi-push-" + event,
                ExistingWorkPolicy.KEEP, request.build());
        } catch (RuntimeException unavailable) {
            // If WorkManager rejects the request, fall back to the delivery
            // restore job so the event is not lost.
            DeliveryRestoreJob.schedule(context, true);
        }
    }

    @Override public ListenableWorker.Result doWork() {
        if (PushDelivery.event(getApplicationContext(), getInputData().getString("event")))
            return ListenableWorker.Result.success();
        // getRunAttemptCount is 0 on the first run, so counts 0 to 2 ask for a retry and the run
        // with count 3 reports failure.
        return getRunAttemptCount() < 3 ? ListenableWorker.Result.retry() : ListenableWorker.Result.failure();
    }

    @Override public ForegroundInfo getForegroundInfo() {
        Context context = getApplicationContext();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists leaves it in place, so calling this on every
        // run is harmless.
        manager.createNotificationChannel(new NotificationChannel("oldi-push-fetch",
                "Получение сообщений", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(context, "oldi-push-fetch")
                .setSmallIcon(R.drawable.ic_notice).setContentTitle("OldЫ Chat")
                .setContentText("Получение сообщения…").setOnlyAlertOnce(true)
                .setOngoing(true).build();
        return new ForegroundInfo(9504, notification);
    }
}
