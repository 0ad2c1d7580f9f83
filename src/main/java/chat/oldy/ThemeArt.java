/*
 * Paints a theme backdrop as a Drawable: a diagonal gradient between the theme's first two preset
 * colours, then either an illustrated bitmap with tone filter, tint gradient and optional faded
 * hero crop, or a vector scene drawn in a 360-unit-wide design space plus rows of faint motifs.
 * The instance helpers all share one Paint and set style and colour themselves, so they can be
 * called in any order. Tint and hero shaders are cached in fields and rebuilt only when the
 * bitmap, bounds size or hero values change. hero() only stores values and takes effect on the
 * next draw.
 */
package chat.oldy;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class ThemeArt extends Drawable {
    /**
     * Shared by every instance helper and by scenery; colour, stroke width and cap left by one
     * call carry over to the next, so each helper sets what it relies on.
     */
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final int theme;
    /**
     * Used only while blur is positive; it is handed the bitmap, the blur amount and
     * invalidateSelf as a callback, and a null result makes draw skip the scenery.
     */
    final WallpaperBlur blurEffect = new WallpaperBlur();
    /**
     * Cached between draws; scenery rebuilds them only when the cache keys below differ from the
     * current bitmap, size and hero values.
     */
    Shader tint, hero;
    Bitmap shaderImage;
    ColorFilter colorFilter;
    /**
     * shaderW and shaderH are cache keys for the shaders; alpha 255 means fully opaque and blur 0
     * means no blur.
     */
    int alpha = 255, shaderW, shaderH, blur;
    /**
     * Chooses ThemeScenes.preview instead of ReferenceDesign.scene as the bitmap source for
     * illustrated themes.
     */
    boolean previewOnly;
    /**
     * heroTop and heroHeight are in pixels from the top of the bounds; a heroHeight of zero or
     * less means no hero crop and a clear-topped tint is not used.
     */
    float heroTop, heroHeight, shaderHeroTop = -1f, shaderHeroHeight = -1f;

    ThemeArt(int theme) {
        // floorMod wraps any index, negative ones included, into range: floorMod(-1, n) gives n -
        // 1 and floorMod(n, n) gives 0.
        this.theme = Math.floorMod(theme, ThemePresets.NAMES.length);
    }

    /**
     * Only records the values without invalidating; the landscape path rebuilds its shaders when
     * either value changes, the portrait path only when the height changes.
     */
    void hero(float top, float height) {
        heroTop = top;
        heroHeight = height;
    }

    void fill(Canvas c, int color, float l, float t, float r, float b) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        c.drawRect(l, t, r, b, p);
    }

    void circle(Canvas c, int color, float x, float y, float r) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        c.drawCircle(x, y, r, p);
    }

    /**
     * Points are read as x,y pairs from index 0; the path is closed back to the first pair and
     * filled.
     */
    void polygon(Canvas c, int color, float... points) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
        path.close();
        c.drawPath(path, p);
    }

    /**
     * Draws an open, round-capped path; the style is reset to FILL afterwards because the band
     * paths in scene draw with p directly and rely on it being FILL.
     */
    void line(Canvas c, int color, float width, float... points) {
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(width);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(color);
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
        c.drawPath(path, p);
        p.setStyle(Paint.Style.FILL);
    }

    /**
     * Local units put the base at y 0: a 4-wide trunk runs 40 down, two triangle tiers sit above
     * and beside it; s 0.5 gives a 2-wide, 20-tall trunk.
     */
    void tree(Canvas c, float x, float base, float s, int color) {
        c.save();
        c.translate(x, base);
        c.scale(s, s);
        fill(c, color, -2, 0, 2, 40);
        polygon(c, color, 0, -32, -18, 12, 18, 12);
        polygon(c, color, 0, -13, -24, 29, 24, 29);
        c.restore();
    }

    /**
     * The ridge spans x -20 to 385, past the 360-unit design width so no edge shows; with horizon
     * 95 and height 80, bottom is 175, mid 135 and the tallest peak sits at (119, 80). The closing
     * points at y 205 extend the shape below the scene.
     */
    void mountains(Canvas c, int color, float horizon, float height) {
        float bottom = horizon + height;
        float mid = horizon + height * .5f;
        polygon(c, color,
                -20, bottom, 25, horizon + 20, 66, mid, 119, horizon - 15,
                159, horizon + height * .44f, 217, horizon + 7,
                256, mid, 300, horizon - 6, 385, bottom, 385, 205f, -20, 205f);
    }

    /**
     * Three overlapping circles form the puffs and the rectangle squares off their base; all of it
     * is scaled by s around (x, y).
     */
    void clouds(Canvas c, int color, float x, float y, float s) {
        c.save();
        c.translate(x, y);
        c.scale(s, s);
        circle(c, color, -18, 3, 16);
        circle(c, color, 0, -7, 22);
        circle(c, color, 21, 5, 14);
        fill(c, color, -20, 2, 24, 18);
        c.restore();
    }

    // Isometric cube: lit top face, then two darker side faces.
    void cube(Canvas c, float x, float y, float s, int color) {
        // s is the half-width: the top face is a diamond from y - s down to y, and both side faces
        // drop to y + s, the right face mixed further toward the fixed colour (.5 against .27).
        float bottom = y + s;
        polygon(c, color, x, y - s, x + s, y - s * .5f, x, y, x - s, y - s * .5f);
        polygon(c, ThemeBackdrop.mix(color, 0xff102944, .27f), x - s, y - s * .5f, x, y, x, bottom, x - s, y + s * .5f);
        polygon(c, ThemeBackdrop.mix(color, 0xff102944, .5f), x, y, x + s, y - s * .5f, x + s, y + s * .5f, x, bottom);
    }

    void moon(Canvas c, int color, float x, float y, float r) {
        // The halos keep the colour's RGB and replace its alpha: 0x18 at 1.8 r and 0x30 at 1.35 r,
        // so r 21 gives rings of 37.8 and 28.35.
        int base = color & 0x00ffffff;
        circle(c, 0x18000000 | base, x, y, r * 1.8f);
        circle(c, 0x30000000 | base, x, y, r * 1.35f);
        circle(c, color, x, y, r);
    }

    /**
     * Draws 15 towers 27 units apart from x -15, each 22 wide and reaching y 190, with a top of 55
     * + (i * 37) % 71; for i = 2 that is 74 % 71 = 3, so top 58.
     */
    void city(Canvas c, boolean lit) {
        int accent = ThemePresets.COLORS[theme][3] & 0x00ffffff;
        for (int i = 0; i < 15; i++) {
            float x = i * 27 - 15;
            float top = 55 + (i * 37) % 71;
            // Tower shades cycle every three towers by mixing share .25, .39 or .53.
            fill(c, ThemeBackdrop.mix(ThemePresets.COLORS[theme][0], 0xff050c28, .25f + (i % 3) * .14f), x, top, x + 22, 190);
            for (int y = (int) top + 8; y < 180; y += 12) {
                for (int col = 0; col < 2; col++) {
                    // Windows sit every 12 units from top + 8 in two columns; one in three by (i +
                    // y + col) % 3 gets alpha 0x99, the rest 0x33.
                    int a = (i + y + col) % 3 == 0 ? 0x99000000 : 0x33000000;
                    fill(c, a | accent, x + 4 + col * 10, y, x + 8 + col * 10, y + 4);
                }
            }
            // Lit towers add a vertical neon stroke in alternating colours and a short antenna
            // above the top.
            if (lit) {
                line(c, i % 2 == 0 ? 0xbbf775f9 : 0xbb72eafa, 2f, x, top, x, 170);
                fill(c, 0xaa74e4e9, x + 8, top - 13, x + 11, top);
            }
        }
    }

    /**
     * Coordinates are design units, 360 across, scaled by draw; theme indices with no branch, such
     * as 18 and 19, draw nothing here.
     */
    void scene(Canvas c) {
        int[] a = ThemePresets.COLORS[theme];
        int glow = a[3];
        if (theme == 0) {
            moon(c, 0xfff1b9d5, 268, 46, 27);
            mountains(c, 0xff401832, 95, 80);
            for (int i = 0; i < 5; i++) {
                float x = 21 + i * 42, y = 80 + (i % 2) * 20;
                fill(c, 0xff200e25, x, y, x + 26, 180);
                polygon(c, 0xff170b21, x - 6, y, x + 13, y - 35, x + 32, y);
                for (int w = 0; w < 4; w++)
                    fill(c, 0xffdd665e, x + 10, y + 15 + w * 21, x + 15, y + 23 + w * 21);
            }
            // Four motifs alternate between heights 81 and 53.
            for (int i = 0; i < 4; i++) motif(c, 0, 200 + i * 31, 81 - (i % 2) * 28, 10, glow);
        } else if (theme == 1) {
            clouds(c, 0x88c8eef9, 105, 42, 1);
            // Rows are drawn back to front so nearer rows overlap farther ones; odd rows shift 20
            // units, and rows 2 and 3 share one colour.
            for (int r = 0; r < 4; r++)
                for (int i = 0; i < 10; i++)
                    cube(c, i * 43 + (r % 2) * 20, 110 + r * 20, 22,
                            r == 0 ? 0xff689953 : r == 1 ? 0xff477847 : 0xff285943);
            fill(c, 0xff825b38, 234, 85, 284, 145);
            polygon(c, 0xffb78346, 225, 85, 258, 48, 293, 85);
            fill(c, 0xffffd18b, 249, 105, 268, 145);
        } else if (theme == 2) {
            clouds(c, 0x99e0faff, 250, 48, 1);
            int[] neon = {0xffef5f81, 0xffffc961, 0xff50cdd3, 0xff957afa};
            // Heights scatter as 80 + (i * 47) % 100 and sizes cycle 14, 18, 22, with the four
            // colours repeating.
            for (int i = 0; i < 12; i++)
                cube(c, 15 + i * 32, 80 + (i * 47) % 100, 14 + (i % 3) * 4, neon[i % 4]);
        } else if (theme == 3 || theme == 10 || theme == 11) {
            // Themes 3 and 10 get a lit city with two neon arcs; theme 11 gets an unlit city with
            // a sloped rail and posts whose tops follow y = 150 - .13 x.
            city(c, theme != 11);
            if (theme != 11) {
                line(c, 0x99df73fa, 2, 0, 180, 180, 130, 360, 180);
                line(c, 0x8862e2f1, 2, 30, 190, 180, 135, 330, 190);
            } else {
                line(c, 0xff7d9cae, 5, -10, 160, 390, 105);
                for (int x = 20; x < 360; x += 35)
                    line(c, 0xffa8c5d3, 2, x, 150 - .13f * x, x, 180);
            }
        } else if (theme == 4) {
            for (int i = 10; i < 360; i += 65) {
                fill(c, 0xff3f271e, i, 30, i + 50, 160);
                line(c, 0xffb27c4f, 1, i + 4, 35, i + 46, 35, i + 46, 155);
                moon(c, 0xffffbb68, i + 24, 68, 5);
            }
            fill(c, 0xff92613d, 0, 163, 360, 180);
            // The motif is enlarged 2.7 times on top of its own 16 / 12 scale, with the canvas
            // state restored afterwards so later drawing is unaffected.
            c.save();
            c.translate(238, 130);
            c.scale(2.7f, 2.7f);
            motif(c, 4, 0, 0, 16, 0xffffd1a6);
            c.restore();
        } else if (theme == 5 || theme == 8 || theme == 12 || theme == 15) {
            // The sun colour is preset colour 3, the same value as glow; each mountain layer is
            // mixed from the base colour.
            int sun = ThemePresets.COLORS[theme][3];
            moon(c, sun, 275, 43, 21);
            mountains(c, ThemeBackdrop.mix(a[0], sun, .29f), 76, 75);
            mountains(c, ThemeBackdrop.mix(a[0], a[1], .6f), 113, 65);
            // Theme 15 adds trees every 28 units whose bases step down 0, 7 or 14 by i % 3.
            if (theme == 15) for (int i = 0; i < 380; i += 28)
                tree(c, i, 142 + (i % 3) * 7, .5f, 0xff12374b);
            if (theme == 5) for (int i = 0; i < 4; i++)
                motif(c, 5, 25 + i * 88, 147, 22, glow);
        } else if (theme == 6) {
            moon(c, 0xfffff0c2, 270, 47, 21);
            int[] bands = {0xffd7aa79, 0xffe5bd8e, 0xffc49164, 0xffbb865f};
            for (int i = 0; i < 4; i++) {
                // Bands draw with p directly and fill because the preceding helpers leave it in
                // FILL style; each band is a cubic curve closed down to y 220.
                p.setColor(bands[i]);
                Path band = new Path();
                band.moveTo(-20, 97 + i * 24);
                band.cubicTo(110, 18 + i * 41, 205, 187 - i * 9, 390, 71 + i * 29);
                band.lineTo(390, 220);
                band.lineTo(-20, 220);
                c.drawPath(band, p);
            }
        } else if (theme == 7) {
            clouds(c, 0xffeaf7ff, 100, 33, 1);
            mountains(c, 0xff8eafc6, 72, 62);
            mountains(c, 0xff688caa, 94, 62);
            fill(c, 0xff84bacc, 0, 139, 360, 194);
            // Ripple strokes move down 6 units each and shorten from both ends.
            for (int i = 0; i < 8; i++)
                line(c, 0x667dd8e9, 2, 40 + i * 19, 147 + i * 6, 255 - i * 11, 147 + i * 6);
            // Trees are skipped between x 95 and 280, leaving the middle of the shore open.
            for (int i = 0; i < 370; i += 24)
                if (i < 95 || i > 280)
                    tree(c, i, 130, .52f, 0xff406d69);
        } else if (theme == 9 || theme == 17) {
            mountains(c, theme == 9 ? 0xffb1c08b : 0xff425729, 108, 65);
            for (int i = 0; i < 8; i++)
                motif(c, theme, 23 + i * 47, 80 + (i * 17) % 64, 12 + (i % 3) * 3, glow);
        } else if (theme == 13) {
            moon(c, 0xffc1eeff, 276, 51, 21);
            for (int i = 0; i < 8; i++)
                clouds(c, i % 2 == 0 ? 0xff6aaed0 : 0xffb0dceb, i * 52, 110 + (i % 3) * 18, .9f);
        } else if (theme == 14) {
            moon(c, 0xffffbfdc, 277, 48, 22);
            mountains(c, 0xff6c3659, 105, 55);
            line(c, 0xffa16084, 5, 0, 20, 42, 87, 102, 130);
            line(c, 0xffa16084, 3, 26, 65, 83, 37, 122, 48);
            // Motif positions scatter as (i * 37) % 133 across and 28 + (i * 23) % 99 down, all
            // size 7.
            for (int i = 0; i < 15; i++)
                motif(c, 14, i * 37 % 133, 28 + i * 23 % 99, 7, glow);
        } else if (theme == 16) {
            fill(c, 0xff1f6339, 0, 132, 360, 185);
            for (int i = 0; i < 9; i++)
                fill(c, i % 2 == 0 ? 0x335de866 : 0x224d965c, i * 45, 134, i * 45 + 23, 184);
            line(c, 0xff8dd792, 1, 10, 178, 79, 131, 281, 131, 350, 178, 10, 178);
            // The centre oval needs a 1-wide stroke set by hand; FILL is restored afterwards to
            // match the convention line keeps.
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1);
            p.setColor(0xff8dd792);
            c.drawOval(146, 141, 214, 172, p);
            p.setStyle(Paint.Style.FILL);
            // Two lamps at x 25 and 330: a glow-coloured post topped by a small moon.
            for (float x : new float[]{25, 330}) {
                line(c, glow, 2, x, 145, x, 57);
                moon(c, 0xffe1ffd6, x, 55, 7);
            }
        } else if (theme == 20) {
            for (int i = 0; i < 9; i++) motif(c, 20, i * 47, 40 + (i * 37) % 105, 14,
                    i % 2 == 0 ? 0xfff3b0df : 0xff9be6dc);
            punk(c, 114, 104, true);
            punk(c, 210, 117, false);
        } else if (theme == 21 || theme == 22) {
            for (int i = 0; i < 4; i++)
                clouds(c, 0xff9fcce1, 35 + i * 95, 44 + (i % 2) * 20, .55f);
            // Wall blocks 30 wide every 32 units step down 0, 8 or 16 by i % 3, each capped by a
            // 6-tall strip in a second colour.
            for (int i = 0; i < 12; i++) {
                int wall = theme == 22 ? 0xffad764b : 0xff588992;
                fill(c, wall, i * 32, 155 + (i % 3) * 8, i * 32 + 30, 180);
                fill(c, theme == 22 ? 0xff75b865 : 0xff8fb987, i * 32, 151 + (i % 3) * 8, i * 32 + 30, 157 + (i % 3) * 8);
            }
            for (int i = 0; i < 5; i++) motif(c, theme, 40 + i * 71,
                    107 + (i % 2) * 20, 17, glow);
        }
    }

    /**
     * Local origin is the face centre: face, hair (taller for female), eye stroke, mouth stroke,
     * then the body trapezoid down to y 68.
     */
    void punk(Canvas c, float x, float y, boolean female) {
        c.save();
        c.translate(x, y);
        polygon(c, 0xffdb9d85, -14, -21, 12, -23, 18, 3, 9, 24, -12, 20, -20, 0);
        if (female) polygon(c, 0xffe6ce7d, -19, -10, -20, -48, -13, -57, 12, -56, 20, -43, 12, -19);
        else polygon(c, 0xff744531, -20, -6, -25, -29, -16, -43, 7, -39, 18, -25, 13, -14);
        line(c, 0xff29203c, 2, -13, -1, -5, -3, 0, -1, 8, -3);
        line(c, 0xff713d42, 2, -9, 11, 2, 14, 11, 7);
        polygon(c, female ? 0xff76b7c7 : 0xff9b849c, -17, 23, 14, 24, 27, 68, -27, 68);
        c.restore();
    }

    /**
     * Uses its own paint so it can be called statically and leaves p untouched; shapes are stroked
     * on a grid about ±12 wide, scaled by s / 12, so s 16 gives 1.33 and the 1.4 stroke grows with
     * it. Themes without a case draw nothing.
     */
    static void motif(Canvas c, int theme, float x, float y, float s, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(color);
        paint.setStrokeWidth(1.4f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        c.save();
        c.translate(x, y);
        c.scale(s / 12f, s / 12f);
        Path path = new Path();
        switch (theme) {
            case 0:
                path.moveTo(-12, -5);
                path.quadTo(-7, -2, -4, -7);
                path.lineTo(0, -2);
                path.lineTo(4, -7);
                path.quadTo(7, -2, 12, -5);
                path.lineTo(9, 5);
                path.quadTo(4, 0, 0, 8);
                path.quadTo(-4, 0, -9, 5);
                path.close();
                c.drawPath(path, paint);
                break;
            case 1:
            case 2:
                path.moveTo(0, -12);
                path.lineTo(11, -6);
                path.lineTo(11, 6);
                path.lineTo(0, 12);
                path.lineTo(-11, 6);
                path.lineTo(-11, -6);
                path.close();
                c.drawPath(path, paint);
                c.drawLine(-11, -6, 0, 0, paint);
                c.drawLine(0, 0, 11, -6, paint);
                c.drawLine(0, 0, 0, 12, paint);
                // Theme 2 shares the cube outline and adds a small square on its face.
                if (theme == 2) c.drawRect(-5, -7, -1, -3, paint);
                break;
            case 3:
            case 10:
            case 11:
                // Three bars rise 4 units higher each from left to right, each with a short mark
                // near its top.
                for (int w = 0; w < 3; w++) {
                    float top = -11 + w * 4;
                    c.drawRect(-11 + w * 8, top, -6 + w * 8, 11, paint);
                    c.drawLine(-9 + w * 8, top + 4, -8 + w * 8, top + 4, paint);
                }
                if (theme == 3) c.drawLine(-13, 15, 14, 7, paint);
                if (theme == 10) c.drawCircle(8, -10, 4, paint);
                break;
            case 4:
                c.drawArc(-10, -7, 8, 12, 0, 180, false, paint);
                c.drawLine(-10, 2, -10, -7, paint);
                c.drawLine(8, 2, 8, -7, paint);
                c.drawLine(-10, -7, 8, -7, paint);
                c.drawArc(5, -6, 15, 4, -90, 180, false, paint);
                c.drawLine(-12, 10, 10, 10, paint);
                c.drawArc(-4, -18, 2, -8, 90, 180, false, paint);
                break;
            case 5:
                path.moveTo(0, -13);
                path.lineTo(10, -4);
                path.lineTo(6, 12);
                path.lineTo(-6, 12);
                path.lineTo(-10, -4);
                path.close();
                c.drawPath(path, paint);
                c.drawLine(0, -13, 3, 11, paint);
                c.drawLine(-10, -4, 10, -4, paint);
                break;
            case 6:
            case 8:
            case 12:
            case 15:
                path.moveTo(-13, 10);
                path.lineTo(-4, -9);
                path.lineTo(4, 7);
                path.lineTo(9, -5);
                path.lineTo(15, 10);
                path.close();
                c.drawPath(path, paint);
                if (theme == 6) c.drawCircle(9, -10, 3, paint);
                if (theme == 8) c.drawArc(-12, 6, 14, 16, 0, 180, false, paint);
                if (theme == 12) c.drawArc(5, -16, 15, -6, 55, 285, false, paint);
                // Theme 15 adds a small V stroke inside the left peak.
                if (theme == 15) {
                    c.drawLine(-7, -2, -4, 0, paint);
                    c.drawLine(-4, 0, -1, -2, paint);
                }
                break;
            case 7:
                for (int w = 0; w < 3; w++) {
                    path.reset();
                    path.moveTo(-12, -7 + w * 7);
                    path.cubicTo(-4, -14 + w * 7, 3, w * 7, 12, -7 + w * 7);
                    c.drawPath(path, paint);
                }
                break;
            case 9:
            case 14:
            case 17:
                // Theme 17 gets 8 petals at 45 degrees and themes 9 and 14 get 5 at 72 degrees,
                // each an oval rotated about the centre.
                for (int i = 0; i < (theme == 17 ? 8 : 5); i++) {
                    c.save();
                    c.rotate(i * (theme == 17 ? 45 : 72));
                    c.drawOval(-3, -12, 3, -3, paint);
                    c.restore();
                }
                c.drawCircle(0, 0, 2, paint);
                if (theme == 9) c.drawLine(0, 4, 0, 15, paint);
                break;
            case 13:
                for (int i = 0; i < 3; i++)
                    c.drawArc(-12 + i * 7, -8 - (i % 2) * 4, 2 + i * 7, 6, 180, 180, false, paint);
                c.drawLine(-12, 5, 17, 5, paint);
                break;
            case 16:
                c.drawCircle(0, 0, 12, paint);
                for (int i = 0; i < 5; i++) {
                    // The five pentagon corners lie on radius 5; i 0 gives (0, 5), and each spoke
                    // runs on to 2.4 times that, radius 12, meeting the outer circle.
                    double angle = Math.PI * 2 * i / 5;
                    float outerX = (float) Math.sin(angle) * 5;
                    float outerY = (float) Math.cos(angle) * 5;
                    if (i == 0) path.moveTo(outerX, outerY);
                    else path.lineTo(outerX, outerY);
                    c.drawLine(outerX, outerY, outerX * 2.4f, outerY * 2.4f, paint);
                }
                path.close();
                c.drawPath(path, paint);
                break;
            case 18:
                c.drawCircle(0, 0, 10, paint);
                c.drawLine(-4, 0, 4, 0, paint);
                break;
            case 19:
                c.drawRoundRect(-10, -10, 10, 10, 4, 4, paint);
                c.drawLine(-4, -4, 4, 4, paint);
                break;
            case 20:
                path.moveTo(-8, 11);
                path.lineTo(-11, 0);
                path.lineTo(-10, -12);
                path.quadTo(-8, -15, -6, -12);
                path.lineTo(-5, -2);
                path.lineTo(1, -2);
                path.lineTo(5, -13);
                path.quadTo(8, -15, 9, -11);
                path.lineTo(8, 3);
                path.lineTo(4, 12);
                path.close();
                c.drawPath(path, paint);
                c.drawLine(-5, 3, 3, 6, paint);
                break;
            case 21:
                for (int row = 0; row < 5; row++)
                    for (int col = 0; col < 4; col++) {
                        // Cells where (row + col) % 3 is 0 are left empty, such as (0,0), (1,2)
                        // and (2,1).
                        if ((row + col) % 3 != 0) c.drawRect(-11 + row * 5, -9 + col * 5,
                                -7 + row * 5, -5 + col * 5, paint);
                    }
                break;
            case 22:
                c.drawArc(-12, -13, 12, 9, 180, 180, false, paint);
                c.drawLine(-12, -2, 12, -2, paint);
                c.drawRoundRect(-6, -2, 6, 12, 3, 3, paint);
                c.drawCircle(-5, -6, 2, paint);
                c.drawCircle(6, -6, 2, paint);
                c.drawLine(-2, 4, -2, 7, paint);
                c.drawLine(2, 4, 2, 7, paint);
                break;
        }
        c.restore();
    }

    /**
     * Three paths: themes 23 and up draw only the tone-filtered bitmap; landscape bounds with a
     * bitmap no taller than wide get a tint plus optional hero crop; everything else gets a
     * three-stop tint. Each path draws the bitmap through coverRect with the tone filter and
     * clears the filter before drawing tint.
     */
    void scenery(Canvas c, Bitmap bitmap, int width, int height) {
        int[] colors = ThemePresets.COLORS[theme];
        boolean light = ThemePresets.MODES[theme].equals("light");
        if (theme >= 23) {
            p.setAlpha(alpha);
            p.setColorFilter(ThemeTone.filter(theme));
            android.graphics.RectF source = ThemeBackdrop.coverRect(
                    bitmap.getWidth(), bitmap.getHeight(), width, height);
            // In tall bounds the destination keeps its height but is moved so its top is at 0,
            // anchoring the image to the top edge.
            if (height > width) {
                float sourceHeight = source.height();
                source.top = 0;
                source.bottom = sourceHeight;
            }
            c.drawBitmap(bitmap, null, source, p);
            p.setColorFilter(null);
            return;
        }
        boolean tall = height > width;
        // Landscape bounds and image: tint plus an optional faded hero crop.
        if (!tall && bitmap.getHeight() <= bitmap.getWidth()) {
            p.setAlpha(alpha);
            p.setColorFilter(ThemeTone.filter(theme));
            c.drawBitmap(bitmap, null, ThemeBackdrop.coverRect(bitmap.getWidth(),
                    bitmap.getHeight(), width, height), p);
            p.setColorFilter(null);
            // The shaders are rebuilt only when a cache key changed; otherwise the cached tint and
            // hero are reused.
            if (shaderImage != bitmap || shaderW != width || shaderH != height
                    || shaderHeroTop != heroTop || shaderHeroHeight != heroHeight) {
                shaderImage = bitmap;
                shaderW = width;
                shaderH = height;
                shaderHeroTop = heroTop;
                shaderHeroHeight = heroHeight;
                // The tint keeps the preset RGB and sets its own alpha, 0xb8 at the top and 0xd2
                // at the bottom for light mode, 0xae and 0xc8 otherwise.
                int topTint = colors[0] & 0xffffff | (light ? 0xb8000000 : 0xae000000);
                int bottomTint = colors[1] & 0xffffff | (light ? 0xd2000000 : 0xc8000000);
                tint = new android.graphics.LinearGradient(0, 0, 0, height,
                        new int[]{topTint, bottomTint}, null,
                        android.graphics.Shader.TileMode.CLAMP);
                hero = null;
                if (heroHeight > 0) {
                    // The crop reaches at least 9/16 of the width: width 1080, heroTop 200 and
                    // heroHeight 400 give max(607.5, 772.8) = 772.8, and bottomY 360.
                    float heroEnd = Math.max(width * 9f / 16f,
                            heroTop + heroHeight + width * .16f);
                    float bottomY = heroTop + heroHeight * .40f;
                    android.graphics.RectF source = ThemeBackdrop.coverRect(
                            bitmap.getWidth(), bitmap.getHeight(), width, heroEnd);
                    android.graphics.BitmapShader sourceShader = new android.graphics.BitmapShader(
                            bitmap, android.graphics.Shader.TileMode.CLAMP,
                            android.graphics.Shader.TileMode.CLAMP);
                    android.graphics.Matrix matrix = new android.graphics.Matrix();
                    // The matrix scales bitmap pixels to the cover rectangle and then moves them
                    // to its corner, so the shader lines up with the bitmap drawn above.
                    matrix.setScale(source.width() / bitmap.getWidth(),
                            source.height() / bitmap.getHeight());
                    matrix.postTranslate(source.left, source.top);
                    sourceShader.setLocalMatrix(matrix);
                    // The mask is opaque down to bottomY / heroEnd, capped at .80 (.466 in the
                    // example), then fades to transparent at heroEnd; CLAMP keeps everything below
                    // transparent.
                    android.graphics.Shader mask = new android.graphics.LinearGradient(
                            0, 0, 0, heroEnd,
                            new int[]{0xffffffff, 0xffffffff, 0x00ffffff},
                            new float[]{0f, Math.min(.80f, bottomY / heroEnd), 1f},
                            android.graphics.Shader.TileMode.CLAMP);
                    // DST_IN keeps the image only where the mask has alpha, so the hero shows the
                    // unveiled top of the image fading into the tint.
                    hero = new android.graphics.ComposeShader(
                            sourceShader, mask, android.graphics.PorterDuff.Mode.DST_IN);
                }
            }
            p.setShader(tint);
            c.drawRect(0, 0, width, height, p);
            p.setShader(null);
            if (hero != null) {
                // The hero goes over the tint and gets the tone filter again, so the top of the
                // image reads as if untinted.
                p.setShader(hero);
                p.setColorFilter(ThemeTone.filter(theme));
                c.drawRect(0, 0, width, height, p);
                p.setShader(null);
                p.setColorFilter(null);
            }
            return;
        }
        p.setAlpha(alpha);
        p.setColorFilter(ThemeTone.filter(theme));
        c.drawBitmap(bitmap, null, ThemeBackdrop.coverRect(bitmap.getWidth(),
                bitmap.getHeight(), width, height), p);
        p.setColorFilter(null);
        // heroTop is not a key here because this tint depends only on whether heroHeight is
        // positive.
        if (shaderImage != bitmap || shaderW != width
                || shaderH != height || shaderHeroHeight != heroHeight) {
            shaderImage = bitmap;
            shaderW = width;
            shaderH = height;
            shaderHeroHeight = heroHeight;
            // The top is fully clear when a hero is set and alpha 0x55 otherwise; alpha 0x33 at
            // .28 and 0x99 at the bottom darken toward the bottom.
            int topTint = colors[0] & 0x00ffffff
                    | (heroHeight > 0 ? 0x00000000 : 0x55000000);
            int bottomTint = colors[1] & 0x00ffffff | 0x99000000;
            tint = new android.graphics.LinearGradient(0, 0, 0, height,
                    new int[]{topTint, colors[0] & 0x00ffffff | 0x33000000, bottomTint},
                    new float[]{0f, .28f, 1f}, android.graphics.Shader.TileMode.CLAMP);
        }
        p.setShader(tint);
        c.drawRect(0, 0, width, height, p);
        p.setShader(null);
    }

    @Override
    public void draw(Canvas c) {
        // Empty bounds draw nothing; otherwise drawing is translated so all later coordinates
        // start at the bounds' corner, and the save here is balanced by the restores before each
        // return.
        Rect b = getBounds();
        if (b.isEmpty()) return;
        c.save();
        c.translate(b.left, b.top);
        float width = b.width();
        float height = b.height();
        int[] colors = ThemePresets.COLORS[theme];
        p.setStyle(Paint.Style.FILL);
        p.setAlpha(alpha);
        // The caller's filter on p applies to the base gradient and the vector scene helpers;
        // motif draws with its own paint, which carries no filter.
        p.setColorFilter(colorFilter);
        p.setShader(new LinearGradient(0, 0, width, height, colors[0], colors[1],
                Shader.TileMode.CLAMP));
        c.drawRect(0, 0, width, height, p);
        p.setShader(null);
        if (ThemeScenes.illustrated(theme)) {
            Bitmap bitmap = previewOnly ? ThemeScenes.preview(theme)
                    : ReferenceDesign.scene(theme);
            // A null bitmap, from the source or the blur, leaves only the base gradient.
            if (blur > 0) bitmap = blurEffect.get(bitmap, blur, this::invalidateSelf);
            if (bitmap != null) {
                // The caller's filter goes over the scenery's own tone filter through a layer,
                // which is made only while a filter is set.
                if (colorFilter == null) c.save();
                else {
                    Paint layer = new Paint();
                    layer.setColorFilter(colorFilter);
                    c.saveLayer(0, 0, width, height, layer);
                }
                scenery(c, bitmap, (int) width, (int) height);
                c.restore();
            }
            c.restore();
            return;
        }
        // Minimal themes keep just the base gradient.
        if (!ThemePresets.minimal(theme)) {
            // The scene and motifs set their own colours, so a lowered alpha fades them through a
            // layer, which is made only while the alpha is lowered.
            if (alpha < 255) c.saveLayerAlpha(0, 0, width, height, alpha);
            else c.save();
            c.save();
            // Maps the 360-unit design width to the bounds: 1080 pixels wide gives scale 3.
            float scale = width / 360f;
            c.scale(scale, scale);
            scene(c);
            c.restore();
            // Motifs use preset colour 3 at alpha 0x12 and are placed in pixel coordinates after
            // the scale is restored.
            int motifTint = colors[3] & 0x00ffffff | 0x12000000;
            // Rows start at y 286 and step 106; height 420 gives rows 1 to 4 (286 to 604), those
            // past the bottom falling outside the bounds. Odd rows shift right by a twentieth of
            // the width and sizes alternate 12 and 16.
            for (int row = 1; row < height / 105f + 1; row++)
                for (int i = 0; i < 4; i++)
                    motif(c, theme, width * (i + .45f + row % 2 * .2f) / 4,
                            180 + row * 106, 12 + i % 2 * 4, motifTint);
            c.restore();
        }
        c.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        // Invalidates so the new alpha, which also picks between a plain save and an alpha layer
        // in draw, takes effect on the next draw.
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        // Stored for draw, which re-applies it to p and wraps illustrated scenery in a layer
        // carrying it.
        colorFilter = filter;
        p.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        // Depends only on the alpha field; any alpha in the theme colours themselves is not
        // considered.
        return alpha == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }
}
