package chat.oldy;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Procedurally animated emoji for MotionText. Each style is drawn on a 100-unit square from the
 * time in seconds alone, so every frame of a style is the same at the same time. Drawing happens
 * on the main thread only and reuses one path and one rect, so a frame allocates nothing.
 */
final class MotionEmoji {
    /**
     * The text each style replaces, indexed by style.
     */
    static final String[] GLYPHS = {"😀", "😂", "😉", "😍", "😎", "😢", "😡", "😮", "😴", "🤔", "😘", "❤"};
    static final int YELLOW = 0xffffcc3d, EDGE = 0xffe09a1a, INK = 0xff4a2b12, RED = 0xffe8344e,
            TEAR = 0xff5ab8ff;
    static final Path path = new Path();
    static final RectF oval = new RectF();

    static void draw(Canvas c, float width, float height, int style, float seconds, Paint p) {
        float t = seconds;
        c.save();
        c.scale(width / 100f, height / 100f);
        p.setShader(null);
        p.setAlpha(255);
        switch (Math.floorMod(style, GLYPHS.length)) {
            case 0: {
                // Grin: a gentle bob of 3 units.
                c.translate(0, wave(t, 1.2f) * 3);
                face(c, p, YELLOW);
                eye(c, p, 36, 40, 1);
                eye(c, p, 64, 40, 1);
                mouth(c, p, 50, 58, 22, 16, true);
                break;
            }
            case 1: {
                // Laughing: the face rocks ±10° and the tears bounce.
                c.rotate(wave(t, 3) * 10, 50, 50);
                face(c, p, YELLOW);
                closedEye(c, p, 36, 40, true);
                closedEye(c, p, 64, 40, true);
                mouth(c, p, 50, 57, 24, 20, true);
                float drop = Math.abs(wave(t, 3)) * 6;
                tear(c, p, 16, 48 + drop, 6);
                tear(c, p, 84, 48 + drop, 6);
                break;
            }
            case 2: {
                // Wink: the right eye closes for the first 0.3 s of every 2 s.
                face(c, p, YELLOW);
                eye(c, p, 36, 40, 1);
                if (t % 2f < .3f) closedEye(c, p, 64, 42, false);
                else eye(c, p, 64, 40, 1);
                mouth(c, p, 52, 60, 18, 10, false);
                break;
            }
            case 3: {
                // In love: heart eyes beat.
                face(c, p, YELLOW);
                float beat = 1f + .15f * Math.abs(wave(t, 1.5f));
                p.setStyle(Paint.Style.FILL);
                p.setColor(RED);
                heart(c, p, 35, 40, 9 * beat);
                heart(c, p, 65, 40, 9 * beat);
                mouth(c, p, 50, 60, 20, 12, true);
                break;
            }
            case 4: {
                // Cool: a shine slides across the sunglasses every 2.5 s.
                face(c, p, YELLOW);
                p.setStyle(Paint.Style.FILL);
                p.setColor(0xff1d2433);
                oval.set(20, 32, 46, 50);
                c.drawRoundRect(oval, 6, 6, p);
                oval.set(54, 32, 80, 50);
                c.drawRoundRect(oval, 6, 6, p);
                c.drawRect(44, 35, 56, 39, p);
                float shine = (t % 2.5f) / 2.5f * 90f;
                p.setColor(0x88ffffff);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(3);
                c.save();
                c.clipRect(20, 32, 80, 50);
                c.drawLine(shine, 52, shine + 12, 30, p);
                c.restore();
                mouth(c, p, 56, 64, 16, 6, false);
                break;
            }
            case 5: {
                // Sad: a tear runs down from the left eye every 1.2 s and fades.
                face(c, p, YELLOW);
                eye(c, p, 36, 42, .8f);
                eye(c, p, 64, 42, .8f);
                frown(c, p, 50, 70, 18, 8);
                float fall = t % 1.2f / 1.2f;
                p.setAlpha(Math.round(255 * (1 - fall)));
                tear(c, p, 34, 54 + fall * 28, 5);
                p.setAlpha(255);
                break;
            }
            case 6: {
                // Angry: the face glows red and shakes.
                c.translate(wave(t, 8) * 2, 0);
                face(c, p, ThemeBackdrop.mix(0xffff9a3d, RED, .5f + .5f * wave(t, 1)));
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(5);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setColor(INK);
                c.drawLine(24, 30, 42, 37, p);
                c.drawLine(76, 30, 58, 37, p);
                eye(c, p, 36, 45, .7f);
                eye(c, p, 64, 45, .7f);
                frown(c, p, 50, 72, 18, 8);
                break;
            }
            case 7: {
                // Surprised: the open mouth grows and shrinks.
                face(c, p, YELLOW);
                eye(c, p, 36, 38, 1.2f);
                eye(c, p, 64, 38, 1.2f);
                float open = 8 + 3 * wave(t, 1.4f);
                p.setStyle(Paint.Style.FILL);
                p.setColor(INK);
                oval.set(50 - open * .8f, 66 - open, 50 + open * .8f, 66 + open);
                c.drawOval(oval, p);
                break;
            }
            case 8: {
                // Sleepy: three "z" rise to the upper right and fade, a third of a cycle apart.
                face(c, p, YELLOW);
                closedEye(c, p, 36, 44, false);
                closedEye(c, p, 64, 44, false);
                p.setStyle(Paint.Style.FILL);
                p.setColor(INK);
                oval.set(45, 62, 55, 70);
                c.drawOval(oval, p);
                p.setTextSize(16);
                for (int i = 0; i < 3; i++) {
                    float phase = (t / 2.4f + i / 3f) % 1f;
                    p.setColor(0xff3d6fd8);
                    p.setAlpha(Math.round(255 * (1 - phase)));
                    c.drawText("z", 68 + phase * 22, 34 - phase * 30, p);
                }
                p.setAlpha(255);
                break;
            }
            case 9: {
                // Thinking: the eyes glance from side to side under a raised brow.
                face(c, p, YELLOW);
                float look = wave(t, .6f) * 3;
                eye(c, p, 36 + look, 42, .9f);
                eye(c, p, 64 + look, 42, .9f);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(4);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setColor(INK);
                c.drawLine(56, 28, 72, 24, p);
                c.drawLine(38, 70, 62, 66, p);
                break;
            }
            case 10: {
                // Kiss: a small heart floats off to the right every 1.6 s.
                face(c, p, YELLOW);
                eye(c, p, 36, 40, 1);
                closedEye(c, p, 64, 42, false);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(4);
                p.setColor(INK);
                oval.set(44, 60, 54, 68);
                c.drawArc(oval, -90, 180, false, p);
                oval.set(44, 68, 54, 76);
                c.drawArc(oval, -90, 180, false, p);
                float drift = t % 1.6f / 1.6f;
                p.setStyle(Paint.Style.FILL);
                p.setColor(RED);
                p.setAlpha(Math.round(255 * (1 - drift)));
                heart(c, p, 66 + drift * 24, 64 - drift * 34, 6 + drift * 3);
                p.setAlpha(255);
                break;
            }
            default: {
                // Heart: two quick beats, then a rest, every 1.2 s.
                float beat = t % 1.2f;
                float grow = beat < .15f ? beat / .15f : beat < .3f ? (.3f - beat) / .15f
                        : beat < .45f ? (beat - .3f) / .15f * .6f : beat < .6f ? (.6f - beat) / .15f * .6f : 0;
                p.setStyle(Paint.Style.FILL);
                p.setColor(RED);
                heart(c, p, 50, 50, 30 * (1 + .12f * grow));
                break;
            }
        }
        c.restore();
    }

