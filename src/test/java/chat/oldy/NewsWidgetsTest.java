/*
 * Drives the app's News screens, home-screen widgets and floating chat window under Robolectric
 * against a local chat server that is started for each test with the news endpoints registered on
 * it. Each test signs up accounts through DeliveryTest's helpers and opens MainActivity,
 * WidgetConfigActivity or a service with the intent that a notification, launcher or settings page
 * would send. It then polls with await until a view with the expected tag or visible text appears.
 * Lookups go by Russian text, so the class-wide "ru" qualifier decides which strings match.
 * ChatService.shared is the global state the tests share, and it is cleared both before and after
 * each test.
 */
package chat.oldy;

import static chat.oldy.ChatScreenTest.await;
import static chat.oldy.DeliveryTest.account;
import static chat.oldy.DeliveryTest.signup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import chat.oldy.stubs.ChatServer;
import chat.oldy.stubs.FileHost;
import chat.oldy.stubs.NewsEndpoints;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVideoView;

/** News (jobs 44-46), widgets (47-50) and the floating window (51) against the chat server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class NewsWidgetsTest {
    final Context context = RuntimeEnvironment.getApplication();
    ChatServer server;
    NewsEndpoints news;
    /**
     * Built only by the floating-window test, so it stays null elsewhere and stop checks it before
     * destroying.
     */
    ServiceController<ChatService> service;

    @Before public void start() throws Exception {
        // A vault left in this static field by an earlier test would otherwise be visible to this
        // test's code before any account is created.
        ChatService.shared = null;
        // A fresh server per test: configure gets the app's notice preferences before any account
        // or screen exists.
        server = ChatServer.start().configure(Notices.prefs(context));
        // Kept as a field because the source-collection test adds its account to news.admins
        // before signing up.
        news = NewsEndpoints.register(server);
    }

    @After public void stop() {
        // Destroyed before the server stops, while the service can still reach it.
        if (service != null) service.destroy();
        ChatService.shared = null;
        server.stop();
    }

    /** The first view under root whose text contains the given text. */
    static TextView text(View root, String text) {
        // Matches on contains, not equality, and checks the parent before its children, so the
        // first hit in depth-first order wins. For example, "Настройки" also finds a longer label
        // that includes that word.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return (TextView) root;
        // The loop condition repeats the instanceof test, so a leaf view ends the loop at once and
        // the cast never fails.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = text(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Counts only the direct children tagged "news-card-…". String.valueOf turns a missing tag
     * into "null", so untagged rows such as the older-button or empty-state text are skipped
     * without throwing.
     */
    static int cards(LinearLayout list) {
        int count = 0;
        for (int i = 0; i < list.getChildCount(); i++)
            if (String.valueOf(list.getChildAt(i).getTag()).startsWith("news-card-")) count++;
        return count;
    }

    /** Signs up @anna and opens News the way a notification or the floating window does. */
    MainActivity newsHome() throws Exception {
        account("anna", signup("anna"));
        // The extras show_news and news_account open News for that account. Window focus is given
        // as a shown screen would have it.
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("show_news", true).putExtra("news_account", "anna")).setup().windowFocusChanged(true).get();
        // The category tiles appear only once the News home has rendered, so later clicks find
        // their targets.
        await(() -> a.root.findViewWithTag("news-category-world") != null);
        return a;
    }

    void type(MainActivity a, String query) throws Exception {
        ((EditText) a.root.findViewWithTag("news-search")).setText(query);
        // Advancing the main looper 400 ms lets delayed work posted by the search field run before
        // the caller waits on the results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /**
     * Pages and searches the feed. The catalog search over the 24 seed items shows a first page of
     * 10 and, after "older", 20. A two-word query narrows it to one card, and an unknown word
     * gives the empty message and no cards.
     */
    @Test public void feedLoadsPagesAndSearches() throws Exception {
        MainActivity a = newsHome();
        // A catalog search offers the same words across all news; all 24 seed items match.
        ((EditText) a.root.findViewWithTag("news-catalog-search")).setText("тестового");
        // The offer label quotes the typed words, so its text only exists once the catalog search
        // has read the field.
        text(a.root, "Искать «тестового» в новостях").performClick();
        await(() -> cards(a.news.list) == 10);
        assertEquals("news-feed", a.screen);
        a.news.list.findViewWithTag("news-older").performClick();
        await(() -> cards(a.news.list) == 20);
        // Replaces the catalog query in the feed's own search field. Only seed-cinema-3 is
        // expected to match both words.
        type(a, "Кино коротко");
        await(() -> cards(a.news.list) == 1);
        assertNotNull(a.news.list.findViewWithTag("news-card-seed-cinema-3"));
        type(a, "ничегоподобного");
        await(() -> text(a.news.list, "Пока нет подходящих новостей") != null);
        assertEquals(0, cards(a.news.list));
    }

    /**
     * Opens a science article, waits for its picture, saves it, then backs out through the feed to
     * the News home and finds the article under Saved.
     */
    @Test public void articleShowsItsPhotoAndSavingListsItUnderSaved() throws Exception {
        MainActivity a = newsHome();
        a.root.findViewWithTag("news-category-science").performClick();
        await(() -> a.news.list.findViewWithTag("news-card-seed-science-1") != null);
        a.news.list.findViewWithTag("news-card-seed-science-1").performClick();
        await(() -> a.root.findViewWithTag("news-article-text") != null);
        assertEquals("news-article", a.screen);
        // Waits for both the tagged image view and its drawable, since the picture arrives after
        // the text.
        await(() -> image(a.news.list) != null && image(a.news.list).getDrawable() != null);
        TextView save = a.root.findViewWithTag("news-save");
        save.performClick();
        // The save key's label gains a leading star once the save is done.
        await(() -> save.getText().toString().startsWith("★"));
        // Back goes from article to feed, then from feed to the News home, as the two screen
        // checks show.
        a.onBackPressed();
        assertEquals("news-feed", a.screen);
        // The feed card's footer ends with the same star, so saved state shows without reopening
        // the article.
        assertTrue(((TextView) a.news.list.findViewWithTag("news-footer-seed-science-1")).getText().toString().endsWith("★"));
        a.onBackPressed();
        assertEquals("news", a.screen);
        a.root.findViewWithTag("news-saved").performClick();
        await(() -> cards(a.news.list) == 1);
        assertNotNull(a.news.list.findViewWithTag("news-card-seed-science-1"));
    }

    /**
     * An admin adds an RSS source served over HTTPS, runs a check, and finds its two items in the
     * games category. The first item's link opens in a browser and its enclosure plays in
     * NewsVideoActivity.
     */
    @Test public void collectingASourceAddsItsItemsWithLinkAndVideo() throws Exception {
        FileHost files = FileHost.start(server);
        String video = files.url() + "/app-assets/guide-60.mp4";
        // Two items: one with a page link and a video/mp4 enclosure pointing at the file host, one
        // whose link is a YouTube watch page.
        byte[] rss = ("<rss version=\"2.0\"><channel><title>Город</title><item><title>Мост открыт</title>"
                + "<link>https://city.example/news/1</link><description>Мост открыли после ремонта.</description>"
                + "<enclosure url=\"" + video + "\" type=\"video/mp4\" length=\"1\"/></item><item><title>Концерт в парке</title>"
                + "<link>https://www.youtube.com/watch?v=abcdefghijk</link></item></channel></rss>").getBytes(StandardCharsets.UTF_8);
        // Port 0 picks a free port. The site is given the chat server's TLS setup, and the source
        // address below reads the chosen port back.
        HttpsServer site = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.setHttpsConfigurator(new HttpsConfigurator(server.tls()));
        site.createContext("/rss", e -> { e.sendResponseHeaders(200, rss.length); e.getResponseBody().write(rss); e.close(); });
        site.start();
        try {
            // Added before signup, so the account is an admin from its first request and the
            // settings show source management.
            news.admins.add("anna");
            MainActivity a = newsHome();
            text(a.root, "Настройки").performClick();
            text(a.root, "Управление источниками").performClick();
            await(() -> text(a.root, "Добавить источник") != null);
            text(a.root, "Добавить источник").performClick();
            AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
            // Idling the looper lets the dialog's content be built before its fields are searched
            // by hint.
            shadowOf(Looper.getMainLooper()).idle();
            View box = editor.getWindow().getDecorView();
            field(box, "Название").setText("Город");
            field(box, "HTTPS-адрес раздела сайта").setText("https://127.0.0.1:" + site.getAddress().getPort() + "/rss");
            ((CheckBox) text(box, "Источник включён")).setChecked(true);
            editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The list line joins the source's title and its enabled state, so it shows only after
            // the server accepted the source.
            await(() -> text(a.root, "Город · Включён") != null);
            assertFalse(editor.isShowing());
            text(a.root, "Проверить источники сейчас").performClick();
            // contentEquals compares the dialog's CharSequence message without converting it to a
            // String.
            await(() -> "Проверка поставлена в очередь".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
            // Leaving and reopening source management reloads the list, which is where the last
            // job's result line appears.
            text(a.root, "‹").performClick();
            text(a.root, "Управление источниками").performClick();
            // The check reports two new items, both from Город, which matches the two items in the
            // feed above.
            await(() -> text(a.root, "Последняя задача: Выполнено: новых новостей 2 (Город: 2)") != null);
            a.onBackPressed();
            a.root.findViewWithTag("news-category-games").performClick();
            await(() -> cards(a.news.list) == 5 && a.news.list.findViewWithTag("news-card-news-25") != null);
            a.news.list.findViewWithTag("news-card-news-25").performClick();
            await(() -> a.root.findViewWithTag("news-source-link") != null);
            a.root.findViewWithTag("news-source-link").performClick();
            assertEquals("https://city.example/news/1", shadowOf(a).getNextStartedActivity().getDataString());
            text(a.root, "▶ Смотреть видео из новости").performClick();
            // The player is built from the intent MainActivity started, so the URI it plays is the
            // one the article passed on.
            NewsVideoActivity player = Robolectric.buildActivity(NewsVideoActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
            assertEquals(video, shadowOf(player.video).getVideoURIString());
            assertEquals(ShadowVideoView.START, shadowOf(player.video).getCurrentVideoState());
        } finally {
            site.stop(0);
            files.stop();
        }
    }

    static EditText field(View root, String hint) {
        // Matches the hint exactly and returns the first EditText in depth-first order, since the
        // source dialog's fields carry no tags.
        if (root instanceof EditText && hint.contentEquals(((EditText) root).getHint())) return (EditText) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            EditText found = field(((ViewGroup) root).getChildAt(i), hint);
            if (found != null) return found;
        }
        return null;
    }

    /** The home screen as a launcher with pinning: Oldi's widget provider is installed. */
    ShadowAppWidgetManager launcher() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // Registering the app's provider lets OldiWidgets find it as an installed widget provider.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, OldiWidgetProvider.class);
        widgets.addInstalledProvider(info);
        // With pinning supported, the configure screen can ask the launcher to pin a widget itself
        // instead of being handed an id.
        widgets.setRequestPinAppWidgetSupported(true);
        // Each update draws afresh (the shadow's in-place reapply keeps a list's old rows).
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        return widgets;
    }

    /** The rows the widget's list shows, as "author: text". */
    static String rows(View widget) {
        // Rows come from asking the list's adapter for each view in turn, as the launcher would. A
        // list with no adapter gives an empty string.
        ListView list = widget.findViewById(R.id.widget_list);
        StringBuilder out = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each row is written as "author: text\n"; for example, an own queued message reads
            // "Вы: Как дела?\n".
            out.append(((TextView) row.findViewById(R.id.widget_author)).getText()).append(": ")
                    .append(((TextView) row.findViewById(R.id.widget_text)).getText()).append("\n");
        }
        return out.toString();
    }

    /** @alice's phone sends bob a text; bob's phone takes it from the push, as PushDelivery does. */
    void pushFromAlice(JSONObject alice, Vault bob, String text) throws Exception {
        Api api = new Api(context);
        // Fetching the recipient's profile first gives the sender the public data that
        // Crypto.encrypt needs for the envelope.
        JSONObject bobProfile = api.call("/user/bob", null, alice.getString("token"));
        api.call("/send", Crypto.encrypt("alice", "bob", Payload.wire(new JSONObject().put("kind", "text").put("text", text)),
                java.util.UUID.randomUUID().toString(), System.currentTimeMillis(), alice.getJSONObject("identity"), bobProfile),
                alice.getString("token"));
        // /send makes the server record a push. The newest recorded event is handed to
        // PushDelivery.event, as a push would be, and must be accepted.
        assertTrue(PushDelivery.event(context, server.pushes.get(server.pushes.size() - 1).getString("event")));
    }

    /**
     * Pins a widget for one chat through the configure screen. It then checks that the widget
     * shows the queued own message, then the pushed reply above it, and that a header tap opens
     * that chat.
     */
    @Test public void chatWidgetIsPinnedShowsNewestMessagesUpdatesAndOpensTheChat() throws Exception {
        JSONObject alice = signup("alice");
        Vault bob = account("bob", signup("bob"));
        // Pinning the peer first makes it a choice on the configure screen.
        bob.pin(new Api(context).call("/user/alice", null, bob.token()));
        // A locally queued outgoing message is what the widget shows first, attributed to "Вы".
        bob.queueLocal("alice", new JSONObject().put("kind", "text").put("text", "Как дела?"), null);
        ShadowAppWidgetManager widgets = launcher();
        WidgetConfigActivity setup = Robolectric.buildActivity(WidgetConfigActivity.class).setup().get();
        setup.root.findViewWithTag("widget-choice-alice").performClick();
        setup.root.findViewWithTag("widget-config-save").performClick();
        // The launcher confirms the pin and calls back with the new id; the provider saves the choice.
        assertTrue(setup.isFinishing());
        // No id is passed to the configure screen, so the widget's id is known only after the
        // launcher's callback is saved.
        await(() -> OldiWidgets.ids(context).length == 1);
        int id = OldiWidgets.ids(context)[0];
        await(() -> OldiWidgets.config(context, id).optString("target").equals("alice"));
        await(() -> widgets.getViewFor(id) != null && rows(widgets.getViewFor(id)).equals("Вы: Как дела?\n"));
        assertEquals("alice", ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_title)).getText().toString());
        pushFromAlice(alice, bob, "Отлично!");
        // The pushed reply is listed above the older own message.
        await(() -> rows(widgets.getViewFor(id)).equals("alice: Отлично!\nВы: Как дела?\n"));
        widgets.getViewFor(id).findViewById(R.id.widget_header).performClick();
        // The header's pending intent starts an activity from the application, so it is read from
        // the application's shadow rather than an activity's.
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity a = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("chat", a.screen);
        assertEquals("alice", a.chat);
    }

    /**
     * Configures a launcher-placed widget for the world news category. It checks that both jobs
     * are scheduled, fetches once, then opens an item from a row tap and goes back to a loaded
     * feed.
     */
    @Test public void newsWidgetFetchesItsCategoryAndATapOpensTheArticleOverALoadedFeed() throws Exception {
        account("anna", signup("anna"));
        ShadowAppWidgetManager widgets = launcher();
        // Binding id 41 first mimics a widget the launcher placed itself, so the configure intent
        // can name an existing id.
        widgets.bindAppWidgetId(41, OldiWidgets.provider(context));
        // The launcher's configure step for a widget it placed itself.
        WidgetConfigActivity setup = Robolectric.buildActivity(WidgetConfigActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 41)).setup().get();
        setup.root.findViewWithTag("widget-tab-news").performClick();
        setup.root.findViewWithTag("widget-choice-world").performClick();
        setup.root.findViewWithTag("widget-config-save").performClick();
        // In this path, unlike pinning, the configure screen reports RESULT_OK for the id it was
        // given.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(setup).getResultCode());
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        // Saving schedules both a periodic job and an immediate one.
        assertNotNull(jobs.getPendingJob(WidgetNews.PERIODIC));
        assertNotNull(jobs.getPendingJob(WidgetNews.NOW));
        // The fetch is run directly rather than through the job scheduler. The world category then
        // holds three items.
        WidgetNews.fetch(context, () -> false);  // what WidgetNewsJob runs
        assertEquals(3, WidgetNews.read(context, "anna", "world").getJSONArray("items").length());
        await(() -> widgets.getViewFor(41) != null && rows(widgets.getViewFor(41)).startsWith("Мир: Мир: сводка дня\n"));
        // A row tap: the launcher fills the row's item id into the widget's intent template.
        Intent tap = OldiWidgets.open(context, 41, OldiWidgets.config(context, 41))
                .setAction(OldiWidgets.ACTION_ITEM).putExtra(OldiWidgets.EXTRA_ITEM, "seed-world-1");
        // The tap intent carries the ACTION_ITEM action and item extra, which open the article
        // straight away.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        await(() -> a.root.findViewWithTag("news-article-text") != null);
        // «Назад» finds the feed loaded, not the skeleton left when the article replaced it (jobs.md A.7).
        a.onBackPressed();
        assertEquals("news-feed", a.screen);
        // All three world items show once back in the feed.
        await(() -> cards(a.news.list) == 3);
    }

    /**
     * Opens the floating window on a chat that already holds a pushed message. It replies from the
     * window, checks the reply decrypts in the sender's inbox, and checks the window hides when
     * the screen locks.
     */
    @Test public void floatingWindowShowsTheChatItsReplyReachesThePeerAndItHidesWhenLocked() throws Exception {
        JSONObject alice = signup("alice");
        Vault bob = account("bob", signup("bob"));
        bob.pin(new Api(context).call("/user/alice", null, bob.token()));
        // The message is delivered by push before the chat service starts, so the window finds it
        // already stored when it opens.
        pushFromAlice(alice, bob, "Ты где?");
        service = Robolectric.buildService(ChatService.class).create().startCommand(0, 1);
        // Overlay permission is granted up front so the settings page offers to open the window.
        ShadowSettings.setCanDrawOverlays(true);
        // Моё → Виджеты → Плавающее окно (the notification's settings link opens the same page).
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("floating_settings", true)).setup().get();
        text(a.root, "Выбрать чат, канал или новости").performClick();
        WidgetConfigActivity choose = Robolectric.buildActivity(WidgetConfigActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        choose.root.findViewWithTag("widget-choice-alice").performClick();
        text(choose.root, "Открыть окно поверх приложений").performClick();
        Intent started;
        // Other services may have been started first, so started services are skipped until the
        // floating chat service's intent comes up.
        do started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!started.getComponent().getClassName().equals(FloatingChatService.class.getName()));
        FloatingChatService window = Robolectric.buildService(FloatingChatService.class, started).create().startCommand(0, 1).get();
        assertEquals("alice: Ты где?", window.latest.getText().toString());
        // Opening the window again shows the chat at once.
        window.onStartCommand(started, 0, 2);
        assertEquals("alice: Ты где?", window.latest.getText().toString());
        window.latest.performClick();
        window.input.setText("Уже еду");
        text(window.root, "↑").performClick();
        Api api = new Api(context);
        // Polls the peer's inbox with wait=0 so each call returns at once; exactly one item means
        // only the reply arrived.
        await(() -> api.call("/inbox?after=0&wait=0", null, alice.getString("token")).getJSONArray("items").length() == 1);
        JSONObject item = api.call("/inbox?after=0&wait=0", null, alice.getString("token")).getJSONArray("items").getJSONObject(0);
        // Decrypting with the peer's identity and the envelope's sender profile proves the window
        // sent a real encrypted message.
        assertEquals("Уже еду", Payload.parse(Crypto.decrypt(item.getJSONObject("envelope"), alice.getJSONObject("identity"),
                item.getJSONObject("peer"))).getString("text"));
        shadowOf(context.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // The app's change broadcast makes the window re-check the keyguard; idling delivers it
        // before the visibility check.
        context.sendBroadcast(new Intent("chat.oldy.CHANGED").setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, window.root.getVisibility());
    }

    static ImageView image(View root) {
        // Only images whose tag starts with "/news/media/" count, which separates the article's
        // photo from icons. Null tags are safe through String.valueOf.
        if (root instanceof ImageView && String.valueOf(root.getTag()).startsWith("/news/media/")) return (ImageView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            ImageView found = image(((ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
