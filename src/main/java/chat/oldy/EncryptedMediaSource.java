/*
 * Serves a decrypted plaintext byte range of a cloud attachment, either to media3 players or
 * through a plain InputStream. open checks the message metadata, maps the requested plaintext
 * range onto whole encrypted records, and fetches only those stored bytes, through an injected
 * RangeReader or an HTTPS range request. read pulls one length-prefixed record at a time from the
 * shared input, decrypts it into plain, and hands out bytes from offset until left reaches zero.
 * close releases the connection and zeroes the key material and buffered plaintext, and open also
 * calls it when it fails.
 */
package chat.oldy;

import android.content.Context;
import android.net.Uri;

import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Streams and decrypts only the AES-GCM records that cover the requested range. */
final class EncryptedMediaSource extends BaseDataSource {
    /**
     * Supplies the stored bytes from first to last inclusive, given the full encrypted length;
     * when one is given, it replaces the HTTPS request in open.
     */
    interface RangeReader {
        InputStream open(long first, long last, long encryptedSize) throws IOException;
    }

    final Context context;
    final Vault owner;
    final JSONObject message;
    final RangeReader ranges;
    /**
     * Stream of stored records for the current range; stays null when the range is empty or open
     * failed.
     */
    DataInputStream input;
    HttpsURLConnection connection;
    /**
     * Decoded from the message on each open and zeroed by close, so a closed source cannot decrypt
     * further records.
     */
    byte[] key, iv;
    /**
     * Decrypted bytes of the current record; empty from open until the first read decrypts a
     * record.
     */
    byte[] plain = new byte[0];
    /**
     * left counts plaintext bytes still owed to callers for this open; total is the full plaintext
     * size of the attachment.
     */
    long left, total;
    /**
     * sequence is the index of the next record to decrypt; offset is the read position inside
     * plain, or the skip into the first record before it is decrypted.
     */
    int sequence, offset;
    Uri uri;
    /**
     * Set only after transferStarted, so close reports transferEnded once and only for a started
     * transfer.
     */
    boolean opened;

    EncryptedMediaSource(Context context, Vault owner, JSONObject message) {
        this(context, owner, message, null);
    }

    EncryptedMediaSource(Context context, Vault owner, JSONObject message, RangeReader ranges) {
        // Passes true so BaseDataSource treats this source as network-backed.
        super(true);
        this.context = context.getApplicationContext();
        this.owner = owner;
        this.message = message;
        this.ranges = ranges;
    }

    @Override
    public long open(DataSpec spec) throws IOException {
        transferInitializing(spec);
        try {
            // Refuses the blob once the account is erased or when it is stored in any other record
            // format.
            if (owner.erased || !"aes-gcm-records-v1".equals(message.optString("blob_format")))
                throw new IOException("Вложение недоступно");
            String id = message.getString("cloud_blob");
            // Accepts only a 36-character lowercase hex-and-dash id before it goes into the
            // request path.
            if (!id.matches("[a-f0-9-]{36}")) throw new IOException();
            total = message.getLong("size");
            long encrypted = AttachmentCipher.encryptedSize(total);
            // A position equal to total is allowed and yields an empty range.
            if (spec.position < 0 || spec.position > total) throw new EOFException();
            key = Crypto.un64(message.getString("blob_key")); iv = Crypto.un64(message.getString("blob_iv"));
            if (key.length != 32 || iv.length != 8) throw new IOException();
            // An unset length reads to the end; an explicit length is clamped to what remains
            // after the position.
            left = spec.length == androidx.media3.common.C.LENGTH_UNSET ? total - spec.position
                : Math.min(spec.length, total - spec.position);
            // 32768 plaintext bytes per record; each stored record is 32788 bytes (length prefix + tag)
            sequence = (int) (spec.position / 32768L);
            // Example: position 40000 gives sequence 1 and offset 7232, so the first 7232 bytes of
            // record 1 are skipped after decryption. Emptying plain makes the first read decrypt a
            // fresh record.
            offset = (int) (spec.position % 32768L); plain = new byte[0];
            uri = spec.uri;
            if (left > 0) {
                // Byte offset of the first needed record within the stored blob.
                long start = (long) sequence * 32788L;
                long last = (spec.position + left - 1) / 32768L;
                // Example: position 40000 with left 30000 ends at plaintext byte 69999, which is
                // in record 2, so end is 3 * 32788 - 1 = 98363 unless the blob is shorter. The min
                // keeps a short last record in bounds.
                long end = Math.min(encrypted, (last + 1) * 32788L) - 1;
                if (ranges != null) input = new DataInputStream(ranges.open(start, end, encrypted));
                else {
                    Api api = new Api(context);
                    // Prefers the address in Api.live when it is set.
                    String root = Api.live.isEmpty() ? api.url() : Api.live;
                    connection = (HttpsURLConnection) new URL(root + "/video-stream/" + id)
                        .openConnection(Proxy.NO_PROXY);
                    connection.setSSLSocketFactory(api.factory());
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(25000);
                    connection.setRequestProperty("Authorization", "Bearer " + owner.token());
                    // Identity encoding keeps the body as raw stored bytes, so its length can be
                    // compared with the range below.
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    connection.setRequestProperty("Range", "bytes=" + start + "-" + end);
                    // Accepts only a partial response whose Content-Range echoes exactly the
                    // requested span and encrypted size, and whose length matches it. This keeps
                    // the records read next aligned with sequence.
                    if (connection.getResponseCode() != 206
                        || !("bytes " + start + "-" + end + "/" + encrypted).equals(connection.getHeaderField("Content-Range"))
                        || connection.getContentLengthLong() != end - start + 1)
                        throw new IOException("Неверный диапазон вложения");
                    input = new DataInputStream(new BufferedInputStream(connection.getInputStream(), 65536));
                }
            }
            // When left is zero no stream is opened, and the first read returns -1.
            opened = true; transferStarted(spec); return left;
        } catch (Exception e) {
            // Closing here drops any half-open connection and zeroes key and iv before the cause
            // is wrapped.
            close(); throw new IOException("Не удалось открыть защищённое вложение", e);
        }
    }

