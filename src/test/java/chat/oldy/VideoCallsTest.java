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
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import chat.oldy.stubs.ChatServer;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;

/**
 * Video calls between accounts of one chat server stand-in, through the WebRTC stand-in. One process
 * plays every phone in turn (as CallsTest does): phone() makes an account the current one with its
 * own ConferenceCall.current and ended ids, and until() turns the phones on in turn, each until the
 * server holds nothing more for it, so that every signal reaches its phone.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCallsTest {
    final Context context = RuntimeEnvironment.getApplication();
    ChatServer server;
    /**
     * Built once on the first phone() call and reused, then destroyed in stop().
     */
    ServiceController<ChatService> service;
    Vault alice, bob, carol;
    /**
     * The last session seen for each phone, saved when the phone is switched off; an entry may be
     * a closed session.
     */
    final Map<Vault, ConferenceCall.Session> calls = new HashMap<>();
    /**
     * Each phone's own copy of ConferenceCall.ended, restored when that phone is turned on again.
     */
    final Map<Vault, Set<String>> ended = new HashMap<>();

    @Before public void start() throws Exception {
        server = ChatServer.start().configure(Notices.prefs(context));
        alice = CallsTest.account("alice");
        bob = CallsTest.account("bob");
        carol = CallsTest.account("carol");
        // Both permissions are needed for a video call; the microphone feature is declared as
        // well.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        // A single front-facing camera with id "0" for the call's video.
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", front);
    }

    @After public void stop() {
        // Saves the current phone's session into calls first, so its executors are shut down in
        // the loop below too.
        if (ChatService.shared != null) call(ChatService.shared);
        // Stops each session's timer and io executors so their threads do not outlive the test.
        for (ConferenceCall.Session call : calls.values()) if (call != null) { call.timer.shutdownNow(); call.io.shutdownNow(); }
        if (service != null) service.destroy();
        ChatService.shared = null;
        ConferenceCall.current = null;
        // These statics are shared by every test in the process and must start empty in the next
        // one.
        ConferenceCall.ended.clear();
        server.stop();
    }

    void phone(Vault v) {
        if (ChatService.shared != null) {
            // Runs before ChatService.shared is replaced, because the outgoing phone is still the
            // key here.
            if (ConferenceCall.current != null) calls.put(ChatService.shared, ConferenceCall.current);
            ended.put(ChatService.shared, new HashSet<>(ConferenceCall.ended));
        }
        ConferenceCall.Session call = calls.get(v);
        // A closed session is not made current again, so an ended call does not look active on its
        // phone.
        ConferenceCall.current = call == null || call.closed ? null : call;
        ConferenceCall.ended.clear();
        // A fresh copy, so later changes on this phone do not alter the saved set of another
        // phone.
        ConferenceCall.ended.addAll(ended.getOrDefault(v, new HashSet<>()));
        ChatService.shared = v;
        if (service == null) service = Robolectric.buildService(ChatService.class).create();
        // Each switch runs a start command for the vault that was just made shared.
        service.startCommand(0, 1);
    }

    /** The session of a phone, whether it is on or not. */
    ConferenceCall.Session call(Vault v) {
        // For the phone that is on, ConferenceCall.current is newer than the map, so it is saved
        // first. For any other phone this returns the last saved session, or null.
        if (v == ChatService.shared && ConferenceCall.current != null) calls.put(v, ConferenceCall.current);
        return calls.get(v);
    }

    /** The phone took every signal the server holds for it, and nothing was sent for 400 ms. */
    void settle(Vault v) throws Exception {
        // Returns once two polls 400 ms apart see the same push count and the phone's inbox is
        // empty. With counts 3, 5 and 5 it returns on the third poll. After 15 s it gives up
        // without failing.
        int last = -1;
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(400)) {
            ShadowLooper.idleMainLooper();
            int sent = server.pushes.size();
            // wait=0 asks the inbox without blocking; any item left means the phone has not taken
            // everything yet.
            if (sent == last && new Api(context).call("/inbox?after=0&wait=0", null, v.token()).getJSONArray("items").length() == 0) return;
            last = sent;
        }
    }

    void until(BooleanSupplier done, Vault... phones) throws Exception {
        // Up to ten rounds, each turning on every listed phone in the given order and testing done
        // after each phone; the error is thrown only after all rounds fail.
        for (int round = 0; round < 10; round++) for (Vault v : phones) {
            phone(v);
            settle(v);
            if (done.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }

    boolean ringing(Vault v) {
        ConferenceCall.Session call = call(v);
        // Ringing counts only for an incoming session that is in the incoming video call state and
        // has reported the ring.
        return call != null && call.incoming && call.state.equals("Входящий видеозвонок") && call.ringingReported;
    }

    /** Every member's session is connected with every other member. */
    boolean connected(Vault... members) {
        for (Vault v : members) for (Vault peer : members)
            if (v != peer && (call(v) == null || !"На связи".equals(call(v).states.get(peer.nick())))) return false;
        return true;
    }

    /** Alice calls Bob with the video button of the chat header; her call screen starts the call. */
    ConferenceCall.Session dial() throws Exception {
        phone(alice);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.openChat("bob");
        a.root.findViewWithTag("chat-video-call").performClick();
        // The chat header starts VideoCallActivity through an intent; building it from that intent
        // creates the session that becomes ConferenceCall.current.
        Robolectric.buildActivity(VideoCallActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        // Kept here, before later phone() calls replace ConferenceCall.current.
        ConferenceCall.Session outgoing = ConferenceCall.current;
        until(() -> outgoing.ready, alice);
        // Bob only rings after Alice's session is ready; notification 420 is checked next.
        until(() -> ringing(bob), bob);
        assertNotNull(shadowOf(context.getSystemService(NotificationManager.class)).getNotification(420));
        return outgoing;
    }

    @Test public void directVideoCallRingsIsAnsweredMutedAndEnded() throws Exception {
        // Bob is still the current phone after dial(), so call(bob) returns his ringing session.
        ConferenceCall.Session outgoing = dial(), incoming = call(bob);
        // Bob's open app shows the ring as a banner; he accepts there.
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the banner for the ring appear before its accept button is looked up.
        ShadowLooper.idleMainLooper();
        b.findViewById(android.R.id.content).findViewWithTag("incoming-video-accept").performClick();
        Intent answer = shadowOf(b).getNextStartedActivity();
        assertTrue(answer.getBooleanExtra("accept", false));
        VideoCallActivity screen = Robolectric.buildActivity(VideoCallActivity.class, answer).setup().get();
        // Bob, who answers, is turned on before Alice in each round.
        until(() -> connected(alice, bob), bob, alice);
        assertTrue(outgoing.sendVideo && incoming.sendVideo && !outgoing.cameraOff);
        // until() may have left Alice's phone on; Bob has to be current before his screen's button
        // is used.
        phone(bob);
        screen.microphone.performClick();
        assertTrue(incoming.muted);
        assertEquals("Микрофон выкл.", screen.microphone.getText().toString());
        // Bob hangs up; Alice's two-person call ends with him.
        screen.endButton.performClick();
        // closed is set first in end(); the call note is its last step.
        until(() -> incoming.closed && outgoing.closed && CallsTest.note(alice, "bob") != null, bob, alice);
        // The two ends show different texts: Bob's screen names the video call, Alice's does not.
        assertEquals("Видеозвонок завершён", incoming.state);
        assertEquals("Звонок завершён", outgoing.state);
        // Each phone notes the call in its chat with the other.
        assertTrue(CallsTest.note(alice, "bob").startsWith("Исходящий видеозвонок · 0:0"));
        assertTrue(CallsTest.note(bob, "alice").startsWith("Входящий видеозвонок · 0:0"));
    }

    @Test public void deletingTheAccountEndsItsVideoCall() throws Exception {
        ConferenceCall.Session outgoing = dial();
        // Alice deletes her account while her video call rings at Bob's.
        phone(alice);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The confirmation dialog asks for the account nick to be typed before its positive button
        // deletes the account.
        LegalCenter.deleteAccount(a);
        android.app.AlertDialog confirm = SettingsTest.dialog();
        SettingsTest.first(confirm.getWindow().getDecorView(), android.widget.EditText.class).setText("alice");
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        MainActivityTest.await(() -> a.screen.equals("auth"));
        // Alice's session closed while Bob's phone was still ringing, with no phone switch in
        // between.
        assertTrue(outgoing.closed);
    }

    @Test public void groupCallOfThreeConnectsEveryPair() throws Exception {
        for (String peer : new String[]{"bob", "carol"}) {
            // Bob's and Carol's public profiles come from the server; with a queued text each,
            // they show up as candidates on the video page.
            alice.pin(new Api(context).publicProfile(peer, alice.token()));
            alice.queueLocal(peer, new JSONObject().put("kind", "text").put("text", "Привет"), null);
        }
        phone(alice);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.root.findViewWithTag("navigation-video").performClick();
        for (String peer : new String[]{"bob", "carol"}) {
            a.root.findViewWithTag("video-candidate-" + peer).performClick();
            // Each pick is given 200 ms on the main looper before the next one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        a.root.findViewWithTag("video-start-call").performClick();
        Robolectric.buildActivity(VideoCallActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        ConferenceCall.Session host = ConferenceCall.current;
        // The invited set contains the host as well as both callees.
        assertEquals(Set.of("alice", "bob", "carol"), host.invited);
        until(() -> host.ready, alice);
        for (Vault v : new Vault[]{bob, carol}) {
            until(() -> ringing(v), v);
            Robolectric.buildActivity(VideoCallActivity.class, new Intent(context, VideoCallActivity.class)
                    .putExtra("cid", host.id).putExtra("accept", true)).setup();
            until(() -> call(v).ready, v);
        }
        // All three phones take turns until the six directional checks pass.
        until(() -> connected(alice, bob, carol), alice, bob, carol);
        // The host ends the call for everyone.
        phone(alice);
        // The host ends the call with true as the second argument; Carol then shows the plain
        // ended text, not the one the host passed.
        host.end("Видеозвонок завершён", true);
        until(() -> call(bob).closed && call(carol).closed, alice, bob, carol);
        assertEquals("Звонок завершён", call(carol).state);
    }

    @Test public void declinedAndMissedVideoCallsEndOnBothPhones() throws Exception {
        ConferenceCall.Session declined = dial();
        String id = declined.id;
        // Bob is still current after dial(), so the decline through the receiver changes his
        // session state at once, before any phone switch.
        new CallActionReceiver().onReceive(context, new Intent("oldi.decline." + id).putExtra("cid", id));
        assertEquals("Видеозвонок отклонён", call(bob).state);
        // Bob goes first, so his decline reaches the server before Alice polls for it.
        until(() -> declined.closed && CallsTest.note(alice, "bob") != null, bob, alice);
        assertEquals("Собеседник отклонил звонок", declined.state);
        assertEquals("Собеседник отклонил звонок", CallsTest.note(alice, "bob"));
        assertEquals("Видеозвонок отклонён", CallsTest.note(bob, "alice"));

        // A second call rings while Bob's phone is restarted: the notification brings the ring back,
        // and its window passes unanswered.
        ConferenceCall.Session caller = dial();
        ConferenceCall.Session dead = call(bob);
        // The intent stored in notification 420 is what a tap would open after the restart.
        Intent tap = shadowOf(shadowOf(context.getSystemService(NotificationManager.class)).getNotification(420).contentIntent).getSavedIntent();
        dead.timer.shutdownNow();
        dead.io.shutdownNow();
        // Stopping the executors and clearing current leaves no live session, so the activity has
        // to rebuild the ring from PendingIncoming.
        ConferenceCall.current = null;
        JSONObject pending = PendingIncoming.read(context);
        // The saved ring now expires in 2 s, so its window runs out while Bob's restored call
        // waits unanswered.
        PendingIncoming.write(context, pending.put("expires", System.currentTimeMillis() + 2_000));
        Robolectric.buildActivity(VideoCallActivity.class, tap).setup();
        ConferenceCall.Session restored = ConferenceCall.current;
        // A new session object for the same call id as Alice's.
        assertTrue(restored != dead && restored.id.equals(caller.id));
        until(() -> restored.closed, bob);
        until(() -> caller.closed, alice);
        assertEquals("Пропущенный видеозвонок", restored.state);
        assertEquals("Пропущенный звонок", caller.state);
    }
}
