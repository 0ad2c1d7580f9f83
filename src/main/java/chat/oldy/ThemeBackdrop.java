package chat.oldy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Full-screen background of the chosen theme: the theme colour, the theme art (blurred as the
 * per-theme wallpaper settings say, unless a solid colour is chosen) and the user's own photo on
 * top, all toned by ThemeTone. It draws the same layers as ChatWallpaper.Preview.
 */
final class ThemeBackdrop extends Drawable {
    final int theme;
    final boolean light;
    final boolean dark;
    final boolean solid;
    final int blur;
    final Bitmap photo;
    final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    /**
     * Both blur helpers end for good on close(), so open() makes new ones when the layout is
     * attached again.
     */
    ThemeArt art;
    WallpaperBlur photoBlur;
    final Runnable ready = this::invalidateSelf;
    /** The art keeps its callback only weakly, so it is held here. */
    Callback artCallback;
    int heroTop, heroHeight;
    /**
     * Slow drift of the surface: a shift in pixels and a zoom around the centre; both are 0 at
     * rest.
     */
    float shift, zoom;

    ThemeBackdrop(Context context, boolean light, boolean dark) {
        // Tones and scene frames are read through these helpers, which need the context first.
        ReferenceDesign.init(context);
        theme = ThemePresets.current(context);
        this.light = light;
        this.dark = dark;
        solid = ChatWallpaper.solid(context, theme);
        blur = ChatWallpaper.blur(context, theme);
        // Theme 53 never shows art or a photo, as in the wallpaper preview.
        photo = theme == ThemePresets.DARK_PLAIN || !Notices.prefs(context).getBoolean("wallpaper_photo", false)
                ? null : WallpaperPhoto.load(context);
        open();
    }

    /**
     * Per-channel linear mix, alpha included: t 0 gives a, t 1 gives b. The colour channels are
     * DestinationArt.blend's; this adds the alpha that blend drops. It must not touch ThemePresets,
     * whose static initializer calls it.
     */
    static int mix(int a, int b, float t) {
        // Rounded, so two opaque colours always stay opaque.
        int alpha = Math.round((a >>> 24) * (1 - t) + (b >>> 24) * t);
        return DestinationArt.blend(a, b, t) & 0x00ffffff | alpha << 24;
    }

    /**
     * The rect that covers dst with the source scaled evenly and centred; the overflow is cut
     * equally on both sides. For example 200x100 into 100x100 gives (-50, 0, 150, 100).
     */
    static RectF coverRect(float srcW, float srcH, float dstW, float dstH) {
        float scale = Math.max(dstW / srcW, dstH / srcH);
        float left = (dstW - srcW * scale) / 2f;
        float top = (dstH - srcH * scale) / 2f;
        return new RectF(left, top, left + srcW * scale, top + srcH * scale);
    }

    void open() {
        if (art != null) return;
        art = new ThemeArt(theme);
        art.blur = blur;
        art.hero(heroTop, heroHeight);
        art.setCallback(artCallback = new Callback() {
            @Override public void invalidateDrawable(Drawable who) { invalidateSelf(); }
            @Override public void scheduleDrawable(Drawable who, Runnable what, long when) { scheduleSelf(what, when); }
            @Override public void unscheduleDrawable(Drawable who, Runnable what) { unscheduleSelf(what); }
        });
        photoBlur = new WallpaperBlur();
    }

    void close() {
        if (art == null) return;
        art.blurEffect.close();
        photoBlur.close();
        art = null;
        photoBlur = null;
    }

    /**
     * Position of the theme header inside the bounds; a height of 0 means there is none.
     */
    void hero(int top, int height) {
        if (top == heroTop && height == heroHeight) return;
        heroTop = top;
        heroHeight = height;
        if (art != null) art.hero(top, height);
        invalidateSelf();
    }

    /**
     * Phase runs over a full turn. The shift goes ±1.2% of the width and the zoom up to 3%, both
     * starting from 0, so starting the drift never jumps. Redraws only when a whole pixel changes.
     */
    void drift(float phase) {
        Rect b = getBounds();
        float nextShift = Math.round((float) Math.sin(phase) * b.width() * .012f);
        float nextZoom = Math.round((1f - (float) Math.cos(phase)) / 2f * .03f * b.width()) / (float) Math.max(1, b.width());
        if (nextShift == shift && nextZoom == zoom) return;
        shift = nextShift;
        zoom = nextZoom;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (b.isEmpty()) return;
        paint.setColor(ThemePresets.COLORS[theme][1]);
        // The theme colour goes first, so a solid choice, theme 53 or a closed backdrop still
        // fill the screen.
        canvas.drawRect(b, paint);
        if (!solid && theme != ThemePresets.DARK_PLAIN && art != null) {
            canvas.save();
            canvas.clipRect(b);
            canvas.translate(shift, 0);
            canvas.scale(1f + zoom, 1f + zoom, b.exactCenterX(), b.exactCenterY());
            art.setBounds(b);
            art.draw(canvas);
            // Null while the photo blurs; ready redraws once it is done.
            Bitmap blurred = photoBlur.get(photo, blur, ready);
            if (blurred != null) {
                paint.setColorFilter(ThemeTone.filter(theme));
                RectF cover = coverRect(blurred.getWidth(), blurred.getHeight(), b.width(), b.height());
                cover.offset(b.left, b.top);
                canvas.drawBitmap(blurred, null, cover, paint);
                paint.setColorFilter(null);
            }
            canvas.restore();
        }
        if (dark) {
            // The dark variant dims whatever the theme drew, so light text stays readable.
            paint.setColor(0x99000000);
            canvas.drawRect(b, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
