/*
 * Stores each sticker of one account as an encrypted JSON record "<uuid>.vault" in a per-account
 * folder, plus an encrypted ".index" copy without the full image for quick listing. save,
 * saveAnimation and restore validate input and build a record, and write seals it atomically and
 * then refreshes its index. list reads the indexes, falling back to the full record and rebuilding
 * the index when an index is unreadable or names another owner. All disk work is serialized on one
 * static lock shared by every instance, and every record carries its owner, which reads check.
 */
package chat.oldy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/** Encrypted local store for one account's personal sticker collection. */
final class PersonalStickerStore {
    /**
     * Static, so stores for different accounts also serialize; writeIndex takes no lock itself and
     * relies on its callers holding this one.
     */
    static final Object LOCK = new Object();
    /**
     * Counted as ".vault" files only, matching the 300 in the error text.
     */
    static final int MAX = 300;
    final String owner;
    final File dir;
    PersonalStickerStore(Context context, String account) throws Exception {
        // Three to 24 lowercase letters, digits or underscores, so the account name cannot add
        // path separators to the folder.
        if (!account.matches("[a-z0-9_]{3,24}")) throw new IOException();
        owner = account;
        dir = new File(context.getFilesDir(), "personal-stickers/" + account);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException();
    }
    File path(String id) throws Exception {
        // Thirty-six hex digits and hyphens, the length of a UUID string, so no dot or slash ever
        // reaches the file name.
        if (!id.matches("[a-f0-9-]{36}")) throw new IOException();
        return new File(dir, id + ".vault");
    }
    JSONObject read(String id) throws Exception {
        synchronized (LOCK) {
            JSONObject sticker = new JSONObject(new String(Crypto.openLocal(
                    Files.readAllBytes(path(id).toPath())), StandardCharsets.UTF_8));
            if (!owner.equals(sticker.optString("owner"))) throw new IOException();
            return sticker;
        }
    }
    String save(Bitmap bitmap, String title) throws Exception {
        synchronized (LOCK) {
            // Each new sticker is refused once 300 records exist; a missing folder lists as null
            // and skips the check.
            File[] existing = dir.listFiles((folder, name) -> name.endsWith(".vault"));
            if (existing != null && existing.length >= MAX) throw new IOException(
                    I18n.t("В личной коллекции уже 300 стикеров"));
            String id = UUID.randomUUID().toString();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Tries quality 88, retries at 65 once the output exceeds 350,000 bytes, and rejects
            // the sticker if it is still too large.
            bitmap.compress(Bitmap.CompressFormat.WEBP, 88, out);
            if (out.size() > 350000) {
                out.reset(); bitmap.compress(Bitmap.CompressFormat.WEBP, 65, out);
            }
            if (out.size() > 350000) throw new IOException(I18n.t("Стикер слишком большой"));
            // Titles are cut to 40 UTF-16 units, so a 50-character title keeps its first 40.
            write(new JSONObject().put("id", id).put("owner", owner)
                    .put("title", title.substring(0, Math.min(40, title.length())))
                    .put("created_at", System.currentTimeMillis())
                    .put("image", Crypto.b64(out.toByteArray())).put("preview", preview(bitmap)));
            return id;
        }
    }
    String saveAnimation(byte[] data, Bitmap preview, String title) throws Exception {
        synchronized (LOCK) {
            // Animated data is stored exactly as given, with no recompression; its preview comes
            // from the caller's bitmap.
            if (data.length > 350000 || !AnimatedStickerCodec.animated(data))
                throw new IOException("STICKER_FORMAT");
            File[] existing = dir.listFiles((folder, name) -> name.endsWith(".vault"));
            if (existing != null && existing.length >= MAX) throw new IOException(
                    I18n.t("В личной коллекции уже 300 стикеров"));
            String id = UUID.randomUUID().toString();
            write(new JSONObject().put("id", id).put("owner", owner)
                    .put("title", title.substring(0, Math.min(40, title.length())))
                    .put("created_at", System.currentTimeMillis())
                    .put("image", Crypto.b64(data)).put("preview", preview(preview))
                    .put("motion", true));
            return id;
        }
    }
    void restore(JSONObject sticker) throws Exception {
        synchronized (LOCK) {
            if (!owner.equals(sticker.optString("owner"))) throw new IOException("STICKER_OWNER");
            // Validates the id before anything is written.
            path(sticker.getString("id"));
            byte[] image = Crypto.un64(sticker.getString("image"));
            // A record without "motion" defaults to animated and must pass the animation check;
            // the SHA-256 hex is compared ignoring case.
            if (image.length > 350000
                    || (sticker.optBoolean("motion", true)
                    && !AnimatedStickerCodec.animated(image))
                    || !Crypto.hex(MessageDigest.getInstance("SHA-256").digest(image))
                    .equalsIgnoreCase(sticker.getString("sha256"))) throw new IOException("STICKER_FORMAT");
            Bitmap bitmap = image(sticker);
            if (bitmap == null) throw new IOException("STICKER_FORMAT");
            try {
                // The preview is always regenerated from the decoded image, replacing any supplied
                // one, and the bitmap is recycled even if writing fails.
                sticker.put("preview", preview(bitmap));
                write(sticker);
            } finally { bitmap.recycle(); }
        }
    }
    void updatePack(JSONObject manifest) throws Exception {
        synchronized (LOCK) {
            String id = manifest.getString("id");
            // Does nothing for unknown stickers or manifests without pack_id; a missing pack_name
            // reads as empty.
            if (!path(id).isFile() || !manifest.has("pack_id")) return;
            JSONObject metadata;
            try {
                metadata = new JSONObject(new String(Crypto.openLocal(
                        Files.readAllBytes(new File(dir, id + ".index").toPath())),
                        StandardCharsets.UTF_8));
                if (!owner.equals(metadata.optString("owner"))) throw new IOException();
            } catch (Exception ignored) { metadata = read(id); }
            String packId = manifest.optString("pack_id");
            String packName = manifest.optString("pack_name");
            if (packId.equals(metadata.optString("pack_id"))
                    && packName.equals(metadata.optString("pack_name"))) return;
            JSONObject sticker = read(id);
            sticker.put("pack_id", packId).put("pack_name", packName);
            write(sticker);
        }
    }
    void write(JSONObject sticker) throws Exception {
        synchronized (LOCK) {
            AtomicFile file = new AtomicFile(path(sticker.getString("id")));
            FileOutputStream stream = null;
            try {
                stream = file.startWrite();
                stream.write(Crypto.sealLocal(Crypto.bytes(sticker.toString())));
                file.finishWrite(stream);
                // Cleared after the commit so a later failure in writeIndex is not sent to
                // failWrite; the ".vault" then stays saved while the error still propagates.
                stream = null;
                writeIndex(sticker);
            } catch (Exception error) { if (stream != null) file.failWrite(stream); throw error; }
        }
    }
    void writeIndex(JSONObject sticker) throws Exception {
        JSONObject metadata = new JSONObject(sticker.toString());
        // The index keeps every field but the full image, preview included.
        metadata.remove("image");
        AtomicFile file = new AtomicFile(new File(dir, sticker.getString("id") + ".index"));
        FileOutputStream stream = null;
        try {
            stream = file.startWrite();
            stream.write(Crypto.sealLocal(Crypto.bytes(metadata.toString())));
            file.finishWrite(stream);
        } catch (Exception error) { if (stream != null) file.failWrite(stream); throw error; }
    }
    List<JSONObject> list() throws Exception {
        synchronized (LOCK) {
            List<JSONObject> result = new ArrayList<>();
            File[] files = dir.listFiles((folder, name) -> name.endsWith(".vault"));
            if (files != null) for (File file : files) {
                String id = file.getName().replace(".vault", "");
                File index = new File(dir, id + ".index");
                JSONObject sticker;
                try {
                    sticker = new JSONObject(new String(Crypto.openLocal(Files.readAllBytes(index.toPath())),
                            StandardCharsets.UTF_8));
                    if (!owner.equals(sticker.optString("owner"))) throw new IOException();
                } catch (Exception ignored) { sticker = read(id); writeIndex(sticker); }
                // Records without a preview get one computed here for the result only; it is not
                // written back.
                if (!sticker.has("preview")) {
                    Bitmap bitmap = image(sticker);
                    if (bitmap != null) { sticker.put("preview", preview(bitmap)); bitmap.recycle(); }
                }
                sticker.remove("image");
                result.add(sticker);
            }
            // Newest first by creation time.
            result.sort((a, b) -> Long.compare(b.optLong("created_at"), a.optLong("created_at")));
            return result;
        }
    }
    void remove(String id) throws Exception {
        synchronized (LOCK) {
            if (!path(id).delete()) throw new IOException(I18n.t("Не удалось удалить стикер"));
            // Failure to delete the index is ignored; an orphan index is never listed, since
            // listing walks ".vault" files.
            new File(dir, id + ".index").delete();
        }
    }
    static String preview(Bitmap source) {
        // Scales to 128×128 regardless of aspect ratio; createScaledBitmap may return the source
        // itself, hence the check before recycling.
        Bitmap small = Bitmap.createScaledBitmap(source, 128, 128, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        small.compress(Bitmap.CompressFormat.WEBP, 70, out);
        if (small != source) small.recycle();
        return Crypto.b64(out.toByteArray());
    }
    static Bitmap image(JSONObject sticker) {
        try {
            // Falls back to the preview when no full image is present, as in records read from an
            // index.
            byte[] data = Crypto.un64(sticker.getString(sticker.has("image") ? "image" : "preview"));
            if (data.length > 350000) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode rejects images under 1 pixel or over 512 on either side before
            // any pixels are allocated; for example 600×400 returns null, as does data that cannot
            // be decoded.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (options.outWidth < 1 || options.outHeight < 1 || options.outWidth > 512
                    || options.outHeight > 512) return null;
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception ignored) { return null; }
    }
}
