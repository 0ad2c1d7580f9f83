package chat.oldy;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The aes-gcm-records-v1 attachment format: the plaintext is cut into 32768-byte records, and each
 * stored record is a 4-byte big-endian length, then the AES-256-GCM ciphertext with its 16-byte tag.
 * EncryptedMediaSource reads it back record by record.
 */
final class AttachmentCipher {
    static final int RECORD = 32768;

    /** Writes every record of exactly size input bytes; a shorter or longer input fails. */
    static void encrypt(InputStream in, OutputStream out, long size, byte[] key, byte[] iv) throws Exception {
        DataInputStream input = new DataInputStream(in);
        DataOutputStream output = new DataOutputStream(out);
        byte[] plain = new byte[RECORD];
        try {
            int sequence = 0;
            for (long done = 0; done < size; ) {
                int length = (int) Math.min(RECORD, size - done);
                input.readFully(plain, 0, length);
                byte[] sealed = crypt(Cipher.ENCRYPT_MODE, key, iv, size, sequence++, Arrays.copyOf(plain, length));
                output.writeInt(sealed.length);
                output.write(sealed);
                done += length;
            }
            if (input.read() != -1) throw new IOException("Файл изменился во время шифрования");
            output.flush();
        } finally { Arrays.fill(plain, (byte) 0); }
    }

    /** Each full record grows by 20 bytes: the length prefix and the tag. */
    static long encryptedSize(long plainSize) {
        return plainSize + 20L * ((plainSize + RECORD - 1) / RECORD);
    }

    /**
     * One record through AES-GCM. The nonce is the 8-byte iv followed by the big-endian record
     * number, and the whole plaintext size is the associated data, so records cannot be moved
     * between positions or blobs. A wrong tag throws.
     */
    static byte[] crypt(int mode, byte[] key, byte[] iv, long total, int sequence, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128,
                ByteBuffer.allocate(12).put(iv, 0, 8).putInt(sequence).array()));
        cipher.updateAAD(ByteBuffer.allocate(8).putLong(total).array());
        return cipher.doFinal(data);
    }
}
