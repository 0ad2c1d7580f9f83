/*
 * Exercises the app's YouTube features under Robolectric: link parsing, the host allow-list shared
 * by the local proxy and the in-app browser, and the per-account video library. Later tests run
 * whole flows, in which screens start the tunnel service, load pages through LocalWebProxy and
 * exchange chat messages through the test chat server and media relay. Those flows share one
 * pattern: servers() starts the servers, a screen is built, the intent it started is taken with
 * started(), tunnel() brings up the tunnel, and await() drives the main looper until the expected
 * state appears. The two nested shadows make the WebView act as one that supports a proxy
 * override, and they record the rule in Proxies.rule. Static state the tests touch is reset in
 * clean(), stop() or a finally block so the next test does not inherit it.
 */
package chat.oldy;

import static chat.oldy.MediaTest.account;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsService;
import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import chat.oldy.stubs.ChatServer;
import chat.oldy.stubs.MediaRelay;
import chat.oldy.stubs.YouTubePreviews;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * YouTube links, the host allow-list of the proxy and browser, and the video library; then the hub,
 * the player, watch together and the browsers from the program's start, against the chat server and
 * media relay stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = {YouTubeTest.ProxyOverride.class, YouTubeTest.Proxies.class},
        instrumentedPackages = "androidx.webkit")
public class YouTubeTest {
    // The application object of the running test, so its preferences and files directory are the
    // ones the app's screens and stores use.
    final Context context = RuntimeEnvironment.getApplication();
    // Set by servers() and stopped in stop(); stays null in tests that never call servers().
    ChatServer server;
    MediaRelay relay;
    // Only the tests that call tunnel() or start delivery set these two fields, so stop() checks
    // both for null before destroying them.
    ServiceController<LocalTunnelService> tunnel;
    ServiceController<ChatService> delivery;

