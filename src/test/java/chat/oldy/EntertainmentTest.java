/*
 * Exercises the entertainment screens of MainActivity and the TV player, guide and game activities
 * under Robolectric, against local stub servers: ChatServer for accounts and game records,
 * TvStreams for channel pages and streams, and FileHost for guide video. Each test creates an
 * account with account(), which signs up over the Api and installs the resulting Vault as
 * ChatService.shared, and then moves through the screens by tapping tagged views. Controllers made
 * by open() are collected in opened and torn down in stop() before the stubs stop. The shared
 * vault is cleared both before and after each test, so no account carries over. await() polls a
 * condition while also moving the main looper's clock forward.
 */
package chat.oldy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.Renderer;

import chat.oldy.stubs.ChatServer;
import chat.oldy.stubs.FileHost;
import chat.oldy.stubs.TvStreams;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The entertainment hub: TV channels and the player, the games and their access, the video guide. */
@RunWith(RobolectricTestRunner.class)
public class EntertainmentTest {
    /**
     * The Robolectric application; every preference, Api call, vault and asset read in these tests
     * goes through it.
     */
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled only by open(), so that stop() can pause, stop and destroy those screens in that
     * order after each test.
     */
    final List<ActivityController<?>> opened = new ArrayList<>();
    ChatServer server;
    TvStreams tv;

    /**
     * Clears the shared vault so no earlier account is picked up, then starts the chat stub and
     * the TV stub, which is given the chat server and so has to start after it. Both are passed
     * the app's notice preferences through configure; the URL assertions below compare the app's
     * addresses with tv.url().
     */
    @Before public void start() throws Exception {
        ChatService.shared = null;
        server = ChatServer.start().configure(Notices.prefs(context));
        tv = TvStreams.start(server).configure(Notices.prefs(context));
    }

    /**
     * The screens are destroyed before the stubs they talk to are stopped. The TV stub, which was
     * started with the chat server, stops before that server does.
     */
    @After public void stop() {
        for (ActivityController<?> screen : opened) screen.pause().stop().destroy();
        ChatService.shared = null;
        tv.stop();
        server.stop();
    }

    /**
     * Makes a fresh identity and signs it up, with the nick used as both handle and name. The
     * token from the reply goes into a new Vault for that nick, which becomes ChatService.shared
     * and is also returned.
     */
    Vault account(String nick) throws Exception {
        JSONObject identity = Crypto.newIdentity();
        JSONObject me = new Api(context).call("/signup", Crypto.publicProfile(identity).put("handle", nick).put("name", nick), "");
        return ChatService.shared = Vault.create(context, nick, me.getString("token"), identity);
    }

    /**
     * The condition is checked before the first sleep, so one that is already true returns at
     * once. Otherwise each round sleeps 20 ms of wall time and idles the main looper for 50 ms of
     * its clock. The assertion fails with "timed out" on the first false check after 30 s.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30_000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The player's retries and playlist reloads wait on the clock, so it moves on too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start and resume, and the controller is kept
        // so that stop() can finish it.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        return screen.get();
    }

    /** Taps a card and runs its press animation to the end. */
    static void tap(MainActivity a, String tag) {
        // The lookup starts at a.root. A tag that is not shown makes performClick throw a
        // NullPointerException rather than fail an assertion.
        a.root.findViewWithTag(tag).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** From the conversation tabs through the hub to the channel list; returns the list. */
    ListView channels(MainActivity a) throws Exception {
        // All three destination cards must be in the hub before the TV card is tapped.
        tap(a, "conversation-entertainment");
        for (String card : new String[]{"destination-tv", "destination-games", "destination-news"}) assertNotNull(a.root.findViewWithTag(card));
        tap(a, "destination-tv");
        // The list is read only after the count label starts with "Каналов", which is the sign
        // this helper uses that the channels are loaded.
        await(() -> ((TextView) a.root.findViewWithTag("tv-count")).getText().toString().startsWith("Каналов"));
        return a.root.findViewWithTag("tv-list");
    }

    /**
     * Reads each adapter item as a JSONObject and keeps its "id", with optString giving "" when
     * there is none. Order follows the adapter, so tests that care about order compare lists and
     * the others compare TreeSets.
     */
    static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add(((JSONObject) list.getAdapter().getItem(i)).optString("id"));
        return ids;
    }

