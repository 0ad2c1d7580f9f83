/*
 * Stores, edits and previews a per-theme chat wallpaper setting made of a blur percentage and a
 * solid-colour flag. Settings live in shared preferences under keys built from the theme id, and
 * both reads and writes clamp blur to 0–100. The sheet opened by show reads the current theme's
 * values, wires a seek bar and checkbox to a live Preview, and saves only when the apply button
 * runs. Preview draws the theme colour, then the theme art and an optional blurred photo, then a
 * glass card with sample text on top.
 */
package chat.oldy;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/** Per-theme wallpaper controls. */
final class ChatWallpaper {
    /**
     * Builds a preference key per theme and setting, e.g. id 7 and "blur" give
     * "chat_wallpaper_v1_7_blur", so each theme keeps its own values.
     */
    static String key(int id, String value) {
        return "chat_wallpaper_v1_" + id + "_" + value;
    }

    static int blur(Context context, int id) {
        // Clamps on read as well as on save, so a stored 150 comes back as 100 and a missing value
        // gives 0.
        return ThemeTone.clamp(Notices.prefs(context).getInt(key(id, "blur"), 0), 0, 100);
    }

    static boolean solid(Context context, int id) {
        return Notices.prefs(context).getBoolean(key(id, "solid"), false);
    }

    static void save(Context context, int id, int blur, boolean solid) {
        Notices.prefs(context).edit()
                .putInt(key(id, "blur"), ThemeTone.clamp(blur, 0, 100))
                .putBoolean(key(id, "solid"), solid).apply();
    }

    static void show(MainActivity activity) {
        final int id = ThemePresets.current(activity);
        // A one-element array lets the listener lambdas below update the chosen blur, which the
        // apply action then saves.
        final int[] blur = {blur(activity, id)};
        // Theme 53 gets no wallpaper choices: the checkbox and seek bar are disabled for it, and
        // Preview skips the art and photo layers.
        final boolean oled = id == 53;
        LinearLayout column = activity.col();
        activity.paragraph(column, oled
                ? "Тёмная тема уже использует однотонный фон без фотографии."
                : "Для темы «" + ThemePresets.NAMES[id] + "». Изменения видны на главном экране, в чатах и группах.");
        activity.space(column, 10);
        Preview preview = new Preview(activity, id);
        preview.setTag("chat-wallpaper-preview");
        // The preview starts from the saved values, so it matches the controls before any change
        // is made.
        preview.update(blur[0], solid(activity, id));
        column.addView(preview, new LinearLayout.LayoutParams(-1, activity.dp(174)));
        activity.space(column, 12);
        TextView percent = activity.label("Размытие обоев · " + blur[0] + "%", 15, activity.TEXT);
        column.addView(percent);
        SeekBar seek = new SeekBar(activity);
        seek.setTag("chat-wallpaper-blur");
        seek.setContentDescription("Размытие обоев");
        seek.setMax(100);
        seek.setProgress(blur[0]);
        seek.setProgressTintList(ColorStateList.valueOf(activity.GREEN));
        seek.setThumbTintList(ColorStateList.valueOf(activity.GREEN));
        column.addView(seek, new LinearLayout.LayoutParams(-1, activity.dp(48)));
        activity.paragraph(column, "0% — чёткие обои. 100% — мягкая цветовая текстура.");
        CheckBox solid = new CheckBox(activity);
        solid.setTag("chat-wallpaper-solid");
        solid.setText("Сплошной цвет вместо обоев");
        solid.setTextColor(activity.TEXT);
        solid.setButtonTintList(ColorStateList.valueOf(activity.GREEN));
        solid.setMinHeight(activity.dp(48));
        solid.setChecked(solid(activity, id));
        solid.setEnabled(!oled);
        // Blur only matters when wallpaper is drawn, so the bar is disabled while the solid option
        // is checked or for theme 53.
        seek.setEnabled(!oled && !solid.isChecked());
        column.addView(solid);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
                blur[0] = progress;
                percent.setText("Размытие обоев · " + progress + "%");
                // Changes only move the preview and label; nothing is saved until the apply button
                // runs.
                preview.update(progress, solid.isChecked());
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        solid.setOnCheckedChangeListener((box, checked) -> {
            // Keeps the seek bar's enabled state in step with the checkbox, using the same rule as
            // the initial setup.
            seek.setEnabled(!oled && !checked);
            preview.update(blur[0], checked);
        });
        TextView reset = activity.button("Вернуть исходный фон", false, () -> {
            solid.setChecked(false);
            seek.setProgress(0);
            // Reset changes the controls and preview only; the stored values stay until the apply
            // button saves them.
            preview.update(0, false);
        });
        reset.setOnClickListener(v -> { solid.setChecked(false); seek.setProgress(0); preview.update(0, false); });
        reset.setTag("chat-wallpaper-reset");
        column.addView(reset);
        TextView apply = activity.button("Применить фон", true, () -> {
            // Saves before refreshing the appearance, so the refresh reads the new values.
            save(activity, id, blur[0], solid.isChecked());
            if (activity.activeSheet != null) activity.activeSheet.dismiss();
            activity.refreshAppearance();
        });
        apply.setTag("chat-wallpaper-apply");
        column.addView(apply);
        activity.sheet("Настроить фон", column);
    }

