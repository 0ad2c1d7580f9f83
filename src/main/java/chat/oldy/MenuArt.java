/*
 * Paints menu decorations in code: a gradient badge tinted from one base color, a row background
 * made of a themed surface with a faint tilted icon, and a small vector mascot view with a
 * two-line caption. Each is an anonymous Drawable or View that keeps one Paint and changes its
 * style, shader and color on every draw. The row drawable sizes and places its icon from its
 * bounds at each draw, so bounds must be set before drawing. Both drawables ignore setAlpha and
 * setColorFilter.
 */
package chat.oldy;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

final class MenuArt {
    static Drawable badge(final int base) {
        return new Drawable() {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            @Override
            public void draw(Canvas canvas) {
                Rect b = getBounds();
                // Insets the shape by 2px on each side so the 1.4px stroke stays inside the
                // bounds.
                RectF r = new RectF(b.left + 2, b.top + 2, b.right - 2, b.bottom - 2);
                // Corner radius is a quarter of the inset width: 40px bounds give a 36px rect and
                // a 9px radius.
                float radius = r.width() * .25f;
                p.setStyle(Paint.Style.FILL);
                // Alpha is reset because the stroke color set below carries alpha 0xAA into the
                // next draw of this shared Paint.
                p.setAlpha(255);
                p.setShader(new LinearGradient(r.left, r.top, r.right, r.bottom,
                        new int[]{ThemeBackdrop.mix(base, Color.WHITE, .32f), base, ThemeBackdrop.mix(base, 0xFF12064C, .40f)}, null, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(r, radius, radius, p);
                // Second fill pass lays a white highlight over the gradient, centered near the
                // top-left and fading to transparent over one width.
                p.setShader(new RadialGradient(r.left + r.width() * .22f, r.top + r.height() * .10f, r.width(),
                        new int[]{0x88FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(r, radius, radius, p);
                // Shader must be cleared, or the stroke would be painted with the highlight
                // gradient instead of the outline color.
                p.setShader(null);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(1.4f);
                p.setColor(0xAAAEFFFF);
                canvas.drawRoundRect(r, radius, radius, p);
            }

            @Override
            public void setAlpha(int alpha) {}

            @Override
            public void setColorFilter(ColorFilter colorFilter) {}

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
    }

    static Drawable row(MainActivity a, String icon, int tone) {
        return new Drawable() {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            UiIcon art = new UiIcon(a, icon, tone);
            // Theme colors are read once when the drawable is built, so a later theme change shows
            // only in rows built after it.
            Drawable surface = ReferenceDesign.surface(a.CARD, ThemePresets.frameEdge(ThemePresets.current(a)), a.dp(18), true);

            @Override
            public void draw(Canvas canvas) {
                Rect b = getBounds();
                surface.setBounds(b);
                surface.draw(canvas);
                // Icon side is 64dp at most and 8dp less than the row height: a 56dp row gets a
                // 48dp icon.
                int size = Math.min(a.dp(64), b.height() - a.dp(8));
                art.layout(0, 0, size, size);
                // faint tilted icon near the right edge of the row
                canvas.saveLayerAlpha(b.left, b.top, b.right, b.bottom, 48);
                // Places the icon 32dp in from the right edge and centers it vertically.
                canvas.translate(b.right - size - a.dp(32), b.top + (b.height() - size) / 2f);
                canvas.rotate(-13, size / 2f, size / 2f);
                art.draw(canvas);
                canvas.restore();
            }

            @Override
            public void setAlpha(int alpha) {}

            @Override
            public void setColorFilter(ColorFilter colorFilter) {}

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
    }

    static View mascot(final MainActivity a) {
        return new View(a) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            @Override
            protected void onDraw(Canvas c) {
                // Outer save and restore keep the design-space scale from leaking into later
                // drawing on this canvas.
                c.save();
                // drawn in a 145x64 design space
                c.scale(getWidth() / 145f, getHeight() / 64f);
                p.setStyle(Paint.Style.FILL);
                p.setAlpha(255);
                // Soft radial glow under the body, fading to transparent at its 40-unit radius.
                p.setShader(new RadialGradient(36, 34, 40, new int[]{0x995175FF, 0x00044CFF}, null, Shader.TileMode.CLAMP));
                c.drawCircle(36, 34, 40, p);
                p.setShader(new LinearGradient(12, 12, 62, 58, 0xFF168FFF, 0xFF0C1E72, Shader.TileMode.CLAMP));
                Path bun = new Path();
                bun.moveTo(15, 23);
                bun.cubicTo(12, 2, 25, 9, 29, 12);
                bun.cubicTo(43, -2, 51, 0, 54, 15);
                bun.cubicTo(76, 22, 69, 53, 50, 57);
                bun.cubicTo(25, 67, 4, 48, 15, 23);
                c.drawPath(bun, p);
                p.setShader(null);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(1.3f);
                p.setColor(0xFF31CAFF);
                c.drawPath(bun, p);
                p.setColor(0xFFA9FAFF);
                p.setStrokeWidth(2.7f);
                p.setStrokeCap(Paint.Cap.ROUND);
                // Both arcs run from 195° and sweep 135°, so they cover only the upper part of
                // their ovals.
                c.drawArc(24, 31, 34, 39, 195, 135, false, p);
                c.drawArc(43, 26, 54, 34, 195, 135, false, p);
                p.setStyle(Paint.Style.FILL);
                p.setTextSize(11);
                p.setTypeface(Typeface.create("cursive", 0));
                // In light mode the caption uses the activity's text color; otherwise it uses a
                // fixed light tint.
                p.setColor(a.light ? a.TEXT : 0xFF8EEFFF);
                // Inner save limits the -10° rotation about (78, 20) to the caption lines.
                c.save();
                c.rotate(-10, 78, 20);
                c.drawText("Всё важное", 75, 22, p);
                c.drawText("рядом ♡", 84, 39, p);
                c.restore();
                c.restore();
            }
        };
    }
}
