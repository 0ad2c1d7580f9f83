/*
 * Copies a content URI's bytes into files/media under a random UUID key, deleting the partial file
 * if the copy fails, and returns a JSON file payload carrying that key as "local"; path maps a key
 * back to its file, which open and bytes then read.
 */
package chat.oldy;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONObject;

/** Attachment files in the app's private storage, one file per local key under files/media. */
final class MediaFiles {
    /** Copies the content into a new local file and returns a file payload naming it in "local". */
    static JSONObject importFile(Context c, Uri uri, String mime, String name) throws Exception {
        String local = UUID.randomUUID().toString();
        File file = path(c, local);
        // Creates files/media on first import; its result is unchecked, so a failure surfaces when
        // the output stream opens.
        file.getParentFile().mkdirs();
        long size = 0;
        boolean copied = false;
        try (InputStream in = c.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            // openInputStream may return null; throwing here still lets finally delete the empty
            // file.
            if (in == null) throw new IOException("Файл недоступен");
            byte[] buffer = new byte[65536];
            // size sums each read; a 100000-byte source reads 65536 then 34464, giving 100000.
            for (int n; (n = in.read(buffer)) != -1; size += n) out.write(buffer, 0, n);
            copied = true;
        } finally { if (!copied) file.delete(); }
        return new JSONObject().put("kind", "file").put("local", local).put("size", size)
                .put("mime", mime).put("name", name);
    }

    static File path(Context c, String local) {
        return new File(new File(c.getFilesDir(), "media"), local);
    }

    static InputStream open(Context c, String local) throws IOException {
        return new FileInputStream(path(c, local));
    }

    static byte[] bytes(Context c, String local) throws IOException {
        return Files.readAllBytes(path(c, local).toPath());
    }
}
