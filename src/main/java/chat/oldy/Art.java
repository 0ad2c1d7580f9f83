package chat.oldy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Avatar picture for an avatar spec such as "preset:3": a round badge, or a full-bleed cover when
 * portrait is set. Unknown or empty specs show preset 0.
 */
final class Art extends View {
    /**
     * Shared background pool for pictures that views load from the network or disk.
     */
    static final ExecutorService fetch = Executors.newFixedThreadPool(3, task -> {
        Thread thread = new Thread(task, "art-fetch");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Gradient ends of each preset, top-left to bottom-right.
     */
    static final int[][] PRESETS = {
            {0xff4fa8ff, 0xff2b4fc9}, {0xffff8a65, 0xffd8436b}, {0xff6fdc8c, 0xff1f8a70},
            {0xffb388ff, 0xff6a3fc8}, {0xffffd166, 0xffe07a1f}, {0xff4dd0e1, 0xff1c6f9c},
            {0xfff48fb1, 0xffa8326e}, {0xff9ccc65, 0xff4a7a2a}, {0xff90a4ae, 0xff3c5263},
            {0xffff7043, 0xff8e2a1f}, {0xff7986cb, 0xff283593}, {0xffa1887f, 0xff5d4037}};
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final int preset;
    boolean portrait;

    Art(Context context, String avatar) {
        super(context);
        preset = preset(avatar);
        // The name next to the picture carries the spoken label.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * "preset:N" picks N modulo the preset count, so "preset:13" is preset 1; anything else is 0.
     */
    static int preset(String avatar) {
        if (avatar != null && avatar.startsWith("preset:")) {
            try {
                return Math.floorMod(Integer.parseInt(avatar.substring(7).trim()), PRESETS.length);
            } catch (NumberFormatException ignored) {
            }
        }
        return 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth(), height = getHeight();
        if (width <= 0 || height <= 0) return;
        int[] colors = PRESETS[preset];
        float side = Math.min(width, height);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        paint.setShader(new LinearGradient(0, 0, width, height, colors[0], colors[1], Shader.TileMode.CLAMP));
        if (portrait) canvas.drawRect(0, 0, width, height, paint);
        else canvas.drawCircle(width / 2f, height / 2f, side / 2f, paint);
        // A soft light from the upper left gives the flat gradient some depth.
        paint.setShader(new RadialGradient(width * .3f, height * .25f, side * .7f,
                0x40ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
        if (portrait) canvas.drawRect(0, 0, width, height, paint);
        else canvas.drawCircle(width / 2f, height / 2f, side / 2f, paint);
        paint.setShader(null);
        // The person glyph fills 55% of the badge, or 62% of the cover's shorter side, resting
        // on the bottom edge of a portrait.
        float glyph = side * (portrait ? .62f : .55f);
        canvas.save();
        canvas.translate((width - glyph) / 2f, portrait ? height - glyph : (height - glyph) / 2f);
        canvas.scale(glyph / 24f, glyph / 24f);
        UiIcon.drawGlyph(canvas, paint, "profile", 0xf2ffffff, 0);
        canvas.restore();
        if (!portrait) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, side / 40f));
            paint.setColor(0x55ffffff);
            canvas.drawCircle(width / 2f, height / 2f, side / 2f - paint.getStrokeWidth() / 2f, paint);
        }
    }
}
