/*
 * Runs MainActivity under Robolectric against a ChatServer stub, covering the first-run welcome,
 * sign-up and its refusals, moves between the main screens, routing of incoming intents, and
 * activity results and permission answers reaching the code that asked for them. The helpers build
 * on one another: signupForm gets past the welcome, submit fills in and sends the form, and home()
 * waits for the chat list. await() idles the main looper until a condition holds, because replies
 * to background work arrive there. The shared vault is cleared before each test and the stub is
 * stopped after it.
 */
package chat.oldy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import chat.oldy.stubs.ChatServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    ChatServer server;

    /**
     * Clears ChatService.shared so that each test starts with no signed-in account, then hands the
     * app's notice preferences to the stub's configure.
     */
    @Before public void start() throws Exception {
        ChatService.shared = null;
        server = ChatServer.start().configure(Notices.prefs(RuntimeEnvironment.getApplication()));
    }

    @After public void stop() { server.stop(); }

    /** Runs the main looper until the condition holds; background replies arrive through it. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Each round runs the main looper's pending tasks and then checks the condition, returning
        // the first time it holds. Unlike a clock-advancing wait, this does not run delayed posts
        // early. After 15 s of wall time it throws "timed out".
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }

    /** Launches the app and continues past the theme welcome to the sign-up form. */
    static MainActivity signupForm() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One tap on continue must land on the "auth" screen.
        a.root.findViewWithTag("theme-welcome-continue").performClick();
        assertEquals("auth", a.screen);
        return a;
    }

    /** The sign-up consent box: LegalCenter.signup keeps its LegalConsent in the tag, so it is found by type. */
    static CheckBox consent(View view) {
        // Searches depth first through the children in order and returns the first CheckBox it
        // finds, or null if there is none.
        if (view instanceof CheckBox) return (CheckBox) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CheckBox box = consent(((ViewGroup) view).getChildAt(i));
            if (box != null) return box;
        }
        return null;
    }

    @Test public void launchShowsTheFirstRunScreen() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("theme-welcome", a.screen);
        assertNotNull(a.root.findViewWithTag("theme-welcome-carousel"));
    }

    /** Fills the sign-up form with the handle, accepts the rules and submits. */
    static void submit(MainActivity a, String handle) throws InterruptedException {
        ((EditText) a.root.findViewWithTag("signup-handle")).setText(handle);
        // Waits until the box is enabled before ticking it, then submits.
        CheckBox consent = consent(a.root);
        await(consent::isEnabled);
        consent.setChecked(true);
        a.root.findViewWithTag("signup-submit").performClick();
    }

    /** The program's start up to the chat list of a new account, @anna_92. */
    static ActivityController<MainActivity> home() throws InterruptedException {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        app.get().root.findViewWithTag("theme-welcome-continue").performClick();
        submit(app.get(), "anna_92");
        // Sign-up is answered asynchronously, so the helper waits until the screen becomes
        // "chats".
        await(() -> app.get().screen.equals("chats"));
        return app;
    }

    /**
     * Signs up a second user directly over the Api without creating a vault. The reply's
     * account_number is what profile links use.
     */
    static JSONObject signup(String nick) throws Exception {
        return new Api(RuntimeEnvironment.getApplication()).call("/signup",
                Crypto.publicProfile(Crypto.newIdentity()).put("handle", nick).put("name", nick), "");
    }

    @Test public void signUpThroughTheFormReachesTheChatList() throws Exception {
        MainActivity a = home().get();
        assertEquals("anna_92", a.vault.nick());
        // The form's vault must hold a token and be the very same object as ChatService.shared.
        assertTrue(!a.vault.token().isEmpty() && a.vault == ChatService.shared);
        assertNotNull(a.root.findViewWithTag("chat-list"));
        // The delivery service the sign-up starts also schedules the update notifier.
        var service = Robolectric.buildService(ChatService.class, shadowOf(a).getNextStartedService()).create().startCommand(0, 1);
        assertNotNull(a.getSystemService(android.app.job.JobScheduler.class).getPendingJob(UpdateNewsJob.JOB));
        service.destroy();
    }

    @Test public void emptyHandleIsRefusedByTheForm() {
        MainActivity a = signupForm();
        EditText handle = a.root.findViewWithTag("signup-handle");
        // With no handle, the submit sets an error on the field, stays on "auth" and stores no
        // token.
        a.root.findViewWithTag("signup-submit").performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(handle.getError());
        assertEquals("auth", a.screen);
        assertTrue(a.vault.token().isEmpty());
    }

    @Test public void aTakenHandleIsRefusedWithTheServersErrorInTheForm() throws Exception {
        // "bob" is taken before the form is filled, so submitting that handle gets the server's
        // refusal.
        signup("bob");
        MainActivity a = signupForm();
        submit(a, "bob");
        TextView status = a.root.findViewWithTag("signup-handle-status");
        // The refusal and the re-enabled button come back in two separate posts to the main looper.
        await(() -> status.getText().toString().equals(I18n.t("Этот ник уже занят")) && a.root.findViewWithTag("signup-submit").isEnabled());
        assertEquals("auth", a.screen);
        assertTrue(a.vault.token().isEmpty() && a.root.findViewWithTag("signup-submit").isEnabled());
    }

    /** The header's icon button with this description (the side navigation's items are no UiIcons). */
    static View headerButton(View view, String description) {
        // Matches only a clickable UiIcon whose content description equals the translated
        // description, so the same call works in either language. The search is depth first.
        if (view instanceof UiIcon && view.hasOnClickListeners() && I18n.t(description).contentEquals(view.getContentDescription())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = headerButton(((ViewGroup) view).getChildAt(i), description);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the header's menu button (described as «Настройки») and then an item of the menu sheet. */
    static void menu(MainActivity a, String item) {
        headerButton(a.root, "Настройки").performClick();
        PeopleTest.sheet(a).findViewWithTag("menu-" + item).performClick();
    }

    @Test public void settingsServicesAndEntertainmentOpenFromTheHomeScreensControls() throws Exception {
        MainActivity a = home().get();
        a.root.findViewWithTag("navigation-settings").performClick();
        assertEquals("settings", a.screen);
        // An empty settingsSection is the top level of settings.
        assertEquals("", a.settingsSection);
        a.root.findViewWithTag("navigation-home").performClick();
        assertEquals("chats", a.screen);
        menu(a, "Возможности");
        assertEquals("services", a.screen);
        // Goes back from services to the chat list before opening the menu again.
        a.onBackPressed();
        menu(a, "Развлечения");
        assertEquals("entertainment", a.screen);
        a.root.findViewWithTag("conversation-chats").performClick();
        a.root.findViewWithTag("conversation-entertainment").performClick();
        assertEquals("entertainment", a.screen);
        menu(a, "Настройки");
        assertEquals("settings", a.screen);
    }

    /** A sheet with this title is up. */
    static boolean sheet(MainActivity a, String title) {
        // True only while a sheet is showing and a view with this title text is found in it.
        return a.activeSheet != null && a.activeSheet.isShowing() && PeopleTest.find(PeopleTest.sheet(a), title) != null;
    }

    /** The intent reaches its handler when it starts the app (onCreate) and when the app is open (onNewIntent). */
    static void routes(ActivityController<MainActivity> app, Supplier<Intent> intent, Predicate<MainActivity> handled) throws Exception {
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class,
                intent.get().setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        await(() -> handled.test(started.get()));
        started.pause().stop().destroy();
        MainActivity a = app.get();
        if (a.activeSheet != null) a.activeSheet.dismiss();
        Updates.dismiss();
        a.settings();
        await(() -> !handled.test(a));
        app.newIntent(intent.get());
        await(() -> handled.test(a));
    }

    @Test public void eachIntentReachesItsHandlerAtStartAndWhileOpen() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // bob's account number is used in both link forms below, the app scheme and the https
        // link.
        long bob = signup("bob").getLong("account_number");
        ActivityController<MainActivity> app = home();
        Uri photo = Uri.parse("content://media/external/images/media/1"), second = Uri.parse("content://media/external/images/media/2");
        // One and two shared images give sheet titles with counts 1 and 2.
        routes(app, () -> new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo),
                a -> sheet(a, "Отправить фото · 1"));
        routes(app, () -> new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(photo, second))), a -> sheet(a, "Отправить фото · 2"));
        for (String link : new String[]{"oldy://user/" + bob, "https://links.example/u/" + bob})
            routes(app, () -> new Intent(Intent.ACTION_VIEW, Uri.parse(link)),
                    a -> a.activeSheet != null && a.activeSheet.isShowing() && PeopleTest.sheet(a).findViewWithTag("profile-audio-call") != null);
        // Widget 7 is on the home screen and shows the chat with @bob; widget 8 is no longer bound.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(c));
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = OldiWidgets.provider(c);
        widgets.addInstalledProvider(info);
        widgets.bindAppWidgetId(7, OldiWidgets.provider(c));
        JSONObject config = OldiWidgets.choice("anna_92", "chat", "bob", "bob", true);
        OldiWidgets.save(c, 7, config);
        Predicate<MainActivity> bobsChat = a -> a.screen.equals("chat") && a.chat.equals("bob");
        routes(app, () -> OldiWidgets.open(c, 7, config), bobsChat);
        routes(app, () -> OldiWidgets.open(c, 8, config).setAction(OldiWidgets.ACTION_ITEM).putExtra(OldiWidgets.EXTRA_ITEM, "m1"),
                a -> a.settingsSection.equals("widgets"));
        // Plain extras with no action are routed by key: the chat, news for an account, delivery
        // and floating settings, home, updates and the video tab.
        routes(app, () -> new Intent().putExtra("chat", "bob"), bobsChat);
        routes(app, () -> new Intent().putExtra("show_news", true).putExtra("news_account", "anna_92"), a -> a.screen.equals("news"));
        routes(app, () -> new Intent().putExtra("delivery_settings", true), a -> sheet(a, "Проверка входящих звонков"));
        routes(app, () -> new Intent().putExtra("floating_settings", true), a -> a.settingsSection.equals("floating-chat"));
        routes(app, () -> new Intent().putExtra("show_home", true), a -> a.screen.equals("chats"));
        routes(app, () -> new Intent().putExtra("show_updates", true), a -> Updates.occupied() && !Updates.checking.get());
        routes(app, () -> new Intent().putExtra("video_tab", "later"), a -> a.screen.equals("videos"));
        // The same video URL drives both the share sheet and the watch-together sheet.
        String video = "https://www.youtube.com/watch?v=dQw4w9WgXcQ";
        routes(app, () -> new Intent().putExtra("share_youtube", video), a -> sheet(a, "Отправить в чат"));
        routes(app, () -> new Intent().putExtra("watch_youtube", video), a -> sheet(a, "Смотреть вместе"));
    }

    @Test public void resultsGoBackToTheCodeThatAskedForThem() throws Exception {
        signup("bob");
        MainActivity a = home().get();
        ShadowActivity shadow = shadowOf(a);
        // 32: a photo picked from the attachment menu is staged for the chat that was open.
        a.openChat("bob");
        // A 3-byte file is written to the cache and returned as the picker's result. The chat's
        // messages must then hold one in the "uploading" status.
        AttachmentMenu.choose(a, 0);
        File picked = new File(a.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        PeopleTest.await(() -> a.vault.copy().getJSONArray("messages").toString().contains("\"status\":\"uploading\""));
        // 720: a sticker made in the editor without "send now" opens the own collection.
        PersonalStickers.create(a, false);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("oldy://sticker/s1")));
        assertTrue(sheet(a, "Мои стикеры"));
        // 782: the ringtone picker's answer reaches NotificationSounds, which refuses a file tone.
        NotificationSounds.chooseSystem(a);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("file:///sdcard/tone.ogg")));
        // Idling the looper shows the dialog before its message is read.
        ShadowLooper.idleMainLooper();
        assertEquals(I18n.t("Этот источник звука не поддерживается. Выберите мелодию телефона."),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // 10: the notification permission's answer refreshes the open notification guide.
        ShadowNotificationManager notices = shadowOf(a.getSystemService(NotificationManager.class));
        // With notifications off, the guide asks for permission. Turning them on and answering
        // request code 10 with a grant must refresh the status to say they are allowed.
        notices.setNotificationsEnabled(false);
        NotificationSetup.open(a);
        assertTrue(a.notificationSetup.status.getText().toString().contains("нужно разрешение"));
        notices.setNotificationsEnabled(true);
        a.onRequestPermissionsResult(10, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(a.notificationSetup.status.getText().toString().contains("разрешены"));
    }
}
