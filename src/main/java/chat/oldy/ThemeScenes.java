/*
 * Decodes theme background images from assets on two single-thread background executors and caches
 * them. Small 384-pixel previews go in a per-theme array, and larger 1280 or 1920 frames go in a
 * byte-sized LRU cache. activate records the current theme, orientation and width tier, then
 * requests both a preview and a full frame. request drops duplicates through the pending set, and
 * each finished decode posts that theme's registered callbacks on the main thread. peek falls back
 * from the active tier to the other tier and then to the preview; request does nothing until init
 * or activate has set app.
 */
package chat.oldy;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Кадры тем: превью и полноразмерные кадры декодируются в фоне и кэшируются.
 */
final class ThemeScenes {
    static final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The 24 MiB limit counts bitmap allocation bytes rather than entries, so a few large 1920
     * frames can evict many smaller ones.
     */
    static final LruCache<String, Bitmap> images = new LruCache<String, Bitmap>(24 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getAllocationByteCount();
        }
    };
    /**
     * Holds one preview slot per theme name, indexed by theme and read and written under the class
     * lock.
     */
    static final Bitmap[] previews = new Bitmap[ThemePresets.NAMES.length];
    static final ExecutorService previewWorker =
            Executors.newSingleThreadExecutor(task -> worker(task, "theme-previews"));
    static final ExecutorService sceneWorker =
            Executors.newSingleThreadExecutor(task -> worker(task, "theme-screen"));
    /**
     * Keys of decodes that are queued or running; a failed add marks a duplicate request, which is
     * dropped. Guarded by the class lock.
     */
    static final Set<String> pending = new HashSet<>();
    static final Map<Integer, Set<Runnable>> listeners = new HashMap<>();
    /**
     * Counts decodes that ran on the main looper thread, as opposed to the two workers; like the
     * other two counters it only increases.
     */
    static final AtomicInteger mainDecodes = new AtomicInteger();
    static final AtomicInteger fullDecodes = new AtomicInteger();
    static final AtomicInteger previewDecodes = new AtomicInteger();
    /**
     * A value of -1 means no theme has been activated; activeWidth starts at the 1280 tier.
     */
    static volatile int active = -1;
    static volatile int activeWidth = 1280;
    static volatile boolean activePortrait;
    static Context app;

    /**
     * Lowers the priority inside the new thread before running the executor's loop, so the whole
     * worker thread runs at background priority.
     */
    static Thread worker(Runnable task, String name) {
        return new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            task.run();
        }, name);
    }

    static void init(Context context) {
        app = context.getApplicationContext();
    }

    /**
     * Rejecting out-of-range indexes here keeps every previews[index] access in bounds, and
     * minimal themes have no images at all.
     */
    static boolean illustrated(int index) {
        return index >= 0 && index < ThemePresets.NAMES.length && !ThemePresets.minimal(index);
    }

    static Bitmap peek(int index) {
        if (!illustrated(index)) return null;
        Bitmap full = images.get(key(index, activeWidth));
        // Tries the other tier: 1280 falls back to 1920 and anything else to 1280. The key also
        // carries the current orientation, so a frame decoded for the other orientation is not
        // found.
        if (full == null) full = images.get(key(index, activeWidth == 1280 ? 1920 : 1280));
        if (full != null) return full;
        return preview(index);
    }

    static synchronized Bitmap preview(int index) {
        return illustrated(index) ? previews[index] : null;
    }

    /**
     * Rounds the width to a tier, for example 1000 to 1280 and 1500 to 1920.
     */
    static Bitmap full(int index, int width) {
        return images.get(key(index, tier(width)));
    }

    static synchronized void listen(int theme, Runnable callback) {
        listeners.computeIfAbsent(theme, key -> new HashSet<>()).add(callback);
    }

    static synchronized void unlisten(int theme, Runnable callback) {
        Set<Runnable> callbacks = listeners.get(theme);
        if (callbacks != null) {
            callbacks.remove(callback);
            if (callbacks.isEmpty()) listeners.remove(theme);
        }
    }

    static void changed(int theme) {
        // The callbacks are copied under the lock and run outside it on the UI thread, so a
        // callback may call unlisten without modifying the set during iteration.
        ui.post(() -> {
            Runnable[] callbacks;
            synchronized (ThemeScenes.class) {
                Set<Runnable> found = listeners.get(theme);
                callbacks = found == null ? new Runnable[0] : found.toArray(new Runnable[0]);
            }
            for (Runnable callback : callbacks) callback.run();
        });
    }

    static void activate(Context activity, int theme, int requestedWidth) {
        init(activity);
        boolean portrait = activity.getResources().getConfiguration().orientation
                != Configuration.ORIENTATION_LANDSCAPE;
        activePortrait = portrait;
        active = theme;
        // Portrait reaches 1920 above 800 pixels, while landscape needs more than 1280: a
        // requested 1080 gives 1920 in portrait and 1280 in landscape.
        activeWidth = portrait
                ? (requestedWidth <= 800 ? 1280 : 1920)
                : tier(requestedWidth);
        requestPreview(theme);
        request(theme, activeWidth, false);
    }

    static void requestPreview(int index) {
        request(index, 384, true);
    }

    static void request(int index, int width, boolean previewRequest) {
        if (app == null || !illustrated(index)) return;
        // Orientation is captured when the request is made; previews always use the portrait asset
        // path.
        boolean portrait = previewRequest || activePortrait;
        String resourceKey = key(index, width);
        synchronized (ThemeScenes.class) {
            // pending.add both checks for and marks an in-flight decode, so already-cached or
            // already-queued work is skipped atomically.
            if (previewRequest && previews[index] != null
                    || !previewRequest && images.get(resourceKey) != null
                    || !pending.add(resourceKey)) return;
        }
        (previewRequest ? previewWorker : sceneWorker).execute(() -> {
            // Устаревший запрос: снимаем его и при необходимости запрашиваем кадр заново.
            if (!previewRequest
                    && (active != index || activeWidth != width || activePortrait != portrait)) {
                synchronized (ThemeScenes.class) {
                    pending.remove(resourceKey);
                }
                // If only the orientation changed, the frame is requested again; pending was
                // cleared first so the new request's add succeeds, and its key uses the new
                // orientation.
                if (active == index && activeWidth == width) {
                    request(index, width, false);
                }
                return;
            }
            try {
                long started = android.os.SystemClock.elapsedRealtime();
                if (Looper.myLooper() == Looper.getMainLooper()) mainDecodes.incrementAndGet();
                Bitmap bitmap;
                try (InputStream stream = openAsset(index, width, portrait)) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    bitmap = BitmapFactory.decodeStream(stream, null, options);
                }
                // A failed decode notifies no one, but the finally block still clears pending so a
                // later request can retry.
                if (bitmap == null) return;
                bitmap.prepareToDraw();
                if (previewRequest) {
                    synchronized (ThemeScenes.class) {
                        previews[index] = bitmap;
                    }
                    previewDecodes.incrementAndGet();
                } else {
                    images.put(resourceKey, bitmap);
                    fullDecodes.incrementAndGet();
                }
                // Measures open plus decode of the last successful image, on whichever worker ran
                // it.
                lastDecodeMs = android.os.SystemClock.elapsedRealtime() - started;
                changed(index);
            } catch (IOException ignored) {
            } finally {
                // Runs after success, a null decode or an IOException alike.
                synchronized (ThemeScenes.class) {
                    pending.remove(resourceKey);
                }
            }
        });
    }

    static InputStream openAsset(int index, int width, boolean preview) throws IOException {
        // Themes below 23 have plain theme frames, in design48 for 0–19 and design50 for 20–22,
        // and try a design50 portrait file first when the flag is set. For example, theme 21 at
        // 1920 in portrait tries design50/portrait-21-1920.jpg, then design50/theme-21-1920.jpg.
        // Themes 23 and above only have design61 portrait files.
        if (index < 23) {
            if (preview) {
                try {
                    return app.getAssets().open(String.format(Locale.ROOT,
                            "design50/portrait-%02d-%d.jpg", index, width));
                } catch (IOException ignored) {
                    // Нет портретного кадра — берём обычный кадр темы.
                }
            }
            String folder = index >= 20 ? "design50/" : "design48/";
            return app.getAssets().open(String.format(Locale.ROOT, folder + "theme-%02d-%d.jpg",
                    index, width));
        }
        return app.getAssets().open(String.format(Locale.ROOT,
                "design61/portrait-%02d-%d.jpg", index, width));
    }

    static String key(int index, int width) {
        // Yields keys such as "5-1280-true"; width 384 always reads as portrait, matching how
        // previews are opened.
        return index + "-" + width + "-" + (width == 384 || activePortrait);
    }

    /**
     * Empties both image stores but leaves pending and listeners untouched.
     */
    static synchronized void clearForTest() {
        images.evictAll();
        Arrays.fill(previews, null);
    }

    static int tier(int width) {
        return width <= 1280 ? 1280 : 1920;
    }

    static volatile long lastDecodeMs;
}
