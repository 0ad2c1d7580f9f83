/*
 * Draws a scaled-down home screen in one theme's colours so the theme can be judged before it is
 * chosen. The constructor prepares the theme's ThemeArt backdrop and BrandMark once. While
 * attached, the view is registered with ThemeScenes for its theme and redraws when notified.
 * onDraw paints on a fixed 300 x 560 reference layout scaled to the view, using the ThemePresets
 * colour helpers and one shared Paint.
 */
package chat.oldy;

import android.content.Context;
import android.view.View;

final class ThemePreview extends View {
    final int theme;
    final ThemeArt art;
    final BrandMark mark;
    /**
     * Kept as a single instance so unlisten gets the same object listen got; a fresh method
     * reference at each call would be a distinct object.
     */
    final Runnable ready = this::invalidate;
    final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG);

    ThemePreview(Context context, int theme) {
        super(context);
        this.theme = theme;
        ReferenceDesign.init(context);
        art = new ThemeArt(theme);
        art.previewOnly = true;
        // 121 matches the top of the search field that onDraw places over the art.
        art.hero(0, 121);
        mark = new BrandMark(context, ThemePresets.MODES[theme].equals("light"), theme);
        // 184 x 65 is the mark's box in reference units; onDraw moves it to (58, 31) before
        // drawing.
        mark.layout(0, 0, 184, 65);
        setContentDescription(ThemePresets.NAMES[theme] + " — главная страница");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is registered on attach and removed on detach, so each listen is paired
        // with exactly one unlisten.
        ThemeScenes.listen(theme, ready);
        ThemeScenes.requestPreview(theme);
    }

    @Override
    protected void onDetachedFromWindow() {
        ThemeScenes.unlisten(theme, ready);
        super.onDetachedFromWindow();
    }

    /**
     * Draws with whatever style the shared paint currently has, so callers that change the style
     * must reset it, as the navigation loop does.
     */
    void text(android.graphics.Canvas canvas, String body, float x, float y, float size, int color) {
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));
        canvas.drawText(body, x, y, paint);
    }

    void rect(android.graphics.Canvas canvas, float left, float top, float right, float bottom, float radius, int color) {
        paint.setColor(color);
        paint.setStyle(android.graphics.Paint.Style.FILL);
        canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Everything below is laid out on a 300 x 560 reference screen.
        canvas.scale(getWidth() / 300f, getHeight() / 560f);
        // Given the reference bounds because the canvas is already scaled.
        art.setBounds(0, 0, 300, 560);
        art.draw(canvas);
        int text = ThemePresets.text(theme), muted = ThemePresets.muted(theme), accent = ThemePresets.COLORS[theme][3], glass = ThemePresets.glass(theme);
        text(canvas, "9:41", 17, 23, 10, text);
        text(canvas, "● ▰", 258, 23, 10, text);
        text(canvas, "☰", 24, 73, 24, text);
        canvas.save();
        canvas.translate(58, 31);
        mark.draw(canvas);
        canvas.restore();
        text(canvas, "+", 257, 76, 25, accent);
        rect(canvas, 12, 121, 288, 155, 13, glass);
        text(canvas, "Поиск чатов", 25, 143, 12, muted);
        String[] tabs = {"YouTube", "Чаты", "Развлечения", "Каналы"};
        for (int i = 0; i < tabs.length; i++) {
            float left = 12 + i * 70f;
            // Tabs are 66 units wide on a 70-unit step, so the fourth (i = 3) spans 222-288 and
            // ends flush with the search field. The first tab is red with white text, the second
            // uses the accent with ink text, and the rest use glass with the theme's text colour.
            // The third label uses size 8 to fit its longer word.
            rect(canvas, left, 165, 78 + i * 70, 197, 9, i == 0 ? 0xFFD82E4F : (i == 1 ? accent : glass));
            text(canvas, tabs[i], 18 + i * 70, 185, i == 2 ? 8 : 10, i < 2 ? (i == 0 ? 0xFFFFFFFF : ThemePresets.ink(theme)) : text);
        }
        for (int i = 0; i < 6; i++) {
            // Six rows 42 units high on a 46-unit step: the last (i = 5) spans 440-482, ending
            // above the navigation bar at 498.
            float top = 210 + i * 46f;
            rect(canvas, 12, top, 288, 210 + i * 46 + 42, 1, (glass & 0x00FFFFFF) | (ThemeTone.opacity(theme, 247) << 24));
            paint.setColor(accent);
            canvas.drawCircle(33, top + 21, 13, paint);
            // Drawn in ink, the colour meant to sit on top of the accent circle.
            ThemeArt.motif(canvas, theme, 33, top + 21, 8, ThemePresets.ink(theme));
            text(canvas, i == 0 ? "Ваши чаты" : i == 1 ? "Друзья" : i == 2 ? "Семья" : i == 3 ? "Наши планы" : i == 4 ? "Встречи" : "Избранное", 56, top + 17, 12, text);
            text(canvas, i == 0 ? "Общайтесь со своими людьми" : "Всё важное рядом", 56, top + 32, 9, muted);
            paint.setColor(accent);
            canvas.drawCircle(274, top + 25, 2, paint);
        }
        rect(canvas, 12, 498, 288, 550, 14, glass);
        String[] nav = {"Главная", "Контакты", "Моё", "Видеосвязь"};
        String[] navSlot = {"home", "contacts", "profile", "video"};
        for (int i = 0; i < 4; i++) {
            canvas.save();
            // Icons sit 69 units apart and are scaled to 0.9; the first (home) is tinted with the
            // accent to mark it as selected.
            canvas.translate(34 + i * 69, 503);
            canvas.scale(0.9f, 0.9f);
            UiIcon.drawGlyph(canvas, paint, navSlot[i], i == 0 ? accent : text, theme);
            canvas.restore();
            // Resets the fill style before the label because the label shares the paint with the
            // glyph drawing.
            paint.setStyle(android.graphics.Paint.Style.FILL);
            text(canvas, nav[i], 19 + i * 69, 537, 9, text);
        }
        // Undoes the reference scale from the first save.
        canvas.restore();
    }
}
