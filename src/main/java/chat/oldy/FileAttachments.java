/*
 * Turns an attachment message into a plaintext file in the app cache, then offers to open it in
 * another app or save it to downloads. open shows a toast, runs prepare through a.task and shows
 * choose's sheet only if the account is unchanged and the activity alive. prepare prefers the
 * vault's stored row, decrypts an encrypted blob when no local file exists, and otherwise streams
 * a plain video checked by size and hash. Writes go through copy, which deletes partial output,
 * and each prepare sweeps cached copies older than a day.
 */
package chat.oldy;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Files, voice notes and videos of a chat: fetched and decrypted to this phone when needed, then
 * opened in another app or saved to "Загрузки".
 */
final class FileAttachments {
    /**
     * The plaintext comes from the message's local copy, else from its encrypted cloud blob
     * (CloudMedia.download decrypts it and records "local"), else from a plain cloud video. The
     * copy handed to other apps lives in cache/attachments/<id>/<name>.
     */
    static void open(MainActivity a, JSONObject message) {
        Vault owner = a.vault;
        Toast.makeText(a, I18n.t("Готовим вложение…"), Toast.LENGTH_SHORT).show();
        a.task(() -> {
            File file = prepare(a, owner, message);
            a.runOnUiThread(() -> { if (a.vault == owner && !a.isDestroyed()) choose(a, message, file); });
        });
    }

    static File prepare(MainActivity a, Vault owner, JSONObject message) throws Exception {
        String id = message.optString("id");
        // The stored row is preferred because it may already carry "local" from an earlier
        // download; the passed message is the fallback when the row is gone.
        JSONObject current = owner.message(id);
        if (current == null) current = message;
        if (!local(a, current) && !current.optString("cloud_blob").isEmpty()) {
            CloudMedia.download(a, owner, current);
            JSONObject stored = owner.message(id);
            // download with store set writes "local" into the vault row, so the row is read again
            // to pick it up.
            if (stored != null) current = stored;
        }
        // Checked after the possibly long download: if the account was erased or switched
        // meanwhile, nothing is written for it.
        if (owner.erased || a.vault != owner) throw new IOException(I18n.t("Аккаунт изменился"));
        // The id is made path-safe: "a/b.c" becomes "a_b_c", so it cannot leave the attachments
        // folder.
        File directory = new File(new File(a.getCacheDir(), "attachments"), id.replaceAll("[^A-Za-z0-9_-]", "_"));
        // Sweeping before mkdirs means a day-old folder for this same id is removed and created
        // fresh.
        clean(new File(a.getCacheDir(), "attachments"));
        directory.mkdirs();
        File out = new File(directory, name(current));
        if (local(a, current)) {
            try (InputStream in = MediaFiles.open(a, current.getString("local"))) { copy(in, out, null); }
        } else if (!current.optString("cloud_video").isEmpty()) video(a, owner, current, out);
        else throw new IOException(I18n.t("Вложение недоступно"));
        return out;
    }

    static boolean local(MainActivity a, JSONObject message) {
        return message.has("local") && MediaFiles.path(a, message.optString("local")).isFile();
    }

    /**
     * A plain video stored by the video service, read whole from /video-stream/<id>; its size and
     * its SHA-256, when the message names one, must match.
     */
    static void video(MainActivity a, Vault owner, JSONObject message, File out) throws Exception {
        String id = message.getString("cloud_video");
        // Only 1 to 80 letters, digits, "_" or "-", so the id cannot change the URL path or add a
        // query.
        if (!id.matches("[A-Za-z0-9_-]{1,80}")) throw new IOException(I18n.t("Вложение недоступно"));
        String root = Api.live.isEmpty() ? a.api.url() : Api.live;
        HttpsURLConnection connection = (HttpsURLConnection) new URL(root + "/video-stream/" + id).openConnection(Proxy.NO_PROXY);
        try {
            connection.setSSLSocketFactory(a.api.factory());
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Authorization", "Bearer " + owner.token());
            // Any status other than 200, partial content included, counts as unavailable.
            if (connection.getResponseCode() != 200) throw new IOException(I18n.t("Видео недоступно для скачивания"));
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long size;
            try (InputStream in = connection.getInputStream()) { size = copy(in, out, digest); }
            String expected = message.optString("sha256");
            // Because && binds tighter than ||, either check failing deletes the file. Size is
            // checked only when "size" is present; the hash only when "sha256" is non-empty,
            // compared case-insensitively with the lowercase hex digest.
            if (message.has("size") && size != message.optLong("size")
                    || !expected.isEmpty() && !expected.equalsIgnoreCase(Crypto.hex(digest.digest()))) {
                out.delete();
                throw new IOException(I18n.t("Видео повреждено при загрузке"));
            }
        } finally { connection.disconnect(); }
    }

