/*
 * Keeps per-peer drafts (text plus an "icq" array) for one account in a sealed file under the
 * app's accounts directory. The constructor decrypts the file if it exists; otherwise it builds
 * drafts from the old text and icq maps it is given. Every method after the constructor is
 * synchronized. put writes only when the JSON differs from the last committed string, and rolls
 * memory back to that string if the write fails.
 */
package chat.oldy;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class DraftStore {
    final AtomicFile file;
    JSONObject data;
    /**
     * The last JSON read from or written to disk; used to skip identical writes and as the
     * rollback copy.
     */
    String committed;
    boolean erased;
    DraftStore(Context c, String nick, JSONObject oldText, JSONObject oldius) throws Exception {
        // The nick must be 3 to 24 lowercase letters, digits or underscores before it is used in a
        // file name.
        if (!nick.matches("[a-z0-9_]{3,24}")) throw new IOException("Нет аккаунта");
        File directory = new File(c.getFilesDir(), "accounts");
        directory.mkdirs();
        file = new AtomicFile(new File(directory, nick + ".drafts"));
        if (file.getBaseFile().exists())
            data = new JSONObject(new String(Crypto.openLocal(file.readFully()), "UTF-8"));
        else {
            data = new JSONObject();
            if (oldText != null) for (Iterator<String> it = oldText.keys(); it.hasNext();) {
                String peer = it.next();
                data.put(peer, new JSONObject().put("text", oldText.optString(peer))
                        .put("icq", oldius == null ? new JSONArray() : oldius.optJSONArray(peer)));
            }
        }
        committed = data.toString();
    }
    synchronized String text(String peer) { JSONObject d = data.optJSONObject(peer); return d == null ? "" : d.optString("text"); }
    synchronized JSONArray parts(String peer) throws Exception {
        JSONObject d = data.optJSONObject(peer); JSONArray old = d == null ? null : d.optJSONArray("icq");
        // Returns a copy, or an empty array when the peer has none, so callers cannot change the
        // stored parts.
        return old == null ? new JSONArray() : new JSONArray(old.toString());
    }
    synchronized void put(String peer, String text, JSONArray ius) throws Exception {
        if (erased) throw new IOException("Account deleted");
        data.put(peer, new JSONObject().put("text", text).put("icq", new JSONArray(ius.toString())));
        String next = data.toString();
        // Identical content is skipped only if the file exists, so the first put after a migration
        // still writes it.
        if (next.equals(committed) && file.getBaseFile().exists()) return;
        FileOutputStream fresh = null;
        try {
            byte[] sealed = Crypto.sealLocal(Crypto.bytes(next));
            fresh = file.startWrite();
            fresh.write(sealed); file.finishWrite(fresh); committed = next;
        } catch (Exception e) {
            // The partial write is discarded and data is rebuilt from committed, keeping memory
            // equal to disk.
            if (fresh != null) file.failWrite(fresh);
            data = new JSONObject(committed); throw e;
        }
    }
    /**
     * After erase, put throws, while text and parts return empty values.
     */
    synchronized void erase() { erased = true; file.delete(); data = new JSONObject(); }
}
