/*
 * Tests two vaults exchanging envelopes inside one Robolectric process. pair() creates two
 * accounts and pins each one's public profile at the other. send() turns a queued row into an
 * encrypted envelope, and receive() decrypts it and stores it while holding the receiving vault's
 * monitor. The tests cover a delivery repeated twice, a replaced peer key that stays held until it
 * is accepted, and a saved vault that reopens from disk but fails to open after device.key is
 * overwritten.
 */
package chat.oldy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Two accounts' vaults exchanging envelopes, trust on first use, and the sealed file. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VaultTest {
    final Context context = RuntimeEnvironment.getApplication();

    static JSONObject profile(String nick, JSONObject identity) throws Exception {
        // The public part of an identity with the nick added: the peer profile that pin() and
        // encrypt take.
        return Crypto.publicProfile(identity).put("nick", nick);
    }

    /** What the sender does with a queued row: Payload.wire of outbox_payload, then Crypto.encrypt. */
    static JSONObject send(Vault from, String to, String id) throws Exception {
        JSONObject row = from.message(id);
        // The envelope carries the row's own id and stored time, so the receiver stores the
        // message under the sender's id, and bob.message(id) below finds it.
        return Crypto.encrypt(from.nick(), to, Payload.wire(row.getJSONObject("outbox_payload")), id,
                row.getLong("time"), from.identity(), from.peer(to));
    }

    /** What PushDelivery does with a fetched envelope, under the vault lock. */
    static void receive(Vault to, JSONObject wire, JSONObject sender) throws Exception {
        // The sender profile passed in decides which key the envelope is checked against; with a
        // pending, unaccepted profile this call throws PeerKeyChange.Changed.
        synchronized (to) { to.receiveDecoded(wire, sender, Payload.parse(Crypto.decrypt(wire, to.identity(), sender))); }
    }

    Vault[] pair() throws Exception {
        Vault alice = Vault.create(context, "alice", "ta", Crypto.newIdentity());
        Vault bob = Vault.create(context, "bob", "tb", Crypto.newIdentity());
        // These first pins are what later send() calls read back through peer(to).
        alice.pin(profile("bob", bob.identity()));
        bob.pin(profile("alice", alice.identity()));
        return new Vault[]{alice, bob};
    }

    @Test public void queuedMessageAndPinReachTheOtherAccountOnce() throws Exception {
        Vault[] both = pair();
        Vault alice = both[0], bob = both[1];
        String id = alice.queueLocal("bob", new JSONObject().put("kind", "text").put("text", "Привет, Боб"), null);
        JSONObject wire = send(alice, "bob", id);
        receive(bob, wire, bob.peer("alice"));
        // The same envelope is delivered a second time; the assertions below expect one
        // conversation row and one unread, not two.
        receive(bob, wire, bob.peer("alice"));
        JSONObject got = bob.message(id);
        assertEquals("Привет, Боб", got.getString("text"));
        assertEquals("alice", got.getString("peer"));
        assertFalse(got.optBoolean("out"));
        assertEquals(1, bob.view().conversation("alice").length());
        assertEquals(1, (int) bob.view().unread.get("alice"));
        // A pin for both sides travels as a control row and pins the same message at the peer.
        String pin = alice.queueLocal("bob", new JSONObject().put("kind", "control").put("op", "pin").put("mid", id), null);
        // The pin takes effect at the sender as soon as it is queued, before anything is
        // delivered.
        assertEquals(id, alice.pinned("bob"));
        receive(bob, send(alice, "bob", pin), bob.peer("alice"));
        assertEquals(id, bob.pinned("alice"));
    }

    @Test public void changedPeerKeyIsHeldUntilAccepted() throws Exception {
        Vault[] both = pair();
        Vault alice = both[0], bob = both[1];
        String before = Crypto.fingerprint(bob.peer("alice"));
        // A new identity under the old nick.
        JSONObject restored = Crypto.newIdentity(), fresh = profile("alice", restored);
        // Pinning a different key for a nick that already has one only records a pending change;
        // peer("alice") keeps the old fingerprint.
        bob.pin(fresh);
        PeerKeyChange.Changed changed = bob.pendingPeerKey("alice");
        assertNotNull(changed);
        assertEquals(before, Crypto.fingerprint(bob.peer("alice")));
        JSONObject wire = Crypto.encrypt("alice", "bob", Payload.wire(new JSONObject().put("kind", "text").put("text", "это я")),
                "m-new", 5000L, restored, profile("bob", bob.identity()));
        // The exception must come before storing, which has() confirms on the next line.
        try { receive(bob, wire, fresh); fail("accepted before confirmation"); } catch (PeerKeyChange.Changed expected) {}
        assertFalse(bob.has("m-new"));
        // Once the change is accepted nothing is pending, and peer("alice") is the profile the
        // second delivery is checked against.
        bob.acceptPeerKeys(fresh, changed.previous);
        assertNull(bob.pendingPeerKey("alice"));
        receive(bob, wire, bob.peer("alice"));
        assertEquals("это я", bob.message("m-new").getString("text"));
    }

    @Test public void savedVaultReopensAndRefusesAnotherDeviceKey() throws Exception {
        Vault carol = Vault.create(context, "carol", "tc", Crypto.newIdentity());
        String id = carol.queueLocal("dave", new JSONObject().put("kind", "text").put("text", "черновик"), null);
        // Reopens from the saved file using the context alone.
        Vault again = new Vault(context);
        assertEquals("carol", again.nick());
        assertEquals("черновик", again.message(id).getString("text"));
        assertEquals(Crypto.fingerprint(carol.identity()), Crypto.fingerprint(again.identity()));
        // Replaces the device key with 32 random bytes, so opening the sealed file must throw; any
        // exception counts.
        Files.write(new File(context.getFilesDir(), "device.key").toPath(), Crypto.random(32));
        try { new Vault(context); fail("opened with another key"); } catch (Exception expected) {}
    }
}