    @Override
    public int read(byte[] target, int position, int length) throws IOException {
        if (length == 0) return 0;
        if (left == 0) return -1;
        if (owner.erased) throw new IOException("Аккаунт недоступен");
        try {
            // Decrypts the next record when none has been decrypted since open or the current one
            // is used up.
            if (plain.length == 0 || offset == plain.length) {
                // For the first record, keep preserves the skip offset computed in open; later
                // records start at zero. The old plaintext is zeroed before it is replaced.
                int keep = plain.length == 0 ? offset : 0; Arrays.fill(plain, (byte) 0);
                // Each record holds 32768 plaintext bytes, except that the last may hold fewer,
                // plus a 16-byte tag. With total 70000, record 2 seals 4464 + 16 bytes.
                int encrypted = (int) Math.min(32768L,
                    total - (long) sequence * 32768L) + 16;
                // The length prefix must equal the expected sealed size, which catches truncated
                // or misaligned streams.
                if (input.readInt() != encrypted) throw new IOException("Неверный блок");
                byte[] sealed = new byte[encrypted]; input.readFully(sealed);
                // Passes the record index and total size to the cipher together with key and iv,
                // then advances sequence.
                plain = AttachmentCipher.crypt(2, key, iv, total, sequence++, sealed);
                offset = keep;
            }
            // Bounding by left keeps bytes of the final record that lie past the requested range
            // from ever being returned.
            int copied = (int) Math.min(Math.min(length, plain.length - offset), left);
            System.arraycopy(plain, offset, target, position, copied);
            offset += copied; left -= copied; bytesTransferred(copied); return copied;
        } catch (Exception e) {
            throw new IOException("Проверка защищённого вложения не пройдена", e);
        }
    }

    @Override public Uri getUri() { return uri; }

    @Override
    public void close() {
        // A failing close is ignored so the rest of the cleanup still runs.
        try { if (input != null) input.close(); } catch (Exception ignored) {}
        input = null; if (connection != null) connection.disconnect(); connection = null;
        Arrays.fill(plain, (byte) 0); plain = new byte[0];
        if (key != null) Arrays.fill(key, (byte) 0); if (iv != null) Arrays.fill(iv, (byte) 0);
        if (opened) { opened = false; transferEnded(); }
    }

    /** Opens the verified record stream without creating a local copy. */
    InputStream stream() throws IOException {
        // A DataSpec built from a uri alone starts at position 0 with an unset length, so the
        // whole attachment is streamed.
        open(new DataSpec(Uri.parse("oldicloud:" + message.optString("id")))); return new InputStream() {
            // Closing the returned stream closes this source and wipes its keys.
            @Override public void close() { EncryptedMediaSource.this.close(); }
            @Override public int read() throws IOException {
                // Masking with 255 returns byte values as 0 to 255, leaving -1 for end of data
                // only.
                byte[] one = new byte[1]; int n = read(one, 0, 1); return n < 0 ? -1 : one[0] & 255;
            }
            @Override public int read(byte[] target, int offset, int count) throws IOException {
                return EncryptedMediaSource.this.read(target, offset, count);
            }
        };
    }
}
