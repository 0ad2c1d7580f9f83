/*
 * Finds a playable M3U playlist address for one channel. It fetches an embed page, reads a config
 * address from it, and follows the XML replies until one body starts with #EXTM3U. get performs
 * every fetch: it checks each hop for https, limits redirects and body size, and returns the final
 * address with the body decoded as UTF-8. xml pulls tag text out of those replies, and every
 * address passes through TvChannels.stream before it is fetched.
 */
package chat.oldy;

import android.content.Context;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TvStreamResolver {

    /**
     * Makes at most five requests. A 3xx reply resolves Location against the current URL and loops
     * again, a 200 reply returns its body, and any other code, or a sixth redirect, throws.
     */
    static Reply get(String start) throws IOException {
        String current = start;
        // Redirects are followed by hand so that every hop is checked for https.
        for (int redirect = 0; redirect < 5; redirect++) {
            URL url = new URL(current);
            if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null) throw new IOException("Небезопасный адрес эфира");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("User-Agent", "Oldi/59 Android TV player");
            try {
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400) {
                    current = new URL(url, connection.getHeaderField("Location")).toString();
                    continue;
                }
                if (code != 200) throw new IOException("Источник эфира ответил: " + code);
                try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        // The size is checked before writing, so the collected body never passes
                        // 2,000,000 bytes; for example, 1,995,000 bytes already buffered plus a
                        // full 8192-byte read throws.
                        if (output.size() + read > 2000000) throw new IOException("Слишком большой ответ эфира");
                        output.write(buffer, 0, read);
                    }
                    // The returned url is the address reached after redirects, not the starting
                    // one.
                    return new Reply(current, output.toString(StandardCharsets.UTF_8.name()));
                }
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("Слишком много переадресаций");
    }

    static String xml(String text, String tag) {
        // The lazy group captures only the first matching element, and attributes are accepted
        // after whitespace; the tag text is inserted into the pattern as it is.
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("<" + tag + "(?:\\s[^>]*)?>(.*?)</" + tag + ">", java.util.regex.Pattern.DOTALL).matcher(text);
        if (!matcher.find()) return "";
        // CDATA markers are dropped before entities are decoded; a missing tag yields an empty
        // string.
        return Html.fromHtml(matcher.group(1).replace("<![CDATA[", "").replace("]]>", ""), Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    /** Each address it fetches is moved by the "tv_url" setting as the channel addresses are. */
    static String match(Context context) throws IOException {
        Reply page = get(TvChannels.stream(context, "https://video.matchtv.ru/iframe/channel/106"));
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("data-config=\"config=([^\"]+)\"").matcher(page.body);
        if (!matcher.find()) throw new IOException("Канал изменил адрес эфира. Нужна проверка источника.");
        // The attribute value is HTML-encoded, so entities such as &amp; are decoded before it is
        // used as a URL.
        String config = TvChannels.stream(context, Html.fromHtml(matcher.group(1), Html.FROM_HTML_MODE_LEGACY).toString());
        // Allows four config hops; each XML reply supplies the next address.
        for (int step = 0; step < 4; step++) {
            Reply response = get(config);
            // Returns the post-redirect address of the playlist response, not its contents.
            if (response.body.trim().startsWith("#EXTM3U")) return response.url;
            if (response.body.contains("<warning")) {
                String warning = xml(response.body, "message");
                throw new IOException(warning.isEmpty() ? "Эфир недоступен в этой сети" : warning);
            }
            String next = xml(response.body, "video");
            if (next.isEmpty()) next = xml(response.body, "url");
            // Only absolute https addresses are followed, which matches the check in get.
            if (next.isEmpty() || !next.startsWith("https://")) throw new IOException("Источник не предоставил открытый поток для плеера");
            config = TvChannels.stream(context, next);
        }
        throw new IOException("Не удалось получить плейлист канала");
    }

    /**
     * Immutable pair of final address and decoded body.
     */
    static final class Reply {
        final String url;
        final String body;

        Reply(String url, String body) {
            this.url = url;
            this.body = body;
        }
    }
}