    /**
     * "Все" shows all 11 stub channels. "Иностранные" leaves five, compared as a set,
     * "Федеральные" leaves none, and "Российские" leaves three in a fixed order. Both the genre
     * and the region filters are reset before the search, so "казахстан" is matched against the
     * whole list.
     */
    @Test public void hubListsTvGamesAndNewsAndChannelsFilterByRegionGenreSearchAndFavourites() throws Exception {
        account("anna");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = channels(a);
        tap(a, "tv-filter-Все");
        assertEquals(11, list.getAdapter().getCount());
        tap(a, "tv-filter-Иностранные");
        assertEquals(new TreeSet<>(Arrays.asList("arena", "ritm", "hits", "planeta", "worlddesk")), new TreeSet<>(ids(list)));
        tap(a, "tv-filter-Федеральные");
        assertEquals(0, list.getAdapter().getCount());
        tap(a, "tv-filter-Российские");
        assertEquals(Arrays.asList("efir1", "efir2", "novosti24"), ids(list));
        tap(a, "tv-filter-Все темы");
        tap(a, "tv-filter-Все");
        EditText search = a.root.findViewWithTag("tv-search");
        search.setText("казахстан");
        assertEquals(Arrays.asList("arena"), ids(list));
        search.setText("");
        // A star keeps the channel in this account's favourites.
        list.getAdapter().getView(0, null, list).findViewWithTag("tv-star-efir1").performClick();
        tap(a, "tv-favorites");
        assertEquals(Arrays.asList("efir1"), ids(list));
        // A new TvFavorites for the same vault still finds efir1, so the star is stored with the
        // account and not only in the list's view.
        assertTrue(new TvFavorites(context, a.vault).has("efir1"));
        // A web-only channel opens the channel's site, moved to this machine by "tv_url".
        tap(a, "tv-all");
        // Position 1 of the full list is the web-only channel. The click must start
        // BroadcastWebActivity rather than the player, and opening that intent must load the same
        // URL in its WebView.
        list.performItemClick(null, 1, 1);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(BroadcastWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(tv.url() + "/efir", web.getStringExtra("url"));
        BroadcastWebActivity site = open(BroadcastWebActivity.class, web);
        assertEquals(tv.url() + "/efir", shadowOf(site.web).getLastLoadedUrl());
    }

    /**
     * Position 2 is the channel whose first source is refused. The player must move on to source
     * index 1 and reach READY, and more than 10 rendered audio buffers show that decoding actually
     * ran, not just that the stream was prepared.
     */
    @Test public void aChannelPlaysItsMp2AudioThroughJLayerAndARefusedSourceFallsBackToTheNext() throws Exception {
        account("anna");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = channels(a);
        tap(a, "tv-filter-Все");
        // "Новости 24": its DASH source is refused in this region, its HLS fallback plays.
        list.performItemClick(null, 2, 2);
        TvPlayerActivity player = open(TvPlayerActivity.class, shadowOf(a).getNextStartedActivity());
        await(() -> player.sourceIndex == 1 && player.player.getPlaybackState() == Player.STATE_READY);
        await(() -> player.player.getAudioDecoderCounters() != null
                && player.player.getAudioDecoderCounters().renderedOutputBufferCount > 10);
        // The first request the TV stub saw is the refused DASH manifest, which proves the sources
        // were tried in their given order.
        assertEquals("/geo/novosti24/manifest.mpd", tv.requests.get(0));
        assertTrue(tv.requests.contains("/live/novosti24/index.m3u8"));
        assertEquals("audio/mpeg-L2", player.player.getAudioFormat().sampleMimeType);
        boolean decoding = false;
        // Looks through every renderer for a started TvMp2Audio; the |= keeps the result true once
        // one is found.
        for (int i = 0; i < player.player.getRendererCount(); i++)
            decoding |= player.player.getRenderer(i) instanceof TvMp2Audio && player.player.getRenderer(i).getState() == Renderer.STATE_STARTED;
        assertTrue(decoding);
        assertEquals("● Прямой эфир", player.status.getText().toString());
        // With every source refused the player gives up and keeps the controls on screen.
        TvPlayerActivity refused = open(TvPlayerActivity.class, new Intent(context, TvPlayerActivity.class)
                .putExtra("url", tv.url() + "/geo/a/index.m3u8").putExtra("name", "A")
                .putStringArrayListExtra("fallbacks", new ArrayList<>(Arrays.asList(tv.url() + "/geo/b/manifest.mpd", "http://127.0.0.1/plain.m3u8"))));
        assertEquals(2, refused.sources.size());
        await(() -> refused.status.getText().toString().startsWith("Канал сейчас недоступен"));
        assertTrue(tv.requests.contains("/geo/b/manifest.mpd"));
    }

    @Test public void aResolverChannelPlaysTheOfficialPlaylistAfterItsSourceIsRefused() throws Exception {
        account("anna");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = channels(a);
        tap(a, "tv-filter-Все");
        // The channel is found by id rather than by a fixed position, so the click does not depend
        // on list order.
        int match = ids(list).indexOf("match");
        list.performItemClick(null, match, match);
        TvPlayerActivity player = open(TvPlayerActivity.class, shadowOf(a).getNextStartedActivity());
        // player.player is checked for null first because the player object may not exist yet
        // while the channel's page is still being resolved.
        await(() -> player.player != null && player.player.getPlaybackState() == Player.STATE_READY);
        // The channel's page, its config and the playlist it names all came through "tv_url".
        assertEquals(tv.url() + "/live/channel106/index.m3u8", player.sources.get(0));
        // The first four distinct paths must come in exactly this order: the refused geo playlist,
        // the channel's iframe page, its XML config, and then the playlist that config names. That
        // playlist is also the first entry of sources.
        assertEquals(Arrays.asList("/geo/match/index.m3u8", "/iframe/channel/106", "/config/106.xml", "/live/channel106/index.m3u8"),
                new ArrayList<>(tv.requests).stream().distinct().limit(4).toList());
        assertEquals("● Прямой эфир", player.status.getText().toString());
    }

    @Test public void aGuideChapterStreamsFromThePinnedFileHost() throws Exception {
        // The file host is started only for this test, and the finally block stops it even when an
        // assertion fails.
        FileHost files = FileHost.start(server).configure(Notices.prefs(context));
        try {
            account("anna");
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            tap(a, "pinned-app-guide");
            tap(a, "guide-chapter-1");
            Intent chapter = shadowOf(a).getNextStartedActivity();
            assertEquals(1, chapter.getIntExtra("chapter", -1));
            GuideVideoActivity guide = open(GuideVideoActivity.class, chapter);
            // Opening chapter 1 must give a video of about 450 s (within 1 s) and start at or
            // after AppGuide.STARTS[1]. A non-empty files.ranges shows that the player read the
            // video in ranges.
            await(() -> guide.player.getPlaybackState() == Player.STATE_READY);
            assertEquals(450_000, guide.player.getDuration(), 1_000);
            assertTrue(guide.player.getCurrentPosition() >= AppGuide.STARTS[1]);
            assertTrue(files.ranges.size() > 0);
            // A host whose key does not match the pin is refused.
            Notices.prefs(context).edit().putString("assets_pin", "00" + files.url().hashCode()).commit();
            GuideVideoActivity refused = open(GuideVideoActivity.class, new Intent(context, GuideVideoActivity.class));
            await(() -> refused.time.getText().toString().startsWith("Не удалось открыть видео"));
        } finally {
            files.stop();
        }
    }

    /** Opens the games page of the selected account and waits for the owner check to finish. */
    MainActivity games() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(a, "conversation-entertainment");
        tap(a, "destination-games");
        // The game list is the container two levels above the quiz card. It becoming VISIBLE is
        // taken as the end of the owner check.
        View list = (View) a.root.findViewWithTag("game-quiz").getParent().getParent();
        await(() -> list.getVisibility() == View.VISIBLE);
        return a;
    }

