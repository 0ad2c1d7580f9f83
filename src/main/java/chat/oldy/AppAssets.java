/*
 * Opens a pinned HTTPS connection for one of two fixed asset files, possibly on a host set in app
 * settings, requests a byte range when resuming or limiting, and returns it only when the status
 * fits the request.
 */
package chat.oldy;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

final class AppAssets {
    static final String GUIDE =
            "https://files.example/app-assets/guide-60.mp4";
    static final String MODEL =
            "https://files.example/app-assets/whisper-small-q4.bin";

    /**
     * A negative maxBytes means no limit.
     */
    static HttpsURLConnection open(String url, long offset, long maxBytes)
            throws IOException {
        try {
            if (!url.equals(GUIDE) && !url.equals(MODEL)) {
                throw new IOException("Неизвестный файл");
            }
            // The "assets_url" setting moves the file host (an origin; the path stays) and
            // "assets_pin" names that host's key, so the pin check stays in force.
            SharedPreferences settings = Notices.prefs((Context) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null));
            String origin = settings.getString("assets_url", "");
            // With no stored origin, the built-in host and built-in pin are used together.
            String pin = origin.isEmpty()
                ? "A84186AD26B22E7D69F23D1838A9DB5A"
                  + "2B277A6D567D6E49249C7714153E5D4A"
                : settings.getString("assets_pin", "");
            if (origin.isEmpty()) origin = "https://files.example";
            HttpsURLConnection conn =
                (HttpsURLConnection) new URL(origin + new URL(url).getFile())
                    .openConnection(Proxy.NO_PROXY);
            conn.setSSLSocketFactory(
                Api.pinnedFactory(origin, pin));
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // A redirect comes back as a 3xx code and is rejected below.
            conn.setInstanceFollowRedirects(false);
            // Uncompressed transfer keeps range offsets aligned with the file's bytes.
            conn.setRequestProperty("Accept-Encoding", "identity");
            // Ask for a byte range when resuming or limiting the download
            if (offset > 0L || maxBytes >= 0L) {
                // Offset 100 and maxBytes 50 give bytes=100-149; offset 100 and maxBytes -1 give
                // bytes=100-.
                conn.setRequestProperty("Range", "bytes="
                    + offset + "-"
                    + (maxBytes >= 0L
                        ? offset + maxBytes - 1L : ""));
            }
            int code = conn.getResponseCode();
            if (code != 200 && code != 206) {
                conn.disconnect();
                throw new IOException(
                    "Сервер файлов: " + code);
            }
            // A 200 reply to a resume restarts at byte 0, so it is refused; with offset 0, a 200
            // is accepted.
            if (offset > 0L && code != 206) {
                conn.disconnect();
                throw new IOException(
                    "Сервер не поддержал перемотку");
            }
            return conn;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
