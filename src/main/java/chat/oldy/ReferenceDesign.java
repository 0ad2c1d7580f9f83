/*
 * Loads and caches design images, maps a board index to fixed phone and header rectangles, and
 * builds the themed home header and several custom Drawables. Images come from the "design46/"
 * asset folder through a shared LRU cache. The cache can only be filled after init has stored an
 * application context, and header calls init itself on each build. The Drawables repaint from
 * their captured colours on every draw and ignore alpha and colour filters.
 */
package chat.oldy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;

final class ReferenceDesign {
    static Context app;
    /**
     * The limit counts bytes, not entries, because sizeOf returns each bitmap's allocation size,
     * so large images evict others sooner.
     */
    static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(36 * 1024 * 1024) {
        protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
    };
    /**
     * Keeps the application context rather than the caller, so the cache never holds an Activity;
     * it also initialises the tone and scene helpers.
     */
    static void init(Context context) { app = context.getApplicationContext(); ThemeTone.init(context); ThemeScenes.init(context); }
    /**
     * Returns null before init or when the asset is missing or unreadable; a failed decode is not
     * cached, so the next call retries.
     */
    static Bitmap bitmap(String name) {
        Bitmap b = cache.get(name);
        if (b != null) return b;
        if (app == null) return null;
        try (InputStream in = app.getAssets().open("design46/" + name + ".png")) {
            b = BitmapFactory.decodeStream(in);
            if (b != null) cache.put(name, b);
            return b;
        } catch (IOException ignored) { return null; }
    }
    /**
     * Each row is left, top, right, bottom, in the order phone passes them to Rect; each table has
     * six rows, one per board slot.
     */
    static final int[][] DEEP = {{87,139,336,625},{414,139,665,625},{744,139,996,625},{86,756,338,1253},{416,756,667,1253},{746,756,998,1253}};
    static final int[][] NEUTRAL = {{90,141,337,633},{418,141,665,633},{746,141,994,633},{90,767,337,1264},{418,767,665,1264},{746,767,994,1264}};
    static final int[][] NEON = {{76,143,330,638},{410,143,667,638},{744,143,1004,638},{76,776,330,1276},{410,776,667,1276},{744,776,1004,1276}};
    /**
     * Indices 0–5 give "deep", 6–11 "neutral", and 12 or more "neon".
     */
    static String board(int i) { return i < 6 ? "deep" : i < 12 ? "neutral" : "neon"; }
    /**
     * The table is chosen as in board and i % 6 picks the row; for i = 8 that is NEUTRAL[2],
     * giving Rect(746, 141, 994, 633).
     */
    static Rect phone(int i) { int[] r = (i < 6 ? DEEP : i < 12 ? NEUTRAL : NEON)[i % 6]; return new Rect(r[0], r[1], r[2], r[3]); }
    /**
     * Shifts the top down by 18 and sets a height of 76, or 78 on neon boards; for i = 0 this
     * gives top 157 and bottom 233. It edits a fresh Rect from phone, so the tables stay
     * unchanged.
     */
    static Rect header(int i) { Rect r = phone(i); r.top += 18; r.bottom = r.top + (i >= 12 ? 78 : 76); return r; }
    static Bitmap scene(int i) { return ThemeScenes.peek(i); }