    /** Open in another app, or save to "Загрузки". */
    static void choose(MainActivity a, JSONObject message, File file) {
        LinearLayout box = a.col();
        box.setTag("attachment-" + message.optString("id"));
        a.paragraph(box, file.getName() + " · " + a.size(file.length()));
        a.space(box, 10);
        TextView open = a.button("Открыть", true, () -> {
            try {
                // getUriForFile throws IllegalArgumentException when the file lies outside the
                // provider's configured paths; that ends in the general catch below.
                Uri uri = FileProvider.getUriForFile(a, "chat.oldy.identityqr", file);
                a.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime(message))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                // Reported only after startActivity returned without throwing.
                EventExpiry.notify(a, message, "open");
            } catch (ActivityNotFoundException e) {
                a.error(I18n.t("Нет приложения для этого формата. Сохраните файл в «Загрузки»."));
            } catch (Exception e) {
                a.error(Api.message(e));
            }
        });
        open.setTag("attachment-open");
        box.addView(open, new LinearLayout.LayoutParams(-1, -2));
        a.space(box, 8);
        TextView save = a.button("Сохранить в «Загрузки»", false, () -> a.task(() -> {
            String where = save(a, file, mime(message));
            a.runOnUiThread(() -> {
                if (a.activeSheet != null) a.activeSheet.dismiss();
                Toast.makeText(a, I18n.t("Сохранено: ") + where, Toast.LENGTH_LONG).show();
            });
        }));
        save.setTag("attachment-save");
        box.addView(save, new LinearLayout.LayoutParams(-1, -2));
        a.sheet(Payload.preview(message), box);
    }

    /**
     * Android 10 and later put the file into the shared Downloads collection without any
     * permission; older versions keep it in the app's own Download folder on the shared storage.
     */
    static String save(MainActivity a, File file, String mime) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Downloads.MIME_TYPE, mime);
            // IS_PENDING 1 keeps the entry hidden while it is written; it drops to 0 only after
            // the copy succeeds, and on failure the row is deleted so no empty download remains.
            values.put(MediaStore.Downloads.IS_PENDING, 1);
            Uri uri = a.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException(I18n.t("Не удалось сохранить файл"));
            try (InputStream in = new FileInputStream(file); OutputStream out = a.getContentResolver().openOutputStream(uri)) {
                if (out == null) throw new IOException(I18n.t("Не удалось сохранить файл"));
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            } catch (Exception e) {
                a.getContentResolver().delete(uri, null, null);
                throw e;
            }
            values.clear();
            values.put(MediaStore.Downloads.IS_PENDING, 0);
            a.getContentResolver().update(uri, values, null, null);
            // A display path for the toast, not a file the app can open.
            return Environment.DIRECTORY_DOWNLOADS + "/" + file.getName();
        }
        File directory = a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when shared storage is not available.
        if (directory == null) throw new IOException(I18n.t("Общее хранилище недоступно"));
        directory.mkdirs();
        // The same name replaces an earlier save here, because FileOutputStream truncates an
        // existing file.
        File out = new File(directory, file.getName());
        try (InputStream in = new FileInputStream(file)) { copy(in, out, null); }
        return out.getAbsolutePath();
    }

    /** The message's file name without path characters; a missing one comes from the kind. */
    static String name(JSONObject message) {
        // Example: "a/b:c.pdf" becomes "a_b_c.pdf"; names made only of dots, such as "..", fall
        // through to the generated name.
        String name = message.optString("name").trim().replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
        if (!name.isEmpty() && !name.matches("\\.+")) return name;
        String mime = mime(message);
        String extension = mime.startsWith("video/") ? ".mp4" : mime.startsWith("audio/") ? ".m4a" : mime.startsWith("image/") ? ".jpg" : "";
        // Example: mime "audio/ogg" and id "Ab-12" give "oldi-ab12.m4a".
        return "oldi-" + message.optString("id").replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT) + extension;
    }

    static String mime(JSONObject message) {
        String mime = message.optString("mime");
        // An empty mime becomes "video/mp4" for a plain cloud video, otherwise
        // "application/octet-stream".
        return mime.isEmpty() ? !message.optString("cloud_video").isEmpty() ? "video/mp4" : "application/octet-stream" : mime;
    }

    /** Copies in to out (removed again on failure) and returns the byte count. */
    static long copy(InputStream in, File out, MessageDigest digest) throws IOException {
        long size = 0;
        boolean done = false;
        try (OutputStream output = new FileOutputStream(out)) {
            byte[] buffer = new byte[65536];
            // size grows in the loop's update step after each write, so it counts only bytes
            // actually written and hashed.
            for (int n; (n = in.read(buffer)) != -1; size += n) {
                output.write(buffer, 0, n);
                if (digest != null) digest.update(buffer, 0, n);
            }
            done = true;
        } finally { if (!done) out.delete(); }
        return size;
    }

    /** Copies handed out more than a day ago are removed. */
    static void clean(File directory) {
        File[] old = directory.listFiles();
        // 86,400,000 ms is 24 hours; each top-level entry older than that is erased whole.
        // listFiles gives null while the folder does not exist yet, and then nothing is swept.
        if (old != null) for (File f : old) if (f.lastModified() < System.currentTimeMillis() - 86_400_000L) Vault.eraseTree(f);
    }
}
