/*
 * Shows a two-column grid of the scene stickers named in NAMES, each decoded on
 * PersonalStickers.loader from an asset and handed to its StickerImageView on the UI thread.
 * Tapping a tile opens a larger preview sheet whose button sends that scene to the open chat. It
 * goes as a temporary webp file through CloudMedia.attach, optionally as a reply to a given
 * message.
 */
package chat.oldy;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class StoryScenes {
    /**
     * The array index is the scene number: it sets how many tiles appear and picks the asset, so
     * index 3 loads stories/03.webp.
     */
    static final String[] NAMES = {
        "Неудачный разбег", "Аптечка спешит", "Грустный день", "Обнимаю",
        "Замёрз", "Тёплый шарф", "Устал", "Кофе для тебя",
        "Получилось!", "Празднуем вместе"
    };

    static void show(MainActivity activity, JSONObject reply) {
        LinearLayout panel = activity.col();
        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(2);
        panel.addView(grid);
        for (int i = 0; i < NAMES.length; i++) {
            LinearLayout tile = activity.col();
            StickerImageView image = new StickerImageView(activity);
            tile.addView(image, new LinearLayout.LayoutParams(-1, activity.dp(110)));
            TextView label = activity.label(NAMES[i], 13, activity.TEXT);
            label.setGravity(Gravity.CENTER);
            tile.addView(label);
            tile.setBackground(activity.glass(14));
            // Scene i goes to row i/2, column i%2; scene 5 lands in row 2, column 1. With width 0
            // and weight 1, the two columns share the width equally.
            GridLayout.LayoutParams cell = new GridLayout.LayoutParams(
                GridLayout.spec(i / 2), GridLayout.spec(i % 2, 1f));
            cell.width = 0;
            cell.setMargins(activity.dp(3), activity.dp(3), activity.dp(3), activity.dp(3));
            grid.addView(tile, cell);
            final int scene = i;
            tile.setOnClickListener(v -> {
                LinearLayout sheet = activity.col();
                StickerImageView preview = new StickerImageView(activity);
                sheet.addView(preview, new LinearLayout.LayoutParams(-1, activity.dp(220)));
                // The preview decodes the asset again on its own, separately from the grid tile.
                load(activity, preview, scene);
                sheet.addView(activity.button("Отправить · " + NAMES[scene], true,
                    () -> send(activity, scene, reply)));
                activity.sheet(NAMES[scene], sheet);
            });
            load(activity, image, i);
        }
        activity.sheet(reply == null ? "Смайлы-сценки" : "Ответить сценкой", panel);
    }

    /**
     * Reads the whole asset into memory in 8 KB chunks; a missing asset throws to the caller.
     */
    static byte[] bytes(MainActivity activity, int scene) throws Exception {
        try (InputStream input = activity.getAssets().open(
            String.format(Locale.ROOT, "stories/%02d.webp", scene))) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; )
                output.write(buffer, 0, read);
            return output.toByteArray();
        }
    }

    /**
     * Decode errors are swallowed, so a failed scene keeps its image view unchanged.
     */
    static void load(MainActivity activity, StickerImageView image, int scene) {
        PersonalStickers.loader.execute(() -> {
            try {
                Drawable drawable = StickerImageView.decode(activity.getResources(), bytes(activity, scene));
                activity.runOnUiThread(() -> image.decoded(drawable));
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Vault and chat are captured at tap time, so the background job sends to the chat that was
     * open then. It does nothing outside the chat screen or without a recipient.
     */
    static void send(MainActivity activity, int scene, JSONObject reply) {
        Vault owner = activity.vault;
        String recipient = activity.chat;
        if (!activity.screen.equals("chat") || recipient.isEmpty()) return;
        if (activity.activeSheet != null) activity.activeSheet.dismiss();
        // The composer's reply goes with the scene, so its bar closes as send() closes it.
        if (reply != null && reply == activity.replyTo) { activity.replyTo = null; activity.renderReply(); }
        activity.mediaSendTask(() -> {
            // If the account switched before the task ran, the send is aborted instead of posting
            // from the new vault.
            if (activity.vault != owner)
                throw new IOException("Аккаунт изменился");
            // The temporary file lives in the cache directory and is deleted in finally, whether
            // attach succeeds or throws.
            File temporary = File.createTempFile("story-", ".webp", activity.getCacheDir());
            try {
                Files.write(temporary.toPath(), bytes(activity, scene));
                JSONObject metadata = new JSONObject()
                    .put("custom_sticker", true)
                    .put("sticker_id", UUID.nameUUIDFromBytes(
                        ("oldi-story-" + scene).getBytes(StandardCharsets.UTF_8)).toString())
                    .put("sticker_author", owner.nick());
                if (reply != null) metadata.put("reply", new JSONObject()
                    .put("id", reply.optString("id"))
                    .put("author", reply.optBoolean("out")
                        ? owner.nick() : reply.optString("from"))
                    .put("text", Payload.preview(reply)));
                CloudMedia.attach(activity, Uri.fromFile(temporary), "image/webp",
                    NAMES[scene], recipient, "", metadata);
            } finally {
                temporary.delete();
            }
        });
    }
}
