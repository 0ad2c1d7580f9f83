package chat.oldy;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Encoding helpers, device-local sealing and the end-to-end envelope. Every key is EC P-256: an
 * envelope carries a random AES-256-GCM content key, wrapped for the recipient through ECDH with a
 * fresh ephemeral key and HKDF-SHA256, and is signed with the sender's ECDSA key.
 */
final class Crypto {
    private static final SecureRandom RANDOM = new SecureRandom();

    static String b64(byte[] data) { return Base64.getEncoder().encodeToString(data); }

    static byte[] un64(String s) throws Exception { return Base64.getDecoder().decode(s); }

    static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    static String hex(byte[] data) {
        StringBuilder out = new StringBuilder(data.length * 2);
        for (byte b : data) out.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return out.toString();
    }

    static byte[] random(int n) throws Exception {
        byte[] out = new byte[n];
        RANDOM.nextBytes(out);
        return out;
    }

    /**
     * A new identity for sign-up: private keys "sig" (ECDSA) and "dh" (ECDH) plus their public
     * halves "sign_key" and "enc_key", all Base64 of the PKCS#8 and X.509 encodings.
     */
    static JSONObject newIdentity() throws Exception {
        KeyPair sign = pair(), agree = pair();
        return new JSONObject().put("sig", b64(sign.getPrivate().getEncoded()))
                .put("dh", b64(agree.getPrivate().getEncoded()))
                .put("sign_key", b64(sign.getPublic().getEncoded()))
                .put("enc_key", b64(agree.getPublic().getEncoded()));
    }

    /** The part of an identity that is published with the profile; protocol 5 has expiry controls. */
    static JSONObject publicProfile(JSONObject identity) throws Exception {
        return new JSONObject().put("sign_key", identity.getString("sign_key"))
                .put("enc_key", identity.getString("enc_key")).put("protocol", 5);
    }

