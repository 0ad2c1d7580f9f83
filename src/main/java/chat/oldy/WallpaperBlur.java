package chat.oldy;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Blurs one wallpaper bitmap in the background and keeps the last result. Strength runs 0..100:
 * 0 is the sharp picture, 100 a soft colour texture. After close() it stays closed for good.
 */
final class WallpaperBlur {
    static final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            task.run();
        }, "wallpaper-blur");
        thread.setDaemon(true);
        return thread;
    });
    static final Handler ui = new Handler(Looper.getMainLooper());

    Bitmap source, result;
    int strength = -1;
    /**
     * The bitmap is the result for (source, strength); a newer request bumps generation, so an
     * older job still running drops its output.
     */
    int generation;
    boolean closed;
    Future<?> job;

    /**
     * Returns the blurred bitmap for this source and strength, or starts the blur and returns the
     * previous result of the same helper (null the first time) until ready runs on the main
     * thread. A null source gives null and strength 0 gives the source itself.
     */
    synchronized Bitmap get(Bitmap src, int strength, Runnable ready) {
        if (src == null || closed) return null;
        if (strength <= 0) return src;
        if (src == source && strength == this.strength) return result;
        source = src;
        this.strength = strength;
        if (job != null) job.cancel(false);
        int request = ++generation;
        job = worker.submit(() -> {
            Bitmap out = blur(src, strength);
            synchronized (WallpaperBlur.this) {
                if (closed || request != generation) return;
                result = out;
            }
            ui.post(ready);
        });
        return result;
    }

    synchronized void close() {
        closed = true;
        generation++;
        if (job != null) job.cancel(true);
        job = null;
        source = null;
        result = null;
    }

    /**
     * Shrinks the picture by 1 + 0.15 × strength (16 times at 100) and runs three box passes of
     * radius 1 + strength / 20 on the small copy; drawing it scaled back up smooths it further.
     */
    static Bitmap blur(Bitmap src, int strength) {
        float factor = 1f + strength * .15f;
        int width = Math.max(1, Math.round(src.getWidth() / factor));
        int height = Math.max(1, Math.round(src.getHeight() / factor));
        Bitmap small = Bitmap.createScaledBitmap(src, width, height, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] spare = new int[pixels.length];
        int radius = 1 + strength / 20;
        for (int pass = 0; pass < 3; pass++) {
            box(pixels, spare, width, height, radius, true);
            box(spare, pixels, width, height, radius, false);
        }
        Bitmap out = small.isMutable() && small != src ? small : small.copy(Bitmap.Config.ARGB_8888, true);
        out.setPixels(pixels, 0, width, 0, 0, width, height);
        return out;
    }

    /**
     * One running-sum box blur along rows (horizontal) or columns; edges repeat the border pixel.
     */
    static void box(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int step = horizontal ? 1 : width;
        int span = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * width : line;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int c = in[start + Math.max(0, Math.min(length - 1, i)) * step];
                a += c >>> 24; r += c >> 16 & 255; g += c >> 8 & 255; b += c & 255;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = (a / span) << 24 | (r / span) << 16 | (g / span) << 8 | b / span;
                int leave = in[start + Math.max(0, i - radius) * step];
                int enter = in[start + Math.min(length - 1, i + radius + 1) * step];
                a += (enter >>> 24) - (leave >>> 24);
                r += (enter >> 16 & 255) - (leave >> 16 & 255);
                g += (enter >> 8 & 255) - (leave >> 8 & 255);
                b += (enter & 255) - (leave & 255);
            }
        }
    }
}
