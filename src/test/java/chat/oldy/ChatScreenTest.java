/*
 * Drives the chat screen end to end under Robolectric: each test signs up accounts on a local
 * ChatServer, opens a MainActivity per account, acts through tagged views and sheets, then checks
 * both the vaults' stored messages and what each screen renders. Only one ChatService runs per
 * test, and ChatService.shared picks whose vault it and any newly built activity use, so online()
 * and phone() switch it before acting. deliver() has the two phones take turns: the sender's queue
 * drains first, then the receiver's pass runs until a condition holds. await() idles the main
 * looper between polls so posted UI work becomes visible.
 */
package chat.oldy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import chat.oldy.stubs.ChatServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The open chat between two accounts, anna and boris, each on its own "phone": a MainActivity of
 * its vault. The delivery service serves the phone that is online (online()), as on a real phone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatScreenTest {
    /**
     * Robolectric's application context, used by the Api calls, the server's prefs and every vault
     * created here.
     */
    final Context context = RuntimeEnvironment.getApplication();
    ChatServer server;
    /**
     * Built on the first online() call and reused afterwards; it stays null until then, which is
     * why stop() checks it.
     */
    ServiceController<ChatService> service;
    Vault anna, boris;

    @Before public void start() throws Exception {
        // The server starts before any account is made, and configure points the app prefs at it
        // so the signups in account() reach it.
        server = ChatServer.start().configure(Notices.prefs(context));
        anna = account("anna");
        boris = account("boris");
    }

    @After public void stop() {
        // Clearing shared keeps the next test from starting with this test's vault selected.
        if (service != null) service.destroy();
        ChatService.shared = null;
        server.stop();
    }

    /**
     * Signs nick up with a fresh identity and an accepted_version, then builds the local vault
     * from the returned token and stores the server's profile record in it.
     */
    Vault account(String nick) throws Exception {
        JSONObject identity = Crypto.newIdentity();
        JSONObject me = new Api(context).call("/signup", Crypto.publicProfile(identity).put("handle", nick).put("name", nick)
                .put("accepted_version", "2026-01"), "");
        Vault v = Vault.create(context, nick, me.getString("token"), identity);
        v.profile(me);
        return v;
    }

    /** The app started on the phone of v, with the chat with peer open. */
    static MainActivity phone(Vault v, String peer) {
        ChatService.shared = v;
        // setup() runs the activity's lifecycle at once, so shared must already name v when it is
        // called.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.openChat(peer);
        return a;
    }

    /** v's phone is online: the delivery service sends its queue and takes its inbox. */
    void online(Vault v) {
        ChatService.shared = v;
        // The first call creates and starts the service; later calls reuse that instance and run
        // one more serve() pass for whichever vault shared now names.
        if (service == null) service = Robolectric.buildService(ChatService.class).create().startCommand(0, 1);
        else service.get().serve();
    }

    /** from's queue leaves, then to's phone is online until the condition holds. */
    void deliver(Vault from, Vault to, Callable<Boolean> arrived) throws Exception {
        online(from);
        // Waits until no row in the sender's copy has a status, since a row with one has not left
        // yet; a failed row ends the test at once with its error text as the message.
        await(() -> {
            JSONArray rows = from.copy().getJSONArray("messages");
            for (int i = 0; i < rows.length(); i++) {
                assertFalse(rows.getJSONObject(i).optString("error"), rows.getJSONObject(i).optString("status").equals("failed"));
                if (rows.getJSONObject(i).has("status")) return false;
            }
            return true;
        });
        // Only after all the sender's rows have left does the receiver's pass start, so it runs
        // after the server has accepted them.
        online(to);
        await(arrived);
    }

    static <T> T await(Callable<T> value) throws Exception {
        // Polls every 20 ms for up to 20 seconds, about 1000 tries, and fails with "timed out"
        // once the time is up.
        for (long end = System.currentTimeMillis() + 20_000; ; Thread.sleep(20)) {
            // Idling the main looper runs posted UI callbacks before each check.
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            // Any non-null result other than Boolean.FALSE ends the wait, so the same helper waits
            // for flags, ids and views alike.
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** Types the text into the composer and sends it; returns the queued message's id. */
    static String say(MainActivity a, String text) throws Exception {
        a.compose.setText(text);
        return send(a);
    }

    /** Sends what the composer holds. */
    static String send(MainActivity a) throws Exception {
        // The text is read before the click because sending clears the composer, as the next
        // assertion checks.
        String text = a.compose.getText().toString();
        a.root.findViewWithTag("chat-send").performClick();
        assertEquals("", a.compose.getText().toString());
        // The message shows up in the vault only after the click returns, so its id is awaited by
        // matching the text.
        return await(() -> idOf(a.vault, text));
    }

    static String idOf(Vault v, String text) throws Exception {
        JSONArray rows = v.copy().getJSONArray("messages");
        // Scans newest first, so when a text repeats, as after a forward, the latest match's id is
        // returned; null when nothing matches.
        for (int i = rows.length() - 1; i >= 0; i--)
            if (rows.getJSONObject(i).optString("text").equals(text)) return rows.getJSONObject(i).getString("id");
        return null;
    }

    /**
     * Collects the view and its descendants that match, in depth-first pre-order, so the root
     * comes first and siblings follow their child indexes.
     */
    static List<View> all(View view, Predicate<View> match) {
        List<View> found = new ArrayList<>();
        if (match.test(view)) found.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found.addAll(all(((ViewGroup) view).getChildAt(i), match));
        return found;
    }

    /** The first visible text starting with the given one, or null. */
    static TextView text(View root, String start) {
        // isShown() drops views that are hidden themselves or sit under a hidden parent; the first
        // match in tree order wins.
        List<View> found = all(root, v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(start));
        return found.isEmpty() ? null : (TextView) found.get(0);
    }

    /**
     * Menus, pickers and forms open in the active sheet's dialog window, so tests look up their
     * tagged views from its decor view.
     */
    static View sheet(MainActivity a) { return a.activeSheet.getWindow().getDecorView(); }

    /** Long press on the message's bubble opens its menu; then the named action. */
    static void menu(MainActivity a, String id, String action) {
        // Bubbles are tagged with the bare message id, while whole rows use the message-row-
        // prefix.
        a.content.findViewWithTag(id).performLongClick();
        sheet(a).findViewWithTag("menu-" + action).performClick();
    }

    @Test public void composerTextShowsInBothChatsAndItsDraftStays() throws Exception {
        MainActivity a = phone(anna, "boris");
        assertEquals("boris", a.chat);
        // Sending with an empty composer must queue nothing.
        a.root.findViewWithTag("chat-send").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, anna.copy().getJSONArray("messages").length());
        a.compose.setText("Недописанное");
        // Leaving for the chat list and reopening the chat must keep the unsent draft.
        a.chats();
        a.openChat("boris");
        assertEquals("Недописанное", a.compose.getText().toString());
        String id = say(a, "Привет, Борис");
        await(() -> a.content.findViewWithTag("message-row-" + id));
        deliver(anna, boris, () -> boris.has(id));
        await(() -> text(a.content, "Привет, Борис"));
        // A second activity built after switching shared is boris's own screen, where anna's chat
        // row shows one unread message.
        ChatService.shared = boris;
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("1", ((TextView) b.root.findViewWithTag("chat-unread-anna")).getText().toString());
        b.root.findViewWithTag("chat-row-anna").performClick();
        assertNotNull(text(b.content, "Привет, Борис"));
        // Opening the chat marks boris's single stored message as read, which happens
        // asynchronously.
        await(() -> boris.copy().getJSONArray("messages").getJSONObject(0).optBoolean("read"));
    }

    @Test public void replyReactionAndPinForEveryoneReachTheOtherSide() throws Exception {
        MainActivity a = phone(anna, "boris");
        String question = say(a, "Во сколько встреча?");
        deliver(anna, boris, () -> boris.has(question));
        MainActivity b = phone(boris, "anna");
        // A swipe to the left on the bubble replies to it.
        ChatBubble bubble = b.content.findViewWithTag(question);
        // The swipe is built from raw events: down at x 300, a 60-pixel move left that the bubble
        // must intercept, then a drag to x 100 and release.
        long t = SystemClock.uptimeMillis();
        bubble.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 20, 0));
        assertTrue(bubble.onInterceptTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 240, 22, 0)));
        bubble.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 100, 22, 0));
        bubble.onTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 22, 0));
        assertNotNull(b.root.findViewWithTag("reply-bar"));
        String answer = say(b, "В шесть");
        // A tap on the bubble opens the reaction picker; its first choice is the reaction anna
        // later sees counted as 👍 1.
        b.content.findViewWithTag(question).performClick();
        sheet(b).findViewWithTag("reaction-choice-0").performClick();
        // The long press opens the message menu, and the first item of the pin dialog pins it for
        // both sides, as anna's pinned value later shows.
        b.content.findViewWithTag(question).performLongClick();
        sheet(b).findViewWithTag("pin-message-action").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Boris's vault records the pin and the reaction locally before his queue is sent.
        await(() -> boris.pinned("anna").equals(question) && boris.reactions(question).has("boris"));
        deliver(boris, anna, () -> anna.has(answer) && anna.pinned("boris").equals(question) && anna.reactions(question).has("boris"));
        // Anna's screen renders each arrival as it comes: the reply, the reaction and the pin.
        TextView pin = await(() -> text(a.content, "↩ Во сколько встреча?") != null && text(a.content, "👍 1") != null
                ? a.root.findViewWithTag("pinned-message-preview") : null);
        // The preview ends with the pinned message's text, and tapping it must turn off the chat
        // scroll's following flag.
        assertTrue(pin.getText().toString().endsWith("Во сколько встреча?"));
        pin.performClick();
        assertFalse(a.chatScroll.following);
    }

    @Test public void pollVoteReachesTheAuthor() throws Exception {
        MainActivity a = phone(anna, "boris");
        // The poll form is reached through the emoji panel's Вместе entry and then its Опрос
        // choice.
        a.root.findViewWithTag("chat-emoji").performClick();
        text(a.emojiPanel, "Вместе").performClick();
        text(sheet(a), "Опрос").performClick();
        View form = sheet(a);
        ((EditText) all(form, v -> v instanceof EditText).get(1)).setText("Да\nНет");
        // Options go into the form's second text field, one per line, so the poll is stored as its
        // title followed by a bulleted line per option.
        text(form, "Отправить в этот чат").performClick();
        String poll = await(() -> idOf(anna, "Опрос\n• Да\n• Нет"));
        deliver(anna, boris, () -> boris.has(poll));
        MainActivity b = phone(boris, "anna");
        // Tapping an option on boris's screen votes by queuing a separate message whose text names
        // the choice.
        text(b.content, "Да · 0").performClick();
        String vote = await(() -> idOf(boris, "Голос: Да"));
        deliver(boris, anna, () -> anna.has(vote));
        // The vote reaches anna as a message and raises her count, while boris's own count already
        // shows his vote.
        await(() -> text(a.content, "Да · 1"));
        assertNotNull(text(b.content, "Да · 1"));
    }

    @Test public void deleteOnReadRemovesTheMessageOnceTheOtherSideReadsIt() throws Exception {
        MainActivity a = phone(anna, "boris");
        String secret = say(a, "Код от двери 4512");
        deliver(anna, boris, () -> boris.has(secret));
        // The event rule is set on a message that was already delivered, so the rule has to travel
        // as a later update.
        menu(a, secret, "Удаление по событию");
        text(sheet(a), "После прочтения").performClick();
        // The rule is queued in the background; it must be in anna's queue before her phone sends it.
        await(() -> anna.message(secret).optString("expire_event").equals("read"));
        // Boris has the rule once his serialised vault contains expire_event set to read.
        deliver(anna, boris, () -> boris.copy().toString().contains("\"expire_event\":\"read\""));
        MainActivity b = phone(boris, "anna");
        assertNotNull(text(b.content, "Исчезнет после прочтения"));
        // Reading the message takes an explicit tap and then a confirmation in a dialog.
        text(b.content, "Прочитать сообщение").performClick();
        AlertDialog read = ShadowAlertDialog.getLatestAlertDialog();
        read.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Reading records an expiry receipt on boris's side before his queue is delivered.
        await(() -> boris.copy().has("expiry_receipts_sent"));
        deliver(boris, anna, () -> {
            // Each poll asks the running service, now serving anna, for another sync, so her side
            // keeps pulling until the message is gone.
            service.get().requestSync();
            return anna.message(secret) == null;
        });
        // Her screen must drop the row as well, not only the stored message.
        await(() -> a.content.findViewWithTag("message-row-" + secret) == null);
        // The deletion reaches boris's copy, still labelled on his screen until then.
        deliver(anna, boris, () -> boris.message(secret) == null && b.content.findViewWithTag("message-row-" + secret) == null);
    }

    @Test public void selectionAssistantReminderSharingAndDelete() throws Exception {
        MainActivity a = phone(anna, "boris");
        String first = say(a, "Встречаемся в шесть. Возьми зонт");
        String second = say(a, "Я у входа");
        // After anna's pass, the wait confirms her vault holds a peer record for boris before the
        // later steps run.
        online(anna);
        await(() -> anna.peer("boris"));
        // Selecting one message enters selection mode, and a long press then adds the second,
        // giving a count of two.
        menu(a, first, "Выделить");
        a.content.findViewWithTag(second).performLongClick();
        assertNotNull(text(a.selectionBar, "Выбрано 2"));
        // Toolbar buttons are found by their translated content description, so the lookup works
        // in either UI language; opening the assistant closes the selection bar.
        all(a.selectionBar, v -> I18n.t("AI для фрагмента").contentEquals(String.valueOf(v.getContentDescription()))).get(0).performClick();
        assertNull(a.selectionBar);
        sheet(a).findViewWithTag("assistant-ask").performClick();
        TextView answer = sheet(a).findViewWithTag("assistant-answer");
        await(() -> answer.getText().length() > 20);
        String me = I18n.t("Я");
        // In the expected summary, the longer message keeps only its first sentence, and every
        // line starts with the translated Я.
        assertEquals(I18n.english() ? "2 messages in the fragment. Main points:\n• " + me + ": Встречаемся в шесть.\n• " + me + ": Я у входа"
                : "Во фрагменте 2 сообщ. Главное:\n• Я: Встречаемся в шесть.\n• Я: Я у входа", answer.getText().toString());
        // Inserting copies the answer verbatim into the composer.
        sheet(a).findViewWithTag("assistant-insert").performClick();
        assertEquals(answer.getText().toString(), a.compose.getText().toString());
        menu(a, first, "Напомнить");
        text(sheet(a), "Через 1 час").performClick();
        // The one-hour reminder is checked only as an alarm scheduled with AlarmManager.
        assertNotNull(shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        menu(a, second, "Переслать");
        text(sheet(a), "boris").performClick();
        // Split with limit -1 keeps empty trailing parts, so n occurrences give n + 1 pieces; more
        // than 3 pieces means the text appears at least three times in anna's vault after the
        // forward.
        await(() -> anna.copy().toString().split("Я у входа", -1).length > 3);
        // Only the first message is awaited at boris here.
        deliver(anna, boris, () -> boris.has(first));
        menu(a, first, "Выделить");
        // Deleting from the selection bar asks for confirmation, then removes the message locally
        // and, after delivery, at boris.
        all(a.selectionBar, v -> I18n.t("Удалить").contentEquals(String.valueOf(v.getContentDescription()))).get(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> anna.message(first) == null && a.content.findViewWithTag(first) == null);
        deliver(anna, boris, () -> boris.message(first) == null);
    }

    @Test public void aModeratorDeletesAnotherMembersGroupMessageAtEveryMember() throws Exception {
        // carol is signed up after anna and boris, so anna stays the server's first account.
        Vault carol = account("carol");
        // anna, the server's first account, is its moderator; boris owns the group.
        JSONObject room = new Api(context).call("/room/create", new JSONObject().put("kind", "group").put("title", "Клуб")
                .put("members", new JSONArray().put("anna").put("carol")), boris.token());
        // Group chats are addressed as room: plus the server's room id, both for opening them and
        // for queuing to them.
        String group = "room:" + room.getString("id");
        // carol's phone sends the spam, and deliver then runs her pass once for each recipient.
        String spam = say(phone(carol, group), "Спам");
        deliver(carol, anna, () -> anna.has(spam));
        deliver(carol, boris, () -> boris.has(spam));
        MainActivity a = phone(anna, group);
        // anna is neither the author nor the owner, so this deletion rests on her moderator role.
        menu(a, spam, "Удалить");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> anna.message(spam) == null);
        deliver(anna, boris, () -> boris.message(spam) == null);
        deliver(anna, carol, () -> carol.message(spam) == null);
        // Deleting the room itself also asks for confirmation and then removes it from anna's
        // vault.
        a.deleteRoom(room);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> anna.room(room.getString("id")) == null);
    }

    @Test public void aDeletedCommunityLeavesAMembersChatListWhileItsOtherChatsStay() throws Exception {
        Api api = new Api(context);
        JSONObject picnic = api.call("/room/create", new JSONObject().put("kind", "group").put("title", "Пикник у реки")
                .put("members", new JSONArray().put("anna")), boris.token());
        JSONObject yard = api.call("/room/create", new JSONObject().put("kind", "group").put("title", "Двор")
                .put("members", new JSONArray().put("anna")), boris.token());
        // Storing both rooms directly in anna's vault puts them on her chat list without a
        // delivery pass.
        anna.putRoom(picnic);
        anna.putRoom(yard);
        MainActivity a = phone(anna, "boris");
        // The direct message gives anna a chat with boris, which the list must keep after the room
        // goes.
        say(a, "Привет");
        a.chats();
        String gone = "chat-row-room:" + picnic.getString("id");
        assertNotNull(a.chatList.findViewWithTag(gone));
        // The owner deletes it from his phone; anna's open chat list loses it on her next service pass.
        api.call("/room/delete", new JSONObject().put("id", picnic.getString("id")), boris.token());
        // Her pass runs while the chat list is open, so the list must refresh without being
        // reopened.
        online(anna);
        await(() -> a.chatList.findViewWithTag(gone) == null);
        assertNull(anna.room(picnic.getString("id")));
        assertNotNull(a.chatList.findViewWithTag("chat-row-room:" + yard.getString("id")));
        assertNotNull(a.chatList.findViewWithTag("chat-row-boris"));
    }

    @Test public void panelsSmileysMotionAndKeyChange() throws Exception {
        MainActivity a = phone(anna, "boris");
        a.root.findViewWithTag("chat-emoji").performClick();
        // The animated grid's adapter is filled asynchronously, so it is awaited before the grid
        // is indexed.
        GridView icq = a.emojiPanel.findViewWithTag("icq-animated-grid");
        await(icq::getAdapter);
        int wink = 0;
        while (!icq.getAdapter().getItem(wink).equals("wink")) wink++;
        // The smiley replaces a selection made backwards.
        a.compose.setText("абв");
        // A selection from 3 back to 0 covers the whole text backwards; the smiley must still
        // replace all of it, and the motion face is then added after it.
        a.compose.setSelection(3, 0);
        // getView builds the cell at the wink index found above, and clicking that cell inserts
        // the smiley.
        icq.getAdapter().getView(wink, null, icq).performClick();
        a.emojiPanel.findViewWithTag("motion-emoji-4").performClick();
        assertEquals("😉😎", a.compose.getText().toString());
        String id = send(a);
        await(() -> a.content.findViewWithTag(id));
        JSONObject sent = anna.message(id);
        // The chosen motion face is stored on the message as its number, here 4.
        assertEquals(4, sent.getInt("motion"));
        assertTrue(IcqText.valid(a, sent));
        Spanned shown = (Spanned) text(a.content.findViewWithTag(id), "😉😎").getText();
        // The rendered text must hold exactly one span of each kind: one for the smiley and one
        // for the moving face.
        assertEquals(1, shown.getSpans(0, shown.length(), IcqText.Span.class).length);
        assertEquals(1, shown.getSpans(0, shown.length(), MotionText.Face.class).length);
        a.emojiPanel.findViewWithTag("emoji-switch").performClick();
        assertNotNull(a.emojiPanel.findViewWithTag("retro-emoji-grid"));
        text(a.emojiPanel, "Стикеры").performClick();
        View stickers = sheet(a);
        // The sticker sheet counts as loaded once 15 images have drawables.
        await(() -> all(stickers, v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null).size() == 15);
        // A reply is opened first so the scene can be checked to go out as that reply.
        menu(a, id, "Ответить");
        text(a.emojiPanel, "Сценки").performClick();
        View scenes = sheet(a);
        // The scenes sheet counts as loaded once 10 StickerImageViews have drawables.
        await(() -> all(scenes, v -> v instanceof StickerImageView && ((ImageView) v).getDrawable() != null).size() == 10);
        // With the reply bar open, the scene goes as the reply and the bar closes.
        ((View) text(scenes, StoryScenes.NAMES[0]).getParent()).performClick();
        // Clicking the first scene's cell opens a preview, whose send button is found by its text
        // prefix.
        text(sheet(a), "Отправить · ").performClick();
        assertNull(a.root.findViewWithTag("reply-bar"));
        // MediaTest.named finds anna's stored message for the scene, and its reply field must
        // carry the id of the replied-to message.
        assertEquals(id, await(() -> MediaTest.named(anna, StoryScenes.NAMES[0])).getJSONObject("reply").getString("id"));
        // Each reference bitmap must load by its name.
        for (String name : new String[]{"attachments", "attachment-skin", "video", "video-clean"}) assertNotNull(ReferenceDesign.bitmap(name));
        // boris's keys as pinned before differ from those the server gives now.
        JSONObject real = new Api(context).publicProfile("boris", anna.token());
        // Pinning a random key first and then the real one leaves the real one pending, which is
        // the state the banner shows.
        anna.pin(Crypto.publicProfile(Crypto.newIdentity()).put("nick", "boris"));
        anna.pin(real);
        // Rendering again makes the screen pick up the changed key state.
        a.renderMessages();
        View banner = a.root.findViewWithTag("peer-key-banner");
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        // Confirming that the peer acknowledged the change clears the pending key, and the pinned
        // keys then match the server's, compared by fingerprint.
        text(sheet(a), "Собеседник подтвердил").performClick();
        await(() -> anna.pendingPeerKey("boris") == null);
        assertEquals(Crypto.fingerprint(real), Crypto.fingerprint(anna.peer("boris")));
    }
}
