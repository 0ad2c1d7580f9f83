package chat.oldy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import chat.oldy.stubs.ChatServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;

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

/**
 * Audio calls between @alice and @bob through the chat server stand-in and the WebRTC stand-in.
 * One process plays both phones in turn: phone() makes an account the current one (its vault, its
 * chat service loops, its LiveCall.current and ended call ids), and signals wait on the server until
 * their phone is on.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    final Context context = RuntimeEnvironment.getApplication();
    ChatServer server;
    ServiceController<ChatService> service;
    Vault alice, bob;
    /** What the process holds for each phone while the other one is on: its call and its ended call ids. */
    final Map<Vault, LiveCall.Session> calls = new HashMap<>();
    final Map<Vault, Set<String>> ended = new HashMap<>();

    @Before public void start() throws Exception {
        server = ChatServer.start().configure(Notices.prefs(context));
        alice = account("alice");
        bob = account("bob");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
    }

    @After public void stop() {
        if (service != null) service.destroy();
        ChatService.shared = null;
        LiveCall.current = null;
        LiveCall.ended.clear();
        server.stop();
        // A test that chose English leaves Russian behind, even when it fails.
        Notices.prefs(context).edit().putString("language", "ru").commit();
        I18n.init(context);
    }

    static Vault account(String nick) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject identity = Crypto.newIdentity();
        JSONObject me = new Api(context).call("/signup", Crypto.publicProfile(identity).put("handle", nick).put("name", nick), "");
        return Vault.create(context, nick, me.getString("token"), identity);
    }

    void phone(Vault v) {
        if (ChatService.shared != null) {
            calls.put(ChatService.shared, LiveCall.current);
            ended.put(ChatService.shared, new HashSet<>(LiveCall.ended));
        }
        LiveCall.current = calls.get(v);
        LiveCall.ended.clear();
        LiveCall.ended.addAll(ended.getOrDefault(v, new HashSet<>()));
        ChatService.shared = v;
        if (service == null) service = Robolectric.buildService(ChatService.class).create();
        service.startCommand(0, 1);
    }

    int pushes(String nick) {
        int count = 0;
        synchronized (server.pushes) { for (JSONObject push : server.pushes) if (push.optString("nick").equals(nick)) count++; }
        return count;
    }

    /** The call note of a vault's chat with peer, or null. */
    static String note(Vault v, String peer) {
        try {
            JSONArray messages = v.copy().getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject row = messages.getJSONObject(i);
                if (row.optString("peer").equals(peer) && Rtc.status.containsKey(row.optString("id"))) return row.getString("text");
            }
        } catch (Exception ignored) {}
        return null;
    }

    /** Alice calls Bob from the chat header; her call screen starts the call, whose offer waits for Bob. */
    LiveCall.Session dial() throws Exception {
        phone(alice);
        int before = pushes("bob");
        // The chat screen's header button; the screen itself is not needed, only its account.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).get();
        a.vault = alice;
        LiveCall.dial(a, "bob");
        Robolectric.buildActivity(CallActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        MainActivityTest.await(() -> pushes("bob") > before);
        return LiveCall.current;
    }

    /** Bob's phone takes the offer: it rings and tells Alice so. */
    LiveCall.Session ring() throws Exception {
        int before = pushes("alice");
        phone(bob);
        MainActivityTest.await(() -> LiveCall.current != null && pushes("alice") > before);
        assertNotNull(shadowOf(context.getSystemService(NotificationManager.class)).getNotification(410));
        return LiveCall.current;
    }

    /** The calling phone's call has ended and torn down, and its last signal reached the server. */
    void hungUp(String peer, int before) throws Exception {
        MainActivityTest.await(() -> LiveCall.current == null && pushes(peer) > before);
    }

    @Test public void audioCallRingsIsAnsweredMutedAndEndedWithCallNotes() throws Exception {
        LiveCall.Session outgoing = dial(), incoming = ring();
        assertTrue(incoming.incoming && !incoming.accepted);
        int answered = pushes("alice");
        // Bob, with English chosen, taps "Принять" in the notification: the call screen with "accept".
        Notices.prefs(context).edit().putString("language", "en").commit();
        I18n.init(context);
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, new Intent(context, CallActivity.class)
                .putExtra("sid", incoming.sid).putExtra("accept", true)).setup().get();
        MainActivityTest.await(() -> pushes("alice") > answered);
        phone(alice);
        MainActivityTest.await(() -> outgoing.connected && incoming.connected);
        // Its half-second refresh keeps the controls English.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals("Microphone on | Speaker: off | End call", screen.micButton.getText() + " | " + screen.speakerButton.getText() + " | " + screen.endButton.getText());
        assertEquals(I18n.t("На связи"), outgoing.state);
        Notices.prefs(context).edit().putString("language", "ru").commit();
        I18n.init(context);
        outgoing.mute();
        assertTrue(outgoing.muted);
        int ended = pushes("bob");
        outgoing.end(I18n.t("Звонок завершён"), true);
        hungUp("bob", ended);
        phone(bob);
        MainActivityTest.await(() -> note(bob, "alice") != null);
        assertTrue(incoming.ended);
        assertTrue(note(alice, "bob").startsWith("Исходящий звонок · 0:0"));
        assertTrue(note(bob, "alice").startsWith("Входящий звонок · 0:0"));
    }

    @Test public void declinedCallEndsAsDeclinedOnBothPhonesInEnglish() throws Exception {
        Notices.prefs(context).edit().putString("language", "en").commit();
        I18n.init(context);
        LiveCall.Session outgoing = dial();
        MainActivityTest.await(() -> outgoing.state.equals("Calling @bob…"));
        LiveCall.Session incoming = ring();
        phone(alice);
        MainActivityTest.await(() -> outgoing.state.equals("Ringing at @bob…"));
        phone(bob);
        int before = pushes("alice");
        new CallActionReceiver().onReceive(context, new Intent("oldi.decline." + incoming.sid).putExtra("sid", incoming.sid));
        assertEquals("Call declined", incoming.state);
        hungUp("alice", before);
        phone(alice);
        MainActivityTest.await(() -> note(alice, "bob") != null);
        assertEquals("The other person declined the call", outgoing.state);
        assertEquals("Call declined", note(bob, "alice"));
    }

    @Test public void callToAPhoneThatIsOffEndsUnansweredInEnglish() throws Exception {
        Notices.prefs(context).edit().putString("language", "en").commit();
        I18n.init(context);
        phone(alice);
        Notification notice = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Receiving messages and calls", notice.extras.getString(Notification.EXTRA_TEXT));
        // Bob's phone never takes the offer, and Alice's 60 seconds without an answer pass.
        LiveCall.Session outgoing = dial();
        ScheduledThreadPoolExecutor timer = (ScheduledThreadPoolExecutor) outgoing.timer;
        for (Runnable due : new ArrayList<>(timer.getQueue())) due.run();
        MainActivityTest.await(() -> note(alice, "bob") != null);
        assertEquals("No answer", outgoing.state);
        assertEquals("No answer", note(alice, "bob"));
    }

    @Test public void unansweredCallEndsAsMissedOnBothPhones() throws Exception {
        LiveCall.Session outgoing = dial(), incoming = ring();
        int before = pushes("alice");
        // The 45 seconds of ringing pass (the inbox thread schedules them just after the ring goes out).
        ScheduledThreadPoolExecutor timer = (ScheduledThreadPoolExecutor) incoming.timer;
        MainActivityTest.await(() -> !timer.getQueue().isEmpty());
        for (Runnable due : new ArrayList<>(timer.getQueue())) due.run();
        assertEquals("Пропущенный звонок", incoming.state);
        hungUp("alice", before);
        phone(alice);
        MainActivityTest.await(() -> note(alice, "bob") != null);
        assertEquals("Пропущенный звонок", outgoing.state);
        assertEquals("Пропущенный звонок", note(bob, "alice"));
    }
}