    @Test public void linksGiveVideoPlaylistAndStart() {
        YouTubeLinkDetector.Target t = YouTubeLinkDetector.parse(
                "https://m.youtube.com/watch?v=dQw4w9WgXcQ&list=PLx0sYbCqOb8TBPRdmBHs5Iftvv9TPboYG&t=1m30s");
        assertEquals("dQw4w9WgXcQ", t.videoId);
        assertEquals("PLx0sYbCqOb8TBPRdmBHs5Iftvv9TPboYG", t.playlistId);
        // The t=1m30s parameter becomes 60 + 30 = 90 seconds.
        assertEquals(90, t.startSeconds);
        // url() parses back to the same target.
        assertEquals(t.url(), YouTubeLinkDetector.parse(t.url()).url());
        // A bare number in t is taken as seconds, so t=42 gives 42.
        assertEquals(42, YouTubeLinkDetector.parse("https://youtu.be/dQw4w9WgXcQ?t=42").startSeconds);
        assertEquals("dQw4w9WgXcQ", YouTubeLinkDetector.parse("https://www.youtube.com/shorts/dQw4w9WgXcQ").videoId);
        YouTubeLinkDetector.Target list = YouTubeLinkDetector.parse("https://www.youtube.com/playlist?list=PL123abc");
        // A playlist-only link parses to a target with an empty video id rather than to null, and
        // its url() keeps the playlist form.
        assertEquals("", list.videoId);
        assertEquals("https://www.youtube.com/playlist?list=PL123abc", list.url());
        // Not YouTube, not a video, or a malformed id.
        assertNull(YouTubeLinkDetector.parse("https://example.com/watch?v=dQw4w9WgXcQ"));
        // The host must be a YouTube domain itself, so a name that only begins with youtube.com
        // under another domain is refused.
        assertNull(YouTubeLinkDetector.parse("https://youtube.com.example.org/watch?v=dQw4w9WgXcQ"));
        assertNull(YouTubeLinkDetector.parse("https://m.youtube.com/"));
        // The accepted ids in this test have 11 characters, and the rejected one has 5.
        assertNull(YouTubeLinkDetector.parse("https://www.youtube.com/watch?v=short"));
        // What the hub view may load, and what counts as Google sign-in.
        assertTrue(YouTubeBrowser.url("https://m.youtube.com/watch?v=dQw4w9WgXcQ"));
        // The hub only loads https pages, and the Google sign-in page does not count as a hub page
        // even though GoogleSignInRecovery.CONTINUE counts as Google.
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
        // The proxy here sits on a service object that is built but never created, so the check
        // runs without a tunnel.
        try (Socket s = new Socket("127.0.0.1", proxy.port())) {
            // Basic credentials are the Base64 of "oldi:" followed by the proxy's password, the
            // same form connect() receives for its login.
            String auth = Base64.getEncoder().encodeToString(("oldi:" + proxy.password).getBytes(StandardCharsets.US_ASCII));
            OutputStream out = s.getOutputStream();
            out.write(("CONNECT example.org:443 HTTP/1.1\r\nProxy-Authorization: Basic " + auth + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            InputStream in = s.getInputStream();
            // The buffer holds exactly the 24 bytes of the expected status line: "HTTP/1.1" is 8,
            // the space and "403" bring it to 12, the space and "Forbidden" to 22, and CRLF to 24.
            byte[] head = new byte[24];
            int n = 0;
            // read() may return fewer bytes than asked, so the loop keeps reading until the buffer
            // is full or the stream ends.
            while (n < head.length) { int r = in.read(head, n, head.length - n); if (r < 0) break; n += r; }
            assertEquals("HTTP/1.1 403 Forbidden\r\n", new String(head, 0, n, StandardCharsets.US_ASCII));
            // The proxy records the refused host, so the test can check which CONNECT target was
            // denied.
            assertEquals("example.org", proxy.lastDeniedHost);
        } finally { proxy.close(); }
    }

    @Test public void libraryKeepsHistoryFavouritesAndResumePosition() throws Exception {
        VideoLibraryStore store = new VideoLibraryStore(context, "alice");
        store.update("dQw4w9WgXcQ", "Song - YouTube", 95.7, 212, 2, false);
        // The pause puts the second update later in time, and the history list then begins with
        // that later entry.
        Thread.sleep(5);
        store.update("aaaaaaaaaaa", "Other", 10, 60, 0, false);
        store.toggle("dQw4w9WgXcQ", "favorite");
        store.toggle("bbbbbbbbbbb", "later");
        // Another store of the same account (the player's) sees the same entries.
        VideoLibraryStore other = new VideoLibraryStore(context, "alice");
        // A second store on the same account reads what the first one wrote, so the library data
        // is not held only in one instance's memory.
        JSONObject saved = other.get("dQw4w9WgXcQ");
        assertEquals(95.7, saved.getDouble("position"), 0);
        // time() drops the fraction and splits into minutes and seconds: 95.7 gives 95 s, which is
        // 1 min 35 s, so "1:35".
        assertEquals("1:35", VideoLibraryStore.time(saved.getDouble("position")));
        // Past an hour the hours are added and the minutes padded: 3725 s is 1 h, 2 min and 5 s,
        // giving "1:02:05".
        assertEquals("1:02:05", VideoLibraryStore.time(3725));
        assertEquals("aaaaaaaaaaa", other.list("history").get(0).getString("videoId"));
        assertEquals(1, other.list("favorite").size());
        assertEquals("bbbbbbbbbbb", other.list("later").get(0).getString("videoId"));
        // Clearing history keeps favourites and watch later, without their watch position.
        other.clearHistory();
        // The clear done through the other store is seen by the first one.
        assertTrue(store.list("history").isEmpty());
        assertTrue(store.get("dQw4w9WgXcQ").optBoolean("favorite"));
        assertFalse(store.get("dQw4w9WgXcQ").has("position"));
        // An entry that was only in history is dropped entirely; get() then returns an empty
        // object, not null.
        assertEquals(0, store.get("aaaaaaaaaaa").length());
        store.remove("bbbbbbbbbbb");
        assertTrue(store.list("later").isEmpty());
        // Another account's library is separate.
        assertTrue(new VideoLibraryStore(context, "bob").list("favorite").isEmpty());
    }

    // From the program's start: the WebView here loads no pages, and it takes no proxy override either
    // (no WebView provider). These two shadows answer as a System WebView that takes one: the rule the
    // app set is kept and the listener runs, so the screens load their page through LocalWebProxy.
    @Implements(WebViewFeature.class)
    public static class ProxyOverride {
        /**
         * Only PROXY_OVERRIDE is reported as supported, so code that checks for that feature takes
         * the proxy-override path.
         */
        @Implementation public static boolean isFeatureSupported(String feature) { return WebViewFeature.PROXY_OVERRIDE.equals(feature); }
    }

    @Implements(ProxyController.class)
    public static class Proxies {
        /**
         * Static and volatile because each getInstance() returns a fresh controller while the
         * tests read the last rule from the test thread; an empty string means no override is set.
         */
        static volatile String rule = "";

        /**
         * The androidx.webkit package is listed in instrumentedPackages in the class's Config,
         * which is what lets Robolectric apply this shadow and ProxyOverride to those library
         * classes.
         */
        @Implementation public static ProxyController getInstance() {
            return new ProxyController() {
                @Override public void setProxyOverride(ProxyConfig config, Executor executor, Runnable listener) {
                    rule = config.getProxyRules().get(0).getUrl();
                    // The listener runs on the caller's executor, which is how the app learns that
                    // the override is in place before it loads its page.
                    executor.execute(listener);
                }
                @Override public void clearProxyOverride(Executor executor, Runnable listener) {
                    rule = "";
                    executor.execute(listener);
                }
            };
        }
    }

    // The rule is static, so without this reset a rule set by an earlier test would still be
    // visible in the next one.
    @Before public void clean() { Proxies.rule = ""; }

    // Services are destroyed before the relay and server stop, and the static shared account and
    // watch-together session are cleared, so no test sees another test's state.
    @After public void stop() {
        if (tunnel != null) tunnel.destroy();
        if (delivery != null) delivery.destroy();
        ChatService.shared = null;
        YouTubeTogether.current = null;
        if (relay != null) relay.stop();
        if (server != null) server.stop();
    }

    /** The chat server and the media relay, configured as the program's settings. */
    void servers() throws Exception {
        // Both servers write their addresses into the app's preferences, and the relay is started
        // against the chat server it serves.
        server = ChatServer.start().configure(Notices.prefs(context));
        relay = MediaRelay.start(server).configure(Notices.prefs(context));
    }

    /** Runs the main looper, its clock included, until the value is there. */
    static <T> T await(Callable<T> value) throws Exception {
        // The deadline is wall-clock time, 20 seconds, while each pass sleeps 20 ms between tries.
        for (long end = System.currentTimeMillis() + 20_000; ; Thread.sleep(20)) {
            // Idling the main looper for 100 ms also advances its clock, so delayed posts such as
            // the player's periodic snapshot get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T result = value.call();
            // A null or Boolean.FALSE result means not ready yet; any other value, including true
            // for boolean checks, ends the wait and is returned.
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            // This fails the test with "timed out" once 20 seconds have passed without a ready
            // value.
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** The next of the started activities or services (taken from source) that runs the type. */
    static Intent started(Callable<Intent> source, Class<?> type) throws Exception {
        // Each intent taken from source is consumed: implicit intents with no component, and
        // intents for other classes, are skipped and are then gone from the queue.
        for (Intent next; (next = source.call()) != null; )
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) return next;
        // Null when the queue runs out without a match, so callers that pass this to await() keep
        // polling.
        return null;
    }

    /** The system creates the tunnel service a screen started, with that screen's intent. */
    void tunnel(Vault account) throws Exception {
        // The screen must already have started the tunnel service, with the start action and the
        // account's token as its credential extra.
        Intent start = started(shadowOf(RuntimeEnvironment.getApplication())::getNextStartedService, LocalTunnelService.class);
        assertEquals(LocalTunnelService.ACTION_START, start.getAction());
        assertEquals(account.token(), start.getStringExtra("credential"));
        // The service is created with the very intent the screen sent, then given a start command
        // with flags 0 and start id 1, as the system would do.
        tunnel = Robolectric.buildService(LocalTunnelService.class, start).create().startCommand(0, 1);
        // Returns once the tunnel state repository reports the tunnel as on.
        await(TunnelStateRepository::on);
    }

    /** Taps the entry of the hub's ⋮ menu; returns the start of the screen it opens, if any. */
    static Intent menu(YouTubeHubActivity hub, int entry, Class<?> opens) throws Exception {
        // entry is the position of the item in the menu dialog, for example 1 opens My videos and
        // 5 opens the player in the tests below.
        hub.menu();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        return started(shadowOf(hub)::getNextStartedActivity, opens);
    }

    // Reads one byte at a time and stops right after the blank line that ends the header, so no
    // byte of what follows (such as a TLS handshake on the same socket) is consumed.
    static String answer(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        // Each byte is cast straight to a char, which suits the ASCII proxy header; the loop also
        // stops at end of stream and then returns what it has.
        for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0; ) head.append((char) c);
        return head.toString();
    }

    /** A browser's CONNECT through the local proxy; returns the proxy's answer header. */
    static String connect(Socket browser, String host, String login) throws IOException {
        // With a null login the Proxy-Authorization header is left out, which is how the hub test
        // gets the proxy's 407 challenge.
        browser.getOutputStream().write(("CONNECT " + host + ":443 HTTP/1.1\r\n" + (login == null ? "" : "Proxy-Authorization: Basic "
                + login + "\r\n") + "\r\n").getBytes(StandardCharsets.US_ASCII));
        return answer(browser.getInputStream());
    }

    @Test @Config(application = OldyApplication.class)
    public void hubFromTheHomeHeaderStartsTheTunnelAndLoadsYouTubeThroughTheProxy() throws Exception {
        servers();
        Vault anna = account("anna");
        // The app starts at its home screen, and the header's red button is expected to start the
        // hub.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.root.findViewWithTag("youtube-red-button").performClick();
        YouTubeHubActivity hub = Robolectric.buildActivity(YouTubeHubActivity.class, started(shadowOf(a)::getNextStartedActivity, YouTubeHubActivity.class)).setup().get();
        tunnel(anna);
        // Once the tunnel is on, the hub's WebView is pointed at the local proxy and loads YouTube.
        await(() -> "https://m.youtube.com/".equals(shadowOf(hub.web).getLastLoadedUrl()));
        // The port the tunnel published for the web proxy; the override rule set through the
        // Proxies shadow must point at it.
        int port = TunnelStateRepository.webPort;
        assertEquals("127.0.0.1:" + port, Proxies.rule);
        // The WebView's first CONNECT is challenged; the hub's client answers with the proxy's password.
        String[] login = new String[1];
        try (Socket browser = new Socket("127.0.0.1", port)) {
            // No login is sent on this first CONNECT, so the proxy answers with a 407 challenge
            // that carries its realm.
            String challenge = connect(browser, "m.youtube.com", null);
            assertTrue(challenge, challenge.startsWith("HTTP/1.1 407"));
            // The (?s) flag lets . match line breaks, so the whole header is replaced by the
            // captured realm; if no realm is present the string stays as it was.
            String realm = challenge.replaceAll("(?s).*realm=\"([^\"]+)\".*", "$1");
            // The hub's WebViewClient is asked as the WebView would ask it; the handler captures
            // the user and password it supplies into login[0], because the anonymous class can
            // only write through an effectively final holder.
            shadowOf(hub.web).getWebViewClient().onReceivedHttpAuthRequest(hub.web, new HttpAuthHandler() {
                @Override public void proceed(String user, String password) {
                    login[0] = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.US_ASCII));
                }
            }, "127.0.0.1:" + port, realm);
        }
        // The page's TLS runs inside the tunnel to the relay's test origin.
        try (Socket browser = new Socket("127.0.0.1", port)) {
            // With the captured login the same kind of CONNECT is accepted, and the socket then
            // carries the page's traffic.
            assertEquals("HTTP/1.1 200 Connection Established\r\n\r\n", connect(browser, "m.youtube.com", login[0]));
            // TLS is layered over the already connected proxy socket (autoClose true), and the
            // app's media socket factory is what makes the relay's test origin certificate
            // acceptable here.
            SSLSocket page = (SSLSocket) MediaService.factory(context).createSocket(browser, "m.youtube.com", 443, true);
            page.getOutputStream().write("GET / HTTP/1.1\r\nHost: m.youtube.com\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // The reply proves the request went through the tunnel to the relay's test origin for
            // that host.
            assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).endsWith("test origin: m.youtube.com\n"));
        }
        // A host outside the allowed domains is refused by the proxy, login or not.
        try (Socket browser = new Socket("127.0.0.1", port)) {
            // The allow-list check is made even when the login is valid, so an outside host is
            // still refused with 403.
            assertTrue(connect(browser, "example.org", login[0]).startsWith("HTTP/1.1 403 Forbidden"));
        }
    }

    @Test @Config(application = OldyApplication.class)
    public void chatLinkPlaysInThePlayerWhichKeepsPositionAndListsInMyVideos() throws Exception {
        // The link's card opens the hub at the video; its menu opens the player.
        ActivityController<MainActivity> phone = cardTapped("Послушай https://youtu.be/dQw4w9WgXcQ?t=42");
        MainActivity a = phone.get();
        Intent page = started(shadowOf(a)::getNextStartedActivity, YouTubeHubActivity.class);
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=42", page.getStringExtra("url"));
        YouTubeHubActivity hub = Robolectric.buildActivity(YouTubeHubActivity.class, page).setup().get();
        tunnel(a.vault);
        // Menu entry 5 of the hub opens the player.
        OldiYouTubePlayer player = Robolectric.buildActivity(OldiYouTubePlayer.class, menu(hub, 5, OldiYouTubePlayer.class)).setup().get();
        // The player's WebView appears only after the tunnel is up, so the test waits for the
        // field to be set.
        await(() -> player.web);
        // The page the player loads carries the video, an empty playlist and the start of 42
        // seconds as JSON.
        assertTrue(shadowOf(player.web).getLastLoadDataWithBaseURL().data.contains("\"videoId\":\"dQw4w9WgXcQ\",\"playlistId\":\"\",\"start\":42"));
        // The page answers the player's 2-second snapshot: paused at 1:35 of 3:32.
        await(() -> String.valueOf(shadowOf(player.web).getLastEvaluatedJavascript()).contains("oldiSnapshot"));
        // evaluateJavascript hands back a JSON-encoded value, so the page's answer string is
        // passed quoted, as the WebView would deliver it.
        shadowOf(player.web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(
                "{\"ready\":true,\"id\":\"dQw4w9WgXcQ\",\"title\":\"Song\",\"position\":95.7,\"duration\":212,\"state\":2}"));
        // Favourite and watch-later are toggled from the player after the snapshot, so both flags
        // land on the same video entry.
        player.favorite.performClick();
        player.later.performClick();
        VideoLibraryStore library = new VideoLibraryStore(context, "anna");
        // The snapshot's position of 95.7 seconds is stored in the account's library along with
        // the watch-later flag.
        await(() -> library.get("dQw4w9WgXcQ").optDouble("position") == 95.7 && library.get("dQw4w9WgXcQ").optBoolean("later"));
        // The favourite button's label changes to the starred text once the toggle is stored.
        assertEquals(I18n.t("★ В избранном"), await(() -> player.favorite.getText().toString().startsWith("★") ? player.favorite.getText().toString() : null));
        // «История просмотренного» in the hub's menu shows My videos, where the video resumes at 1:35.
        phone.newIntent(menu(hub, 1, MainActivity.class));
        // Entry 1 of the hub menu reopens the home activity with a new intent, and it shows the My
        // videos screen.
        assertEquals("videos", a.screen);
        // The resume label uses time() on the stored position: 95.7 gives "1:35".
        TextView resume = ChatScreenTest.text(a.root, I18n.t("Продолжить с ") + "1:35");
        ((View) resume.getParent().getParent()).performClick();
        // Tapping the row, two parents above the label, starts the player again.
        Intent again = started(shadowOf(a)::getNextStartedActivity, OldiYouTubePlayer.class);
        // The resume link carries whole seconds, so 95.7 becomes t=95.
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=95", again.getStringExtra("youtube_url"));
        OldiYouTubePlayer second = Robolectric.buildActivity(OldiYouTubePlayer.class, again).setup().get();
        // The second player shows its resume prompt once it has read the saved position.
        await(() -> second.resume.getVisibility() == View.VISIBLE);
        assertEquals(I18n.t("Продолжить с ") + "1:35", second.resume.getText().toString());
        // The watch-later tab lists the video under the title "Song" taken from the player's
        // snapshot.
        ChatScreenTest.text(a.root, I18n.t("Смотреть позже")).performClick();
        assertTrue(ChatScreenTest.text(a.root, "Song").isShown());
    }

    @Test @Config(application = OldyApplication.class)
    public void shortFromAChatCardStaysPortraitOnFullscreenInTheHubAndFromMyVideos() throws Exception {
        ActivityController<MainActivity> phone = cardTapped("https://youtube.com/shorts/dQw4w9WgXcQ");
        MainActivity a = phone.get();
        String shortLink = "https://www.youtube.com/shorts/dQw4w9WgXcQ";
        YouTubeHubActivity hub = Robolectric.buildActivity(YouTubeHubActivity.class, started(shadowOf(a)::getNextStartedActivity, YouTubeHubActivity.class)).setup().get();
        tunnel(a.vault);
        await(() -> shortLink.equals(shadowOf(hub.web).getLastLoadedUrl()));
        // Showing a custom view stands for the page going fullscreen; for a Short the hub asks for
        // portrait instead of turning the screen.
        shadowOf(hub.web).getWebChromeClient().onShowCustomView(new View(hub), () -> {});
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, hub.getRequestedOrientation());
        // The hub records the Short it plays; «Мои видео» opens it again as a Short.
        shadowOf(hub.web).getWebViewClient().onPageFinished(hub.web, shortLink);
        // Finishing a page makes the hub evaluate a script that reads location.href, and the test
        // waits for that call before answering it.
        await(() -> String.valueOf(shadowOf(hub.web).getLastEvaluatedJavascript()).contains("location.href"));
        // The answer is JSON-quoted as evaluateJavascript would return it, with a Shorts URL, a
        // time of 7 and a duration of 30.
        shadowOf(hub.web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(
                "{\"url\":\"https://m.youtube.com/shorts/dQw4w9WgXcQ\",\"title\":\"Short\",\"time\":7,\"duration\":30}"));
        // The library entry is marked as a Short, which is what makes My videos reopen it in the
        // Shorts form.
        await(() -> new VideoLibraryStore(context, "anna").get("dQw4w9WgXcQ").optBoolean("shorts"));
        phone.newIntent(menu(hub, 1, MainActivity.class));
        ((View) ChatScreenTest.text(a.root, I18n.t("Продолжить с ") + "0:07").getParent().getParent()).performClick();
        // The resume row shows "0:07" for the stored time of 7 seconds, and tapping it starts the
        // player.
        String link = started(shadowOf(a)::getNextStartedActivity, OldiYouTubePlayer.class).getStringExtra("youtube_url");
        // The Shorts link has no query yet, so the start is added as ?t=7 rather than &t=7.
        assertEquals(shortLink + "?t=7", link);
        // Started by the link as a VIEW intent's data, the player goes portrait too.
        OldiYouTubePlayer player = Robolectric.buildActivity(OldiYouTubePlayer.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link), context, OldiYouTubePlayer.class)).setup().get();
        // Here the link arrives as a VIEW intent's data instead of the youtube_url extra, and
        // fullscreen still asks for portrait.
        shadowOf(await(() -> player.web)).getWebChromeClient().onShowCustomView(new View(player), () -> {});
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
    }

    // Native graphics mode makes bitmaps hold real pixels, so shows() can read the colour the
    // preview server drew.
    @Test @Config(application = OldyApplication.class) @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chatCardAndMyVideosShowThePreviewServersPictureAndTitle() throws Exception {
        ActivityController<MainActivity> phone = cardTapped("https://youtu.be/M7lc1UVf-VE");
        MainActivity a = phone.get();
        // The card's title and picture come from the chat server stand-in ("previews_url").
        await(() -> ChatScreenTest.text(a.content, "Видео M7lc1UVf-VE") != null && shows(a.content));
        YouTubeHubActivity hub = Robolectric.buildActivity(YouTubeHubActivity.class, started(shadowOf(a)::getNextStartedActivity, YouTubeHubActivity.class)).setup().get();
        hub.menu();
        // Menu entry 3 is used here without going through menu(), and the library then marks the
        // video as a favourite.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        await(() -> new VideoLibraryStore(context, "anna").get("M7lc1UVf-VE").optBoolean("favorite"));
        // Entry 2 opens the home activity, where the favourite shows the same preview title and
        // picture as the chat card.
        phone.newIntent(menu(hub, 2, MainActivity.class));
        await(() -> ChatScreenTest.text(a.root, "Видео M7lc1UVf-VE") != null && shows(a.root));
    }

    /** anna's phone, beside boris, after she sends text in their chat and taps its card's «▶ Смотреть в Oldi». */
    ActivityController<MainActivity> cardTapped(String text) throws Exception {
        // Both accounts are created before the phone starts, so the chat with boris can be opened.
        servers();
        account("boris");
        account("anna");
        ActivityController<MainActivity> phone = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = phone.get();
        a.openChat("boris");
        // say() sends the text and returns the id of its message, whose view is then found by that
        // tag.
        String id = ChatScreenTest.say(a, text);
        // The card's watch button appears after the message is shown, so await() polls for the
        // text view before clicking it.
        await(() -> ChatScreenTest.text(a.content.findViewWithTag(id), I18n.t("▶ Смотреть в Oldi"))).performClick();
        return phone;
    }

    /** An image under the view shows the stand-in's picture of M7lc1UVf-VE. */
    static boolean shows(View root) {
        // A match needs an ImageView holding a bitmap whose pixel at (5, 5) equals the preview
        // colour for the video made fully opaque by setting the alpha byte to 0xff.
        return !ChatScreenTest.all(root, v -> v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getPixel(5, 5) == (0xff000000 | YouTubePreviews.colour("M7lc1UVf-VE"))).isEmpty();
    }

    @Test @Config(application = OldyApplication.class)
    public void watchTogetherInviteOpensTheHubWithTheSessionAtTheOtherAccount() throws Exception {
        servers();
        Vault boris = account("boris"), anna = account("anna");
        ActivityController<MainActivity> phone = Robolectric.buildActivity(MainActivity.class).setup();
        phone.get().openChat("boris");
        // The hub opens on a watch URL directly, without a tunnel, since this flow only sends and
        // reads chat messages.
        YouTubeHubActivity hub = Robolectric.buildActivity(YouTubeHubActivity.class, new Intent(context, YouTubeHubActivity.class)
                .putExtra("url", "https://m.youtube.com/watch?v=dQw4w9WgXcQ")).setup().get();
        // «Смотреть вместе» sends the invitation into the open chat and opens anna's hub as the host.
        phone.newIntent(menu(hub, 8, MainActivity.class));
        // Menu entry 8 returns to the home activity, which then starts a new hub as the session's
        // host; await() polls until that start appears.
        Intent host = await(() -> started(shadowOf(phone.get())::getNextStartedActivity, YouTubeHubActivity.class));
        assertTrue(host.getBooleanExtra("watch_host", false));
        // The invitation is the first row of the sending account's stored messages once it has
        // been queued.
        JSONObject sent = await(() -> { JSONArray rows = anna.copy().getJSONArray("messages");
            return rows.length() > 0 ? rows.getJSONObject(0) : null; });
        // anna's phone sends it (its delivery service runs once the invitation is queued), then boris's phone receives it.
        delivery = Robolectric.buildService(ChatService.class).create().startCommand(0, 1);
        // The message loses its status field once it has been sent, which is what this wait
        // checks.
        await(() -> !anna.message(sent.getString("id")).has("status"));
        // Pointing the shared account at the receiving account lets the same service fetch
        // messages for that phone on serve().
        ChatService.shared = boris;
        delivery.get().serve();
        await(() -> boris.message(sent.getString("id")));
        // A separate home screen is built for the receiving account, opened on its chat with the
        // sender.
        MainActivity b = ChatScreenTest.phone(boris, "anna");
        await(() -> ChatScreenTest.text(b.content.findViewWithTag(sent.getString("id")), I18n.t("▶ Смотреть вместе"))).performClick();
        YouTubeHubActivity guest = Robolectric.buildActivity(YouTubeHubActivity.class, started(shadowOf(b)::getNextStartedActivity, YouTubeHubActivity.class)).setup().get();
        // The guest hub opens at the invited video URL and holds a session whose peer is the
        // sender and whose host flag is false.
        assertEquals("https://m.youtube.com/watch?v=dQw4w9WgXcQ", guest.url);
        assertEquals("anna", guest.together.peer);
        assertFalse(guest.together.host);
        // Both sides share the session id that the host hub was given in its watch_id extra.
        assertEquals(host.getStringExtra("watch_id"), guest.together.id);
        assertEquals("dQw4w9WgXcQ", guest.together.video);
    }

    @Test @Config(application = OldyApplication.class)
    public void accountPageOpensInACustomTabAndTheGeckoBrowserGoesThroughTheProxy() throws Exception {
        servers();
        Vault anna = account("anna");
        String watch = "https://m.youtube.com/watch?v=dQw4w9WgXcQ";
        // No Custom Tabs browser is installed yet, so the first tap on menu entry 6 yields the
        // in-app Gecko browser's intent.
        YouTubeHubActivity hub = Robolectric.buildActivity(YouTubeHubActivity.class,
                new Intent(context, YouTubeHubActivity.class).putExtra("url", watch)).setup().get();
        // «Мой аккаунт YouTube» opens the in-app Gecko browser on a phone without a Custom Tabs browser.
        Intent browse = menu(hub, 6, YouTubeBrowser82Activity.class);
        // A browser that handles http VIEW intents and a Custom Tabs service in the same package
        // are registered, so the second tap on the same entry picks the Custom Tabs path.
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Main";
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), browser);
        ResolveInfo tabs = new ResolveInfo();
        tabs.serviceInfo = new ServiceInfo();
        tabs.serviceInfo.packageName = "org.example.browser";
        tabs.serviceInfo.name = "org.example.browser.Tabs";
        packages.addResolveInfoForIntent(new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage("org.example.browser"), tabs);
        YouTubeBrowserActivity account = Robolectric.buildActivity(YouTubeBrowserActivity.class, menu(hub, 6, YouTubeBrowserActivity.class)).setup().get();
        // The positive button of the dialog the browser screen shows lets it go on and open the
        // tab.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Results are drained until the one with the TAB request code, skipping any other starts
        // made for a result.
        ShadowActivity.IntentForResult tab = shadowOf(account).getNextStartedActivityForResult();
        while (tab.requestCode != YouTubeBrowserActivity.TAB) tab = shadowOf(account).getNextStartedActivityForResult();
        // The tab is sent to the registered browser package and opens the hub's current watch URL.
        assertEquals("org.example.browser", tab.intent.getPackage());
        assertEquals(watch, tab.intent.getDataString());
        // When the tab comes back cancelled, the browser screen finishes.
        shadowOf(account).receiveResult(tab.intent, Activity.RESULT_CANCELED, null);
        assertTrue(account.isFinishing());
        // The in-app Gecko browser pins its proxy to the running LocalWebProxy and opens the page.
        try {
            // The Gecko browser screen is built from the intent the first menu tap gave, and the
            // tunnel is started after it.
            YouTubeBrowser82Activity gecko = Robolectric.buildActivity(YouTubeBrowser82Activity.class, browse).setup().get();
            tunnel(anna);
            // The status line changes to this text once the browser is connected through the
            // tunnel.
            await(() -> gecko.status.getText().toString().equals("YouTube · соединение Oldi"));
            assertEquals(watch, gecko.current);
            // The browser's settings file must name the tunnel's web port as its TLS proxy port,
            // one setting per line.
            String prefs = new String(Files.readAllBytes(new File(context.getFilesDir(), "youtube-browser.yaml").toPath()), StandardCharsets.UTF_8);
            assertTrue(prefs.contains("network.proxy.ssl_port: " + TunnelStateRepository.webPort + "\n"));
        } finally {
            // The Gecko runtime and the browser port are static, so they are cleared even when an
            // assertion fails.
            YouTubeBrowser82Activity.runtime = null;
            LocalWebProxy.browserPort = 0;
        }
    }
}