    /**
     * The owner "oldy" is signed up without a vault, so "anna" becomes the signed-in account. For
     * her the orbit card is missing, and starting OrbitGameActivity directly finishes it with the
     * owner-only toast.
     */
    @Test public void ownerOnlyGamesAreRefusedToOthersAndAGameSavesOnlyItsOwnProgress() throws Exception {
        JSONObject identity = Crypto.newIdentity();
        JSONObject owner = new Api(context).call("/signup", Crypto.publicProfile(identity).put("handle", "oldy").put("name", "Oldi"), "");
        account("anna");
        MainActivity a = games();
        assertNull(a.root.findViewWithTag("game-orbit"));
        OrbitGameActivity orbit = open(OrbitGameActivity.class, new Intent(context, OrbitGameActivity.class).putExtra("account", "anna"));
        await(orbit::isFinishing);
        assertEquals("Игра пока доступна только владельцу приложения", ShadowToast.getTextOfLatestToast());
        // A public game opens at once, keeps only its own key and reopens with what it saved.
        tap(a, "game-quiz");
        Intent quiz = shadowOf(a).getNextStartedActivity();
        WordGameActivity first = open(QuizGameActivity.class, quiz);
        assertTrue(shadowOf(first.web).getLastLoadedUrl().endsWith("/assets/games/quiz/index.html"));
        // A save under another game's key is refused and the game's own key is accepted. A second
        // screen from the same intent reads the saved value back, while the same intent for "bob"
        // reads "".
        assertFalse(first.new GameControls().saveProgress("oldi_orbit_v1", "{}"));
        assertTrue(first.new GameControls().saveProgress("oldi_quiz_v1", "{\"level\":3}"));
        assertEquals("{\"level\":3}", open(QuizGameActivity.class, quiz).new GameControls().loadProgress("oldi_quiz_v1"));
        assertEquals("", open(QuizGameActivity.class, new Intent(quiz).putExtra("account", "bob")).new GameControls().loadProgress("oldi_quiz_v1"));
        // Every page keeps its progress under the key its activity allows.
        for (WordGameActivity game : new WordGameActivity[]{new QuizGameActivity(), new WordGameActivity(), new EscapeGameActivity(),
                new ProtocolGameActivity(), new ImpulseGameActivity(), new RetroGameActivity(), new PrismGameActivity(), new SvyaziGameActivity(),
                new TennisGameActivity(), new LazurnyGameActivity(), new OrbitGameActivity(), new ShardsGameActivity()}) {
            // Pulls the save key out of each game's bundled page (var KEY='…') and checks that the
            // activity accepts it, with the game id as the failure message. These instances are
            // made with new and are used only for gameId() and validSaveKey.
            Matcher key = Pattern.compile("var KEY='([^']+)'").matcher(asset("games/" + game.gameId() + "/index.html"));
            assertTrue(game.gameId(), key.find() && game.new GameControls().validSaveKey(key.group(1)));
        }
        // The owner sees and opens the owner-only games.
        Vault.create(context, "oldy", owner.getString("token"), identity);
        ChatService.shared = null;
        MainActivity mine = games();
        assertNotNull(mine.root.findViewWithTag("game-shards"));
        tap(mine, "game-orbit");
        OrbitGameActivity opened = open(OrbitGameActivity.class, shadowOf(mine).getNextStartedActivity());
        await(() -> opened.web != null);
        assertTrue(shadowOf(opened.web).getLastLoadedUrl().endsWith("/assets/games/orbit/index.html"));
    }

