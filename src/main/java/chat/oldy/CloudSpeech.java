/*
 * Runs cloud speech recognition for a speech-note job. The audio goes through the media service in
 * four steps: read the speech config, upload the audio, poll the job every two seconds for up to
 * fifteen minutes, then return the transcript. While this runs, `job.status` is updated with
 * Russian progress text. Cancellation is checked between steps, and a cancelled job is also
 * cancelled on the server.
 */
package chat.oldy;

import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.CancellationException;

import org.json.JSONObject;

final class CloudSpeech {
    /**
     * If a SpeechNotes job already exists, the message goes to it. Otherwise a new one starts in
     * "en" when the UI language is "en", and in "ru" for any other language.
     */
    static void choose(MainActivity activity, JSONObject message) {
        if (SpeechNotes.job != null) {
            SpeechNotes.choose(activity, message);
            return;
        }
        SpeechNotes.start(activity, message, I18n.language().equals("en") ? "en" : "ru", true);
    }

    /**
     * Returns the transcript. It throws Api.Failure when the service is disabled or the job fails.
     * It throws IOException for oversized audio, a malformed id or a timeout. It throws
     * CancellationException on cancellation.
     */
    static String recognize(MainActivity activity, Vault vault, byte[] audio, String language, SpeechNotes.Job job) throws Exception {
        job.status = "Проверяем распознавание…";
        JSONObject config = MediaService.call(activity, "/speech/config", null, vault.token());
        if (!config.optBoolean("enabled"))
            throw new Api.Failure(503, "Распознавание временно недоступно. Попробуйте позже.");
        // The limit defaults to 12,000,000 bytes when the config omits `max_bytes`. A
        // 12,000,001-byte recording is rejected before any upload.
        if (audio.length > config.optLong("max_bytes", 12_000_000L))
            throw new IOException("Для распознавания нужна запись до 12 МБ.");
        if (job.cancelled()) throw new CancellationException();
        job.status = "Отправляем выбранную запись…";
        String id = MediaService.call(activity, "/speech/jobs",
                new JSONObject().put("audio", Crypto.b64(audio)).put("language", language).put("consent", true),
                vault.token()).getString("id");
        // The id must be exactly 32 lowercase hex characters, and this is checked before it is
        // appended to the job URL path.
        if (!id.matches("[a-f0-9]{32}")) throw new IOException("Некорректный ответ распознавания");
        // Poll the job until it finishes, fails or the deadline passes.
        long deadline = SystemClock.elapsedRealtime() + 15 * 60_000L;
        String transcript = null;
        try {
            while (SystemClock.elapsedRealtime() < deadline) {
                // Polling also stops if the activity switched to another vault or this vault was
                // erased.
                if (job.cancelled() || activity.vault != vault || vault.erased) throw new CancellationException();
                JSONObject status = MediaService.call(activity, "/speech/jobs/" + id, null, vault.token());
                if (status.optString("state").equals("done")) {
                    transcript = status.getString("text");
                    break;
                }
                if (status.optString("state").equals("failed"))
                    throw new Api.Failure(422, status.optString("error", "Не удалось распознать запись"));
                // The progress counter is shown plus one, so progress 0 with 3 chunks reads "1 из
                // 3".
                job.status = status.optInt("chunks") > 1
                        ? "Распознаём · " + (status.optInt("progress") + 1) + " из " + status.optInt("chunks")
                        : "Распознаём запись…";
                Thread.sleep(2000);
            }
            if (transcript == null)
                throw new IOException("Распознавание ещё не завершилось. Попробуйте открыть результат позже.");
            return transcript;
        } finally {
            // This runs on every exit path, but the server is asked to cancel only when the local
            // job was cancelled. Errors from that request are swallowed so they cannot replace the
            // original exception.
            if (job.cancelled()) try {
                MediaService.call(activity, "/speech/jobs/" + id, new JSONObject().put("cancel", true), vault.token());
            } catch (Exception ignored) {}
        }
    }
}
