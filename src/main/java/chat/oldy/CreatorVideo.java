/*
 * Uploads a user-picked MP4 to a room in 512 KiB POST chunks on one background thread, then queues
 * a file message that points at the uploaded video. upload shows a progress dialog, checks the
 * file through the content resolver, and resumes or starts a server session saved in preferences
 * under the user's nick. It reads and hashes the whole file but sends only the parts past the
 * server's received offset, then finishes the upload, sets a cover and posts the message. chunk
 * performs one raw HTTPS POST and returns the server's new offset, and thumbnail builds a small
 * base64 JPEG when no cover is given. The static busy and cancel flags are shared between the UI
 * thread and the worker.
 */
package chat.oldy;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Resumable chunked upload for standalone MP4 publications. */
final class CreatorVideo {
    /**
     * A single worker thread runs all uploads; busy additionally rejects a second upload while one
     * is running.
     */
    static final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Volatile because the dialog button sets cancel on the UI thread while the worker reads it,
     * and the worker clears busy in its finally block.
     */
    static volatile boolean busy, cancel;

    /**
     * Without a cover, the preview comes from a frame of the video itself.
     */
    static void upload(MainActivity a, Uri uri, String chat, String text) { upload(a, uri, chat, text, null); }

    /**
     * busy is set here on the UI thread before the worker starts, so a second tap is refused at
     * once.
     */
    static void upload(MainActivity a, Uri uri, String chat, String text, byte[] cover) {
        if (busy) { a.error(I18n.t("Дождись завершения текущей загрузки")); return; }
        if (!chat.startsWith("room:")) { a.error(I18n.t("Выбери свою группу или канал")); return; }
        Vault vault = a.vault; busy = true; cancel = false;
        LinearLayout col = a.col(); a.pad(col, 20);
        TextView status = a.label(I18n.t("Готовим видео…"), 14, a.TEXT);
        ProgressBar bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal); bar.setMax(100);
        col.addView(status); col.addView(bar);
        a.paragraph(col, I18n.t("Загрузка по частям. Не закрывай приложение. При обрыве выбери этот файл снова — загрузка продолжится."));
        AlertDialog dlg = a.dialog().setTitle(I18n.t("Публикация MP4")).setView(col)
                .setNegativeButton(I18n.t("Остановить"), (d, w) -> cancel = true).create();
        // The dialog cannot be dismissed by back or outside taps; the stop button only sets
        // cancel, which the worker checks before each chunk.
        dlg.setCancelable(false); dlg.show();
        a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        io.execute(() -> {
            long size;
            try {
                String nameRaw = I18n.t("Видео.mp4");
                try (Cursor c = a.getContentResolver().query(uri, new String[]{
                        OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
                    if (c != null && c.moveToFirst()) {
                        // When the query returns no row, size becomes -1 and fails the check
                        // below.
                        nameRaw = c.getString(0); size = c.getLong(1);
                    } else size = -1;
                }
                String name = nameRaw;
                // The upper bound is 2^53-1, the largest integer a JSON number holds exactly as a
                // double; the MP4 check looks only at the name's extension.
                if (size < 12 || size > 9_007_199_254_740_991L || name == null || !name.toLowerCase(Locale.ROOT).endsWith(".mp4"))
                    throw new Exception(I18n.t("Выбери готовый MP4-файл"));
                Api api = new Api(a); String token = vault.token(); String prepared = Conversation.room(chat);
                SharedPreferences prefs = Notices.prefs(a);
                // Only one saved session exists per nick, so starting a different file overwrites
                // it.
                String key = "video-upload-" + vault.nick();
                // Resume a saved session only for the same file, room and size
                JSONObject session = null; String saved = prefs.getString(key, "");
                // Any parse or status-call failure drops the saved session and a new one is
                // started, overwriting the key.
                if (!saved.isEmpty()) try {
                    JSONObject old = new JSONObject(saved);
                    if (old.optString("uri").equals(uri.toString()) && old.optString("room").equals(prepared)
                            && old.optLong("size") == size) session = api.call("/video-status/" + old.getString("id"), null, token);
                } catch (Exception forgotten) { session = null; }
                if (session == null) {
                    session = api.call("/videos/start", new JSONObject().put("room", prepared).put("size", size).put("name", name), token);
                    prefs.edit().putString(key, new JSONObject().put("id", session.getString("id"))
                            .put("uri", uri.toString()).put("room", prepared).put("size", size).toString()).apply();
                }
                String id = session.getString("id"); long offset = session.optLong("received");
                // A session already marked ready sends nothing, but the file is still read in full
                // so the hash covers every byte.
                if (session.optBoolean("ready")) offset = size;
                MessageDigest digest = MessageDigest.getInstance("SHA-256"); byte[] chunk = new byte[512 * 1024];
                try (InputStream input = a.getContentResolver().openInputStream(uri)) {
                    if (input == null) throw new IOException();
                    long position = 0;
                    // Reading always starts at byte zero even on resume, because SHA-256 needs the
                    // whole file.
                    while (position < size) {
                        if (cancel) throw new InterruptedIOException(I18n.t("Загрузка приостановлена"));
                        // The last part is shorter: for size 1,200,000 the parts are 524288,
                        // 524288 and 151424 bytes.
                        int length = (int) Math.min((long) chunk.length, size - position);
                        for (int got = 0; got < length; ) {
                            // The buffer is filled completely; an early end of stream means the
                            // file is shorter than its reported size.
                            int read = input.read(chunk, got, length - got); if (read < 0) throw new IOException(I18n.t("Файл изменился"));
                            got += read;
                        }
                        digest.update(chunk, 0, length);
                        // Parts below the server's offset are only hashed, not sent again
                        if (position >= offset) {
                            int tries = 0;
                            // The offset returned by the server becomes the threshold that later
                            // parts are compared against.
                            while (true) try { offset = chunk(api, token, id, position, chunk, length); break; }
                            catch (Exception retry) {
                                // Up to four attempts. After a failure the server's status
                                // decides: received equal to position plus length means the part
                                // arrived and only the reply was lost, so the loop moves on.
                                // Received still equal to position means the part is resent, and
                                // any other value aborts. A failing status call also aborts.
                                tries++; if (tries > 3) throw retry;
                                offset = api.call("/video-status/" + id, null, token).getLong("received");
                                if (offset == position + length) break;
                                if (offset != position) throw new IOException(I18n.t("Позиция загрузки изменилась"));
                            }
                        }
                        position += length;
                        // Computed in long, so position 524288 of 1,200,000 gives 43.
                        int percent = (int) (position * 100 / size);
                        a.runOnUiThread(() -> { bar.setProgress(percent); status.setText(I18n.t("Загружено ") + percent + "%"); });
                    }
                }
                api.call("/videos/finish", new JSONObject().put("id", id), token);
                if (cover != null) api.call("/videos/cover", new JSONObject()
                        .put("id", id).put("photo", Crypto.b64(cover)), token);
                // The preview may be an empty string when no frame can be extracted.
                String preview = cover != null ? VideoPublish.small(cover) : thumbnail(a, uri);
                JSONObject body = new JSONObject().put("kind", "file").put("mime", "video/mp4")
                        .put("cloud_video", id).put("size", size).put("name", name)
                        .put("sha256", Crypto.hex(digest.digest()).toLowerCase(Locale.ROOT)).put("thumb", preview)
                        .put("text", text.substring(0, Math.min(2000, text.length())));
                // If the account was switched during the upload, nothing is queued under the old
                // vault, and the saved session stays for a later resume.
                if (a.vault != vault) throw new IOException(I18n.t("Аккаунт изменился"));
                a.prepareRoom(chat);
                // The returned message id is used both to register the message with the service
                // and to open a thread.
                String digestId = vault.queuePayload(chat, body, null);
                ChatService.register(api, vault, vault.message(digestId));
                // Creating the thread is best-effort; its failure does not fail the publication.
                try { api.call("/threads", new JSONObject().put("room", prepared).put("post", digestId), token); }
                catch (Exception optional) { }
                // The session is removed only after success, so after a failure or stop, picking
                // the same file resumes it.
                prefs.edit().remove(key).apply();
                a.runOnUiThread(() -> { dlg.dismiss(); if (a.compose != null && a.chat.equals(chat)) a.compose.setText(""); a.renderMessages();
                    Toast.makeText(a, I18n.t("Видео опубликовано"), Toast.LENGTH_LONG).show(); });
            } catch (Exception failure) {
                a.runOnUiThread(() -> {
                    dlg.dismiss();
                    // A stop shows the resume hint instead of the underlying error.
                    a.error(cancel ? I18n.t("Загрузка приостановлена. Выбери тот же MP4, чтобы продолжить.") : Api.message(failure));
                });
            } finally {
                busy = false;
                a.runOnUiThread(() -> a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
            }
        });
    }

    static long chunk(Api api, String token, String id, long offset, byte[] bytes, int length) throws Exception {
        // A non-empty Api.live overrides the API's base URL.
        String base = Api.live.isEmpty() ? api.url() : Api.live;
        HttpsURLConnection c = (HttpsURLConnection) new URL(base + "/video-chunk/" + id).openConnection(Proxy.NO_PROXY);
        // Redirects are not followed, so a redirect status ends in an exception instead of a
        // silent re-post.
        c.setSSLSocketFactory(api.factory()); c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(18000); c.setReadTimeout(40000); c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("X-Upload-Offset", Long.toString(offset));
        c.setRequestProperty("Content-Type", "application/octet-stream"); c.setDoOutput(true);
        // Fixed-length mode sends the exact part size as Content-Length without buffering the
        // body.
        c.setFixedLengthStreamingMode(length); boolean closed = false;
        try {
            try (OutputStream out = c.getOutputStream()) { out.write(bytes, 0, length); }
            int code = c.getResponseCode();
            // The error stream is read for status 400 and above, so the server's error text can
            // reach the Failure below.
            JSONObject response = new JSONObject(Api.read(code < 400 ? c.getInputStream() : c.getErrorStream(), 10000));
            // Once the body is fully read, the connection is left open for reuse; disconnect runs
            // only if something failed before this point.
            closed = true;
            if (code != 200) throw new Api.Failure(code, response.optString("error", I18n.t("Ошибка загрузки")));
            return response.getLong("received");
        } finally { if (!closed) c.disconnect(); }
    }

    /**
     * Returns a base64 JPEG of at most 7800 bytes, or an empty string on any failure.
     */
    static String thumbnail(MainActivity a, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever(); Bitmap frame = null;
        try {
            retriever.setDataSource(a, uri);
            // The time is in microseconds, so this asks for the frame at one second, with frame
            // zero as the fallback.
            frame = retriever.getFrameAtTime(1_000_000);
            if (frame == null) frame = retriever.getFrameAtTime(0);
            if (frame == null) return "";
            int target = 280;
            // The longest side shrinks through 280, 210, 157 and 117 pixels; at each size,
            // qualities 70, 50, 35 and 20 are tried, and the first result under the byte limit
            // wins.
            for (int attempt = 0; attempt < 4; attempt++, target = Math.max(72, target * 3 / 4)) {
                // The scale is capped at 1 so small frames are never enlarged, and
                // createScaledBitmap can then return frame itself, which is why small is recycled
                // only when it differs.
                float scale = Math.min(1f, (float) target / Math.max(frame.getWidth(), frame.getHeight()));
                Bitmap small = Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
                        Math.max(1, Math.round(frame.getHeight() * scale)), true);
                try {
                    for (int quality : new int[]{70, 50, 35, 20}) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        small.compress(Bitmap.CompressFormat.JPEG, quality, out);
                        if (out.size() <= 7800) return Crypto.b64(out.toByteArray());
                    }
                } finally { if (small != frame) small.recycle(); }
            }
            return "";
        } catch (Exception ignored) {
            return "";
        } finally {
            if (frame != null) frame.recycle();
            try { retriever.release(); } catch (Exception ignored) { }
        }
    }
}
