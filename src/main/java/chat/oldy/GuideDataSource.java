/*
 * Media3 data source that streams guide assets over an HTTPS connection from `AppAssets.open`,
 * starting at the requested position and length. It counts the bytes left to read so it can end
 * the read or report a short stream. It calls the transfer listener as each `open`, `read` and
 * `close` step occurs.
 */
package chat.oldy;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

/** ExoPlayer data source that reads guide assets through AppAssets. */
final class GuideDataSource extends BaseDataSource {
    Uri uri;
    InputStream stream;
    HttpsURLConnection connection;
    long left;
    boolean opened;

    /**
     * Passing `true` marks this as a network source for transfer listeners.
     */
    GuideDataSource() { super(true); }

    @Override public long open(DataSpec request) throws IOException {
        transferInitializing(request);
        uri = request.uri;
        connection = AppAssets.open(uri.toString(), request.position, request.length);
        stream = connection.getInputStream();
        // Without a requested length, the response's content length bounds the read.
        left = request.length >= 0 ? request.length : connection.getContentLengthLong();
        opened = true;
        transferStarted(request);
        return left;
    }

    @Override public int read(byte[] out, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (left == 0) return C.RESULT_END_OF_INPUT;
        // Bounded reads are clamped to the bytes left; for example, with 100 left and a 4096-byte
        // buffer, at most 100 are read. The cast is exact because the result never exceeds
        // `length`.
        int allowed = left < 0 ? length : (int) Math.min(left, length);
        int read = stream.read(out, offset, allowed);
        long before = left;
        if (read < 0) {
            // The stream ended while bytes were still expected.
            if (left > 0) throw new EOFException();
            return C.RESULT_END_OF_INPUT;
        }
        // An unbounded count stays -1; a bounded one falls toward 0, which ends input on the next
        // call.
        if (before > 0) left = before - read;
        bytesTransferred(read);
        return read;
    }

    @Override public Uri getUri() { return uri; }

    @Override public void close() throws IOException {
        try { if (stream != null) stream.close(); }
        finally {
            stream = null;
            if (connection != null) connection.disconnect();
            connection = null;
            uri = null;
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
    }
}
