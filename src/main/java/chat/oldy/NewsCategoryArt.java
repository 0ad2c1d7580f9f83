/*
 * Paints a rounded card for one news topic: a solid surface fill, a diagonal gradient tinted by
 * the topic's accent, a faded large copy of the topic illustration, a sharper copy at the upper
 * right, a fade back to the surface over the lower part, and a thin border. The illustration is
 * picked by the full topic string in icon and built from the box, dot, line, path and heart
 * helpers in a small unit space of roughly 88 by 68. Every helper writes into the one shared
 * Paint, so each begins with color to drop any shader or stroke style left by the step before.
 * Alpha and colour filters set from outside are ignored, and the outline uses the same corner
 * radius as the clip.
 */
package chat.oldy;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Rounded card with a tinted gradient and a vector illustration for a news topic. */
final class NewsCategoryArt extends Drawable {
    /**
     * Used whole to choose the illustration, while only the part before the first underscore
     * chooses the accent, so "men_career" gets the "men" accent but its own picture.
     */
    final String topic;
    /**
     * Chooses the tint strength and whether the border is a dark or a light line.
     */
    final boolean light;
    /**
     * Base fill of the card and the colour both gradients fade into.
     */
    final int surface;
    /**
     * Shared by every drawing step; colour, shader, style and stroke width are overwritten in
     * turn, so the order of calls decides what each shape gets.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    NewsCategoryArt(String topic, boolean light, int surface) {
        this.topic = topic;
        this.light = light;
        this.surface = surface;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Zero-sized bounds draw nothing, which also keeps the scale factors below from being
        // zero.
        if (bounds.isEmpty()) return;
        float width = bounds.width();
        float height = bounds.height();
        int accent = NewsWallpaper.accent(topic.split("_")[0]);
        canvas.save();
        // Moves the origin to the bounds' corner so all later coordinates are local; undone by the
        // restore at the end of draw.
        canvas.translate(bounds.left, bounds.top);
        RectF rect = new RectF(0f, 0f, width, height);
        // Corner radius is 15% of the shorter side, e.g. 200 by 120 gives 18; getOutline uses the
        // same factor so the outline matches this clip.
        float radius = Math.min(width, height) * .15f;
        Path clip = new Path();
        clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // Clipping here keeps the full-size rectangles and any icon overflow inside the rounded
        // corners.
        canvas.clipPath(clip);
        color(surface);
        canvas.drawRect(rect, paint);
        // Passes 0.19 on light themes and 0.23 otherwise as the mix factor between surface and
        // accent.
        int tint = ThemeBackdrop.mix(surface, accent, light ? .19f : .23f);
        // Runs from the tint at the top-left corner to the plain surface at the bottom-right;
        // CLAMP holds the end colours beyond the line.
        paint.setShader(new LinearGradient(0, 0, width, height, tint, surface, Shader.TileMode.CLAMP));
        canvas.drawRect(rect, paint);
        // Cleared so the icon's solid fills are not painted through the gradient.
        paint.setShader(null);
        // Large faded copy of the icon in the background
        canvas.save();
        canvas.translate(width * .06f, height * .13f);
        // Scale grows with the card width alone, so at 340 pixels wide the backdrop illustration
        // is drawn at its raw unit size.
        float scale = width / 340f;
        canvas.scale(scale, scale);
        paint.setAlpha(70);
        icon(canvas, accent, true);
        canvas.restore();
        // Restores full opacity before the main illustration.
        paint.setAlpha(255);
        // Main icon in the upper right half
        canvas.save();
        float subjectWidth = width * .48f;
        canvas.translate(subjectWidth, height * .05f);
        // Fits the illustration box into 48% of the width and 53% of the height, taking the
        // smaller factor; for 300 by 200 that is min(144/88, 106/68), about min(1.64, 1.56), so
        // 1.56.
        scale = Math.min(subjectWidth / 88f, height * .53f / 68f);
        canvas.scale(scale, scale);
        icon(canvas, accent, false);
        canvas.restore();
        paint.setAlpha(255);
        // Vertical gradient from fully transparent at 44% of the height to the surface colour at
        // 75%; CLAMP keeps the area below 75% solid surface, covering the lower part of both
        // illustrations.
        paint.setShader(new LinearGradient(0, height * .44f, 0, height * .75f,
                0, surface, Shader.TileMode.CLAMP));
        canvas.drawRect(0, height * .44f, width, height, paint);
        paint.setShader(null);
        // Low-alpha border: faint black on light themes, faint white otherwise.
        color(light ? 0x16000000 : 0x22ffffff);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        // Inset by half a pixel so the one-pixel stroke lies wholly inside the clip.
        canvas.drawRoundRect(new RectF(.5f, .5f, width - .5f, height - .5f), radius, radius, paint);
        // Back to FILL so later fills on this paint are not outlined.
        paint.setStyle(Paint.Style.FILL);
        canvas.restore();
    }

    /**
     * Draws the topic's illustration in unit coordinates; secondary is a light blend of the accent
     * and shadow a dark one, both computed before the switch so any case may use them. When
     * backdrop is true the drawing goes through an offscreen layer that fades it as a whole.
     */
    void icon(Canvas canvas, int accent, boolean backdrop) {
        int secondary = ThemeBackdrop.mix(accent, 0xfff5fafc, .25f);
        int shadow = ThemeBackdrop.mix(accent, 0xff223244, .28f);
        // Layer alpha 55 out of 255 makes the whole backdrop faint, and anything drawn outside the
        // 94 by 75 layer box is dropped; this save is paired with the restore after the switch.
        if (backdrop) canvas.saveLayerAlpha(0, 0, 94, 75, 55);
        // Matches the full topic, so "men_nutrition" shares the food picture, "women" shares
        // lifestyle, and any unlisted topic gets the default document card.
        switch (topic) {
            case "technology" -> {
                // x takes 15, 28, 41, 54 and 67, giving five vertical lines and five horizontal
                // lines at y = x - 5, i.e. 10 to 62.
                for (int x = 15; x < 80; x += 13) {
                    line(canvas, x, 5, x, 64, secondary, 3);
                    line(canvas, 6, x - 5, 82, x - 5, secondary, 3);
                }
                box(canvas, 18, 9, 71, 59, 9, 0xff223244);
                box(canvas, 25, 16, 64, 52, 5, accent);
                path(canvas, 0xfff5fafc, 38, 42, 45, 23, 52, 42, 48, 42, 45, 33, 42, 42);
                line(canvas, 40, 39, 50, 39, 0xfff5fafc, 2);
            }
            case "auto" -> {
                path(canvas, secondary, 6, 37, 19, 32, 30, 18, 61, 18, 75, 34,
                        85, 39, 85, 54, 4, 54);
                path(canvas, 0xff203b54, 25, 32, 34, 22, 49, 22, 49, 32);
                path(canvas, 0xff203b54, 54, 22, 60, 22, 70, 32, 54, 32);
                box(canvas, 5, 38, 85, 51, 5, accent);
                dot(canvas, 22, 53, 10, 0xff223244);
                dot(canvas, 69, 53, 10, 0xff223244);
                dot(canvas, 22, 53, 5, 0xffcbd8e0);
                dot(canvas, 69, 53, 5, 0xffcbd8e0);
                box(canvas, 75, 38, 84, 43, 2, 0xffffe69c);
            }
            case "cinema" -> {
                canvas.save();
                // Tilts the clapper board 9 degrees around its middle; the restore before the dot
                // leaves the accent circle upright.
                canvas.rotate(-9f, 42, 36);
                box(canvas, 6, 22, 80, 62, 5, 0xff223244);
                box(canvas, 6, 10, 80, 26, 3, 0xfff5fafc);
                // x takes 12, 32, 52 and 72, so four slanted stripes are cut into the clapper.
                for (int x = 12; x < 78; x += 20) {
                    path(canvas, 0xff223244, x, 10, x + 10, 10, x + 1, 26, x - 9, 26);
                }
                path(canvas, 0xffffd27e, 37, 34, 37, 52, 55, 43);
                canvas.restore();
                dot(canvas, 75, 10, 9, accent);
            }
            case "men" -> {
                dot(canvas, 44, 35, 29, 0xff223244);
                dot(canvas, 44, 35, 25, 0xffd9e4e8);
                path(canvas, accent, 44, 12, 36, 37, 44, 58, 52, 33);
                path(canvas, 0xff223244, 44, 35, 44, 58, 52, 33);
                dot(canvas, 44, 35, 4, 0xfff5fafc);
            }
            case "men_career" -> {
                box(canvas, 29, 7, 59, 29, 5, 0xff223244);
                box(canvas, 35, 12, 53, 28, 2, secondary);
                box(canvas, 5, 22, 83, 63, 7, shadow);
                box(canvas, 5, 22, 83, 42, 6, accent);
                box(canvas, 37, 36, 50, 48, 3, 0xffe8c99b);
            }
            case "food", "men_nutrition" -> {
                line(canvas, 64, 5, 59, 48, 0xffae8253, 4);
                line(canvas, 73, 8, 65, 48, 0xffae8253, 4);
                dot(canvas, 31, 33, 13, 0xff80bd77);
                dot(canvas, 49, 32, 14, 0xff63a66f);
                dot(canvas, 40, 29, 10, 0xffe3956a);
                dot(canvas, 30, 34, 5, 0xffffe4a2);
                dot(canvas, 54, 33, 5, 0xffffe4a2);
                // A filled arc from 0 to 180 degrees without the centre covers the lower half of
                // the oval, forming the bowl under the salad.
                color(0xfff5fafc); canvas.drawArc(9, 15, 78, 74, 0, 180, false, paint);
                box(canvas, 29, 60, 59, 66, 3, shadow);
            }
            case "games" -> {
                box(canvas, 1, 15, 84, 59, 7, 0xff223244);
                box(canvas, 4, 17, 81, 55, 5, shadow);
                box(canvas, 12, 58, 69, 62, 1, 0xffd5b970);
                // Two wheels at x 26 and 60, each with six spokes turned 60 degrees apart around
                // the wheel centre.
                for (int x : new int[]{26, 60}) {
                    dot(canvas, x, 35, 16, 0xff14202e);
                    dot(canvas, x, 35, 12, 0xff5b7285);
                    for (int i = 0; i < 6; i++) {
                        canvas.save(); canvas.rotate(i * 60f, x, 35);
                        path(canvas, 0xffbacbd6, x, 35, x + 3, 24, x + 10, 28, x + 5, 34);
                        canvas.restore();
                    }
                    dot(canvas, x, 35, 4, secondary);
                }
                line(canvas, 7, 20, 77, 20, 0xffb5fce7, 2);
            }
            case "men_training" -> {
                canvas.save(); canvas.rotate(-20, 44, 36);
                box(canvas, 18, 30, 70, 42, 4, 0xffaebbc5);
                // Four plates: the inner two at 23 and 63 are taller (10 to 61) and use shadow,
                // the outer two (17 to 54) use secondary.
                for (int x : new int[]{9, 23, 63, 77})
                    box(canvas, x - 5, x == 23 || x == 63 ? 10 : 17, x + 5, x == 23 || x == 63 ? 61 : 54, 3,
                            x == 23 || x == 63 ? shadow : secondary);
                canvas.restore();
            }
            case "sport" -> {
                box(canvas, 0, 7, 88, 66, 8, 0xff328369);
                // Field markings are drawn as strokes; style goes back to FILL before the ball so
                // the ball is solid.
                color(0xff75b898); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.5f);
                canvas.drawRect(7, 13, 81, 60, paint); canvas.drawCircle(44, 36, 12, paint);
                canvas.drawLine(44, 13, 44, 60, paint); paint.setStyle(Paint.Style.FILL);
                dot(canvas, 48, 33, 26, 0xfff5fafc);
                path(canvas, 0xff223244, 48, 19, 59, 27, 55, 40, 41, 40, 37, 27);
                path(canvas, 0xff223244, 26, 19, 33, 17, 31, 27, 24, 31);
                path(canvas, 0xff223244, 66, 15, 72, 25, 64, 24);
                path(canvas, 0xff223244, 63, 48, 66, 52, 54, 58, 53, 49);
                path(canvas, 0xff223244, 29, 43, 38, 48, 37, 55, 26, 48);
            }
            case "world" -> {
                dot(canvas, 44, 34, 31, 0xff70b7d1);
                path(canvas, 0xffa6d0ad, 23, 10, 41, 4, 49, 13, 40, 22, 29, 22, 33, 34, 19, 29, 14, 18);
                path(canvas, 0xff9dcca8, 49, 27, 67, 22, 74, 33, 66, 46, 62, 61, 49, 49, 53, 39);
                color(0x88ffffff); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1f);
                canvas.drawOval(27, 3, 61, 65, paint); canvas.drawOval(13, 21, 75, 46, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            case "lifestyle", "women" -> {
                // Six petals rotated 60 degrees apart around (45, 34), alternating two colours by
                // even and odd index.
                for (int i = 0; i < 6; i++) {
                    canvas.save(); canvas.rotate(i * 60f, 45, 34);
                    color(i % 2 == 0 ? 0xffc197dc : 0xffeeafcb);
                    canvas.drawOval(33, 4, 57, 36, paint); canvas.restore();
                }
                dot(canvas, 45, 34, 10, 0xffffe4ab);
            }
            case "russia" -> {
                box(canvas, 8, 29, 20, 63, 2, 0xffd2aa85);
                box(canvas, 28, 20, 40, 63, 2, 0xffdfb591);
                box(canvas, 49, 27, 61, 63, 2, 0xffc99179);
                box(canvas, 70, 34, 81, 63, 2, 0xffdaab90);
                path(canvas, 0xffd7827c, 6, 29, 14, 12, 23, 29);
                path(canvas, 0xffd5bc75, 26, 20, 34, 4, 43, 20);
                path(canvas, 0xff849eb9, 46, 27, 55, 9, 64, 27);
                path(canvas, 0xff91a587, 67, 34, 75, 19, 84, 34);
            }
            case "popular" -> {
                path(canvas, 0xffe4a068, 42, 1, 62, 24, 57, 33, 72, 24, 80, 43,
                        73, 60, 53, 68, 30, 65, 15, 50, 17, 31, 30, 38, 28, 22);
                path(canvas, 0xffffdc92, 43, 28, 57, 43, 56, 61, 40, 64, 29, 51);
            }
            case "cis" -> {
                // Five edges of a pentagon; the nodes are drawn afterwards so each dot covers the
                // line ends meeting at it.
                int[][] lines = {{43, 12, 13, 39}, {43, 12, 73, 39}, {13, 39, 29, 62},
                        {73, 39, 60, 62}, {29, 62, 60, 62}};
                for (int[] item : lines) line(canvas, item[0], item[1], item[2], item[3], secondary, 3);
                for (int[] item : new int[][]{{43, 12}, {13, 39}, {73, 39}, {29, 62}, {60, 62}})
                    dot(canvas, item[0], item[1], 9, accent);
            }
            case "science" -> {
                dot(canvas, 23, 44, 18, 0xff9179d6);
                color(0xffdbbfff); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(4f);
                canvas.drawOval(0, 36, 46, 52, paint); paint.setStyle(Paint.Style.FILL);
                canvas.save(); canvas.rotate(30f, 59, 28);
                path(canvas, 0xffffbf69, 53, 45, 59, 67, 66, 45);
                path(canvas, 0xfff5fafc, 49, 40, 49, 20, 59, 3, 69, 20, 69, 40);
                path(canvas, accent, 49, 32, 41, 47, 51, 44);
                path(canvas, accent, 69, 32, 77, 47, 67, 44);
                dot(canvas, 59, 24, 6, 0xff67cce3); canvas.restore();
            }
            case "health" -> {
                box(canvas, 13, 13, 72, 62, 12, 0xfff5fafc);
                box(canvas, 34, 20, 50, 54, 3, 0xffe88a93);
                box(canvas, 25, 29, 59, 45, 3, 0xffe88a93);
                path(canvas, 0xff6ea880, 66, 12, 85, 5, 82, 27, 69, 32);
            }
            case "women_beauty" -> {
                box(canvas, 15, 33, 38, 67, 4, 0xff283846);
                box(canvas, 18, 24, 35, 38, 2, 0xffd9b783);
                path(canvas, 0xffde8396, 20, 24, 20, 7, 32, 1, 33, 24);
                box(canvas, 49, 36, 80, 67, 6, 0xffbd91c5);
                box(canvas, 54, 28, 75, 39, 3, 0xffe6d5c9);
            }
            case "women_life" -> {
                heart(canvas, 21, 17, 0xffcf8199);
                // Second heart shifted by (32, 12) and shrunk to 75%, so it overlaps the first
                // towards the right.
                canvas.save(); canvas.translate(32, 12); canvas.scale(.75f, .75f);
                heart(canvas, 21, 17, 0xffad9ed9); canvas.restore();
            }
            case "women_style" -> {
                path(canvas, 0xffd69acb, 29, 9, 39, 13, 49, 9, 56, 22, 48, 31,
                        63, 64, 18, 64, 32, 31, 23, 22);
                line(canvas, 34, 32, 47, 32, 0xff875c92, 3);
            }
            case "women_books" -> {
                path(canvas, 0xfff5fafc, 6, 12, 40, 17, 43, 64, 7, 57);
                path(canvas, 0xffd9e8ee, 43, 17, 78, 12, 78, 57, 43, 64);
                // y takes 25, 34 and 43, drawing three slanted text lines on each page.
                for (int y = 25; y < 50; y += 9) {
                    line(canvas, 14, y, 33, y + 4, 0xff7f9ba9, 2);
                    line(canvas, 50, y + 4, 71, y, 0xff7f9ba9, 2);
                }
                line(canvas, 43, 17, 43, 64, shadow, 3);
            }
            default -> {
                box(canvas, 18, 5, 80, 58, 6, shadow);
                box(canvas, 7, 14, 70, 68, 6, 0xfff5fafc);
                box(canvas, 15, 22, 39, 40, 3, accent);
                // Two short lines at y 25 and 33 beside the accent square, then two long lines at
                // 48 and 57 below it.
                for (int y = 25; y < 39; y += 8) line(canvas, 46, y, 61, y, 0xff8296a4, 3);
                for (int y = 48; y < 62; y += 9) line(canvas, 16, y, 60, y, 0xff8296a4, 3);
            }
        }
        // Composites the faded layer opened for the backdrop.
        if (backdrop) canvas.restore();
    }

