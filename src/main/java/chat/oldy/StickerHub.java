/*
 * Builds the sticker menus as bottom sheets and launches the sticker editor. show offers either
 * creating a sticker or browsing personal stickers. create offers three editor modes, each turned
 * into Intent flags by open. The editor is started for a result with request code
 * PersonalStickers.EDITOR, so the outcome comes back to MainActivity. card builds the tappable row
 * used by every menu entry.
 */
package chat.oldy;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

final class StickerHub {
    static void show(MainActivity activity) {
        LinearLayout layout = activity.col();
        activity.paragraph(layout, "Превратите себя, близких или питомца в мультяшного героя.");
        card(activity, layout, "sticker", "Создать новый стикер",
                "Одна эмоция или тематический набор",
                () -> create(activity, ""));
        card(activity, layout, "photo", "Выбрать из моих стикеров",
                "Ваши наборы, новые и стандартные эмоции",
                () -> PersonalStickers.show(activity));
        activity.sheet("Стикеры из вашего фото", layout);
    }

    /**
     * Row layout: a 48 dp icon, then a text column whose width 0 and weight 1 fill the remaining
     * space; taps go through PressPulse.activate, which receives the action, and each card is
     * followed by a 12 dp spacer.
     */
    static void card(MainActivity activity, LinearLayout layout, String glyph,
                     String title, String body, Runnable action) {
        LinearLayout row = activity.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        activity.pad(row, 15);
        row.setBackground(activity.glass(24));
        row.addView(new UiIcon(activity, glyph, activity.GREEN),
                new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
        LinearLayout text = activity.col();
        TextView heading = activity.label(title, 18, activity.TEXT);
        heading.setTypeface(null, Typeface.BOLD);
        text.addView(heading);
        text.addView(activity.label(body, 13, activity.MUTED));
        LinearLayout.LayoutParams textParam =
                new LinearLayout.LayoutParams(0, -2, 1.0F);
        textParam.leftMargin = activity.dp(12);
        row.addView(text, textParam);
        row.setFocusable(true);
        PressPulse.attach(row);
        row.setOnClickListener(v -> PressPulse.activate(row, action));
        layout.addView(row, new LinearLayout.LayoutParams(-1, -2));
        activity.space(layout, 12);
    }

    /**
     * collectionId is passed through unchanged as the editor's destination_pack; show passes "".
     * The quota sentence depends only on the account nick and is informational text, not enforced
     * here.
     */
    static void create(MainActivity activity, String collectionId) {
        LinearLayout layout = activity.col();
        activity.paragraph(layout, (activity.vault.nick().equals("demo_owner")
                ? "Для вашего аккаунта — безлимит. "
                : activity.vault.nick().equals("demo_tester")
                ? "Для вашего аккаунта — 20 попыток в день. "
                : "5 попыток в день и 100 в месяц. ")
                + "Создайте тематический набор из одного фото или сохраняйте разные стикеры в общем разделе. В каждый свой набор можно добавлять новые стикеры.");
        card(activity, layout, "photo", "Один стикер из фото",
                "Выберите фото и нужную эмоцию",
                () -> open(activity, true, false, collectionId));
        card(activity, layout, "sticker", "Набор · 6 эмоций из одного фото",
                "Один герой, общий стиль, своё название",
                () -> open(activity, true, true, collectionId));
        card(activity, layout, "sparkles", "По описанию",
                "Придумайте своего героя",
                () -> open(activity, false, false, collectionId));
        activity.sheet("Создать новый стикер", layout);
    }

    /**
     * photo selects picking a photo and text_mode is its inverse, so the editor gets exactly one
     * of the two modes. target is the open chat when the chat screen is showing, otherwise "".
     */
    static void open(MainActivity activity, boolean photo, boolean pack, String collectionId) {
        activity.startActivityForResult(new Intent(activity, StickerEditorActivity.class)
                .putExtra("pick_photo", photo)
                .putExtra("text_mode", !photo)
                .putExtra("pack_mode", pack)
                .putExtra("destination_pack", collectionId)
                .putExtra("target", activity.screen.equals("chat") ? activity.chat : ""), PersonalStickers.EDITOR);
    }
}
