package chat.oldy;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;

import java.io.File;
import java.util.Locale;

/**
 * Hold-to-record voice notes for the chat composer. VoiceGesture drives it: begin() on press,
 * cancelProgress() while sliding left, end(send) on release. PcmVoiceRecorder records to a cache
 * file (AAC in MP4, up to three minutes); a kept recording goes to the chat of mediaTarget through
 * MediaOutbox on the activity's media queue. While recording, the composer's hint shows the time,
 * the level and how to cancel.
 */
final class VoiceCapture implements PcmVoiceRecorder.Listener {
    /** Recordings shorter than this are taken for a tap and dropped. */
    static final long MIN_MILLIS = 700;

    final MainActivity a;
    /** Recording now; read by VoiceGesture and ChatBubble on the UI thread. */
    volatile boolean running;
    /** The recorder stopped at its three-minute limit while the finger is still down. */
    volatile boolean heldAtLimit;
    PcmVoiceRecorder recorder;
    File file;
    String target = "";
    long started, stopped;
    float cancel;
    int level;
    boolean silenced;

    VoiceCapture(MainActivity a) {
        this.a = a;
    }

    /** Starts recording for a.mediaTarget; false when it did not start. */
    boolean begin() {
        if (recorder != null || a.mediaTarget.isEmpty()) return false;
        if (a.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            a.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 12);
            return false;
        }
        File output = new File(a.getCacheDir(), "voice-" + System.currentTimeMillis() + ".m4a");
        try {
            recorder = new PcmVoiceRecorder(output, this);
        } catch (Exception e) {
            output.delete();
            a.error(I18n.t("Не удалось включить микрофон"));
            return false;
        }
        file = output;
        target = a.mediaTarget;
        started = SystemClock.elapsedRealtime();
        cancel = 0;
        level = 0;
        silenced = false;
        running = true;
        heldAtLimit = false;
        recorder.start();
        show();
        return true;
    }

    /** 0 = where the finger went down, 1 = slid far enough that release discards. */
    void cancelProgress(float progress) {
        if (recorder == null) return;
        cancel = progress;
        if (a.heldVoiceView != null) a.heldVoiceView.setTranslationX(-progress * a.dp(44));
        show();
    }

    /** Stops; the recording goes to its chat when send is true, else it is deleted. */
    void end(boolean send) {
        PcmVoiceRecorder active = recorder;
        if (active == null) return;
        long length = (heldAtLimit ? stopped : SystemClock.elapsedRealtime()) - started;
        File recorded = file;
        String chat = target;
        recorder = null;
        file = null;
        running = false;
        heldAtLimit = false;
        reset();
        boolean keep = send && length >= MIN_MILLIS;
        if (send && !keep) a.error(I18n.t("Удерживайте кнопку, чтобы записать голосовое"));
        // stop() waits for the encoder to finish, so it runs on the media queue, ahead of the send.
        a.mediaSendTask(() -> {
            try {
                try {
                    active.stop();
                } catch (Exception failure) {
                    if (keep) throw failure;
                }
                if (keep) MediaOutbox.attach(a, Uri.fromFile(recorded), "audio/mp4", recorded.getName(), chat, "");
            } finally {
                recorded.delete();
            }
        });
    }

    // ---- PcmVoiceRecorder.Listener, on the recorder's thread ----

    @Override public void level(int peak, boolean silenced) {
        PcmVoiceRecorder source = recorder;
        a.runOnUiThread(() -> {
            if (recorder != source || source == null) return;
            level = peak;
            this.silenced = silenced;
            show();
        });
    }

    /** Called only when the recorder stopped by itself: at its limit (error null) or on a failure. */
    @Override public void ended(Exception error) {
        PcmVoiceRecorder source = recorder;
        a.runOnUiThread(() -> {
            if (recorder != source || source == null) return;
            running = false;
            if (error == null) {
                // The file is complete; it is sent or dropped when the finger comes up.
                heldAtLimit = true;
                stopped = SystemClock.elapsedRealtime();
                show();
                return;
            }
            File broken = file;
            recorder = null;
            file = null;
            reset();
            if (broken != null) broken.delete();
            a.error(I18n.t("Запись прервалась. Попробуйте ещё раз."));
        });
    }

    // ---- the composer while recording ----

    void show() {
        if (a.compose == null) return;
        long seconds = ((heldAtLimit ? stopped : SystemClock.elapsedRealtime()) - started) / 1000;
        String time = String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
        String hint;
        if (cancel >= 1f) hint = I18n.t("Отпустите — запись удалится");
        else if (heldAtLimit) hint = "● " + time + " · " + I18n.t("Это предел. Отпустите, чтобы отправить");
        else if (silenced) hint = "● " + time + " · " + I18n.t("Микрофон занят другим приложением");
        else {
            // Five bars; a peak of a quarter of full scale or more lights them all.
            int bars = Math.min(5, Math.round(level * 5f / 8192));
            hint = "● " + time + "  " + "▮▮▮▮▮".substring(0, bars) + "▯▯▯▯▯".substring(bars)
                    + "  ‹ " + I18n.t("влево — отмена");
        }
        a.compose.setHint(hint);
        a.compose.setAlpha(1f - Math.min(1f, cancel) * 0.5f);
    }

    void reset() {
        cancel = 0;
        if (a.heldVoiceView != null) a.heldVoiceView.setTranslationX(0);
        if (a.compose != null) {
            a.compose.setHint(I18n.t("Сообщение"));
            a.compose.setAlpha(1f);
        }
    }
}
