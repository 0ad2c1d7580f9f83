/*
 * Checks a server manifest for a newer build, asks the user, downloads the APK behind a progress
 * dialog, verifies it and hands it to the Android package installer. Background work runs on one
 * single-thread executor, and results come back through runOnUiThread. The static flags keep
 * checks, downloads and installs from overlapping, and activeDialog keeps at most one prompt on
 * screen. When a step ends while the activity is not resumed, or the user leaves for settings or
 * the installer, a return action is saved in preferences, and onResume later either reinstalls or
 * offers the ready file.
 */
package chat.oldy;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class Updates {
    /**
     * Because the executor has a single thread, check, download and install jobs run one after
     * another in submission order.
     */
    static final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Only one check runs at a time, because check claims this flag with compareAndSet. It is
     * released on the UI thread or in the job's finally block.
     */
    static final AtomicBoolean checking = new AtomicBoolean();
    /**
     * Each flag is set when its step starts and cleared in the UI-thread callback that ends it,
     * including on failure.
     */
    static volatile boolean downloading, installing, showing;
    // the update prompt currently on screen; only one is shown at a time
    static AlertDialog activeDialog;
    /**
     * This is the preference key for a pending return action. The values written are "ready",
     * "permission" and "installer", and an empty value means nothing is pending.
     */
    static final String RETURN_ACTION = "update-return-action";
    /**
     * This holds the start time in milliseconds of the last check that actually ran. It is a
     * static field, so the background throttle restarts with the process.
     */
    static long lastCheck;

    /**
     * This throws if the package lookup fails. Inside check, that exception falls into the catch,
     * which shows an error only for manual checks.
     */
    static int installed(Context c) throws Exception {
        return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
    }
    /**
     * It falls back to a dash on any failure, so the "no updates" message can still be built.
     */
    static String versionName(Context c) {
        try { PackageInfo p = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return p.versionName + " · code" + p.versionCode; } catch (Exception e) { return "—"; }
    }

    /**
     * Callbacks posted to the UI thread can run after the activity has gone, so every UI step
     * tests this first.
     */
    static boolean alive(MainActivity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }
    // true while an update prompt is already on screen
    static boolean occupied() {
        AlertDialog d = activeDialog;
        return d != null && d.isShowing();
    }
    // show `d` as the single instance; refused if any update prompt is already up.
    // The tracking clears only when this specific dialog dismisses, never when a
    // different dialog is dismissed.
    static void show(MainActivity activity, AlertDialog d) {
        // The refusal is silent: the dialog is never shown and gets no dismiss listener.
        if (!alive(activity) || occupied()) return;
        activeDialog = d;
        showing = true;
        // If this listener fires after a replacement dialog has already been registered, the
        // identity test stops it from clearing the replacement's tracking.
        d.setOnDismissListener(di -> { if (activeDialog == d) { activeDialog = null; showing = false; } });
        d.show();
    }
    // close the tracked prompt so a replacement can come up
    static void dismiss() {
        AlertDialog d = activeDialog;
        // This only dismisses the dialog; the tracking is cleared by the listener installed in
        // show.
        if (d != null) d.dismiss();
    }

    // A ready-to-install APK is already downloaded; offer to install it.
    static void readyDialog(MainActivity activity, JSONObject ready) {
        if (!alive(activity) || occupied()) return;
        show(activity, activity.dialog()
            .setTitle("Обновление " + ready.optString("version_name") + " загружено")
            .setMessage("Файл уже на телефоне. Осталось подтвердить установку — повторно скачивать ничего не нужно.\n"
                + "Аккаунт и переписка сохранятся.")
            .setNegativeButton("Позже", null)
            .setPositiveButton("Установить", (d, w) -> install(activity)).create());
    }

    /**
     * With manual set, the user gets toasts, the "no updates" dialog and error messages, and the
     * throttles are skipped. Background calls stay silent.
     */
    static void check(MainActivity activity, boolean manual) {
        if (downloading || installing) {
            if (manual) Toast.makeText(activity,
                downloading ? "Обновление уже загружается. Повторная загрузка не нужна." : "Открываем установщик…",
                Toast.LENGTH_SHORT).show();
            return;
        }
        // Never stack a new prompt on top of one that is already up. Background
        // checks are also throttled and skipped while a return action is pending.
        if (occupied()) return;
        if (!manual) {
            // Background checks run at most once per 55 s. For example, a check 30 s after the
            // previous one returns here.
            if (System.currentTimeMillis() - lastCheck < 55000) return;
            // A pending return action is left for onResume to handle instead.
            if (!Notices.prefs(activity).getString(RETURN_ACTION, "").isEmpty()) return;
        }
        if (!checking.compareAndSet(false, true)) return;
        lastCheck = System.currentTimeMillis();
        io.execute(() -> {
            try {
                JSONObject ready = UpdateStore.ready(activity);
                // For a manual check with a downloaded file, the network is skipped and installing
                // that file is offered. The checking flag is cleared here and again in finally.
                if (ready != null && manual) {
                    activity.runOnUiThread(() -> { checking.set(false); readyDialog(activity, ready); });
                    return;
                }
                JSONObject manifest = new Api(activity).call("/updates", null, "");
                // The manifest is announced before the version comparison, so this also runs when
                // no update is available.
                UpdateNewsJob.announce(activity, manifest);
                // A missing version_code reads as 0 with optInt, which is never above the
                // installed code, so it counts as "no update".
                if (!manifest.optBoolean("available") || manifest.optInt("version_code") <= installed(activity)) {
                    if (manual) activity.runOnUiThread(() -> { if (alive(activity)) show(activity, activity.dialog()
                        .setTitle("Обновления").setMessage("Установлена версия " + versionName(activity)
                        + ".\nДоступных обновлений пока нет.").setPositiveButton("Хорошо", null).create()); });
                    return;
                }
                // A failed validation throws into the catch, which is silent for background
                // checks.
                UpdateStore.validateRelease(activity, manifest);
                int version = manifest.optInt("version_code");
                android.content.SharedPreferences prefs = Notices.prefs(activity);
                // The key is per version code, and the default of 0 means this version has never
                // been prompted.
                long lastPrompt = prefs.getLong("update-later-" + version, 0);
                // background checks skip versions already downloaded and
                // otherwise remind at most every 6 h for this version
                if (!manual && (ready != null && ready.optInt("version_code") >= version
                        || System.currentTimeMillis() - lastPrompt < 21600000)) return;
                activity.runOnUiThread(() -> {
                    // The state may have changed while the request was running, so the guards are
                    // re-checked on the UI thread.
                    if (!alive(activity) || occupied() || downloading || installing) return;
                    // The stamp is written when the prompt appears, so either button starts the 6
                    // h window.
                    prefs.edit().putLong("update-later-" + version, System.currentTimeMillis()).apply();
                    show(activity, activity.dialog()
                        .setTitle("Доступно обновление " + manifest.optString("version_name"))
                        .setMessage(manifest.optString("notes", "Исправления и улучшения.")
                            + "\nАккаунт и переписка сохранятся.")
                        .setNegativeButton("Позже", null)
                        .setPositiveButton("Обновить", (d, w) -> download(activity, manifest)).create());
                });
            } catch (Exception e) {
                if (manual) activity.runOnUiThread(() -> { if (alive(activity))
                    activity.error("Не удалось проверить обновления. Проверь подключение или попробуй позже."); });
            } finally { checking.set(false); }
        });
    }

    /**
     * This is synchronized on the class, like install, so the flag test and the flag set cannot
     * interleave between the two methods.
     */
    static synchronized void download(MainActivity activity, JSONObject manifest) {
        if (!alive(activity)) return;
        if (downloading || installing) {
            Toast.makeText(activity, "Обновление уже загружается или готовится к установке",
                Toast.LENGTH_SHORT).show();
            return;
        }
        downloading = true;
        // Without this dismiss, occupied() would still see the prompt and show would refuse the
        // progress dialog.
        dismiss(); // close the prompt that launched this download (clears the guard)
        ProgressBar p = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        p.setMax(100);
        LinearLayout box = activity.col();
        activity.pad(box, 20);
        box.addView(p);
        TextView info = activity.label("Подготавливаем обновление…", 14, activity.TEXT);
        box.addView(info);
        AlertDialog d = activity.dialog().setTitle("Обновление Oldi Chat").setView(box)
            .setNegativeButton("Свернуть", null).create();
        show(activity, d);
        io.execute(() -> {
            try {
                java.util.concurrent.atomic.AtomicLong lastUiUpdate = new java.util.concurrent.atomic.AtomicLong();
                UpdateStore.prepare(activity, manifest, file -> UpdateTransfer.fetch(
                    activity, manifest, file, (done, total) -> {
                        // Publish at most about five progress updates per second.
                        // The final 100 % update is always sent.
                        long now = android.os.SystemClock.elapsedRealtime();
                        long previous = lastUiUpdate.get();
                        boolean finished = done == total;
                        // Non-final updates pass only if at least 200 ms have elapsed and this
                        // caller wins the compareAndSet. With previous = 1000, a call at 1150
                        // returns, while a call at 1250 claims the slot unless another thread
                        // claimed it first.
                        if (!finished && (now - previous < 200
                                || !lastUiUpdate.compareAndSet(previous, now))) return;
                        activity.runOnUiThread(() -> {
                            if (!d.isShowing()) return;
                            p.setProgress((int) (done * 100 / total));
                            info.setText(done == total ? "Проверяем подпись обновления…" :
                                String.format(java.util.Locale.getDefault(),
                                    "Скачано %.1f из %.1f МБ", done / 1048576. , total / 1048576.));
                        });
                    }));
                activity.runOnUiThread(() -> {
                    // The flag is cleared before install runs, because install returns early while
                    // downloading is set.
                    downloading = false;
                    d.dismiss();
                    if (!alive(activity)) return;
                    // When the activity is not resumed, "ready" is committed so that onResume
                    // offers the install prompt later.
                    if (activity.resumed) install(activity);
                    else Notices.prefs(activity).edit().putString(RETURN_ACTION, "ready").commit();
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> { downloading = false; d.dismiss();
                    // A SecurityException message is shown as it is; any other failure gets the
                    // generic "resume later" text.
                    if (alive(activity)) activity.error(e instanceof SecurityException ? e.getMessage()
                        : "Загрузка прервалась. При следующей попытке продолжим с сохранённого места."); });
            }
        });
    }

    /**
     * The file is re-read and verified on the executor before the installer is touched. Failures
     * reach the UI through the outer catch.
     */
    static synchronized void install(MainActivity activity) {
        if (!alive(activity) || installing || downloading) return;
        installing = true;
        dismiss(); // close the prompt that launched this install (clears the guard)
        io.execute(() -> {
            try {
                JSONObject manifest = UpdateStore.ready(activity);
                if (manifest == null) throw new IOException("Готовый файл не найден. Открой проверку обновлений.");
                UpdateStore.verify(activity, UpdateStore.apk(activity), manifest);
                activity.runOnUiThread(() -> {
                    installing = false;
                    if (!alive(activity)) return;
                    // Outside the foreground, the verified file is left for onResume through the
                    // "ready" action.
                    if (!activity.resumed) {
                        Notices.prefs(activity).edit().putString(RETURN_ACTION, "ready").commit();
                        return;
                    }
                    if (!activity.getPackageManager().canRequestPackageInstalls()) {
                        show(activity, activity.dialog()
                            .setTitle("Разрешить установку обновления")
                            .setMessage("Файл уже скачан. Разреши установку из Oldi в настройках Android "
                                + "и вернись сюда — откроется установка этого же файла.")
                            .setNegativeButton("Позже", null)
                            .setPositiveButton("Открыть настройки", (d, w) -> {
                                // This is committed before leaving for settings, so that onResume
                                // calls install again once the permission is granted.
                                Notices.prefs(activity).edit().putString(RETURN_ACTION, "permission").commit();
                                try {
                                    activity.startActivity(new Intent(
                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:" + activity.getPackageName())));
                                } catch (Exception e) {
                                    // Removing the action on failure stops onResume from acting on
                                    // a trip to settings that never happened.
                                    Notices.prefs(activity).edit().remove(RETURN_ACTION).apply();
                                    activity.error("Не удалось открыть настройки. Файл обновления сохранён.");
                                }
                            }).create());
                        return;
                    }
                    // Hand the installer the provider URI of the ready APK with a read grant.
                    try {
                        Uri apk = Uri.parse("content://chat.oldy.updates/latest.apk");
                        Intent install = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(apk, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The same URI is placed in ClipData, so the read grant flag also covers
                        // the URI when it is carried as clip data.
                        install.setClipData(ClipData.newRawUri("Oldi update", apk));
                        // Once the user returns from the installer, for example after cancelling,
                        // onResume offers the ready file again while it still exists.
                        Notices.prefs(activity).edit().putString(RETURN_ACTION, "installer").commit();
                        activity.startActivity(install);
                    } catch (Exception e) {
                        Notices.prefs(activity).edit().remove(RETURN_ACTION).apply();
                        activity.error("Android не смог открыть установщик. Файл сохранён — повтори установку в разделе «Обновления».");
                    }
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> { installing = false; if (alive(activity)) activity.error(e.getMessage()); });
            }
        });
    }

    // Handles the action saved before the app was left (settings, installer or
    // a download that finished in the background).
    static void onResume(MainActivity activity) {
        String action = Notices.prefs(activity).getString(RETURN_ACTION, "");
        if (action.isEmpty()) return;
        // The action is removed before it is handled, so it runs at most once per save.
        Notices.prefs(activity).edit().remove(RETURN_ACTION).commit();
        JSONObject ready = UpdateStore.ready(activity);
        if (ready == null) return;
        // Only a granted "permission" action goes straight to install. "installer", "ready" and a
        // still-denied permission all show the ready prompt.
        if ("permission".equals(action) && activity.getPackageManager().canRequestPackageInstalls()) install(activity);
        else readyDialog(activity, ready);
    }
}
