package chat.oldy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** YouTube links, the host allow-list of the proxy and browser, and the video library. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class YouTubeTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test public void linksGiveVideoPlaylistAndStart() {
        YouTubeLinkDetector.Target t = YouTubeLinkDetector.parse(
                "https://m.youtube.com/watch?v=dQw4w9WgXcQ&list=PLx0sYbCqOb8TBPRdmBHs5Iftvv9TPboYG&t=1m30s");
        assertEquals("dQw4w9WgXcQ", t.videoId);
        assertEquals("PLx0sYbCqOb8TBPRdmBHs5Iftvv9TPboYG", t.playlistId);
        assertEquals(90, t.startSeconds);
        // url() parses back to the same target.
        assertEquals(t.url(), YouTubeLinkDetector.parse(t.url()).url());
        assertEquals(42, YouTubeLinkDetector.parse("https://youtu.be/dQw4w9WgXcQ?t=42").startSeconds);
        assertEquals("dQw4w9WgXcQ", YouTubeLinkDetector.parse("https://www.youtube.com/shorts/dQw4w9WgXcQ").videoId);
        YouTubeLinkDetector.Target list = YouTubeLinkDetector.parse("https://www.youtube.com/playlist?list=PL123abc");
        assertEquals("", list.videoId);
        assertEquals("https://www.youtube.com/playlist?list=PL123abc", list.url());
        // Not YouTube, not a video, or a malformed id.
        assertNull(YouTubeLinkDetector.parse("https://example.com/watch?v=dQw4w9WgXcQ"));
        assertNull(YouTubeLinkDetector.parse("https://youtube.com.example.org/watch?v=dQw4w9WgXcQ"));
        assertNull(YouTubeLinkDetector.parse("https://m.youtube.com/"));
        assertNull(YouTubeLinkDetector.parse("https://www.youtube.com/watch?v=short"));
        // What the hub view may load, and what counts as Google sign-in.
        assertTrue(YouTubeBrowser.url("https://m.youtube.com/watch?v=dQw4w9WgXcQ"));
        assertFalse(YouTubeBrowser.url("http://m.youtube.com/"));
        assertFalse(YouTubeBrowser.url("https://accounts.google.com/ServiceLogin"));
        assertTrue(GoogleSignInRecovery.google(GoogleSignInRecovery.CONTINUE));
    }

    @Test public void hostsOutsideTheAllowListAreRefused() throws Exception {
        assertTrue(YouTubeBrowser82Activity.allowed("https://rr3---sn-abc.googlevideo.com/videoplayback"));
        assertTrue(YouTubeBrowser82Activity.allowed(GoogleSignInRecovery.CONTINUE));
        assertFalse(YouTubeBrowser82Activity.allowed("https://notyoutube.com/"));
        assertFalse(YouTubeBrowser82Activity.allowed("https://youtube.com.example.org/"));
        // The local proxy answers 403 to an authenticated CONNECT for a host outside the list.
        LocalWebProxy proxy = new LocalWebProxy(Robolectric.buildService(LocalTunnelService.class).get());
        try (Socket s = new Socket("127.0.0.1", proxy.port())) {
            String auth = Base64.getEncoder().encodeToString(("oldi:" + proxy.password).getBytes(StandardCharsets.US_ASCII));
            OutputStream out = s.getOutputStream();
            out.write(("CONNECT example.org:443 HTTP/1.1\r\nProxy-Authorization: Basic " + auth + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            InputStream in = s.getInputStream();
            byte[] head = new byte[24];
            int n = 0;
            while (n < head.length) { int r = in.read(head, n, head.length - n); if (r < 0) break; n += r; }
            assertEquals("HTTP/1.1 403 Forbidden\r\n", new String(head, 0, n, StandardCharsets.US_ASCII));
            assertEquals("example.org", proxy.lastDeniedHost);
        } finally { proxy.close(); }
    }

    @Test public void libraryKeepsHistoryFavouritesAndResumePosition() throws Exception {
        VideoLibraryStore store = new VideoLibraryStore(context, "alice");
        store.update("dQw4w9WgXcQ", "Song - YouTube", 95.7, 212, 2);
        Thread.sleep(5);
        store.update("aaaaaaaaaaa", "Other", 10, 60, 0);
        store.toggle("dQw4w9WgXcQ", "favorite");
        store.toggle("bbbbbbbbbbb", "later");
        // Another store of the same account (the player's) sees the same entries.
        VideoLibraryStore other = new VideoLibraryStore(context, "alice");
        JSONObject saved = other.get("dQw4w9WgXcQ");
        assertEquals(95.7, saved.getDouble("position"), 0);
        assertEquals("1:35", VideoLibraryStore.time(saved.getDouble("position")));
        assertEquals("1:02:05", VideoLibraryStore.time(3725));
        assertEquals("aaaaaaaaaaa", other.list("history").get(0).getString("videoId"));
        assertEquals(1, other.list("favorite").size());
        assertEquals("bbbbbbbbbbb", other.list("later").get(0).getString("videoId"));
        // Clearing history keeps favourites and watch later, without their watch position.
        other.clearHistory();
        assertTrue(store.list("history").isEmpty());
        assertTrue(store.get("dQw4w9WgXcQ").optBoolean("favorite"));
        assertFalse(store.get("dQw4w9WgXcQ").has("position"));
        assertEquals(0, store.get("aaaaaaaaaaa").length());
        store.remove("bbbbbbbbbbb");
        assertTrue(store.list("later").isEmpty());
        // Another account's library is separate.
        assertTrue(new VideoLibraryStore(context, "bob").list("favorite").isEmpty());
    }
}
