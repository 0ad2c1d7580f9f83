/*
 * Shows a TV channel's logo from the app's assets on top of generated fallback artwork, decoding
 * the image off the UI thread. bind first resets the view to the fallback, then either takes a
 * bitmap from the shared in-memory cache or queues a decode on a two-thread pool. A decoded bitmap
 * is cached, and the UI update is posted back to the view. The logo is shown only if the view is
 * still bound to the same asset name; showLogo then hides the fallback and reveals the image.
 */
package chat.oldy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class TvLogo extends FrameLayout {
    /**
     * LruCache counts each entry as one by default, so up to 160 decoded bitmaps are kept, shared
     * by every TvLogo.
     */
    static final LruCache<String, Bitmap> cache = new LruCache<>(160);
    static final ExecutorService io = Executors.newFixedThreadPool(2);
    final DestinationArt fallback;
    final ImageView image;
    /**
     * Asset path from the latest bind, empty when the channel has none; the posted callback
     * compares against it to drop stale loads.
     */
    String current = "";

    TvLogo(Context context) {
        super(context);
        fallback = new DestinationArt(context, "tv", 0xFF78B1CA);
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // 8 dp converted to pixels, e.g. density 2.0 gives 16 px of padding on each side.
        int p = (int) (8f * context.getResources().getDisplayMetrics().density);
        image.setPadding(p, p, p, p);
        // The fallback is added first so the image view draws above it.
        addView(fallback, new LayoutParams(-1, -1));
        addView(image, new LayoutParams(-1, -1));
    }

    void bind(JSONObject channel) {
        String name = channel.optString("name");
        // The badge defaults to the first three characters of the name, e.g. "Первый" gives "Пер";
        // names shorter than three characters are used whole.
        fallback.bind(DestinationArt.kind(TvChannels.genre(channel)), TvChannels.accent(channel),
                channel.optString("badge", name.substring(0, Math.min(3, name.length()))));
        current = channel.optString("logo_asset");
        setContentDescription("Логотип · " + name);
        // Cleared so that a reused view never shows the previous channel's logo while the new one
        // loads.
        image.setImageDrawable(null);
        image.setVisibility(GONE);
        fallback.setVisibility(VISIBLE);
        if (current.isEmpty()) return;
        // Copied to a local because current can change before the background task runs.
        String asset = current;
        Bitmap cached = cache.get(asset);
        if (cached != null) {
            showLogo(cached);
            return;
        }
        io.execute(() -> {
            try (InputStream in = getContext().getAssets().open(asset)) {
                Bitmap loaded = BitmapFactory.decodeStream(in);
                if (loaded != null) {
                    cache.put(asset, loaded);
                    // Views may only be touched on the UI thread, so the result is handed back
                    // through post.
                    post(() -> {
                        // The view may have been rebound to another channel meanwhile.
                        if (current.equals(asset)) showLogo(loaded);
                    });
                }
            } catch (Exception ignored) {}
        });
    }

    void showLogo(Bitmap bitmap) {
        fallback.setVisibility(INVISIBLE);
        image.setImageBitmap(bitmap);
        image.setBackgroundColor(0xFFEFF2F2);
        image.setVisibility(VISIBLE);
    }
}
