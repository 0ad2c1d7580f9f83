/*
 * Shows a sheet with a three-column grid of the built-in emotion stickers. Each tile's WebP image
 * is read from the app assets on the PersonalStickers loader. That same task turns the image into
 * a sticker JSON object with a stable id. Back on the UI thread, it shows the bitmap and only then
 * makes the tile clickable, passing the sticker to PersonalStickers.chooseRecipient. If loading
 * fails, the tile's label is marked as unavailable.
 */
package chat.oldy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONObject;

final class StandardStickers {
    /**
     * Each title's index also names its asset file standard-<index>.webp and fixes its grid cell.
     */
    static final String[] TITLES = {"Радость", "Грусть", "Смех", "Удивление", "Класс!", "Любовь",
            "Сонный", "Сержусь", "Смущение", "Ура!", "Спасибо", "Обнимаю", "Не понимаю",
            "Нет", "Пока!"};

    static void show(final MainActivity activity) {
        LinearLayout content = activity.col();
        activity.paragraph(content, "Готовые эмоции — отправляйте сколько угодно.");
        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(3);
        content.addView(grid);
        final Vault vault = activity.vault;
        for (int index = 0; index < TITLES.length; index++) {
            final int stickerIndex = index;
            LinearLayout tile = activity.col();
            tile.setGravity(Gravity.CENTER);
            ImageView imageView = new ImageView(activity);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            tile.addView(imageView, new LinearLayout.LayoutParams(-1, activity.dp(104)));
            TextView label = activity.label(TITLES[index], 13, activity.TEXT);
            label.setGravity(Gravity.CENTER);
            tile.addView(label);
            // The row is index / 3 and the column is index % 3; for example, index 7 lands in row
            // 2, column 1. A width of 0 with column weight 1 makes the three columns share the
            // width equally.
            GridLayout.LayoutParams place =
                    new GridLayout.LayoutParams(GridLayout.spec(index / 3),
                            GridLayout.spec(index % 3, 1.0F));
            place.width = 0;
            place.height = activity.dp(144);
            grid.addView(tile, place);
            PressPulse.attach(tile);

            // Each tile loads separately, so tiles may fill in out of order.
            PersonalStickers.loader.execute(() -> {
                try {
                    byte[] webp;
                    try (InputStream input =
                                 activity.getAssets().open("stickers50/standard-" + stickerIndex + ".webp")) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int size;
                        // Copies the whole asset into memory in 8 KB chunks, because the raw bytes
                        // are needed both for the bitmap and for the base64 image field.
                        while ((size = input.read(buffer)) != -1)
                            out.write(buffer, 0, size);
                        webp = out.toByteArray();
                    }
                    Bitmap bitmap =
                            BitmapFactory.decodeByteArray(webp, 0, webp.length);
                    // A name-based UUID built from a fixed prefix plus the index gives the same
                    // sticker the same id on every load; the owner is the current account's nick.
                    final JSONObject sticker = new JSONObject()
                            .put("id", UUID.nameUUIDFromBytes(Crypto.bytes("oldi-standard50:"
                                    + stickerIndex)).toString())
                            .put("owner", vault.nick())
                            .put("title", TITLES[stickerIndex])
                            .put("image", Crypto.b64(webp));
                    activity.runOnUiThread(() -> {
                        // Skips the update if the account changed while the image was loading.
                        if (activity.vault != vault) return;
                        imageView.setImageBitmap(bitmap);
                        // The click handler is attached only after a successful load, so a tile
                        // without an image does nothing when tapped.
                        tile.setOnClickListener(view -> PressPulse.activate(tile, () ->
                                PersonalStickers.chooseRecipient(activity, sticker)));
                    });
                } catch (Exception ignored) {
                    activity.runOnUiThread(() ->
                            label.setText(TITLES[stickerIndex] + " · недоступно"));
                }
            });
        }
        activity.sheet("Стандартные стикеры", content);
    }
}
