/*
 * Keeps per-theme tone settings (card transparency, brightness and saturation) loaded from
 * preferences. It applies them by rewriting the first four ThemePresets.COLORS entries of each
 * theme and by caching a ColorMatrixColorFilter for image layers. Until init has run, color,
 * filter and opacity return their input or null. The show sheet edits a private copy of one
 * theme's triple with sliders and a live preview; only save writes it back, persists it and
 * rebuilds that theme.
 */
package chat.oldy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

final class ThemeTone {
    /**
     * Per theme: [0] card transparency percent 0–100 (3 means keep the caller's alpha), [1]
     * brightness percent 50–120, [2] saturation percent 0–150.
     */
    static final int[][] values = new int[ThemePresets.NAMES.length][3];
    /**
     * Null when brightness and saturation are both 100, so callers can skip filtering.
     */
    static final ColorMatrixColorFilter[] filters = new ColorMatrixColorFilter[ThemePresets.NAMES.length];

    static Context app;
    static int active;
    /**
     * Untouched copies of the preset colors taken on the first init; being non-null also marks
     * that init has run.
     */
    static int[][] original;

    synchronized static void init(Context ctx) {
        app = ctx.getApplicationContext();
        active = ThemePresets.current(ctx);
        // Later calls only refresh app and active; copying again would capture colors already
        // tinted by rebuild and apply the tone twice.
        if (original != null) return;
        original = new int[ThemePresets.NAMES.length][];
        for (int i = 0; i < ThemePresets.NAMES.length; i++) {
            original[i] = ThemePresets.COLORS[i].clone();
            // Stored values are clamped to the slider ranges, so a stray preference cannot push a
            // color outside them.
            values[i][0] = clamp(Notices.prefs(ctx).getInt(key(i, 0), 3), 0, 100);
            values[i][1] = clamp(Notices.prefs(ctx).getInt(key(i, 1), 100), 50, 120);
            values[i][2] = clamp(Notices.prefs(ctx).getInt(key(i, 2), 100), 0, 150);
            rebuild(i);
        }
    }

    static String key(int theme, int item) {
        return "theme_tone_v1_" + theme + "_" + item;
    }

    static int clamp(int value, int lower, int upper) {
        return Math.max(lower, Math.min(upper, value));
    }