    void box(Canvas canvas, float left, float top, float right, float bottom, float radius, int colour) {
        color(colour); canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
    }

    void dot(Canvas canvas, float x, float y, float radius, int colour) {
        color(colour); canvas.drawCircle(x, y, radius, paint);
    }

    void line(Canvas canvas, float x1, float y1, float x2, float y2, int colour, float width) {
        color(colour); paint.setStrokeWidth(width); paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    /**
     * Points are x,y pairs: the first pair starts the shape, each later pair adds a straight edge,
     * and the shape is closed and filled; the count must be even and at least two or the array
     * reads past its end.
     */
    void path(Canvas canvas, int colour, float... points) {
        color(colour); Path shape = new Path(); shape.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) shape.lineTo(points[i], points[i + 1]);
        shape.close(); canvas.drawPath(shape, paint);
    }

    /**
     * Two cubic curves run from the bottom tip at (x+20, y+42) up to the notch at (x+20, y+5) and
     * back down, making a heart about 40 units wide; a filled path closes itself.
     */
    void heart(Canvas canvas, float x, float y, int colour) {
        color(colour); Path path = new Path();
        path.moveTo(x + 20, y + 42);
        path.cubicTo(x - 23, y + 13, x + 1, y - 14, x + 20, y + 5);
        path.cubicTo(x + 40, y - 14, x + 62, y + 13, x + 20, y + 42);
        canvas.drawPath(path, paint);
    }

    /**
     * Clears the shader and forces FILL before setting the colour, so a gradient or stroke style
     * from an earlier step never carries over; setColor also replaces the paint's alpha.
     */
    void color(int colour) { paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setColor(colour); }
    /**
     * Alpha and colour filters from outside have no effect on the painted card.
     */
    @Override public void setAlpha(int value) {}
    @Override public void setColorFilter(ColorFilter filter) {}
    /**
     * Reported as translucent because the clipped corners stay transparent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public void getOutline(Outline outline) {
        Rect bounds = getBounds();
        outline.setRoundRect(bounds, Math.min(bounds.width(), bounds.height()) * .15f);
    }
}
