package chat.oldy;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Encrypted attachments in the chat server's blob storage. The server only ever holds the
 * aes-gcm-records-v1 bytes; the key and iv travel inside the end-to-end encrypted message.
 */
final class CloudMedia {
    /** Registrations that may wait: one at a time, off the caller's thread. */
    static final ExecutorService later = Executors.newSingleThreadExecutor();

    interface Progress {
        void progress(long sent, long total) throws Exception;
    }

    static void attach(MainActivity activity, Uri uri, String mime, String name, String chat, String text) throws Exception {
        attach(activity, uri, mime, name, chat, text, null);
    }

    /** Stages the file in the outbox, which encrypts and uploads it in the background. */
    static void attach(MainActivity activity, Uri uri, String mime, String name, String chat, String text, JSONObject style)
            throws Exception {
        MediaOutbox.attach(activity, uri, mime, name, chat, text, style);
    }

    static String uploadFile(Api api, Vault vault, String peer, File encrypted, boolean privateMedia) throws Exception {
        return uploadFile(api, vault, peer, encrypted, privateMedia, null);
    }

    /**
     * Sends the encrypted file as one stream and returns the blob id. A private blob can be read
     * only by the uploader and the participants of the chat it was sent to. A throw from progress
     * stops the upload; the server then drops the partial body.
     */
    static String uploadFile(Api api, Vault vault, String peer, File encrypted, boolean privateMedia, Progress progress)
            throws Exception {
        String base = Api.live.isEmpty() ? api.url() : Api.live;
        long total = encrypted.length();
        HttpsURLConnection c = (HttpsURLConnection) new URL(base + "/media/upload?chat=" + URLEncoder.encode(peer, "UTF-8")
                + "&private=" + (privateMedia ? 1 : 0)).openConnection(Proxy.NO_PROXY);
        try {
            c.setSSLSocketFactory(api.factory());
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(18000);
            c.setReadTimeout(60000);
            c.setRequestMethod("POST");
            c.setRequestProperty("Authorization", "Bearer " + vault.token());
            c.setRequestProperty("Content-Type", "application/octet-stream");
            c.setDoOutput(true);
            // Streams the file without buffering it; the length must equal the bytes written.
            c.setFixedLengthStreamingMode(total);
            try (InputStream in = new FileInputStream(encrypted); OutputStream out = c.getOutputStream()) {
                byte[] buffer = new byte[65536];
                long sent = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    sent += n;
                    if (progress != null) progress.progress(sent, total);
                }
            }
            int code = c.getResponseCode();
            InputStream stream = code < 400 ? c.getInputStream() : c.getErrorStream();
            JSONObject response;
            try { response = new JSONObject(stream == null ? "" : Api.read(stream, 10000)); }
            catch (Exception notJson) { response = new JSONObject(); }
            if (code != 200) {
                String message = response.optString("error", "Ошибка загрузки");
                throw new Api.Failure(code, message, response.optString("code", message));
            }
            return response.getString("id");
        } finally { c.disconnect(); }
    }

    /** Deletes a blob that no message refers to. Failures are left to the server's own cleanup. */
    static void cancel(Api api, Vault vault, String blobId) {
        if (blobId == null || blobId.isEmpty()) return;
        try { api.call("/media/cancel", new JSONObject().put("id", blobId), vault.token()); }
        catch (Exception ignored) {}
    }

    /**
     * Registers the queued message as a post in the background, so its author can delete it (and
     * its blob) later. A message that is gone or now belongs to another chat is skipped; a failed
     * registration is retried by whoever deletes the post.
     */
    static void registerLater(Api api, Vault vault, String queuedMessageId, String chat) {
        later.execute(() -> {
            try {
                JSONObject message = vault.message(queuedMessageId);
                if (message == null || !chat.equals(message.optString("peer"))) return;
                ChatService.register(api, vault, message);
            } catch (Exception ignored) {}
        });
    }

    static void download(Context context, Vault vault, JSONObject message) throws Exception {
        download(context, vault, message, true);
    }

    /**
     * Fetches the blob, checks and decrypts every record and writes the plaintext to the media
     * file named by the message id. With store the vault message gets that file as "local";
     * without it the vault is left alone and the caller owns the file.
     */
    static void download(Context context, Vault vault, JSONObject message, boolean store) throws Exception {
        String id = message.getString("id");
        File target = MediaFiles.path(context, id);
        target.getParentFile().mkdirs();
        // Decrypted into a side file of its own first, so a failed check never leaves a partial
        // attachment under the real name, nor does a second download of the same message running
        // at once: each writes its own file, and the rename replaces the target whole.
        File part = File.createTempFile(id + ".", ".part", target.getParentFile());
        boolean complete = false;
        try (InputStream in = new EncryptedMediaSource(context, vault, message).stream();
             FileOutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            out.getFD().sync();
            complete = true;
        } finally { if (!complete) part.delete(); }
        if (!part.renameTo(target)) {
            part.delete();
            throw new IOException("Не удалось сохранить вложение");
        }
        if (!store) return;
        synchronized (vault) {
            JSONArray messages = vault.data.getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject row = messages.getJSONObject(i);
                if (!row.optString("id").equals(id)) continue;
                row.put("local", id);
                vault.save();
                return;
            }
        }
        // The message was deleted meanwhile: nothing refers to the file any more.
        target.delete();
    }
}