    String asset(String path) throws Exception {
        // Reads the whole asset as UTF-8; the try-with-resources block closes the stream.
        try (java.io.InputStream in = context.getAssets().open(path)) { return new String(in.readAllBytes(), "UTF-8"); }
    }

    /** The reply the page's OldiRecordReply got for a request id. */
    static JSONObject reply(android.webkit.WebView web, String id) throws Exception {
        String script = shadowOf(web).getLastEvaluatedJavascript();
        String head = "window.OldiRecordReply&&OldiRecordReply(\"" + id + "\",";
        if (script == null || !script.startsWith(head)) return null;
        return new JSONObject(script.substring(head.length(), script.length() - 1));
    }

    @Test public void skufKeepsItsProgressAndItsRecordsGoThroughTheServerForTheSignedInAccountOnly() throws Exception {
        account("anna");
        SkufGameActivity skuf = open(SkufGameActivity.class, new Intent(context, SkufGameActivity.class).putExtra("account", "anna"));
        assertTrue(shadowOf(skuf.web).getLastLoadedUrl().endsWith("/assets/games/skuf/index.html"));
        // SkyStorage does not keep text that is not JSON, so load() gives "" after saving "not
        // json", while valid JSON reads back unchanged.
        skuf.new SkyStorage().save("not json");
        assertEquals("", skuf.new SkyStorage().load());
        skuf.new SkyStorage().save("{\"level\":2}");
        assertEquals("{\"level\":2}", skuf.new SkyStorage().load());
        // A "save" request with score 120 goes through the chat server. The reply lists anna first
        // in "top" and gives 120 as "mine".
        skuf.recordBridge.request("r1", "save", "{\"score\":120}");
        await(() -> reply(skuf.web, "r1") != null);
        assertEquals("anna", reply(skuf.web, "r1").getJSONArray("top").getJSONObject(0).getString("nick"));
        assertEquals(120, reply(skuf.web, "r1").getLong("mine"));
        // A screen opened for another account gets no records.
        new GameRecords(skuf, skuf.web, "skuf", "bob").request("r2", "read", "");
        await(() -> reply(skuf.web, "r2") != null);
        assertEquals(401, reply(skuf.web, "r2").getInt("status"));
        // The adventure keeps to its own folder.
        SkufAdventureActivity adventure = open(SkufAdventureActivity.class, new Intent(context, SkufAdventureActivity.class).putExtra("account", "anna"));
        assertTrue(shadowOf(adventure.web).getLastLoadedUrl().endsWith("/assets/games/adventure/index.html"));
        // local() rejects a URL on the adventure's own host that points into the skuf folder.
        assertFalse(adventure.local(android.net.Uri.parse("https://" + adventure.host + "/assets/games/skuf/index.html")));
    }
}
