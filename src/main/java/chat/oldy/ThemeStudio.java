/*
 * Builds the themes settings page. A hero card shows the current theme name, a rounded live
 * wallpaper preview and a line describing the background mode. Below it come two rows opening
 * wallpaper and tone settings, then a headed gallery that WallpaperPicker fills. action builds
 * each tappable row, and panel supplies the translucent gradient card background shared by the
 * hero and the rows. Tags are set on the preview, the gallery and each row.
 */
package chat.oldy;

import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Единый тематический центр: текущая тема и полная галерея в одном экране. */
final class ThemeStudio {
    static void show(MainActivity activity) {
        LinearLayout c = SettingsHome.page(activity, "Темы", "appearance");
        int theme = ThemePresets.current(activity);
        LinearLayout hero = activity.col();
        hero.setPadding(activity.dp(14f), activity.dp(14f), activity.dp(14f), activity.dp(14f));
        hero.setBackground(panel(activity, 23));
        c.addView(hero);
        TextView kicker = activity.label("ВАШЕ ПРОСТРАНСТВО", 10, activity.MUTED);
        kicker.setLetterSpacing(.12f);
        hero.addView(kicker);
        activity.space(hero, 5);
        TextView name = activity.label(ThemePresets.NAMES[theme], 23, activity.TEXT);
        name.setTypeface(null, Typeface.BOLD);
        hero.addView(name);
        activity.space(hero, 12);
        ChatWallpaper.Preview preview = new ChatWallpaper.Preview(activity, theme);
        preview.setTag("theme-studio-preview");
        preview.update(ChatWallpaper.blur(activity, theme), ChatWallpaper.solid(activity, theme));
        // The outline is computed from the view's current size on each query, so the 16dp rounded
        // clip follows layout changes; setClipToOutline is what applies it.
        preview.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), activity.dp(16f));
            }
        });
        preview.setClipToOutline(true);
        // A width of -1 is MATCH_PARENT, with a fixed height of 190dp.
        hero.addView(preview, new LinearLayout.LayoutParams(-1, activity.dp(190f)));
        activity.space(hero, 9);
        // Minimal themes read as solid when their first two colors match and as a gradient
        // otherwise. Illustrated themes read as solid when the solid flag is set, as sharp when
        // blur is 0, and otherwise with the percentage, for example blur 40 giving "Размытие ·
        // 40%".
        String mode = ThemePresets.minimal(theme)
                ? (ThemePresets.COLORS[theme][0] == ThemePresets.COLORS[theme][1]
                ? "Сплошной цвет" : "Мягкий градиент")
                : (ChatWallpaper.solid(activity, theme) ? "Сплошной цвет"
                : (ChatWallpaper.blur(activity, theme) == 0
                ? "Чёткие обои" : "Размытие · " + ChatWallpaper.blur(activity, theme) + "%"));
        hero.addView(activity.label(mode + "  ·  Главная, чаты и группы", 12, activity.MUTED));

        activity.space(c, 14);
        action(activity, c, "Фон и размытие", "Мягкий фон или сплошной цвет",
                "photo", "chat-wallpaper-settings", () -> ChatWallpaper.show(activity));
        action(activity, c, "Цвет и прозрачность", "Настройте карточки под себя",
                "sparkles", "theme-tone-settings", () -> ThemeTone.show(activity));

        LinearLayout head = activity.row();
        head.setPadding(activity.dp(8f), activity.dp(15f), activity.dp(8f), activity.dp(9f));
        TextView headTitle = activity.label("Коллекция тем", 20, activity.TEXT);
        headTitle.setTypeface(null, Typeface.BOLD);
        // A zero width with weight 1 lets the title take the free space and pushes the count to
        // the right edge.
        head.addView(headTitle, new LinearLayout.LayoutParams(0, -2, 1));
        // Shows the number of visible themes, not the length of NAMES.
        head.addView(activity.label(String.valueOf(ThemePresets.VISIBLE.length), 13, activity.MUTED));
        c.addView(head);
        LinearLayout gallery = activity.col();
        gallery.setTag("theme-studio-gallery");
        c.addView(gallery);
        WallpaperPicker.fill(activity, gallery);
        activity.space(c, 12);
    }

    /**
     * Builds a row with an icon, a bold title above a muted subtitle, and a chevron; tapping it
     * runs open. It then adds 8dp of spacing below the row.
     */
    static void action(MainActivity a, LinearLayout parent, String title,
                       String subtitle, String icon, String tag, Runnable open) {
        LinearLayout r = a.row();
        r.setTag(tag);
        r.setPadding(a.dp(14f), a.dp(12f), a.dp(14f), a.dp(12f));
        r.setBackground(panel(a, 19));
        UiIcon glyph = new UiIcon(a, icon, a.GREEN);
        glyph.scale = .72f;
        // The icon takes no focus, so the clickable row is the only focus target.
        glyph.setFocusable(false);
        r.addView(glyph, new LinearLayout.LayoutParams(a.dp(36f), a.dp(36f)));
        LinearLayout t = a.col();
        t.setPadding(a.dp(10f), 0, a.dp(8f), 0);
        TextView v = a.label(title, 15, a.TEXT);
        v.setTypeface(null, Typeface.BOLD);
        t.addView(v);
        a.space(t, 3);
        t.addView(a.label(subtitle, 12, a.MUTED));
        r.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        r.addView(a.label("›", 26, a.MUTED));
        r.setOnClickListener(v2 -> open.run());
        // Screen readers announce the row by its title.
        r.setContentDescription(title);
        parent.addView(r, new LinearLayout.LayoutParams(-1, -2));
        a.space(parent, 8);
    }

    /**
     * Colors are picked by the light flag, and every color has a high but not full alpha, so the
     * card is slightly translucent. The radius is given in dp and converted here.
     */
    static GradientDrawable panel(MainActivity a, int radius) {
        GradientDrawable g = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{a.light ? 0xF7F7FAF7 : 0xF21B2939,
                        a.light ? 0xF0E8EFEB : 0xF214202F});
        g.setCornerRadius(a.dp(radius));
        g.setStroke(a.dp(1f),
                a.light ? 0x33718E80 : 0x445E7C92);
        return g;
    }
}
