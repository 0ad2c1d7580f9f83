/*
 * Checks the server for a newer release in the background and posts one notification per new
 * version. schedule registers a persisted periodic job, and onStartJob runs the /updates call on a
 * worker thread and hands the response to announce. announce filters the response through newer,
 * the notification settings and a stored last-announced version code before it notifies. The
 * volatile stopped flag is shared between the worker and onStopJob, so a stopped job neither
 * notifies nor reports completion.
 */
package chat.oldy;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONObject;

public final class UpdateNewsJob extends JobService {
	/**
	 * NOTICE is both the notification id and the PendingIntent request code, so a later
	 * announcement replaces the earlier one.
	 */
	static final int JOB = 6302, NOTICE = 6303;
	static final String CHANNEL = "oldi-updates";
	volatile boolean stopped;
	Thread worker;
	static void schedule(Context context) {
		JobScheduler scheduler = context.getSystemService(JobScheduler.class);
		// Returning while a job with this id is pending stops repeated calls from re-registering
		// it and resetting its period.
		if (scheduler.getPendingJob(JOB) != null) return;
		// The job runs about every 15 minutes with a 5 minute flex window, needs any network and
		// survives reboots.
		scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(context, UpdateNewsJob.class))
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
				.setPeriodic(15 * 60_000L, 5 * 60_000L).setPersisted(true).build());
	}

	/**
	 * A release counts only if it is flagged available, has a version code above the installed
	 * one, carries a 64-digit hex SHA-256 and points at the fixed download path.
	 */
	static boolean newer(Context context, JSONObject release) throws Exception {
		return release.optBoolean("available") &&
				release.optInt("version_code") > Updates.installed(context) &&
				release.optString("sha256").matches("[a-fA-F0-9]{64}") &&
				release.optString("path").equals("/download/OldyChat-latest.apk");
	}
	static void announce(Context context, JSONObject release) throws Exception {
		if (!newer(context, release)) return;
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Обновления Oldi", NotificationManager.IMPORTANCE_DEFAULT));
		// When notifications are off, or the POST_NOTIFICATIONS permission is missing from API 33
		// on, nothing is posted or recorded, so the version can still be announced later.
		if (!manager.areNotificationsEnabled() || Build.VERSION.SDK_INT >= 33 &&
				context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
		int code = release.optInt("version_code");
		// Each version is announced only once
		if (Notices.prefs(context).getInt("update-notified", 0) >= code) return;
		PendingIntent pending = PendingIntent.getActivity(context, NOTICE, new Intent(context, MainActivity.class)
				.setAction("chat.oldy.UPDATE").putExtra("show_updates", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
				Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		String body = release.optString("notes", "Исправления и улучшения. Обновить сейчас?").trim();
		// optString falls back only when the key is absent, so a present but blank notes value is
		// replaced here.
		if (body.isEmpty()) body = "Исправления и улучшения. Обновить сейчас?";
		if (body.length() > 3000) body = body.substring(0, 3000);
		manager.notify(NOTICE, new Notification.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_notice)
				.setContentTitle("Вышла новая версия Oldi " + release.optString("version_name")).setContentText(body)
				.setStyle(new Notification.BigTextStyle().bigText(body)).setContentIntent(pending).setAutoCancel(true)
				.setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_STATUS)
				.addAction(new Notification.Action.Builder(null, "Обновить", pending).build()).build());
		// The version is recorded only after notify, so a failure above leaves it eligible on the
		// next run.
		Notices.prefs(context).edit().putInt("update-notified", code).apply();
	}
	@Override public boolean onStartJob(JobParameters parameters) {
		stopped = false;
		worker = new Thread(() -> {
			try { JSONObject release = new Api(this).call("/updates", null, ""); if (!stopped) announce(this, release); }
			catch (Exception ignored) {}
			finally { if (!stopped) jobFinished(parameters, false); }
		}, "oldi-update-check");
		// Returning true tells the scheduler the work continues on the worker; jobFinished with
		// false reports success without a retry and is skipped once onStopJob has ended the job.
		worker.start(); return true;
	}
	/**
	 * Returning true asks the scheduler to reschedule the interrupted check.
	 */
	@Override public boolean onStopJob(JobParameters parameters) { stopped = true; if (worker != null) worker.interrupt(); return true; }
}
