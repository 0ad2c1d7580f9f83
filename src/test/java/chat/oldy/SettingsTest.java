/*
 * Drives the settings screen end to end against a local ChatServer that is started before each
 * test and stopped after it. A test signs accounts up through Api, then opens MainActivity on one
 * of them by placing its Vault in ChatService.shared. It walks pages by clicking views found by
 * their tags. Results are read from dialogs, sheets, shared preferences, the notification manager
 * or further server calls. The static helpers click, dialog, first and text are also used by
 * UpdatesTest. They poll with PeopleTest.await because much of the work finishes on background
 * threads.
 */
package chat.oldy;

import static chat.oldy.PeopleTest.await;
import static chat.oldy.PeopleTest.find;
import static chat.oldy.PeopleTest.sheet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;

import chat.oldy.stubs.ChatServer;
import chat.oldy.stubs.SettingsEndpoints;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings pages, account, rules, reports, moderation and owner tools, driven from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The Robolectric application, shared by Api, Vault, Notices and the system services that the
     * assertions inspect.
     */
    final Context context = RuntimeEnvironment.getApplication();
    ChatServer server;

    /**
     * configure is handed the app's notice preferences, so the app under test talks to this fresh
     * server; each test gets its own.
     */
    @Before public void start() throws Exception { server = ChatServer.start().configure(Notices.prefs(context)); }

    /**
     * open sets ChatService.shared, so clearing it here keeps one test's account from leaking into
     * the next.
     */
    @After public void stop() { ChatService.shared = null; server.stop(); }

    /**
     * Registers a fresh identity whose handle and name are both nick. With accepted false,
     * accepted_version is sent empty, so the account has not yet agreed to the rules. The server's
     * answer is returned with the private identity added, because open and send need it alongside
     * the token and nick.
     */
    JSONObject signup(String nick, boolean accepted) throws Exception {
        JSONObject identity = Crypto.newIdentity();
        return new Api(context).call("/signup", Crypto.publicProfile(identity).put("handle", nick).put("name", nick)
                .put("accepted_version", accepted ? "2026-01" : ""), "").put("identity", identity);
    }

    /** Makes the account the selected one on this phone and opens the app on it. */
    MainActivity open(JSONObject signup) throws Exception {
        // The vault is built from the nick and token in the signup answer plus the private
        // identity; profile then stores the whole answer.
        Vault vault = Vault.create(context, signup.getString("nick"), signup.getString("token"), signup.getJSONObject("identity"));
        vault.profile(signup);
        ChatService.shared = vault;
        // setup runs create, start and resume, so the activity comes up on the vault already
        // placed in ChatService.shared.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Pages are often built after background work, so this waits for the tagged view to exist. It
     * then looks the view up again so the current instance is clicked.
     */
    static void click(View root, String tag) throws Exception {
        await(() -> root.findViewWithTag(tag) != null);
        root.findViewWithTag(tag).performClick();
    }

    /** The dialog on top, once its show listener ran. */
    static AlertDialog dialog() throws Exception {
        // Waits until the latest dialog is showing, then idles the main looper. Queued posts such
        // as the show listener run before the caller touches buttons or views.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Depth-first, pre-order: the view itself is tested before its children, and children are
     * tested in order, so the first match in layout order wins. Returns null when nothing matches.
     */
    static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Every text shown under the view, one per line. */
    static String text(View view) {
        // Any TextView, including buttons, checkboxes and edit fields, ends the recursion with its
        // own text. Other groups add their children's texts, and any other leaf adds nothing.
        if (view instanceof android.widget.TextView) return ((android.widget.TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /**
     * Calls the server as the given account, using its stored token.
     */
    JSONObject call(String path, JSONObject body, JSONObject as) throws Exception {
        return new Api(context).call(path, body, as.getString("token"));
    }

    /** The sender's phone seals a text for the recipient and hands it to the server; returns its id. */
    String send(JSONObject from, String to, String text) throws Exception {
        // The random id is returned so the test can later search for the message in history or
        // report it.
        String id = java.util.UUID.randomUUID().toString();
        // The inner call fetches the recipient's public profile as the sender. Crypto.encrypt
        // seals the text payload with that profile and the sender's identity, and the sealed body
        // is posted to /send.
        call("/send", Crypto.encrypt(from.getString("nick"), to, Payload.wire(new JSONObject().put("kind", "text").put("text", text)),
                id, System.currentTimeMillis(), from.getJSONObject("identity"), call("/user/" + to, null, from)), from);
        return id;
    }

    @Test public void soundSettingsSilenceTheChannelAMutedChatAndAllChats() throws Exception {
        MainActivity a = open(signup("alice", true));
        a.settings();
        // Path: sound and notifications page, then sounds, then the tone list. Picking the row
        // named TONE_NAMES[2] must store tone index 2.
        click(a.root, "settings-row-Звук и уведомления");
        click(a.root, "settings-row-Звуки");
        click(a.root, "settings-row-Мелодия уведомлений");
        click(a.root, "settings-row-" + Notices.TONE_NAMES[2]);
        assertEquals(2, Notices.tone(context));
        // A tone picked from the phone: both sound rows name it (A.16).
        Notices.prefs(context).edit().putString("custom_tone_uri", "content://media/internal/audio/media/7").putString("custom_tone_name", "Маримба").apply();
        // The preferences were edited directly, so both pages are rebuilt to read the custom tone
        // name again.
        SettingsHome.notifications(a);
        assertTrue(text(a.root.findViewWithTag("settings-row-Звуки")).contains("Маримба"));
        SettingsHome.sounds(a);
        assertTrue(text(a.root.findViewWithTag("settings-row-Мелодия уведомлений")).contains("Маримба"));
        ((Switch) a.root.findViewWithTag("toggle-sound")).setChecked(false);
        Notices.prepare(context);
        assertNull(context.getSystemService(NotificationManager.class).getNotificationChannel(Notices.channelId(context)).getSound());
        // Muting bob with the forever option means Notices.show posts nothing for his message.
        NotificationSheet.chat(a, "bob");
        find(sheet(a), "Навсегда").performClick();
        Notices.show(context, a.vault, new JSONObject().put("id", "1").put("peer", "bob").put("kind", "text").put("text", "hi"), new JSONObject().put("nick", "bob"));
        assertEquals(0, shadowOf(context.getSystemService(NotificationManager.class)).size());
        SettingsHome.notifications(a);
        click(a.root, "settings-row-Режим без звука");
        find(sheet(a), "Без звука на 25 минут").performClick();
        // A 25-minute quiet mode is checked against now plus 24 minutes, which leaves a minute of
        // slack for the time the test takes.
        assertTrue(Notices.quietUntil(context, a.vault) > System.currentTimeMillis() + 24 * 60_000L);
    }

    @Test public void theSetupWizardSeesThePermissionTheChatListAskedFor() throws Exception {
        // With notifications disabled, opening the app should let the chat list record that it
        // asked for the permission.
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        MainActivity a = open(signup("alice", true));
        // The chat list asked once (NotificationPermission); the wizard does not ask again (A.2).
        assertTrue(Notices.prefs(context).getBoolean(NotificationPermission.ASKED, false));
        a.settings();
        click(a.root, "settings-row-Диагностика");
        click(a.root, "settings-row-Доставка сообщений");
        find(sheet(a), "Настроить уведомления и экран").performClick();
        assertNotNull(a.notificationSetup);
        a.notificationSetup.next.performClick();
        // The wizard's next step opens the app's system notification settings instead of prompting
        // for the permission a second time.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test public void diagnosticsStorageAndAboutPagesShowTheirReports() throws Exception {
        MainActivity a = open(signup("alice", true));
        a.settings();
        click(a.root, "settings-row-Диагностика");
        click(a.root, "settings-row-Подключение");
        click(a.root, "settings-row-Проверить подключение");
        // The connection check answers in a dialog whose message is the translated connected text.
        assertEquals(I18n.t("Подключено"), shadowOf(dialog()).getMessage().toString());
        SettingsHome.diagnostics(a);
        click(a.root, "settings-row-Входящие звонки");
        assertNotNull(find(sheet(a), "Обновить проверку"));
        a.settings();
        click(a.root, "settings-row-Данные и хранилище");
        // The storage row only switches the settings section, which is read back through
        // settingsSection.
        assertEquals("storage", a.settingsSection);
        a.settings();
        click(a.root, "settings-row-О приложении");
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Oldi Chat · 1.0"));
    }

    /**
     * Native graphics mode is needed so that drawing the decor view into a bitmap yields real
     * pixels.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aThemeChangesTheColoursAndDrawsWithoutSceneImages() throws Exception {
        MainActivity a = open(signup("alice", true));
        a.settings();
        click(a.root, "settings-row-Темы");
        click(a.root, "theme-preset-" + ThemePresets.WHITE);
        // Column 1 of a COLORS row is what the activity takes as BG, and column 3 is what it takes
        // as GREEN.
        assertEquals(ThemePresets.COLORS[ThemePresets.WHITE][1], a.BG);
        click(a.root, "theme-preset-27");
        assertEquals(ThemePresets.COLORS[27][3], a.GREEN);
        // Theme 27 is illustrated; its scene file is not bundled, so the page draws its gradient.
        View decor = a.getWindow().getDecorView();
        // The decor view is measured and laid out at 480x800 by hand so every view has a size
        // before it is drawn.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        // peek returns null because no scene image is loaded, yet the centre pixel is non-zero, so
        // the page still painted a background.
        assertTrue(ThemeScenes.peek(27) == null && picture.getPixel(240, 400) != 0);
        a.settings();
        click(a.root, "settings-row-Текст и анимации");
        ((Switch) a.root.findViewWithTag("toggle-animations")).setChecked(false);
        // The animations toggle is read back through FloatingUi.allowed.
        assertFalse(FloatingUi.allowed(context));
    }

    @Test public void aSecondSessionIsListedAndRevoked() throws Exception {
        JSONObject alice = signup("alice", true);
        // Registers the sessions endpoint and opens a second session for alice labelled Tablet;
        // its token is kept to check the revocation.
        String tablet = SettingsEndpoints.register(server).session("alice", "Tablet");
        MainActivity a = open(alice);
        a.settings();
        click(a.root, "settings-row-Аккаунт и безопасность");
        click(a.root, "settings-row-Устройства и сессии");
        // The own device row is labelled with the Build manufacturer and model and must stay
        // listed throughout.
        String self = "settings-row-" + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " · Это устройство";
        await(() -> a.root.findViewWithTag(self) != null);
        click(a.root, "settings-row-Tablet");
        // After the confirmation, the wait needs both conditions: the Tablet row is gone and the
        // own row is still shown.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> a.root.findViewWithTag(self) != null && a.root.findViewWithTag("settings-row-Tablet") == null);
        // The revoked token now gets 401, while alice's own token still answers /me.
        assertEquals(401, assertThrows(Api.Failure.class, () -> new Api(context).call("/me", null, tablet)).status);
        assertEquals("alice", call("/me", null, alice).getString("nick"));
    }

    @Test public void deletingTheAccountErasesItOnTheServerAndThePhone() throws Exception {
        JSONObject bob = signup("bob", true);
        MainActivity a = open(signup("alice", true));
        a.settings();
        click(a.root, "settings-row-Конфиденциальность");
        find(a.root, LegalCenter.tr("Удалить аккаунт", "Delete account")).performClick();
        AlertDialog confirm = dialog();
        // The delete confirmation asks for the account nick to be typed into its field before the
        // positive button takes effect.
        first(confirm.getWindow().getDecorView(), EditText.class).setText("alice");
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> a.screen.equals("auth"));
        // After deletion the server answers bob's lookup of alice with 410. On the phone the token
        // is emptied and the vault file under accounts is removed.
        assertEquals(410, assertThrows(Api.Failure.class, () -> call("/user/alice", null, bob)).status);
        assertTrue(a.vault.token().isEmpty());
        assertFalse(new File(context.getFilesDir(), "accounts/alice.vault").exists());
    }

    @Test public void theRulesAreAcceptedOnceAndTheBundledTextsOpen() throws Exception {
        JSONObject alice = signup("alice", false);
        MainActivity a = open(alice);
        // This account signed up without accepting, so opening the app raises the rules dialog at
        // once.
        AlertDialog rules = dialog();
        CheckBox consent = rules.getWindow().getDecorView().findViewWithTag("legal-consent-checkbox");
        // The consent box becomes enabled only after some delay, so the test waits before ticking
        // it.
        await(consent::isEnabled);
        consent.setChecked(true);
        rules.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !rules.isShowing());
        // Acceptance must be recorded both on the server and in the vault's accepted_policy.
        assertEquals("2026-01", call("/legal/status", null, alice).getString("accepted_version"));
        assertEquals("2026-01", a.vault.data.getString("accepted_policy"));
        LegalCenter.check(a);
        // Awaiting an empty task on a.work and then idling the main looper gives the repeated
        // check's follow-up a chance to run. Only after that does the test confirm no second rules
        // dialog was raised.
        a.work.submit(() -> {}).get();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertFalse(a.policyDialog);
        a.settings();
        click(a.root, "settings-row-Правила и поддержка");
        find(a.root, LegalCenter.tr("Правила сообщества", "Community rules")).performClick();
        assertEquals(LegalCenter.tr("Правила сообщества", "Community rules"), shadowOf(dialog()).getTitle().toString());
        find(a.root, LegalCenter.tr("Лицензии компонентов", "Open-source licenses")).performClick();
        // The licences entry opens a dialog whose texts include the Apache License.
        assertTrue(text(dialog().getWindow().getDecorView()).contains("Apache License"));
    }

    @Test public void aReportReachesTheModeratorAndTheRemovalApplies() throws Exception {
        JSONObject owner = signup("oldy", true), bob = signup("bob", true), carol = signup("carol", true);
        // bob sends carol a text; its id is kept so carol can report it and the test can later
        // look for it in her history.
        String mid = send(bob, "carol", "купи подписку на спам");
        MainActivity a = open(carol);
        LegalCenter.report(a, "bob", new JSONObject().put("id", mid).put("peer", "bob").put("text", "купи подписку на спам"));
        AlertDialog report = dialog();
        // The report dialog's first checkbox is ticked before sending, and the wait ends when the
        // dialog closes.
        first(report.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !report.isShowing());
        Vault moderator = Vault.create(context, "oldy", owner.getString("token"), owner.getJSONObject("identity"));
        moderator.profile(call("/me", null, owner));
        // The same activity switches to the owner account through signedIn, so the moderation
        // tools appear without a new activity.
        a.signedIn(moderator);
        a.settings();
        click(a.root, "settings-row-Правила и поддержка");
        find(a.root, LegalCenter.tr("Очередь модерации", "Moderation inbox")).performClick();
        // The inbox lists carol's report as "spam · open". Removing the message should resolve her
        // report and drop the message from her recent history.
        await(() -> find(a.root, "spam · open") != null);
        find(a.root, "spam · open").performClick();
        find(sheet(a), LegalCenter.tr("Удалить сообщение", "Remove message")).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> call("/reports/mine", null, carol).getJSONArray("reports").getJSONObject(0).getString("status").equals("resolved"));
        assertFalse(call("/history?recent=1", null, carol).toString().contains(mid));
    }

    @Test public void aModeratorApprovesAPendingPublication() throws Exception {
        JSONObject owner = signup("oldy", true);
        // Creates a pending publication by bob with the given title and text payload; its id is
        // used to read its status later.
        String id = SettingsEndpoints.register(server).publish("bob", "", "Первый пост", new JSONObject().put("kind", "text").put("text", "Привет, канал"));
        MainActivity a = open(owner);
        a.profileMenu();
        // The owner reaches the review queue from the profile menu, not from settings.
        click(sheet(a), "menu-Публикации на проверке");
        await(() -> find(a.root, "Первый пост · @bob") != null);
        find(a.root, "Первый пост · @bob").performClick();
        // Approval takes two dialogs: the approve entry in the publication dialog, then a
        // confirmation.
        find(dialog().getWindow().getDecorView(), LegalCenter.tr("Одобрить публикацию", "Approve publication")).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> SettingsEndpoints.register(server).publication(id).equals("approved"));
    }

    @Test public void theOwnerSeesTheStatsAndABroadcastReachesEveryUser() throws Exception {
        JSONObject owner = signup("oldy", true), bob = signup("bob", true), carol = signup("carol", true);
        signup("dave", true);
        // A non-owner asking for owner stats is refused with 403.
        assertEquals(403, assertThrows(Api.Failure.class, () -> call("/owner/stats", null, bob)).status);
        MainActivity a = open(owner);
        a.settings();
        click(a.root, "settings-row-Статистика приложения и сайта");
        // Four accounts were signed up (oldy, bob, carol, dave), so the stats page is expected to
        // show 4.
        await(() -> find(a.root, "4") != null);
        // dave is blocked before the broadcast, so the run must skip him.
        a.setBlock("dave", true);
        a.settings();
        click(a.root, "settings-row-Массовая рассылка");
        click(a.root, "owner-broadcast-send");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The run is closed (active false) only after every recipient is marked: the blocked one as skipped.
        await(() -> OwnerBroadcast.state(a).getJSONObject("done").length() == 2
                && OwnerBroadcast.state(a).getJSONObject("skipped").has("dave") && !OwnerBroadcast.state(a).getBoolean("active"));
        // Both bob and carol must hold a message from oldy in their recent history.
        for (JSONObject user : new JSONObject[]{bob, carol})
            assertTrue(call("/history?recent=1", null, user).toString().contains("\"from\":\"oldy\""));
    }
}