    /** Groups of four hex digits over a SHA-256 of both public keys, for comparison by people. */
    static String fingerprint(JSONObject profileOrIdentity) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(fields(
                profileOrIdentity.getString("sign_key"), profileOrIdentity.getString("enc_key")));
        String text = hex(Arrays.copyOf(digest, 16)).toUpperCase(java.util.Locale.ROOT);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i += 4) out.append(i == 0 ? "" : " ").append(text, i, i + 4);
        return out.toString();
    }

    /**
     * Seals text from one nick to another. The routing fields stay readable; room, thread and
     * action may be added by the caller afterwards and are not signed.
     */
    static JSONObject encrypt(String from, String to, String text, String id, long time,
                              JSONObject identity, JSONObject peer) throws Exception {
        byte[] key = random(32), wrapKey = null;
        try {
            JSONObject wire = new JSONObject().put("v", 2).put("id", id).put("from", from)
                    .put("to", to).put("time", time);
            byte[] route = route(wire);
            KeyPair ephemeral = pair();
            byte[] epk = ephemeral.getPublic().getEncoded();
            wrapKey = wrapKey(ephemeral.getPrivate(), publicKey(peer.getString("enc_key")), epk);
            byte[] wrapNonce = random(12), nonce = random(12);
            byte[] wrapped = gcm(Cipher.ENCRYPT_MODE, wrapKey, wrapNonce, route, key);
            byte[] sealed = gcm(Cipher.ENCRYPT_MODE, key, nonce, route, bytes(text));
            wire.put("epk", b64(epk)).put("wrapped", b64(concat(wrapNonce, wrapped)))
                    .put("nonce", b64(nonce)).put("ciphertext", b64(sealed));
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(KeyFactory.getInstance("EC").generatePrivate(
                    new PKCS8EncodedKeySpec(un64(identity.getString("sig")))));
            signer.update(signed(wire));
            return wire.put("signature", b64(signer.sign()));
        } finally {
            Arrays.fill(key, (byte) 0);
            if (wrapKey != null) Arrays.fill(wrapKey, (byte) 0);
        }
    }

    /** Verifies the sender's signature, unwraps the content key with own identity and opens the text. */
    static String decrypt(JSONObject wire, JSONObject identity, JSONObject sender) throws Exception {
        byte[] key = historyKey(wire, identity, sender);
        try { return open(wire, key); } finally { Arrays.fill(key, (byte) 0); }
    }

    /** The content key of a verified envelope addressed to this identity. */
    static byte[] historyKey(JSONObject original, JSONObject identity, JSONObject sender) throws Exception {
        verify(original, sender);
        byte[] epk = un64(original.getString("epk")), wrapped = un64(original.getString("wrapped"));
        if (wrapped.length < 12) throw new GeneralSecurityException("Invalid wrapped key");
        byte[] wrapKey = wrapKey(KeyFactory.getInstance("EC").generatePrivate(
                new PKCS8EncodedKeySpec(un64(identity.getString("dh")))), publicKey(epk), epk);
        try {
            byte[] key = gcm(Cipher.DECRYPT_MODE, wrapKey, Arrays.copyOf(wrapped, 12), route(original),
                    Arrays.copyOfRange(wrapped, 12, wrapped.length));
            if (key.length != 32) throw new GeneralSecurityException("Invalid content key");
            return key;
        } finally { Arrays.fill(wrapKey, (byte) 0); }
    }

    /** Opens a verified envelope with a content key that another member shared. */
    static String openHistory(JSONObject original, byte[] key, JSONObject sender) throws Exception {
        verify(original, sender);
        return open(original, key);
    }

    /** Hex SHA-256 over the signed fields and the signature, which pins one exact original. */
    static String historyDigest(JSONObject original) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(signed(original));
        digest.update(fields(original.getString("signature")));
        return hex(digest.digest());
    }

    static byte[] sealLocal(byte[] plain) throws Exception {
        byte[] key = deviceKey(), nonce = random(12);
        try { return concat(nonce, gcm(Cipher.ENCRYPT_MODE, key, nonce, null, plain)); }
        finally { Arrays.fill(key, (byte) 0); }
    }

    static byte[] openLocal(byte[] sealed) throws Exception {
        if (sealed.length < 28) throw new GeneralSecurityException("Sealed data too short");
        byte[] key = deviceKey();
        try {
            return gcm(Cipher.DECRYPT_MODE, key, Arrays.copyOf(sealed, 12), null,
                    Arrays.copyOfRange(sealed, 12, sealed.length));
        } finally { Arrays.fill(key, (byte) 0); }
    }

    /**
     * The device key is 32 random bytes in the app's private files, read on every use so each
     * process sees the same file. The first writer wins: the key is linked into place, which fails
     * if another process got there first.
     */
    private static synchronized byte[] deviceKey() throws Exception {
        Context app = (Context) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
        File file = new File(app.getFilesDir(), "device.key");
        if (!file.isFile()) {
            File temporary = File.createTempFile("device-", ".key", app.getFilesDir());
            try {
                Files.write(temporary.toPath(), random(32));
                Files.createLink(file.toPath(), temporary.toPath());
            } catch (FileAlreadyExistsException ignored) {
            } finally { temporary.delete(); }
        }
        byte[] key = Files.readAllBytes(file.toPath());
        if (key.length != 32) throw new GeneralSecurityException("Invalid device key");
        return key;
    }

    private static String open(JSONObject wire, byte[] key) throws Exception {
        return new String(gcm(Cipher.DECRYPT_MODE, key, un64(wire.getString("nonce")), route(wire),
                un64(wire.getString("ciphertext"))), StandardCharsets.UTF_8);
    }

    /** Throws unless the envelope is version 2, from this sender and signed by its key. */
    private static void verify(JSONObject wire, JSONObject sender) throws Exception {
        if (wire.getInt("v") != 2) throw new GeneralSecurityException("Unsupported envelope");
        if (sender.has("nick") && !sender.getString("nick").equals(wire.getString("from")))
            throw new GeneralSecurityException("Envelope sender mismatch");
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey(un64(sender.getString("sign_key"))));
        verifier.update(signed(wire));
        if (!verifier.verify(un64(wire.getString("signature"))))
            throw new GeneralSecurityException("Invalid envelope signature");
    }

    private static byte[] route(JSONObject wire) throws Exception {
        return fields("oldy-route-v2", String.valueOf(wire.getInt("v")), wire.getString("id"),
                wire.getString("from"), wire.getString("to"), String.valueOf(wire.getLong("time")));
    }

    private static byte[] signed(JSONObject wire) throws Exception {
        return concat(route(wire), fields(wire.getString("epk"), wire.getString("wrapped"),
                wire.getString("nonce"), wire.getString("ciphertext")));
    }

    /** Length-prefixed UTF-8 fields, so no two field lists share an encoding. */
    private static byte[] fields(String... values) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String value : values) {
            byte[] data = bytes(value);
            out.writeInt(data.length);
            out.write(data);
        }
        return bytes.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static KeyPair pair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
        return generator.generateKeyPair();
    }

    private static PublicKey publicKey(String encoded) throws Exception { return publicKey(un64(encoded)); }

    private static PublicKey publicKey(byte[] encoded) throws Exception {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded));
    }

    /** HKDF-SHA256 of the ECDH secret, salted with the ephemeral public key. */
    private static byte[] wrapKey(PrivateKey own, PublicKey other, byte[] epk) throws Exception {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(own);
        agreement.doPhase(other, true);
        byte[] secret = agreement.generateSecret();
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(epk, "HmacSHA256"));
            byte[] prk = mac.doFinal(secret);
            mac.init(new SecretKeySpec(prk, "HmacSHA256"));
            Arrays.fill(prk, (byte) 0);
            mac.update(bytes("oldy-wrap-v2"));
            mac.update((byte) 1);
            return mac.doFinal();
        } finally { Arrays.fill(secret, (byte) 0); }
    }

    private static byte[] gcm(int mode, byte[] key, byte[] nonce, byte[] aad, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        if (aad != null) cipher.updateAAD(aad);
        return cipher.doFinal(data);
    }
}