    /**
     * Saturation is applied first and brightness second, the same order color uses per channel, so
     * bitmaps and flat colors match; alpha scale stays 1.
     */
    static ColorMatrix matrix(int brightness, int saturation) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(saturation / 100f);
        ColorMatrix scale = new ColorMatrix();
        float value = brightness / 100f;
        scale.setScale(value, value, value, 1f);
        matrix.postConcat(scale);
        return matrix;
    }

    static int color(int theme, int color) {
        if (original == null) return color;
        int[] value = values[theme];
        return color(color, value[1], value[2]);
    }

    /**
     * Moves each channel toward the luminance gray by the saturation factor, scales by brightness
     * and clamps to 0–255, keeping alpha. Example: (200,100,0) at saturation 0 gives gray 114.1,
     * so every channel is 114; at brightness 120 it becomes 137.
     */
    static int color(int color, int brightness, int saturation) {
        float r = Color.red(color);
        float g = Color.green(color);
        float b = Color.blue(color);
        float gray = r * .213f + g * .715f + b * .072f;
        float sa = saturation / 100f, br = brightness / 100f;
        int alpha = Color.alpha(color);
        int nr = clamp(Math.round(((r - gray) * sa + gray) * br), 0, 255);
        int ng = clamp(Math.round(((g - gray) * sa + gray) * br), 0, 255);
        int nb = clamp(Math.round(((b - gray) * sa + gray) * br), 0, 255);
        return Color.argb(alpha, nr, ng, nb);
    }

    /**
     * Always derives from the originals, not the current preset values, so repeated rebuilds do
     * not compound.
     */
    static void rebuild(int theme) {
        for (int i = 0; i < 4; i++) {
            ThemePresets.COLORS[theme][i] = color(original[theme][i], values[theme][1], values[theme][2]);
        }
        filters[theme] = values[theme][1] == 100 && values[theme][2] == 100 ? null
                : new ColorMatrixColorFilter(matrix(values[theme][1], values[theme][2]));
    }

    static ColorFilter filter(int theme) {
        return original == null ? null : filters[theme];
    }

    /**
     * Default 3 passes the caller's alpha through; otherwise alpha is 255 × (1 −
     * transparency/100), so 40 gives 153.
     */
    static int opacity(int theme, int alpha) {
        return original == null || values[theme][0] == 3 ? alpha :
                Math.round(255f * (1f - values[theme][0] / 100f));
    }

    /**
     * Replaces the alpha byte using the active theme, e.g. 0x80112233 with alpha 200 at the
     * default gives 0xC8112233.
     */
    static int surface(int color, int alpha) {
        return (color & 0xffffff) | (opacity(active, alpha) << 24);
    }

    static void save(Context ctx, int theme, int[] value) {
        init(ctx);
        // Stores a copy so later edits to the caller's array leave the live tone alone.
        values[theme] = value.clone();
        SharedPreferences.Editor editor = Notices.prefs(ctx).edit();
        for (int i = 0; i < 3; i++) editor.putInt(key(theme, i), values[theme][i]);
        editor.apply();
        rebuild(theme);
    }

    static void show(MainActivity activity) {
        init(activity);
        int theme = ThemePresets.current(activity);
        // Sliders change only this copy; the live values change when apply calls save.
        int[] edit = values[theme].clone();
        LinearLayout box = activity.col();
        activity.paragraph(box, "Настройте тему «" + ThemePresets.NAMES[theme] + "». Изменения сохраняются для неё на этом устройстве.");
        activity.space(box, 10);
        // Draws everything from edit rather than saved values: base color, backdrop through the
        // edited matrix, a card tinted from the third preset color with the edited transparency,
        // and sample text.
        View preview = new View(activity) {
            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            @Override protected void onDraw(Canvas c) {
                float width = getWidth(), height = getHeight();
                Bitmap source = ThemeScenes.peek(theme);
                p.setColor(color(original[theme][0], edit[1], edit[2]));
                c.drawRoundRect(0, 0, width, height, activity.dp(18), activity.dp(18), p);
                if (source != null) {
                    p.setColorFilter(new ColorMatrixColorFilter(matrix(edit[1], edit[2])));
                    c.drawBitmap(source, null, ThemeBackdrop.coverRect(
                            source.getWidth(), source.getHeight(), width, height), p);
                    p.setColorFilter(null);
                }
                p.setColor((color(original[theme][2], edit[1], edit[2]) & 0xffffff) |
                        (Math.round(255f * (1f - edit[0] / 100f)) << 24));
                c.drawRoundRect(activity.dp(12), height * .35f, width - activity.dp(12), height - activity.dp(12), activity.dp(16), activity.dp(16), p);
                p.setColor(ThemePresets.text(theme));
                p.setTypeface(Typeface.create("sans-serif-medium", 0)); p.setTextSize(activity.dp(16));
                c.drawText("Так выглядят сообщения", activity.dp(24), height * .58f, p);
                p.setColor(ThemePresets.muted(theme)); p.setTextSize(activity.dp(12));
                c.drawText("Пример текста · 12:30", activity.dp(24), height * .80f, p);
            }
        };
        preview.setTag("theme-tone-preview");
        box.addView(preview, new LinearLayout.LayoutParams(-1, activity.dp(150)));
        String[] names = {"Прозрачность карточек", "Яркость темы", "Насыщенность цвета"};
        int[] min = {0, 50, 0}, max = {100, 120, 150};
        SeekBar[] bars = new SeekBar[3];
        for (int i = 0; i < 3; i++) {
            final int index = i;
            activity.space(box, 8);
            TextView label = activity.label(names[i] + " · " + edit[i] + "%", 14, activity.TEXT);
            box.addView(label);
            SeekBar seek = new SeekBar(activity); bars[i] = seek;
            seek.setTag("theme-tone-" + i); seek.setContentDescription(names[i]);
            // SeekBar progress starts at 0, so each range is shifted by its minimum: brightness
            // 50–120 gets max 70, and 100 becomes progress 50.
            seek.setMax(max[i] - min[i]); seek.setProgress(edit[i] - min[i]);
            seek.setProgressTintList(ColorStateList.valueOf(activity.GREEN));
            seek.setThumbTintList(ColorStateList.valueOf(activity.GREEN));
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar bar, int value, boolean user) {
                    // Runs for resets as well as drags, keeping edit, label and preview in step.
                    edit[index] = value + min[index];
                    label.setText(names[index] + " · " + edit[index] + "%");
                    preview.invalidate();
                }
                public void onStartTrackingTouch(SeekBar bar) {}
                public void onStopTrackingTouch(SeekBar bar) {}
            });
            box.addView(seek, new LinearLayout.LayoutParams(-1, activity.dp(42)));
        }
        box.addView(activity.button("Вернуть исходный вид", false, () -> {
            // Setting progress fires the listener, which restores edit; nothing is saved until
            // apply.
            int[] reset = {3, 100, 100};
            for (int i = 0; i < 3; i++) bars[i].setProgress(reset[i] - min[i]);
        }));
        activity.space(box, 8);
        TextView apply = activity.button("Применить к теме", true, () -> {
            // Saves first so the rebuilt preset colors are in place before refreshAppearance is
            // called.
            save(activity, theme, edit);
            if (activity.activeSheet != null) activity.activeSheet.dismiss();
            activity.refreshAppearance();
        });
        apply.setTag("theme-tone-apply"); box.addView(apply);
        activity.sheet("Настроить тему", box);
    }
}
