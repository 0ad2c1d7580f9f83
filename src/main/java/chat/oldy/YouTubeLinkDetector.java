package chat.oldy;

import android.net.Uri;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognises links to a YouTube video or playlist: youtube.com/watch?v=, /shorts/, /live/,
 * /embed/, /v/, youtu.be/ and /playlist?list=, on www., m., music. or the bare domain, over http or
 * https. A start time comes from t= or start= (90, 90s, 1m30s, 1h2m3s).
 */
final class YouTubeLinkDetector {
    static final Pattern TIME = Pattern.compile("(?:(\\d{1,2})h)?(?:(\\d{1,4})m)?(?:(\\d{1,5})s?)?");

    static final class Target {
        /** "" for a link to a whole playlist. */
        final String videoId;
        /** "" when the link names no playlist. */
        final String playlistId;
        final int startSeconds;
        /** A /shorts/ link, kept as one so its fullscreen stays portrait. */
        final boolean shorts;

        Target(String videoId, String playlistId, int startSeconds, boolean shorts) {
            this.videoId = videoId;
            this.playlistId = playlistId;
            this.startSeconds = startSeconds;
            this.shorts = shorts;
        }

        /** The canonical watch address (a Short's /shorts/ one), with list and t only when set. */
        String url() {
            if (videoId.isEmpty()) return "https://www.youtube.com/playlist?list=" + playlistId;
            String query = (playlistId.isEmpty() ? "" : "&list=" + playlistId)
                    + (startSeconds > 0 ? "&t=" + startSeconds : "");
            if (shorts) return "https://www.youtube.com/shorts/" + videoId + query.replaceFirst("&", "?");
            return "https://www.youtube.com/watch?v=" + videoId + query;
        }
    }

    static boolean video(String id) { return id != null && id.matches("[A-Za-z0-9_-]{11}"); }

    static boolean playlist(String id) { return id != null && id.matches("[A-Za-z0-9_-]{2,64}"); }

    /**
     * Null for anything that is not a YouTube video or playlist link, including YouTube pages
     * such as the home page or a channel, and links with a malformed video id. A malformed list
     * or time is dropped and the video is kept.
     */
    static Target parse(String url) {
        if (url == null) return null;
        try {
            Uri u = Uri.parse(url.trim());
            String scheme = u.getScheme(), host = u.getHost();
            if (host == null || !("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                    || u.getUserInfo() != null) return null;
            host = host.toLowerCase(Locale.ROOT);
            List<String> path = u.getPathSegments();
            String id;
            if (host.equals("youtu.be")) id = path.isEmpty() ? null : path.get(0);
            else if (host.equals("youtube.com") || host.equals("www.youtube.com") || host.equals("m.youtube.com")
                    || host.equals("music.youtube.com") || host.equals("www.youtube-nocookie.com")) {
                String first = path.isEmpty() ? "" : path.get(0);
                if (first.equals("watch")) id = u.getQueryParameter("v");
                else if (first.equals("playlist")) id = "";
                else if (path.size() >= 2 && (first.equals("shorts") || first.equals("live")
                        || first.equals("embed") || first.equals("v"))) id = path.get(1);
                else return null;
            } else return null;
            String list = u.getQueryParameter("list");
            if (!playlist(list)) list = "";
            if (id == null || (id.isEmpty() ? list.isEmpty() : !video(id))) return null;
            String time = u.getQueryParameter("t");
            if (time == null) time = u.getQueryParameter("start");
            return new Target(id, list, id.isEmpty() ? 0 : seconds(time), path.size() >= 2 && path.get(0).equals("shorts"));
        } catch (Exception e) {
            return null;
        }
    }

    /** "1h2m3s" is 3723; anything that does not fit the pattern is 0. */
    static int seconds(String value) {
        if (value == null || value.isEmpty()) return 0;
        Matcher m = TIME.matcher(value.toLowerCase(Locale.ROOT));
        if (!m.matches()) return 0;
        int total = 0;
        if (m.group(1) != null) total += Integer.parseInt(m.group(1)) * 3600;
        if (m.group(2) != null) total += Integer.parseInt(m.group(2)) * 60;
        if (m.group(3) != null) total += Integer.parseInt(m.group(3));
        return total;
    }
}
