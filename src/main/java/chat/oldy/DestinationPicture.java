/*
 * Shows an asset image for a kind, scaled to fit and centred in the view. Decoded bitmaps are kept
 * per kind in a static map for the life of the process. The constructor uses a cached bitmap at
 * once; otherwise it queues a decode on one shared background thread, which posts the result back
 * to the UI thread and redraws. Until a bitmap arrives, or if loading fails, nothing is drawn.
 */
package chat.oldy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class DestinationPicture extends View {
    /**
     * Shared by all instances and never cleared, so each kind is decoded at most once while it
     * succeeds.
     */
    static final Map<String, Bitmap> cache = new ConcurrentHashMap<>();
    /**
     * One thread runs the decodes in order, so a second request for the same kind finds the first
     * result in the cache.
     */
    static final ExecutorService loader = Executors.newSingleThreadExecutor();
    final String kind;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    Bitmap picture;
    DestinationPicture(Context c, String kind) {
        super(c); this.kind = kind; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        picture = cache.get(kind);
        if (picture == null) {
            loader.execute(() -> {
                // Checks the cache again because an earlier queued task may already have loaded
                // this kind.
                Bitmap b = cache.get(kind);
                // A few kinds map to fixed game asset paths; any other kind is looked up by name
                // under the entertainment folder.
                if (b == null) try (InputStream in = c.getApplicationContext().getAssets().open(
                        kind.equals("quiz") ? "games/quiz/cover.png"
                        : kind.equals("orbit") ? "games/orbit/cover.png"
                        : kind.equals("shards") ? "games/shards/cover.png"
                        : kind.equals("svyazi") ? "games/svyazi/cover.png"
                        : kind.equals("prism") ? "games/prism/cover.png"
                        : kind.equals("tennis") ? "game-icons63/tennisIcon.png"
                        : kind.equals("lazurny") ? "game-icons63/lazurnyIcon.png"
                        : kind.equals("skuf") ? "game-icons63/skyIcon.webp"
                        : kind.equals("adventure") ? "game-icons63/signalIcon.webp"
                        : kind.equals("words") ? "game-icons63/wordsIcon.webp"
                        : kind.equals("protocol") ? "game-icons63/protocolIcon.png"
                        : kind.equals("escape") ? "game-icons63/escapeIcon.webp"
                        : "entertainment54/" + kind + ".webp")) {
                    BitmapFactory.Options o = new BitmapFactory.Options(); o.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // Large game covers are decoded at half size
                    o.inSampleSize = kind.matches("quiz|orbit|skuf|adventure|words|escape|protocol|lazurny|tennis|prism|svyazi") ? 2 : 1;
                    b = BitmapFactory.decodeStream(in, null, o);
                    // A failed decode is not cached, so a later view of the same kind tries again;
                    // an open or decode exception also leaves b null.
                    if (b != null) cache.put(kind, b);
                } catch (Exception ignored) {}
                // The lambda needs an effectively final copy of b.
                Bitmap loaded = b;
                // post runs on the view's UI thread; a null result just redraws an empty view.
                post(() -> { picture = loaded; invalidate(); });
            });
        }
    }
    @Override protected void onDraw(Canvas c) {
        super.onDraw(c); if (picture == null) return;
        // Uses the smaller of the two axis ratios to keep the aspect ratio. For example, a 400x200
        // bitmap in a 300x300 view gives s=0.75 and a 300x150 image drawn from y=75.
        float s = Math.min((float) getWidth() / picture.getWidth(), (float) getHeight() / picture.getHeight());
        float w = picture.getWidth() * s, h = picture.getHeight() * s;
        c.drawBitmap(picture, null, new RectF((getWidth() - w) / 2f, (getHeight() - h) / 2f, (getWidth() + w) / 2f, (getHeight() + h) / 2f), paint);
    }
}
