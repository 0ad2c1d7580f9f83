/*
 * Encrypts photos and videos on the device, uploads them as cloud blobs and queues a chat message
 * that refers to them. It also opens such messages again. attach imports the file, builds a
 * thumbnail, encrypts it with a fresh key into a cache file, uploads it, and queues a payload
 * holding the key. It checks that the account has not changed before the upload and again before
 * queuing. open sends videos to VideoActivity and decodes photos in two passes of the encrypted
 * stream on a background task, then shows the photo in a dialog.
 */
package chat.oldy;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.json.JSONObject;

/** Private cloud gallery: encrypted upload and viewing of photos and videos. */
final class CloudGallery {
    /**
     * Asks the server whether private media storage is ready; a 404 counts as unsupported and any
     * other failure is rethrown.
     */
    static boolean supported(Api api, Vault vault) throws Exception {
        try {
            return api.call("/media/storage", null, vault.token())
                    .optBoolean("private_media_ready");
        } catch (Api.Failure failure) {
            if (failure.status == 404) return false;
            throw failure;
        }
    }

    static boolean matches(JSONObject message) {
        String type = message.optString("mime");
        // Accepts only non-document, non-sticker images and videos that carry a cloud blob id in
        // the expected record format.
        return !message.optBoolean("document")
                && !message.optBoolean("custom_sticker")
                && "aes-gcm-records-v1".equals(message.optString("blob_format"))
                && !message.optString("cloud_blob").isEmpty()
                && (type.startsWith("image/") || type.startsWith("video/"));
    }

    static void attach(MainActivity main, Uri uri, String mime, String info,
                       String id, String caption) throws Exception {
        Vault vault = main.vault;
        JSONObject file = MediaFiles.importFile(main, uri, mime, info);
        String local = file.getString("local");
        File encrypted = File.createTempFile("cloud-gallery-", ".encrypted", main.getCacheDir());
        // Each file gets a fresh random 32-byte key and 8-byte IV; the key travels inside the
        // queued message and is wiped in the finally block.
        byte[] key = Crypto.random(32), iv = Crypto.random(8);
        String mediaId = "";
        boolean stored = false;
        try {
            if (mime.startsWith("image/")) {
                // Only photos are capped, at 25 MiB (26,214,400 bytes); videos get a thumbnail
                // from the original uri with no size check here.
                if (file.getLong("size") > 25L * 1024 * 1024)
                    throw new IOException("Фото должно быть меньше 25 МБ");
                file.put("thumb", main.makeThumb(local));
            } else file.put("thumb", CreatorVideo.thumbnail(main, uri));
            try (InputStream input = MediaFiles.open(main, local);
                 FileOutputStream output = new FileOutputStream(encrypted)) {
                AttachmentCipher.encrypt(input, output, file.getLong("size"), key, iv);
                // Syncs the encrypted file to disk before the upload reads it.
                output.getFD().sync();
            }
            // If the user switched account during encryption, abort before uploading under the old
            // account.
            if (main.vault != vault) throw new IOException("Аккаунт изменился");
            mediaId = CloudMedia.uploadFile(main.api, vault, id, encrypted, true);
            file.put("cloud_blob", mediaId).put("blob_format", "aes-gcm-records-v1")
                    .put("blob_key", Crypto.b64(key)).put("blob_iv", Crypto.b64(iv))
                    .put("text", caption);
            // The local path is removed so the queued payload names only the cloud blob.
            file.remove("local");
            if (main.vault != vault) throw new IOException("Аккаунт изменился");
            main.prepareRoom(id);
            String queued = vault.queuePayload(id, file, null);
            // Once the payload is queued the message owns the blob, so a later failure must not
            // cancel the upload.
            stored = true;
            CloudMedia.registerLater(main.api, vault, queued, id);
            main.runOnUiThread(() -> {
                if (main.vault == vault && main.chat.equals(id)) {
                    // Clears the compose box only if it still holds this caption, so text typed
                    // during the upload is kept.
                    if (main.compose != null && main.compose.getText().toString().equals(caption)) {
                        main.compose.setText("");
                    }
                    if (main.chatScroll != null) main.chatScroll.following = true;
                    main.renderMessages();
                }
            });
        } catch (Exception e) {
            // Drop the uploaded blob unless a message already refers to it.
            if (!stored) CloudMedia.cancel(main.api, vault, mediaId);
            throw e;
        } finally {
            Arrays.fill(key, (byte) 0);
            encrypted.delete();
            // Both the encrypted temp file and the imported local copy are deleted whether the
            // upload succeeded or failed.
            MediaFiles.path(main, local).delete();
        }
    }

    static void open(MainActivity main, JSONObject media) {
        Vault vault = main.vault;
        if (media.optString("mime").startsWith("video/")) {
            main.startActivity(new Intent(main, VideoActivity.class)
                    .putExtra("cloud_mid", media.optString("id"))
                    .putExtra("cloud_account", vault.nick())
                    .putExtra("expiry_mid", media.optString("id"))
                    .putExtra("expiry_account", vault.nick()));
            return;
        }
        Toast.makeText(main, "Открываем фото из облака…", Toast.LENGTH_SHORT).show();
        main.task(() -> {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // This first pass reads only the image size; the stream cannot be rewound, so a second
            // stream is opened for the real decode.
            try (InputStream input = new EncryptedMediaSource(main, vault, media).stream()) {
                BitmapFactory.decodeStream(input, null, bounds);
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                    || (long) bounds.outWidth * bounds.outHeight > 40_000_000L * 4) {
                throw new IOException("Изображение слишком большое");
            }
            int sample = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap image;
            try (InputStream input = new EncryptedMediaSource(main, vault, media).stream()) {
                image = BitmapFactory.decodeStream(input, null, options);
            }
            if (image == null) throw new IOException("Не удалось открыть фото");
            main.runOnUiThread(() -> {
                // The bitmap is freed if the account changed or the activity is gone while
                // decoding.
                if (main.vault != vault || main.isDestroyed()) { image.recycle(); return; }
                ImageView view = new ImageView(main);
                view.setImageBitmap(image);
                view.setAdjustViewBounds(true);
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                main.dialog().setView(view).setPositiveButton("Закрыть",
                        (dialog, which) -> EventExpiry.notify(main, media, "open"))
                        .setOnDismissListener(dialog -> {
                            // Clears the view before recycling so it never draws a recycled
                            // bitmap.
                            view.setImageDrawable(null);
                            image.recycle();
                        }).show();
            });
        });
    }
}
