package chat.oldy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import chat.oldy.stubs.ChatServer;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.UUID;
import java.util.concurrent.Callable;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * Rooms and bans, blocking, notes and reminders, the own QR, the profile, contact search, the
 * assistant and saved messages, against the chat server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
    final Context context = RuntimeEnvironment.getApplication();
    ChatServer server;

    @Before public void start() throws Exception { server = ChatServer.start().configure(Notices.prefs(context)); }

    /**
     * Clearing ChatService.shared means no signed-in Vault carries over into the next test.
     */
    @After public void stop() { ChatService.shared = null; server.stop(); }

    /**
     * Creates a fresh key pair, registers its public profile under the nick with an empty token,
     * and returns the server's reply with the private identity attached. Later steps need nick and
     * token from the reply and identity for encryption, all in one object.
     */
    JSONObject signup(String nick) throws Exception {
        JSONObject identity = Crypto.newIdentity();
        return new Api(context).call("/signup", Crypto.publicProfile(identity).put("handle", nick).put("name", nick)
                .put("accepted_version", "2026-01"), "")
                .put("identity", identity);
    }

    /**
     * Stores the vault in ChatService.shared as well as returning it. Tests call this before
     * launch; the QR test switches to a second account by also handing the new vault to signedIn.
     */
    Vault account(JSONObject signup) throws Exception {
        return ChatService.shared = Vault.create(context, signup.getString("nick"), signup.getString("token"), signup.getJSONObject("identity"));
    }

    static ActivityController<MainActivity> launch() { return Robolectric.buildActivity(MainActivity.class).setup(); }

    /**
     * Checks the condition first, so a condition that is already true returns without idling.
     * Otherwise it idles the main looper and sleeps 20 ms between checks, failing with "timed out"
     * after 15 seconds. An exception thrown by the condition ends the wait at once.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15_000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the decor view of the sheet the activity has open, or null when no sheet is showing.
     */
    static View sheet(MainActivity a) { return a.activeSheet == null ? null : a.activeSheet.getWindow().getDecorView(); }

    /** The view showing this (translated) text or hint; buttons are found by their label. */
    static TextView find(View view, String text) {
        // && binds tighter than ||, so a hint is compared only when one is set. The search is
        // depth first and returns the first match in child order.
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            if (t.getText().toString().equals(I18n.t(text)) || t.getHint() != null && t.getHint().toString().equals(I18n.t(text))) return t;
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * A plain substring test on the serialized array. A null array counts as not containing the
     * nick, and a quoted value equal to the nick anywhere in the JSON counts as a hit.
     */
    static boolean has(JSONArray list, String nick) { return list != null && list.toString().contains("\"" + nick + "\""); }

    /** The sender's phone seals a text for the recipient and hands it to the server. */
    String send(JSONObject from, String to, String text) throws Exception {
        Api api = new Api(context);
        String id = UUID.randomUUID().toString();
        // The recipient's public profile is fetched with the sender's token and the message is
        // sealed with the sender's identity. The returned id lets the test look the message up in
        // the recipient's vault.
        api.call("/send", Crypto.encrypt(from.getString("nick"), to, Payload.wire(new JSONObject().put("kind", "text").put("text", text)),
                id, System.currentTimeMillis(), from.getJSONObject("identity"), api.publicProfile(to, from.getString("token"))), from.getString("token"));
        return id;
    }

    @Test public void ownerBansAMemberAndTheBanHolds() throws Exception {
        // bob has to exist on the server before alice can add him to the room by nick.
        JSONObject bob = signup("bob");
        account(signup("alice"));
        MainActivity a = launch().get();
        a.createRoom("group");
        ((EditText) sheet(a).findViewWithTag("room-title")).setText("Друзья");
        find(sheet(a), "Создать группу").performClick();
        // Creating the room finishes asynchronously; the open chat switches to a "room:" key once
        // it has, and Conversation.room extracts the room id from that key.
        await(() -> a.chat.startsWith("room:"));
        String id = Conversation.room(a.chat);
        a.editRoom(a.vault.room(id));
        ((EditText) find(sheet(a), "Добавить по нику")).setText("bob");
        find(sheet(a), "Добавить").performClick();
        await(() -> has(a.vault.room(id).optJSONArray("members"), "bob"));
        a.roomBan(a.vault.room(id), "bob", true);
        await(() -> has(a.vault.room(id).optJSONArray("banned"), "bob"));
        // A ban also removes the member, and the server then refuses bob's own attempt to join
        // with the BANNED code.
        assertFalse(has(a.vault.room(id).getJSONArray("members"), "bob"));
        Api.Failure refused = assertThrows(Api.Failure.class, () -> new Api(context).call("/room/join", new JSONObject().put("id", id), bob.getString("token")));
        assertEquals("BANNED", refused.code);
    }

    @Test public void aBanByANonOwnerIsRefused() throws Exception {
        JSONObject alice = signup("alice"), bob = signup("bob");
        signup("carol");
        // alice creates the room directly over the API, so she is the owner and bob is only a
        // member when he tries to ban.
        JSONObject room = new Api(context).call("/room/create", new JSONObject().put("kind", "group").put("title", "Клуб")
                .put("members", new JSONArray().put("bob").put("carol")), alice.getString("token"));
        account(bob);
        MainActivity a = launch().get();
        a.roomBan(room, "carol", true);
        // The server's owner rule comes back as the error shown to the user.
        await(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof AlertDialog && I18n.t("Это может только владелец").equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return true;
            return false;
        });
        // Reading the room with the owner's token confirms that nothing changed on the server
        // side.
        JSONObject now = new Api(context).call("/room/" + room.getString("id"), null, alice.getString("token"));
        assertTrue(has(now.getJSONArray("members"), "carol"));
        assertFalse(has(now.getJSONArray("banned"), "carol"));
    }

    @Test public void aBlockedPersonsMessagesNoLongerArrive() throws Exception {
        JSONObject bob = signup("bob");
        Vault alice = account(signup("alice"));
        MainActivity a = launch().get();
        a.setBlock("bob", true);
        String blocked = send(bob, "alice", "Ты тут?");
        PushDelivery.event(context, server.pushes.get(server.pushes.size() - 1).getString("event"));
        // While bob is blocked, his message is not stored in alice's vault; after unblocking, the
        // next one is.
        assertNull(alice.message(blocked));
        a.setBlock("bob", false);
        String later = send(bob, "alice", "Привет");
        PushDelivery.event(context, server.pushes.get(server.pushes.size() - 1).getString("event"));
        assertEquals("Привет", alice.message(later).getString("text"));
    }

    @Test public void aNoteAndAReminderAreSavedAndTheReminderFires() throws Exception {
        Vault alice = account(signup("alice"));
        MainActivity a = launch().get();
        SettingsHome.own(a);
        a.root.findViewWithTag("settings-row-Сохранённое").performClick();
        a.root.findViewWithTag("settings-row-Заметки").performClick();
        find(a.root, "＋ Новая заметка").performClick();
        ((EditText) find(a.root, "Название")).setText("Список покупок");
        // Typing in the title is enough to create and store the note; there is no save button to
        // press.
        await(() -> PersonalNotes.read(alice).length() == 1);
        assertEquals("Список покупок", PersonalNotes.read(alice).getJSONObject(0).getString("title"));
        // Emptying the new note is saved too.
        ((EditText) find(a.root, "Название")).setText("");
        // Clearing the title saves the note under the placeholder title instead of leaving it
        // blank.
        await(() -> PersonalNotes.read(alice).getJSONObject(0).getString("title").equals("Без названия"));
        String mid = alice.queueLocal("bob", new JSONObject().put("kind", "text").put("text", "Позвонить маме"), null);
        // The reminder is set 1200 ms ahead, which schedules an alarm that the shadow AlarmManager
        // can hand back.
        PersonalReminders.put(a, alice.message(mid), System.currentTimeMillis() + 1200);
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm goes off at the reminder's time.
        Thread.sleep(400);
        // fireAlarm triggers the scheduled alarm directly, and idling the looper lets its handling
        // post the notification.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // The reminder notification is tagged "reminder:" plus the account nick, with the message
        // id's hashCode as its number. The entry is then marked fired.
        assertNotNull(shadowOf(context.getSystemService(NotificationManager.class)).getNotification("reminder:alice", mid.hashCode()));
        assertTrue(PersonalReminders.entries(alice).getJSONObject(mid).getBoolean("fired"));
    }

    @Test public void aSavedProfileIsWhatOthersLookUp() throws Exception {
        JSONObject bob = signup("bob");
        Vault alice = account(signup("alice"));
        MainActivity a = launch().get();
        a.editProfile();
        ((EditText) a.root.findViewWithTag("profile-name")).setText("Алиса Петрова");
        ((EditText) a.root.findViewWithTag("profile-bio")).setText("Люблю горы");
        a.root.findViewWithTag("profile-save").performClick();
        // Saving is asynchronous, so the test waits until the vault's own copy holds the new bio
        // before looking it up as bob.
        await(() -> alice.copy().optString("bio").equals("Люблю горы"));
        JSONObject seen = new Api(context).publicProfile("alice", bob.getString("token"));
        assertEquals("Алиса Петрова", seen.getString("name"));
        assertEquals("Люблю горы", seen.getString("bio"));
    }

    @Test public void contactSearchFindsOnlyOptedInPeople() throws Exception {
        JSONObject annet = signup("annet"), bob = signup("bob");
        signup("anna");
        // Only annet opts in as discoverable; anna also matches "ann" but stays hidden.
        new Api(context).call("/profile", new JSONObject().put("discoverable", true), annet.getString("token"));
        account(signup("alice"));
        MainActivity a = launch().get();
        ContactDiscovery.show(a);
        ((EditText) a.root.findViewWithTag("discovery-query")).setText("ann");
        a.root.findViewWithTag("discovery-find").performClick();
        await(() -> a.root.findViewWithTag("discovery-annet") != null);
        assertNull(a.root.findViewWithTag("discovery-anna"));
        // Alice's own consent makes her findable too.
        a.root.findViewWithTag("discovery-consent").performClick();
        Api api = new Api(context);
        await(() -> api.call("/discover?q=ali", null, bob.getString("token")).getJSONArray("items").length() == 1);
    }

    @Test public void theAssistantAnswersFromTheSelectedMessages() throws Exception {
        signup("bob");
        Vault alice = account(signup("alice"));
        String first = alice.queueLocal("bob", new JSONObject().put("kind", "text").put("text", "Встречаемся в семь. Не опаздывай."), null);
        String second = alice.queueLocal("bob", new JSONObject().put("kind", "text").put("text", "Возьми зонт"), null);
        MainActivity a = launch().get();
        a.openChat("bob");
        MessageSelection.show(a, alice.message(first));
        MessageSelection.show(a, alice.message(second));
        ViewGroup bar = (ViewGroup) a.selectionBar;
        // The selection bar's buttons carry no tags, so the assistant button is found by its
        // translated content description.
        for (int i = 0; i < bar.getChildCount(); i++)
            if (I18n.t("AI для фрагмента").equals(String.valueOf(bar.getChildAt(i).getContentDescription()))) bar.getChildAt(i).performClick();
        sheet(a).findViewWithTag("assistant-ask").performClick();
        TextView answer = sheet(a).findViewWithTag("assistant-answer");
        await(() -> answer.getText().toString().contains("•"));
        // One line per selected message, earliest first, from its first sentence.
        String me = I18n.t("Я");
        // Each selected message gives one bulleted line, prefixed with the translated "me" label
        // and cut to its first sentence. For example, the first message keeps only its first
        // sentence, and the bullets come earliest first.
        assertTrue(answer.getText().toString().endsWith("\n• " + me + ": Встречаемся в семь.\n• " + me + ": Возьми зонт"));
    }

    @Test public void aMessageSavedFromItsMenuIsListedUnderSaved() throws Exception {
        signup("bob");
        Vault alice = account(signup("alice"));
        String mid = alice.queueLocal("bob", new JSONObject().put("kind", "text").put("text", "Код от домофона 42"), null);
        MainActivity a = launch().get();
        a.openChat("bob");
        // Message bubbles are tagged with their message id, and a long click opens the menu sheet.
        a.content.findViewWithTag(mid).performLongClick();
        sheet(a).findViewWithTag("menu-В сохранённое").performClick();
        await(() -> alice.saved(mid));
        SettingsHome.own(a);
        a.root.findViewWithTag("settings-row-Сохранённое").performClick();
        assertNotNull(find(a.root, "Код от домофона 42"));
    }

    /**
     * Native graphics mode is needed so the QR bitmap holds real pixels that ZXing can decode.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theOwnQrCarriesTheAccountLinkAndScanningItOpensThatPerson() throws Exception {
        JSONObject alice = signup("alice"), bob = signup("bob");
        account(alice);
        ActivityController<MainActivity> controller = launch();
        MainActivity a = controller.get();
        a.editProfile();
        a.root.findViewWithTag("settings-row-Мой QR-код").performClick();
        await(() -> sheet(a) != null && sheet(a).findViewWithTag("identity-qr-image") != null);
        Bitmap image = ((BitmapDrawable) ((ImageView) sheet(a).findViewWithTag("identity-qr-image")).getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // The image is decoded back to text with ZXing, and that text must be the account link
        // built from alice's account number.
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
        assertEquals(IdentityQr.BASE + "/u/" + alice.getLong("account_number"), link);
        // Bob's phone scans the code.
        Vault scanner = account(bob);
        // Switching to bob mirrors scanning on another phone; the link then arrives as a VIEW
        // intent to the running activity.
        a.signedIn(scanner);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // Opening the link shows alice's profile sheet, identified by its audio-call button, and
        // stores her as a peer in bob's vault.
        await(() -> sheet(a) != null && sheet(a).findViewWithTag("profile-audio-call") != null);
        assertEquals("alice", scanner.peer("alice").getString("nick"));
    }
}
