package chat.oldy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Titles and pictures for YouTube cards, fetched from YouTube's public oEmbed page and its image
 * host, or from the server the "previews_url" setting names. Titles are remembered for this
 * process so rows built later can show them at once; pictures are kept in the cache folder.
 */
final class YouTubePreviewProvider {
    static final LruCache<String, String> titles = new LruCache<>(300);

    /** The remembered title, or "" when none was fetched yet. */
    static String cachedTitle(String videoId) {
        String title = videoId == null ? null : titles.get(videoId);
        return title == null ? "" : title;
    }

    /**
     * Blocking. The medium picture (320x180) from the cache folder or i.ytimg.com; null for an
     * invalid id or a picture that cannot be had or decoded.
     */
    static Bitmap thumbnail(Context c, String videoId) throws Exception {
        if (!YouTubeLinkDetector.video(videoId)) return null;
        File file = new File(new File(c.getCacheDir(), "youtube-previews"), videoId + ".jpg");
        byte[] data;
        if (file.isFile()) data = Files.readAllBytes(file.toPath());
        else {
            data = fetch(c, "https://i.ytimg.com/vi/" + videoId + "/mqdefault.jpg", 512 * 1024);
            Bitmap check = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (check == null) return null;
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
            return check;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Blocking. YouTube's oEmbed answer for the video (title, author_name, …) with the title cut
     * to 300 characters; a non-empty title is remembered for cachedTitle.
     */
    static JSONObject metadata(Context c, String videoId) throws Exception {
        if (!YouTubeLinkDetector.video(videoId)) throw new IOException("Invalid video id");
        String page = URLEncoder.encode("https://www.youtube.com/watch?v=" + videoId, "UTF-8");
        JSONObject data = new JSONObject(new String(
                fetch(c, "https://www.youtube.com/oembed?format=json&url=" + page, 64 * 1024), "UTF-8"));
        String title = data.optString("title").trim();
        if (title.length() > 300) title = title.substring(0, 300);
        data.put("title", title);
        if (!title.isEmpty()) titles.put(videoId, title);
        return data;
    }

    /**
     * GET without redirects; any answer but 200, or a body over max bytes, throws. The "previews_url"
     * setting (an origin) replaces the host, path and query kept; that server is trusted as the API
     * is (the system authorities plus "api_cert").
     */
    static byte[] fetch(Context c, String url, int max) throws Exception {
        String origin = Notices.prefs(c).getString("previews_url", "");
        if (!origin.isEmpty()) url = origin + url.substring(url.indexOf('/', 8));
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        if (!origin.isEmpty()) connection.setSSLSocketFactory(new Api(c).factory());
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    if (out.size() > max) throw new IOException("Too large");
                }
                return out.toByteArray();
            }
        } finally { connection.disconnect(); }
    }
}
