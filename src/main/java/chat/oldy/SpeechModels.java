/*
 * Locates, downloads, verifies and unpacks speech recognition models for each language under the
 * no-backup files directory. spec reads the model entry for "ru" or "en" from the speech_models
 * preference or the bundled JSON asset. directory and ready derive the install folder and its
 * .ready marker from the entry's name. ensure returns early when the marker exists; otherwise it
 * installs a bundled zip asset, or downloads the entry's url into a cache .part file and checks
 * its size and SHA-256. install then unpacks the zip into a staging folder and renames that folder
 * into place.
 */
package chat.oldy;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class SpeechModels {
    /**
     * Callback pair used by ensure and install: status receives user-facing progress text, and
     * cancelled is polled once per read chunk or zip entry, where a true result aborts with
     * CancellationException.
     */
    interface Progress {
        void status(String text);
        boolean cancelled();
    }

    static JSONObject spec(Context context, String language) throws Exception {
        // matches requires the whole string to match, so only exactly "ru" or "en" pass, and other
        // codes fail before any preference or asset is read.
        if (!language.matches("ru|en")) throw new IOException("Unsupported language");
        // The "speech_models" setting, a document of the same shape, lists the models in place of
        // the bundled asset.
        String listed = Notices.prefs(context).getString("speech_models", "");
        if (!listed.isEmpty()) return new JSONObject(listed).getJSONObject(language);
        try (InputStream input = context.getAssets().open("speech-models.json")) {
            return new JSONObject(Api.read(input, 8000)).getJSONObject(language);
        }
    }

    static File directory(Context context, String language) throws Exception {
        // Each model lives in speech/<name> under the no-backup directory, so a new name in the
        // entry points at a new folder.
        return new File(context.getNoBackupFilesDir(), "speech/" + spec(context, language).getString("name"));
    }

    static boolean ready(Context context, String language) {
        // Any failure in resolving the spec, such as an unsupported language or malformed JSON,
        // counts as not ready instead of propagating.
        try {
            return new File(directory(context, language), ".ready").isFile();
        } catch (Exception ignored) {
            return false;
        }
    }

    static File ensure(Context context, String language, Progress progress) throws Exception {
        File destination = directory(context, language);
        if (ready(context, language)) return destination;
        // Prefer a model bundled in the assets; download only when none is shipped.
        try (InputStream bundled = context.getAssets().open("speech/model-" + language + ".zip")) {
            install(context, language, bundled, progress);
            return destination;
        } catch (FileNotFoundException ignored) {
        }
        JSONObject spec = spec(context, language);
        // The download is staged in the cache directory and deleted in the finally block whether
        // installation succeeds or not.
        File part = new File(context.getCacheDir(), "speech-" + language + ".part");
        URL url = new URL(spec.getString("url"));
        // The source must be https on this one host and path, or under /speech/models/ of the
        // configured media relay, with no user info. A spec entry pointing anywhere else is
        // refused before any connection is made.
        String relay = MediaService.base(context);
        // relayed compares the raw url string, so it must start with the relay base exactly as
        // configured, followed by /speech/models/.
        boolean relayed = !relay.isEmpty() && spec.getString("url").startsWith(relay + "/speech/models/");
        if (!url.getProtocol().equals("https") || !relayed && (!url.getHost().equals("alphacephei.com")
                || !url.getPath().startsWith("/vosk/models/")) || url.getUserInfo() != null) {
            throw new IOException("Invalid model source");
        }
        // Proxy.NO_PROXY bypasses any system proxy, and relay connections use the socket factory
        // supplied by MediaService.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        if (relayed) ((HttpsURLConnection) connection).setSSLSocketFactory(MediaService.factory(context));
        // With redirects off, a 3xx answer is not followed to another host; it fails the status
        // check below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(15_000);
        try {
            if (connection.getResponseCode() != 200) throw new IOException(LegalCenter.tr(
                    "Не удалось загрузить языковую модель. Проверь интернет и повтори.",
                    "Language model download failed. Check your connection and retry."));
            long expected = spec.getLong("size");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long downloaded = 0; int lastPercent = -1;
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(part)) {
                byte[] buffer = new byte[32 * 1024]; int count;
                while ((count = input.read(buffer)) != -1) {
                    if (progress.cancelled()) throw new CancellationException();
                    downloaded += count;
                    // The running total is checked before hashing, which stops a stream that
                    // overruns the declared size or the 70,000,000-byte cap; an expected size of
                    // zero also throws here before the percent division below.
                    if (downloaded > expected || downloaded > 70_000_000L) {
                        throw new IOException("Invalid model size");
                    }
                    digest.update(buffer, 0, count); output.write(buffer, 0, count);
                    // Percent is an integer: with 40,000,000 expected bytes, 10,000,000 downloaded
                    // gives 25, and status is sent only when that value changes, so at most 101
                    // updates occur.
                    int percent = (int) (downloaded * 100 / expected);
                    if (percent != lastPercent) {
                        progress.status(LegalCenter.tr("Загрузка модели · ", "Downloading model · ") + percent + '%');
                        lastPercent = percent;
                    }
                }
            }
            // An exact byte count and a case-insensitive match of the hex SHA-256 against the
            // entry are both required before the file is unpacked.
            if (downloaded != expected || !Crypto.hex(digest.digest()).equalsIgnoreCase(
                    spec.getString("sha256"))) {
                throw new IOException(LegalCenter.tr("Проверка языковой модели не пройдена",
                        "Language model verification failed"));
            }
            try (InputStream model = new FileInputStream(part)) { install(context, language, model, progress); }
        } finally {
            connection.disconnect(); part.delete();
        }
        return destination;
    }

    /**
     * synchronized serialises installs from the bundled and the downloaded paths, and the repeated
     * ready check lets a second caller return once the first has finished.
     */
    static synchronized void install(Context context, String language, InputStream zipped,
                                     Progress progress) throws Exception {
        if (ready(context, language)) return;
        File destination = directory(context, language);
        File parent = destination.getParentFile();
        parent.mkdirs();
        // Unpack into a staging directory and move it into place only once complete.
        File staging = new File(parent, destination.getName() + ".unpack");
        // Leftovers from an earlier failed unpack are erased first.
        Vault.eraseTree(staging); staging.mkdirs();
        // Every entry must sit under the folder named in the spec: with name m, "m/am/final.mdl"
        // becomes "am/final.mdl", while the bare "m/" entry is skipped as empty.
        String prefix = spec(context, language).getString("name") + '/';
        boolean complete = false;
        try (ZipInputStream zip = new ZipInputStream(zipped)) {
            ZipEntry entry; byte[] buffer = new byte[32 * 1024]; long total = 0; int entries = 0;
            while ((entry = zip.getNextEntry()) != null) {
                if (progress.cancelled()) throw new CancellationException();
                String name = entry.getName();
                // The archive may hold at most 500 entries, with no backslashes and no "../"
                // segments; the canonical path check below rejects anything that still resolves
                // outside staging.
                if (++entries > 500 || !name.startsWith(prefix) || name.contains("\\")
                        || name.contains("../")) throw new IOException("Invalid model archive");
                String relative = name.substring(prefix.length());
                if (relative.isEmpty()) continue;
                File target = new File(staging, relative);
                if (!target.getCanonicalPath().startsWith(staging.getCanonicalPath() + File.separator)) {
                    throw new IOException("Invalid model path");
                }
                if (entry.isDirectory()) { target.mkdirs(); continue; }
                target.getParentFile().mkdirs();
                try (OutputStream fileOutput = new FileOutputStream(target)) {
                    int count;
                    while ((count = zip.read(buffer)) != -1) {
                        total += count;
                        // total counts uncompressed bytes across all entries, which caps the
                        // unpacked model at 180,000,000 bytes.
                        if (total > 180_000_000L) throw new IOException("Model too large");
                        fileOutput.write(buffer, 0, count);
                    }
                }
            }
            // The model counts as complete only when am/final.mdl and conf/model.conf both exist.
            if (!new File(staging, "am/final.mdl").isFile()
                    || !new File(staging, "conf/model.conf").isFile()) {
                throw new IOException("Incomplete model");
            }
            // The .ready marker is written inside staging before the rename, so it reaches the
            // destination only together with the full tree; the old destination is erased first to
            // free the rename target.
            new File(staging, ".ready").createNewFile();
            Vault.eraseTree(destination);
            if (!staging.renameTo(destination)) throw new IOException("Cannot save speech model");
            complete = true;
        } finally {
            // On any failure or cancellation the staging folder is removed and no marker reaches
            // the destination.
            if (!complete) Vault.eraseTree(staging);
        }
    }
}
