package chat.oldy;

import java.util.Locale;

/**
 * The hosts that may be reached through the local proxy and opened in the YouTube browser:
 * YouTube itself, its video and image hosts, and the Google pages its sign-in passes through.
 */
final class YouTubeDomainRules {
    /** The domain and every name below it. */
    static final String[] DOMAINS = {"youtube.com", "youtu.be", "youtube-nocookie.com",
            "googlevideo.com", "ytimg.com", "ggpht.com"};
    /** Exactly these names. */
    static final String[] HOSTS = {"youtubei.googleapis.com", "youtube.googleapis.com",
            "jnn-pa.googleapis.com", "yt3.googleusercontent.com", "lh3.googleusercontent.com",
            "www.gstatic.com", "ssl.gstatic.com", "fonts.gstatic.com", "fonts.googleapis.com",
            "accounts.google.com", "www.google.com", "apis.google.com", "play.google.com"};

    /**
     * "rr1---sn-abc.googlevideo.com" passes through "googlevideo.com"; "notyoutube.com" and
     * "youtube.com.example.org" do not, because a domain matches only whole labels.
     */
    static boolean allowed(String host) {
        if (host == null) return false;
        String name = host.toLowerCase(Locale.ROOT);
        for (String exact : HOSTS) if (name.equals(exact)) return true;
        for (String domain : DOMAINS) if (name.equals(domain) || name.endsWith("." + domain)) return true;
        return false;
    }
}
