/*
 * Turns checked fallback text ranges in a TextView into animated sprite-sheet pictures, and plays
 * them only while the view is on screen. add and restore attach spans and then call bind, which
 * gives each view one Player. The Player polls on the view's message queue, collects the pictures
 * in the current text, starts background loads through load, and starts or stops each picture.
 * load checks the digest, copies the bundled archive into the cache directory once through
 * prepare, decodes the frame sheet and shares it through a byte-bounded LRU cache. A Picture draws
 * only the frame that Frames picks for the elapsed time.
 */
package chat.oldy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.LruCache;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/** Animated inline ICQ smileys: sprite sheets from the bundled archive, verified by digest,
    cached by byte size and played while the text view is visible. */
final class InlineIcq {
    /**
     * Both fields are filled by prepare, and load reads them after calling it.
     */
    static File file;
    static JSONObject index;
    /**
     * sizeOf returns the bitmap's allocation in bytes, so the 12 MiB limit bounds decoded pixels,
     * not entry count. Keys join name and digest, so two digests of one name never share an entry.
     */
    static final LruCache<String, Frames> cache = new LruCache<String, Frames>(12 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Frames value) { return value.bitmap.getAllocationByteCount(); }
    };
    /**
     * Weak keys keep this map from holding a discarded TextView, and the Player value refers to
     * its view only weakly.
     */
    static final WeakHashMap<TextView, Player> players = new WeakHashMap<>();
    static synchronized void prepare(Context c) throws Exception {
        // Work is skipped once the archive and the parsed index both exist. If the cached file has
        // vanished, the archive is copied again and the index is re-read.
        if (file != null && index != null && file.isFile()) return;
        file = new File(c.getCacheDir(), "icq-inline-v1.zip");
        if (!file.isFile()) {
            // The copy goes to a .part file and is then renamed, so a half-written copy is never
            // found under the final name. A failed rename throws.
            File part = new File(c.getCacheDir(), "icq-inline-v1.part");
            try (InputStream in = c.getAssets().open("icq/inline-v1.zip");
                 OutputStream out = new FileOutputStream(part)) {
                byte[] b = new byte[16384];
                for (int r; (r = in.read(b)) >= 0;) out.write(b, 0, r);
            }
            if (!part.renameTo(file)) throw new IOException("ICQ cache");
        }
        // index.json is read in full, with the 250,000 bound passed to IcqSmileys.read.
        try (ZipFile z = new ZipFile(file); InputStream in = z.getInputStream(z.getEntry("index.json"))) {
            index = new JSONObject(new String(IcqSmileys.read(in, 250_000), StandardCharsets.UTF_8));
        }
    }
    static Frames load(Context c, String name, String sha) throws Exception {
        // The name becomes a zip entry name, so only letters, digits, underscore, parentheses and
        // hyphen are allowed, and no dot or slash can pick another entry.
        if (!name.matches("[A-Za-z0-9_()\\-]+")) throw new IOException("ICQ name");
        // The digest must match the IcqText catalog entry here and, after a cache miss, the
        // archive index too. Both comparisons ignore case.
        if (!IcqText.entry(c, name).getString("sha256").equalsIgnoreCase(sha))
            throw new IOException("ICQ digest");
        String key = name + ':' + sha;
        Frames cached = cache.get(key);
        // A cache hit returns before prepare, so no zip is opened again for that key.
        if (cached != null) return cached;
        prepare(c);
        JSONObject item = index.getJSONObject(name);
        if (!item.getString("sha256").equalsIgnoreCase(sha)) throw new IOException("ICQ timeline digest");
        Bitmap bitmap;
        try (ZipFile z = new ZipFile(file); InputStream in = z.getInputStream(z.getEntry(name + ".png"))) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        // decodeStream returns null on undecodable data. That case becomes an exception, so a
        // Frames never holds a null bitmap.
        if (bitmap == null) throw new IOException("ICQ frames");
        Frames frames = new Frames(bitmap, item);
        cache.put(key, frames);
        return frames;
    }

    /**
     * Sprite sheet of square cells, with `columns` cells per row, read left to right and then top
     * down. ends holds the cumulative end time of each frame in milliseconds.
     */
    static final class Frames {
        final Bitmap bitmap;
        final int[] ends;
        final int columns, cell, count, total;
        Frames(Bitmap b, JSONObject m) throws Exception {
            bitmap = b;
            columns = m.getInt("columns");
            cell = m.getInt("cell");
            JSONArray source = m.getJSONArray("durations");
            count = source.length();
            ends = new int[count];
            int at = 0;
            for (int i = 0; i < count; i++) {
                // Each duration is raised to at least 20 ms. For example, durations [100, 10, 50]
                // give ends [100, 120, 170] and total 170.
                at += Math.max(20, source.getInt(i));
                ends[i] = at;
            }
            total = at;
        }
        int at(long elapsed) {
            // Picks the first frame whose end lies beyond the position in the loop. With ends
            // [100, 120, 170]: elapsed 269 gives now 99, search 100 finds index 0. Elapsed 270
            // gives now 100, search 101 misses with insertion point 1, so frame 1. `-found - 1`
            // turns a miss into that insertion point. Negative elapsed counts as 0.
            int now = (int) (Math.max(0L, elapsed) % total), found = Arrays.binarySearch(ends, now + 1);
            return found >= 0 ? found : -found - 1;
        }
    }

    /**
     * Draws nothing until frames is set. start and held record elapsed time, so stop followed by
     * start resumes at the same frame rather than frame 0.
     */
    static final class Picture extends Drawable implements Animatable {
        final String name, hash;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Rect source = new Rect();
        Frames frames;
        boolean loading, failed, playing;
        int loads;
        long start, held;

        Picture(String name, String hash) {
            this.name = name;
            this.hash = hash;
        }
        @Override public void draw(Canvas canvas) {
            if (frames == null) return;
            int frame = frames.at(playing ? SystemClock.uptimeMillis() - start : held);
            // The cell comes from the frame index. Frame 7 with 3 columns and 32-pixel cells is
            // column 1, row 2, which is source (32,64)-(64,96). It is then scaled into the bounds.
            source.set((frame % frames.columns) * frames.cell, (frame / frames.columns) * frames.cell,
                    (frame % frames.columns + 1) * frames.cell, (frame / frames.columns + 1) * frames.cell);
            canvas.drawBitmap(frames.bitmap, source, getBounds(), paint);
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter colors) { paint.setColorFilter(colors); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public boolean isRunning() { return playing; }
        @Override public void start() {
            if (!playing) {
                // start is moved back by held, the elapsed time frozen at stop, so the timeline
                // continues where it paused.
                start = SystemClock.uptimeMillis() - held;
                playing = true;
            }
        }
        @Override public void stop() {
            if (playing) {
                held = SystemClock.uptimeMillis() - start;
                playing = false;
            }
        }
        /**
         * Dropping frames makes draw a no-op. A later Player pass loads the picture again unless
         * it has failed.
         */
        void release() {
            stop();
            frames = null;
        }
        /**
         * Returns -1 while nothing is loaded; otherwise it uses the same time rule as draw.
         */
        int frame() {
            if (frames == null) return -1;
            return frames.at(playing ? SystemClock.uptimeMillis() - start : held);
        }
    }

    static void add(TextView view, Spannable text, int start, int end,
            String name, String hash, int size) {
        // Any failed check returns quietly and leaves plain text. The range must be inside the
        // text, its characters must equal the name's fallback text, and the catalog digest must
        // match.
        if (start < 0 || end <= start || end > text.length()) return;
        if (!text.subSequence(start, end).toString().equals(IcqText.fallback(name))) return;
        try {
            if (!IcqText.entry(view.getContext(), name).getString("sha256").equalsIgnoreCase(hash))
                return;
        } catch (Exception e) { return; }
        Picture picture = new Picture(name, hash);
        picture.setBounds(0, 0, size, size);
        // The span is exclusive at both ends, so text typed at its edges is not drawn as part of
        // the picture.
        text.setSpan(new IcqText.Span(picture, name, hash), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        bind(view);
    }

    static void restore(TextView view, JSONArray spans, int size) {
        if (spans == null) return;
        CharSequence old = view.getText();
        Spannable text = old instanceof Spannable ? (Spannable) old : new SpannableString(old);
        // Existing pictures are released and their spans removed first, so a restore never stacks
        // a second span on the same range.
        for (IcqText.Span span : text.getSpans(0, text.length(), IcqText.Span.class)) {
            if (span.getDrawable() instanceof Picture) ((Picture) span.getDrawable()).release();
            text.removeSpan(span);
        }
        // At most 32 saved entries are read. A malformed entry is skipped alone without stopping
        // the rest.
        for (int i = 0, limit = Math.min(32, spans.length()); i < limit; i++) {
            try {
                JSONObject item = spans.getJSONObject(i);
                add(view, text, item.getInt("start"), item.getInt("end"),
                        item.getString("name"), item.getString("sha256"), size);
            } catch (Exception ignored) {}
        }
        // setText is needed only when a copy was made; a Spannable already in the view was edited
        // in place.
        if (old != text) view.setText(text, TextView.BufferType.SPANNABLE);
        bind(view);
    }

    static void bind(TextView view) {
        if (view.getLayerType() != View.LAYER_TYPE_SOFTWARE)
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        Player player = players.get(view);
        // Only one Player is made per view, and it is registered as an attach listener. Repeated
        // binds only wake it.
        if (player == null) {
            player = new Player(view);
            players.put(view, player);
            view.addOnAttachStateChangeListener(player);
        }
        player.wake();
    }

    static final class Player implements Runnable, View.OnAttachStateChangeListener {
        final WeakReference<TextView> ref;
        final Rect visible = new Rect();
        final Set<Picture> owned = new HashSet<>();
        Player(TextView view) { ref = new WeakReference<>(view); }
        void wake() {
            TextView view = ref.get();
            if (view == null) return;
            // Removing pending callbacks first merges repeated wakes, including a waiting delayed
            // poll, into one run.
            view.removeCallbacks(this);
            view.post(this);
        }
        @Override public void run() {
            TextView view = ref.get();
            if (view == null) return;
            if (!view.isAttachedToWindow()) {
                release();
                return;
            }
            // Shown requires a visible window, a shown view and some part of it on
            // screen.
            boolean shown = view.getWindowVisibility() == View.VISIBLE && view.isShown()
                    && view.getGlobalVisibleRect(visible);
            boolean animate = shown
                    && Notices.prefs(view.getContext()).getBoolean("animations", true);
            // The pictures now in the text are compared with the last pass. Pictures that left the
            // text are released, and owned is replaced.
            Set<Picture> now = new HashSet<>();
            CharSequence content = view.getText();
            if (content instanceof Spanned)
                for (IcqText.Span span : ((Spanned) content).getSpans(0, content.length(), IcqText.Span.class))
                    if (span.getDrawable() instanceof Picture) now.add((Picture) span.getDrawable());
            for (Picture picture : owned) if (!now.contains(picture)) picture.release();
            owned.clear();
            owned.addAll(now);
            boolean wake = false;
            for (Picture picture : now) {
                // When the view is not shown, every picture drops its frames, so off-screen views
                // keep no frame references. They reload once shown again.
                if (!shown) {
                    picture.release();
                    continue;
                }
                // loading stops a second background load of the same picture, and failed stops
                // retries for it.
                if (picture.frames == null && !picture.loading && !picture.failed) {
                    picture.loading = true;
                    Context app = view.getContext().getApplicationContext();
                    IcqText.images.execute(() -> {
                        Frames frames = null;
                        try { frames = load(app, picture.name, picture.hash); }
                        catch (Exception ignored) {}
                        final Frames ready = frames;
                        IcqSmileys.ui.post(() -> {
                            // loading is cleared before the checks, so a dropped result can be
                            // loaded again by a later pass. A result is dropped if the view is
                            // gone or detached, or if the picture is no longer owned.
                            picture.loading = false;
                            TextView current = ref.get();
                            if (current == null || !current.isAttachedToWindow() || !owned.contains(picture)) return;
                            if (ready == null) picture.failed = true;
                            else {
                                picture.frames = ready;
                                picture.loads++;
                                // Waking runs a pass at once, so a new multi-frame picture starts
                                // without waiting for the delayed poll.
                                wake();
                                current.invalidate();
                            }
                        });
                    });
                }
                // Single-frame pictures, and any picture while the "animations" preference is off,
                // stay stopped on their held frame.
                if (animate && picture.frames != null && picture.frames.count > 1) {
                    picture.start();
                    wake = true;
                } else picture.stop();
            }
            if (shown && !now.isEmpty()) view.invalidate();
            // Polls every 40 ms while something animates, 160 ms when shown but static, and 400 ms
            // when hidden. Text with no pictures stops polling until the next wake.
            if (!now.isEmpty()) view.postDelayed(this, wake ? 40 : shown ? 160 : 400);
        }
        void release() {
            for (Picture picture : owned) picture.release();
            owned.clear();
        }
        @Override public void onViewAttachedToWindow(View view) { wake(); }
        /**
         * Detaching cancels the pending pass and releases everything; attaching wakes the Player
         * again.
         */
        @Override public void onViewDetachedFromWindow(View view) {
            view.removeCallbacks(this);
            release();
        }
    }
}
