/*
 * Lists the retro smiles in a grid, opens a preview sheet for a tapped one, and sends it to the
 * open chat as a WebP sticker. Sending captures the account and peer first, encodes in a
 * background task into a temporary file and passes it to CloudMedia.attach with sticker metadata.
 * Each smile gets a stable id derived from its index.
 */
package chat.oldy;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

final class RetroEmoji {
    /**
     * A name-based UUID from a fixed prefix and the index, so a given index always yields the same
     * id on every device and run.
     */
    static String id(int index) {
        return UUID.nameUUIDFromBytes(("oldi-retro-v1:" + index).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Uses lossless WebP on API 30 and up and quality-100 WebP below. A failed compress or output
     * over 350000 bytes throws "SMILE_ENCODING". The bitmap is recycled afterwards, so it must not
     * be one held elsewhere.
     */
    static byte[] bytes(int index) throws IOException {
        Bitmap bitmap = RetroSmile.bitmap(index);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            Bitmap.CompressFormat format = Build.VERSION.SDK_INT >= 30 ? Bitmap.CompressFormat.WEBP_LOSSLESS : Bitmap.CompressFormat.WEBP;
            if (!bitmap.compress(format, 100, output) || output.size() > 350000) {
                throw new IOException("SMILE_ENCODING");
            }
            return output.toByteArray();
        } finally {
            bitmap.recycle();
        }
    }

    static void fill(final MainActivity activity) {
        TextView hint = activity.label(I18n.t("Выберите смайл → предпросмотр → отправить"), 12, activity.MUTED); activity.pad(hint, 8); activity.emojiPanel.addView(hint);
        ScrollView scroll = new ScrollView(activity); scroll.setVerticalScrollBarEnabled(true);
        GridLayout grid = new GridLayout(activity); grid.setTag("retro-emoji-grid");
        // Fits as many 58dp cells as the screen width minus 40dp allows, but never fewer than
        // four. For example, 1080px at density 3 gives (1080 − 120) / 174 = 5 columns.
        int columns = Math.max(4, (activity.getResources().getDisplayMetrics().widthPixels - activity.dp(40)) / activity.dp(58));
        grid.setColumnCount(columns); scroll.addView(grid);
        for (int i = 0; i < RetroSmile.NAMES.length; i++) {
            final int index = i;
            RetroSmile smile = new RetroSmile(activity, i);
            smile.setTag("retro-smile-" + i); smile.setFocusable(true); smile.setOnClickListener(v -> preview(activity, index));
            // Row i / columns and column i % columns; zero width plus weight 1 makes the columns
            // share the width equally.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(i / columns), GridLayout.spec(i % columns, 1f));
            params.width = 0; params.height = activity.dp(62); grid.addView(smile, params);
        }
        activity.emojiPanel.addView(scroll, new LinearLayout.LayoutParams(-1, activity.dp(186))); activity.space(activity.emojiPanel, 5);
    }

    static void preview(final MainActivity activity, final int index) {
        LinearLayout body = activity.col();
        body.addView(new RetroSmile(activity, index), new LinearLayout.LayoutParams(-1, activity.dp(180)));
        body.addView(activity.button(I18n.t("Отправить смайл"), true, () -> send(activity, index)));
        activity.space(body, 8);
        activity.paragraph(body, I18n.t("Смайл отправится отдельным сообщением. Черновик текста сохранится."));
        activity.sheet("ICQ · " + I18n.t(RetroSmile.NAMES[index]), body);
    }

    static void send(final MainActivity activity, final int index) {
        final Vault vault = activity.vault;
        final String peer = activity.chat;
        // Only sends from an open chat with a peer; otherwise the tap is ignored.
        if (!activity.screen.equals("chat") || peer.isEmpty()) return;
        activity.closeComposerPanels();
        Toast.makeText(activity, I18n.t("Отправляем смайл…"), Toast.LENGTH_SHORT).show();
        activity.task(() -> {
            // Compares against the vault captured before the task started, so a switched or erased
            // account fails instead of sending as the new account.
            if (vault != activity.vault || vault.erased) throw new IOException(I18n.t("Аккаунт изменился"));
            File file = File.createTempFile("retro-smile-", ".webp", activity.getCacheDir());
            try {
                try (FileOutputStream output = new FileOutputStream(file)) { output.write(bytes(index)); }
                JSONObject metadata = new JSONObject().put("custom_sticker", true).put("sticker_id", id(index)).put("sticker_author", vault.nick());
                CloudMedia.attach(activity, Uri.fromFile(file), "image/webp", "ICQ · " + RetroSmile.NAMES[index], peer, "", metadata);
            } finally { file.delete(); }
        });
    }
}