    /**
     * Draws twelve nested strokes from width 12 down to 1, so wide faint strokes form a halo
     * around a thin bright edge. With pulse 0.6 the wide strokes get alpha 8 and the final stroke
     * alpha 132.
     */
    static void glow(Canvas c, RectF r, float corner, int color, float pulse) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); p.setStyle(Paint.Style.STROKE);
        for (int i = 12; i >= 1; i--) {
            p.setStrokeWidth(i); p.setColor((int) ((i == 1 ? 220 : 14) * pulse) << 24 | (color & 0xFFFFFF));
            c.drawRoundRect(r, corner, corner, p);
        }
    }

    /**
     * Stacks a brand mark across the top with 60dp side margins, leaving room for the 44dp menu
     * button on the left and the add-contact button on the right, each inset 3dp. Clipping is off
     * so children may draw past the header's bounds.
     */
    static View header(final MainActivity a, int board) {
        init(a);
        android.widget.FrameLayout header = new android.widget.FrameLayout(a);
        header.setTag("reference-theme-header");
        header.setClipChildren(false);
        BrandMark mark = new BrandMark(a, a.light);
        android.widget.FrameLayout.LayoutParams brand = new android.widget.FrameLayout.LayoutParams(-1, a.dp(58), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        brand.setMargins(a.dp(60), a.dp(5), a.dp(60), 0);
        header.addView(mark, brand);
        View menu = a.iconButton("menu", "Настройки", () -> a.profileMenu());
        HomeChrome.control(a, menu);
        android.widget.FrameLayout.LayoutParams left = new android.widget.FrameLayout.LayoutParams(a.dp(44), a.dp(44), Gravity.TOP | Gravity.LEFT);
        left.topMargin = a.dp(9); left.leftMargin = a.dp(3);
        header.addView(menu, left);
        View add = a.iconButton("add-contact", "Найти собеседника", a::findPeer);
        HomeChrome.control(a, add);
        android.widget.FrameLayout.LayoutParams right = new android.widget.FrameLayout.LayoutParams(a.dp(44), a.dp(44), Gravity.TOP | Gravity.RIGHT);
        right.topMargin = a.dp(9); right.rightMargin = a.dp(3);
        header.addView(add, right);
        return header;
    }
    static Drawable chatRow(final MainActivity a) { return new Drawable() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Fills the row with the card tone and draws a half-dp divider in the green accent at
        // alpha 0x35. The divider starts 54dp from the left edge.
        public void draw(Canvas c) { Rect b = getBounds(); p.setColor(ThemeTone.surface(a.CARD, 247)); c.drawRect(b, p); p.setColor((a.GREEN & 0xFFFFFF) | 0x35000000); p.setStrokeWidth(a.dp(1) * .5f); c.drawLine(b.left + a.dp(54), b.bottom - 1, b.right, b.bottom - 1, p);}
        public void setAlpha(int i) {} public void setColorFilter(ColorFilter f) {} public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    };}

    /**
     * Fills a rounded rectangle with a vertical gradient of the tone, then strokes it with a
     * diagonal accent gradient that fades from alpha 0xC0 to 0x38. A glow at pulse 0.6 is added
     * when lit is set.
     */
    static Drawable surface(final int tone, final int accent, final float r, final boolean lit) { return new Drawable() {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public void draw(Canvas c) {
            // Insets the rectangle by one pixel so the 1.2px stroke is not clipped at the bounds.
            Rect b = getBounds(); RectF f = new RectF(b.left + 1, b.top + 1, b.right - 1, b.bottom - 1);
            p.setStyle(Paint.Style.FILL); p.setShader(new LinearGradient(0, b.top, 0, b.bottom, ThemeTone.surface(tone, 252), ThemeTone.surface(tone, 247), Shader.TileMode.CLAMP)); c.drawRoundRect(f, r, r, p);
            p.setShader(null); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.2f); p.setShader(new LinearGradient(0, b.top, b.right, b.bottom, (accent & 0xFFFFFF) | 0xC0000000, (accent & 0xFFFFFF) | 0x38000000, Shader.TileMode.CLAMP));
            c.drawRoundRect(f, r, r, p); p.setShader(null);
            if (lit) glow(c, f, r, accent, .6f);
        }
        public void setAlpha(int i) {} public void setColorFilter(ColorFilter f) {} public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    };}

    static Drawable lobbyBackground() { return new Drawable() {
        public void draw(Canvas c) {
            // Paints nothing until the "video" asset has loaded.
            if (bitmap("video") == null) return;
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); p.setShader(new LinearGradient(0, 0, getBounds().right, getBounds().bottom, 0xFF0B1828, 0xFF1A1B31, Shader.TileMode.CLAMP));
            // Stretches "video-clean" over the gradient, so the image's aspect ratio is not
            // preserved.
            c.drawRect(getBounds(), p); p.setShader(null); Bitmap v = bitmap("video-clean"); if (v != null) c.drawBitmap(v, null, new RectF(getBounds()), p);
        }
        public void setAlpha(int i) {} public void setColorFilter(ColorFilter f) {} public int getOpacity() { return PixelFormat.OPAQUE; }
    };}
}