    /**
     * A sine between -1 and 1 at the given frequency in hertz.
     */
    static float wave(float seconds, float hertz) {
        return (float) Math.sin(seconds * hertz * Math.PI * 2);
    }

    static void face(Canvas c, Paint p, int color) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        c.drawCircle(50, 50, 44, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(3);
        p.setColor(EDGE);
        c.drawCircle(50, 50, 44, p);
    }

    static void eye(Canvas c, Paint p, float x, float y, float scale) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(INK);
        oval.set(x - 4.5f * scale, y - 7 * scale, x + 4.5f * scale, y + 7 * scale);
        c.drawOval(oval, p);
    }

    /**
     * A closed eye: an upward arch when laughing, otherwise a downward lid line.
     */
    static void closedEye(Canvas c, Paint p, float x, float y, boolean arch) {
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(4);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(INK);
        oval.set(x - 8, y - 6, x + 8, y + 6);
        c.drawArc(oval, arch ? 180 : 0, 180, false, p);
    }

    /**
     * A smile of the given width and depth under (x, y); open draws it filled like a grin.
     */
    static void mouth(Canvas c, Paint p, float x, float y, float width, float depth, boolean open) {
        p.setStrokeWidth(4);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(INK);
        p.setStyle(open ? Paint.Style.FILL : Paint.Style.STROKE);
        oval.set(x - width, y - depth, x + width, y + depth);
        c.drawArc(oval, 0, 180, open, p);
    }

    static void frown(Canvas c, Paint p, float x, float y, float width, float depth) {
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(4);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(INK);
        oval.set(x - width, y - depth, x + width, y + depth);
        c.drawArc(oval, 200, 140, false, p);
    }

    /**
     * A drop whose round bottom of radius r sits at (x, y); the alpha already on the paint is kept.
     */
    static void tear(Canvas c, Paint p, float x, float y, float r) {
        int alpha = p.getAlpha();
        p.setStyle(Paint.Style.FILL);
        p.setColor(TEAR);
        p.setAlpha(alpha);
        path.reset();
        path.moveTo(x, y - r * 2.2f);
        path.quadTo(x + r * 1.1f, y - r * .6f, x + r, y);
        path.quadTo(x, y + r * 1.5f, x - r, y);
        path.quadTo(x - r * 1.1f, y - r * .6f, x, y - r * 2.2f);
        c.drawPath(path, p);
    }

    /**
     * A heart of half-width about r centred on (x, y), in the paint's current colour and style.
     */
    static void heart(Canvas c, Paint p, float x, float y, float r) {
        path.reset();
        path.moveTo(x, y + r * .9f);
        path.cubicTo(x - r * 1.6f, y - r * .2f, x - r * .6f, y - r * 1.3f, x, y - r * .45f);
        path.cubicTo(x + r * .6f, y - r * 1.3f, x + r * 1.6f, y - r * .2f, x, y + r * .9f);
        path.close();
        c.drawPath(path, p);
    }
}
