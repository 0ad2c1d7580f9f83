/*
 * Runs message delivery through ChatService against a local ChatServer: accounts sign up over Api,
 * the vault under test becomes ChatService.shared, and the service's passes move its queue. Tests
 * check queued rows by their status, the pushes the server records, the messages stored at the
 * recipient, and the notifications and started services that Robolectric shadows. The push path, a
 * server outage, boot, and a later group member each get a test, as do the failed and held states
 * of a queued message.
 */
package chat.oldy;

import static chat.oldy.ChatScreenTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import chat.oldy.stubs.ChatServer;

import com.google.firebase.messaging.RemoteMessage;

import java.net.InetAddress;
import java.net.ServerSocket;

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
import org.robolectric.annotation.Config;

/** Messages through ChatService, the push path and the boot receiver, against the chat server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeliveryTest {
    final Context context = RuntimeEnvironment.getApplication();
    ChatServer server;
    ServiceController<ChatService> service;

    /**
     * configure points the app prefs at the server, and the outage test calls it again to restore
     * that address.
     */
    @Before public void start() throws Exception { server = ChatServer.start().configure(Notices.prefs(context)); }

    @After public void stop() {
        if (service != null) service.destroy();
        ChatService.shared = null;
        server.stop();
    }

    /** Signs up on the server; the vault is made later by account(). */
    static JSONObject signup(String nick) throws Exception {
        JSONObject identity = Crypto.newIdentity();
        // The identity is attached to the server's reply so that account() can build the vault
        // later from one object.
        return new Api(RuntimeEnvironment.getApplication()).call("/signup", Crypto.publicProfile(identity).put("handle", nick).put("name", nick), "")
                .put("identity", identity);
    }

    /** Makes the account's vault the selected and shared one, as sign-in does. */
    static Vault account(String nick, JSONObject signup) throws Exception {
        // The assignment's value is returned, so shared and the result are the same vault.
        return ChatService.shared = Vault.create(RuntimeEnvironment.getApplication(), nick, signup.getString("token"), signup.getJSONObject("identity"));
    }

    Vault startedFor(String nick, JSONObject signup) throws Exception {
        Vault vault = account(nick, signup);
        // The service is created and started as the system would start it, and the controller is
        // kept so stop() can destroy it.
        service = Robolectric.buildService(ChatService.class).create().startCommand(0, 1);
        return vault;
    }

    static JSONObject text(String text) throws Exception { return new JSONObject().put("kind", "text").put("text", text); }

    /**
     * A queued row carries a status until it has left, so sent means the field is gone.
     */
    static boolean sent(Vault vault, String id) throws Exception { return !vault.message(id).has("status"); }

    @Test public void messageReachesAnAccountThatIsNotLookingThroughItsPush() throws Exception {
        JSONObject bob = signup("bob");
        Vault alice = startedFor("alice", signup("alice"));
        // The service is already running, so the queued text leaves on its own.
        String id = alice.queuePayload("bob", text("Привет"), null);
        await(() -> sent(alice, id));
        // Destroying alice's service and clearing the field leaves nothing running for bob's side
        // and keeps stop() from destroying it twice.
        service.destroy();
        service = null;
        // Bob's phone: no service running, the push provider hands over the event id.
        Vault own = account("bob", bob);
        // The newest recorded push is the one alice's send caused, addressed to bob and carrying
        // the event to fetch.
        JSONObject push = server.pushes.get(server.pushes.size() - 1);
        assertEquals("bob", push.getString("nick"));
        Bundle data = new Bundle();
        data.putString("oldi_event", push.getString("event"));
        data.putString("google.delivered_priority", "high");
        // The push service is created directly and handed the data as the provider would deliver
        // it.
        Robolectric.buildService(OldiFirebaseService.class).create().get().onMessageReceived(new RemoteMessage(data));
        await(() -> own.message(id) != null);
        assertEquals("Привет", own.message(id).getString("text"));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The notification is tagged by chat and keyed by the sender's hashCode.
        await(() -> shadowOf(manager).getNotification("message:bob", "alice".hashCode()) != null);
    }

    @Test public void messageSentWhileTheServerIsDownLeavesWhenItIsBack() throws Exception {
        signup("bob");
        Vault alice = startedFor("alice", signup("alice"));
        int closed;
        // Port 0 binds a free port, and closing it at once leaves nothing listening there.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { closed = socket.getLocalPort(); }
        // commit writes the unreachable address synchronously, before the message is queued.
        Notices.prefs(context).edit().putString("api_url", "https://127.0.0.1:" + closed).commit();
        String id = alice.queuePayload("bob", text("Ты тут?"), null);
        // At least one send attempt fails, yet the row stays pending rather than failed.
        await(() -> alice.message(id).optInt("send_attempts") > 0);
        assertEquals("pending", alice.message(id).getString("status"));
        // Restoring the server address lets a later retry succeed without queuing the message
        // again.
        server.configure(Notices.prefs(context));
        await(() -> sent(alice, id));
        assertEquals("bob", server.pushes.get(server.pushes.size() - 1).getString("nick"));
    }

    @Test public void bootRestartsDelivery() throws Exception {
        signup("bob");
        Vault alice = account("alice", signup("alice"));
        // Queued while nothing delivers, e.g. before the phone was switched off.
        String id = alice.queueLocal("bob", text("После перезагрузки"), null);
        // The broadcast must start ChatService with the boot action recorded as restore_source.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        assertEquals(ChatService.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_BOOT_COMPLETED, started.getStringExtra("restore_source"));
        // Robolectric records the start without running it, so the service is built from that same
        // intent.
        service = Robolectric.buildService(ChatService.class, started).create().startCommand(0, 1);
        await(() -> sent(alice, id));
        // Starting delivery records a positive started_at in the call_delivery_status prefs.
        assertTrue(context.getSharedPreferences("call_delivery_status", 0).getLong("started_at", 0) > 0);
    }

    @Test public void aMemberAddedToAGroupLaterGetsTheOthersNextMessages() throws Exception {
        JSONObject alice = signup("alice"), member = signup("bob"), carol = signup("carol");
        // alice owns the room, and at creation bob is its only other member.
        String room = new Api(context).call("/room/create", new JSONObject().put("kind", "group").put("title", "Клуб")
                .put("members", new JSONArray().put("bob")), alice.getString("token")).getString("id");
        // Bob's phone stores the room with its first message; carol is added after that.
        Vault bob = startedFor("bob", member);
        String first = bob.queuePayload("room:" + room, text("Привет всем"), null);
        await(() -> sent(bob, first));
        // carol joins between bob's two messages.
        new Api(context).call("/room/members", new JSONObject().put("id", room).put("add", new JSONArray().put("carol")), alice.getString("token"));
        String next = bob.queuePayload("room:" + room, text("Кэрол, привет"), null);
        await(() -> sent(bob, next));
        // bob's service is stopped before carol's starts; startedFor replaces the field, so stop()
        // destroys carol's.
        service.destroy();
        Vault own = startedFor("carol", carol);
        // carol must receive the message sent after she joined; the earlier one is not checked.
        await(() -> own.message(next) != null);
    }

    @Test public void goneRecipientFailsAndChangedKeysHold() throws Exception {
        signup("bob");
        Vault alice = startedFor("alice", signup("alice"));
        // Bob's keys as pinned earlier differ from those the server now gives.
        alice.pin(Crypto.publicProfile(Crypto.newIdentity()).put("nick", "bob"));
        // nobody never signed up, so its send fails, while the message to bob is held because his
        // keys changed.
        String gone = alice.queuePayload("nobody", text("Эй"), null), held = alice.queuePayload("bob", text("Ключи?"), null);
        await(() -> alice.message(gone).optString("status").equals("failed") && alice.message(held).optString("status").equals("held"));
        // A failed row also keeps an error field.
        assertTrue(alice.message(gone).has("error"));
    }
}
