/*
 * Checks Crypto and the attachment cipher with round trips: a message envelope, a locally sealed
 * blob and a record-encrypted attachment read back through EncryptedMediaSource. Each round trip
 * is followed by altered input or a wrong key that must be refused.
 */
package chat.oldy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import androidx.media3.datasource.DataSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The envelope, device sealing and attachment records, each with its refusal path. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CryptoTest {
    /**
     * The form in which the decrypting side holds a peer: the identity's public profile tagged
     * with a nick.
     */
    static JSONObject profile(String nick, JSONObject identity) throws Exception {
        return Crypto.publicProfile(identity).put("nick", nick);
    }

    /**
     * Passes only if the call throws an Exception; fail() raises an AssertionError, which is an
     * Error, so the catch does not swallow it.
     */
    static void refused(Callable<?> action) {
        try { action.call(); fail("accepted"); } catch (Exception expected) {}
    }

    @Test public void envelopeOpensOnlyForPeerAndOnlyUntampered() throws Exception {
        JSONObject alice = Crypto.newIdentity(), bob = Crypto.newIdentity(), eve = Crypto.newIdentity();
        // Sender, recipient, text, message id and time go into the envelope, which alice's
        // identity signs for bob's profile.
        JSONObject wire = Crypto.encrypt("alice", "bob", "привет", "m1", 1000L, alice, profile("bob", bob));
        assertEquals("привет", Crypto.decrypt(wire, bob, profile("alice", alice)));
        // eve is not the recipient, so her identity must not open the envelope.
        refused(() -> Crypto.decrypt(wire, eve, profile("alice", alice)));
        // Changed routing or ciphertext breaks the signature; a signature by another key is refused.
        refused(() -> Crypto.decrypt(new JSONObject(wire.toString()).put("time", 1001L), bob, profile("alice", alice)));
        String ct = wire.getString("ciphertext");
        // The first character is swapped between A and B, so the ciphertext always differs in
        // exactly one character.
        refused(() -> Crypto.decrypt(new JSONObject(wire.toString()).put("ciphertext",
                (ct.charAt(0) == 'A' ? "B" : "A") + ct.substring(1)), bob, profile("alice", alice)));
        JSONObject forged = Crypto.encrypt("alice", "bob", "привет", "m1", 1000L, eve, profile("bob", bob));
        refused(() -> Crypto.decrypt(forged, bob, profile("alice", alice)));
        // A content key taken from the envelope opens it, as group history shares it.
        assertEquals("привет", Crypto.openHistory(wire, Crypto.historyKey(wire, bob, profile("alice", alice)),
                profile("alice", alice)));
    }

    @Test public void localSealRoundTripsAndRefusesTampering() throws Exception {
        // A round trip on the device's own seal, with no peer profile involved.
        byte[] sealed = Crypto.sealLocal(Crypto.bytes("{\"a\":1}"));
        assertEquals("{\"a\":1}", new String(Crypto.openLocal(sealed), "UTF-8"));
        // Flipping the lowest bit of the last byte must make opening fail.
        sealed[sealed.length - 1] ^= 1;
        refused(() -> Crypto.openLocal(sealed));
    }

    @Test public void attachmentRecordsStreamBackAndRefuseTamperedRecord() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        byte[] plain = new byte[100000], key = Crypto.random(32), iv = Crypto.random(8);
        // Multiplying by 31 gives bytes that change from one position to the next, so data placed
        // at the wrong offset would not match.
        for (int i = 0; i < plain.length; i++) plain[i] = (byte) (i * 31);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AttachmentCipher.encrypt(new ByteArrayInputStream(plain), out, plain.length, key, iv);
        byte[] blob = out.toByteArray();
        // The blob's length must equal what encryptedSize predicts for 100000 plain bytes.
        assertEquals(AttachmentCipher.encryptedSize(plain.length), blob.length);
        JSONObject message = new JSONObject().put("id", "m1").put("blob_format", "aes-gcm-records-v1")
                .put("cloud_blob", "0123456789abcdef0123456789abcdef0123").put("size", plain.length)
                .put("blob_key", Crypto.b64(key)).put("blob_iv", Crypto.b64(iv));
        // first and last are inclusive offsets, hence last + 1; this reader ignores size.
        EncryptedMediaSource.RangeReader reader = (first, last, size) ->
                new ByteArrayInputStream(Arrays.copyOfRange(blob, (int) first, (int) last + 1));
        assertArrayEquals(plain, read(new EncryptedMediaSource(c, Vault.guest(c), message, reader).stream()));
        // A range from the middle of the third record reads only the records that cover it.
        EncryptedMediaSource source = new EncryptedMediaSource(c, Vault.guest(c), message, reader);
        source.open(new DataSpec.Builder().setUri(Uri.parse("oldicloud:m1")).setPosition(70000).setLength(100).build());
        byte[] part = new byte[100];
        // read may return fewer bytes than asked, so the loop runs until all 100 are filled.
        for (int n = 0; n < 100; ) n += source.read(part, n, 100 - n);
        assertArrayEquals(Arrays.copyOfRange(plain, 70000, 70100), part);
        // A single flipped bit in the stored blob must make the full read fail.
        blob[32788 + 40] ^= 1;
        refused(() -> read(new EncryptedMediaSource(c, Vault.guest(c), message, reader).stream()));
    }

    /**
     * Drains the stream in 5000-byte chunks, closes it and returns every byte read.
     */
    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[5000];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }
}
