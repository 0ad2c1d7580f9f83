package chat.oldy;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * 18dp chip icon for a TV genre: the destination kind of the genre, drawn with the UiIcon glyph in
 * that kind's colour (for example "Спорт" gives the green ball).
 */
class GenreGlyph extends Drawable {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final String kind;
    final int color, theme, size;

    GenreGlyph(MainActivity activity, String genre) {
        this(activity, DestinationArt.kind(genre), DestinationArt.color(DestinationArt.kind(genre)), 18);
    }

    /** The UiIcon glyph of kind in color, sizeDp square. */
    GenreGlyph(MainActivity activity, String kind, int color, int sizeDp) {
        this.kind = kind;
        this.color = color;
        theme = ThemePresets.current(activity);
        size = activity.dp(sizeDp);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        canvas.save();
        canvas.translate(b.left, b.top);
        canvas.scale(b.width() / 24f, b.height() / 24f);
        UiIcon.drawGlyph(canvas, paint, kind, color, theme);
        canvas.restore();
    }

    @Override public int getIntrinsicWidth() { return size; }
    @Override public int getIntrinsicHeight() { return size; }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