    /**
     * Renders a small sample of the chat background for one theme, repainting whenever update
     * changes the blur or the solid flag.
     */
    static final class Preview extends View {
        final int theme;
        final ThemeArt art;
        final Bitmap photo;
        final WallpaperBlur photoBlur = new WallpaperBlur();
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        /**
         * Registered with ThemeScenes while attached so that scene changes trigger a repaint.
         */
        final Runnable ready = this::invalidate;
        /** The art keeps its callback only weakly, so it is held here. */
        Drawable.Callback artCallback;
        int strength;
        boolean solid;

        Preview(Context context, int id) {
            super(context);
            theme = id;
            art = new ThemeArt(id);
            art.setCallback(artCallback = new Drawable.Callback() {
                @Override public void invalidateDrawable(Drawable drawable) { invalidate(); }
                @Override public void scheduleDrawable(Drawable drawable, Runnable what, long when) {
                    // Drawables pass an absolute uptime, so it is turned into a delay for
                    // postDelayed and clamped to zero when that time has already passed.
                    postDelayed(what, Math.max(0, when - SystemClock.uptimeMillis()));
                }
                @Override public void unscheduleDrawable(Drawable drawable, Runnable what) { removeCallbacks(what); }
            });
            // A photo is loaded only when the "wallpaper_photo" preference is on and the theme is
            // not 53; otherwise photo stays null.
            photo = id == 53 || !Notices.prefs(context).getBoolean("wallpaper_photo", false)
                    ? null : WallpaperPhoto.load(context);
            setContentDescription("Пример фона чата; текст остаётся чётким");
        }

        void update(int blur, boolean solid) {
            strength = blur;
            this.solid = solid;
            // The art reads its own blur field, so it must be set here as well as strength, which
            // the photo layer uses.
            art.blur = blur;
            invalidate();
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            ThemeScenes.listen(theme, ready);
            // Activation is passed the screen width in pixels.
            ThemeScenes.activate(getContext(), theme, getResources().getDisplayMetrics().widthPixels);
        }

        @Override protected void onDetachedFromWindow() {
            ThemeScenes.unlisten(theme, ready);
            // Releases the blur resources of both the art and the photo when the view leaves the
            // window.
            art.blurEffect.close();
            photoBlur.close();
            super.onDetachedFromWindow();
        }

        @Override protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            paint.setColor(ThemePresets.COLORS[theme][1]);
            // The theme's base colour fills the whole view first; it is all that shows under the
            // card when solid is set or the theme is 53.
            canvas.drawRect(0, 0, width, height, paint);
            if (!solid && theme != 53) {
                art.setBounds(0, 0, width, height);
                art.draw(canvas);
                // The redraw callback is passed in so the blur helper can repaint the view later;
                // a null result leaves only the art under the card.
                Bitmap blurred = photoBlur.get(photo, strength, this::invalidate);
                if (blurred != null) {
                    paint.setColorFilter(ThemeTone.filter(theme));
                    canvas.drawBitmap(blurred, null, ThemeBackdrop.coverRect(
                            blurred.getWidth(), blurred.getHeight(), width, height), paint);
                    paint.setColorFilter(null);
                }
            }
            float density = getResources().getDisplayMetrics().density;
            paint.setColor(ThemePresets.glass(theme));
            // The card spans from 16dp on the left to 28dp short of the right edge, and from 32%
            // of the height down to 18dp above the bottom; at density 2 and a 348px height its top
            // is at about 111px.
            canvas.drawRoundRect(16 * density, height * .32f, width - 28 * density,
                    height - 18 * density, 14 * density, 14 * density, paint);
            paint.setColor(ThemePresets.text(theme));
            paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            paint.setTextSize(16 * density);
            // Text baselines sit at 59% and 79% of the height, inside the card, so the blurred
            // background never reaches the sample text.
            canvas.drawText("Текст остаётся чётким", 28 * density, height * .59f, paint);
            paint.setTextSize(12 * density);
            paint.setColor(ThemePresets.muted(theme));
            canvas.drawText("Чаты, группы и главный экран", 28 * density, height * .79f, paint);
        }
    }
}
