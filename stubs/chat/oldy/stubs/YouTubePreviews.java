// Stands in for YouTube's preview sources that YouTubePreviewProvider reads, which can't be had here:
// the picture host (https://i.ytimg.com/vi/<id>/<name>.jpg) and the oEmbed page
// (https://www.youtube.com/oembed?format=json&url=<watch link>), on the chat server stand-in.
// ChatServer registers it with one call: YouTubePreviews.register(server); its configure() points the
// app here through the "previews_url" setting (an origin that replaces both hosts, path and query
// kept). A picture is a 320x180 PNG of one colour, colour(id); the oEmbed answer names the video and
// its channel after the id of the link's v= parameter. Any other id is answered 404.
package chat.oldy.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONObject;

public final class YouTubePreviews {
    static final Pattern PICTURE = Pattern.compile("/vi/([A-Za-z0-9_-]{11})/[a-z0-9]+\\.jpg");
    static final Pattern WATCH = Pattern.compile("https://www\\.youtube\\.com/watch\\?v=([A-Za-z0-9_-]{11})");

    public static void register(ChatServer server) {
        server.http.createContext("/vi/", YouTubePreviews::picture);
        server.http.createContext("/oembed", exchange -> ChatServer.serve(exchange, (in, reply) -> {
            String query = exchange.getRequestURI().getRawQuery();
            Matcher url = Pattern.compile("(?:^|&)url=([^&]*)").matcher(query == null ? "" : query);
            Matcher watch = WATCH.matcher(url.find() ? URLDecoder.decode(url.group(1), StandardCharsets.UTF_8) : "");
            if (!watch.matches()) throw new ChatServer.Refusal(404, "NOT_FOUND", "Not Found");
            String id = watch.group(1);
            return new JSONObject().put("title", "Видео " + id).put("author_name", "Канал " + id.substring(0, 4))
                    .put("author_url", "https://www.youtube.com/@" + id.substring(0, 4)).put("type", "video")
                    .put("height", 113).put("width", 200).put("version", "1.0").put("provider_name", "YouTube")
                    .put("provider_url", "https://www.youtube.com/").put("thumbnail_height", 360).put("thumbnail_width", 480)
                    .put("thumbnail_url", server.url() + "/vi/" + id + "/hqdefault.jpg")
                    .put("html", "<iframe width=\"200\" height=\"113\" src=\"https://www.youtube.com/embed/" + id + "?feature=oembed\"></iframe>");
        }));
    }

    /** The picture's colour (0xRRGGBB), taken from the video id. */
    public static int colour(String id) { return id.hashCode() & 0xffffff; }

    static void picture(HttpExchange exchange) {
        ChatServer.serve(exchange, (in, reply) -> {
            Matcher m = PICTURE.matcher(exchange.getRequestURI().getPath());
            if (!m.matches()) throw new ChatServer.Refusal(404, "NOT_FOUND", "Not Found");
            int[] pixels = new int[320 * 180];
            Arrays.fill(pixels, colour(m.group(1)));
            BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, 320, 180, pixels, 0, 320);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            reply.type = "image/png";
            return png.toByteArray();
        });
    }
}
