/*
 * Turns image messages into bitmaps and small inline thumbnails, and downloads full photos without
 * duplicate work. decode is the common path: thumb, preview and open all call it, with size caps
 * of 640, 1000 and 2560. fetch keeps one future per account and message in flights, shared under
 * that map's lock with retryAfter, so a background request from preview and a user request from
 * open join the same download. preview and open read and write the same mediaCache key format, so
 * a full bitmap that preview stores is reused by open. Decoding and downloading run on the
 * two-thread workers pool, and results reach views through runOnUiThread.
 */
package chat.oldy;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class PhotoMedia {
  /**
   * At most two decode or download jobs run at once; the rest wait in the pool's queue.
   */
  static final ExecutorService workers = Executors.newFixedThreadPool(2);
  /**
   * In-flight downloads keyed nick:id, and also the lock guarding retryAfter. An entry lives from
   * when fetch starts a download until its worker finishes, so its size counts running and queued
   * downloads.
   */
  static final Map<String, CompletableFuture<JSONObject>> flights = new HashMap<>();
  /**
   * Per key, the epoch-millis time before which background fetches are refused. It is set 30
   * seconds ahead on failure and removed on success.
   */
  static final Map<String, Long> retryAfter = new HashMap<>();

  /**
   * True for image MIME types unless the message is flagged as a document or custom sticker. A
   * missing mime reads as an empty string, so the result is false.
   */
  static boolean photo(JSONObject m) {
    return !m.optBoolean("document") && !m.optBoolean("custom_sticker")
        && m.optString("mime").startsWith("image/");
  }

  /**
   * Decodes to a bitmap whose longer side is at most max, with EXIF orientation applied. Example:
   * a 4000x3000 photo with max 640 stops sampling at 4, since 4000/4=1000 is not above 1280. That
   * gives about 1000x750, which k=0.64 then scales to 640x480.
   */
  static Bitmap decode(byte[] bytes, int max) throws IOException {
    BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
    // The first pass reads only dimensions. Non-positive sizes mean the bytes did not decode as an
    // image, and more than 160,000,000 pixels is refused before any pixel memory is allocated.
    if (o.outWidth <= 0 || o.outHeight <= 0
        || (long) o.outWidth * o.outHeight > 40_000_000L * 4) throw new IOException("Неверный размер изображения");
    o.inSampleSize = 1;
    while (Math.max(o.outWidth, o.outHeight) / o.inSampleSize > max * 2) o.inSampleSize *= 2;
    o.inJustDecodeBounds = false;
    Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
    if (b == null) throw new IOException("Не удалось открыть фото");
    try {
      // Orientation comes from the original bytes. If EXIF parsing throws IOException, the bitmap
      // is returned as decoded, without rotation.
      int rot = new ExifInterface(new ByteArrayInputStream(bytes))
          .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      Matrix m = new Matrix();
      switch (rot) {
        case ExifInterface.ORIENTATION_ROTATE_90 -> m.setRotate(90);
        case ExifInterface.ORIENTATION_ROTATE_180 -> m.setRotate(180);
        case ExifInterface.ORIENTATION_ROTATE_270 -> m.setRotate(-90);
        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.setScale(-1, 1);
        case ExifInterface.ORIENTATION_FLIP_VERTICAL -> m.setScale(1, -1);
        // Transpose and transverse are each a quarter turn combined with a horizontal mirror.
        case ExifInterface.ORIENTATION_TRANSPOSE -> { m.setRotate(90); m.postScale(-1, 1); }
        case ExifInterface.ORIENTATION_TRANSVERSE -> { m.setRotate(-90); m.postScale(-1, 1); }
        default -> { }
      }
      if (!m.isIdentity()) {
        // createBitmap may return the same object, so the old bitmap is recycled only when a new
        // one was made.
        Bitmap rotated = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        if (rotated != b) b.recycle();
        b = rotated;
      }
    } catch (IOException ignored) { }
    // Computed after rotation, so the width and height here are the displayed ones. k stays 1 for
    // images already within max.
    float k = Math.min(1f, max / (float) Math.max(b.getWidth(), b.getHeight()));
    if (k < 1) {
      Bitmap scaled = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * k)),
          Math.max(1, Math.round(b.getHeight() * k)), true);
      if (scaled != b) b.recycle();
      b = scaled;
    }
    return b;
  }

  /**
   * Returns a base64 WEBP of at most 7800 bytes, or an empty string when even the 180-pixel
   * version is larger.
   */
  static String thumb(Context c, String path) throws Exception {
    Bitmap source = decode(MediaFiles.bytes(c, path), 640);
    try {
      // Shrink step by step until the WEBP thumbnail fits the size budget.
      for (int max : new int[]{640, 480, 360, 220, 180}) {
        // source is already at most 640, so the 640 pass leaves k at 1. createScaledBitmap can
        // then return source itself, which is why the finally compares before recycling.
        float k = Math.min(1f, max / (float) Math.max(source.getWidth(), source.getHeight()));
        Bitmap small = Bitmap.createScaledBitmap(source,
            Math.max(1, Math.round(source.getWidth() * k)),
            Math.max(1, Math.round(source.getHeight() * k)), true);
        try {
          // Quality is fixed at 72; only the dimensions change between attempts.
          for (int quality : new int[]{72}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            small.compress(Bitmap.CompressFormat.WEBP, quality, out);
            if (out.size() <= 7800) return Crypto.b64(out.toByteArray());
          }
        } finally {
          if (small != source) small.recycle();
        }
      }
      return "";
    } finally {
      // The decoded source is recycled on every exit, including the empty-string return and
      // exceptions.
      source.recycle();
    }
  }

  /**
   * Returns a future that completes with the stored message once its local file exists. Active
   * callers are never refused. Background callers get an already failed future when four downloads
   * are in flight or the key is inside its retry window.
   */
  static java.util.concurrent.CompletableFuture<JSONObject> fetch(
      Context c, Vault v, JSONObject m, boolean active) {
    String id = m.optString("id");
    // The account nick is part of the key, so the same message id under another account gets its
    // own download.
    String key = v.nick() + ":" + id;
    // The worker captures the application context rather than the caller's context.
    Context app = c.getApplicationContext();
    synchronized (flights) {
      // One download per message; callers share the running future.
      CompletableFuture<JSONObject> existing = flights.get(key);
      if (existing != null) return existing;
      CompletableFuture<JSONObject> result = new CompletableFuture<>();
      // Background requests are throttled and back off after a failure.
      if (!active && (flights.size() >= 4
          || retryAfter.getOrDefault(key, 0L) > System.currentTimeMillis())) {
        result.completeExceptionally(new IOException("Загрузка отложена"));
        return result;
      }
      flights.put(key, result);
      workers.execute(() -> {
        try {
          if (v.erased) throw new IOException("Аккаунт закрыт");
          JSONObject current = v.message(id);
          if (current == null) throw new IOException("Фото удалено");
          // A local entry whose file is missing is downloaded again. The message is then re-read,
          // so the checks below see any local field recorded by the download.
          if (!current.has("local")
              || !MediaFiles.path(app, current.getString("local")).isFile()) {
            CloudMedia.download(app, v, current);
            current = v.message(id);
          }
          // The vault may be erased or the message removed while the download ran, so these checks
          // are repeated.
          if (current == null || !current.has("local") || v.erased)
            throw new IOException("Фото недоступно");
          result.complete(current);
          synchronized (flights) { retryAfter.remove(key); }
        } catch (Exception e) {
          synchronized (flights) {
            // Any failure, including an erased account, blocks background retries of this key for
            // 30 seconds. Once more than 200 keys pile up, the whole map is cleared rather than
            // pruned.
            retryAfter.put(key, System.currentTimeMillis() + 30_000L);
            if (retryAfter.size() > 200) retryAfter.clear();
          }
          result.completeExceptionally(e);
        } finally {
          // Removed on success and failure alike, so a later fetch for this key starts a new
          // download.
          synchronized (flights) { flights.remove(key); }
        }
      });
      return result;
    }
  }

  /**
   * Fills a chat bubble from mediaCache if possible, else by decoding the local file or the inline
   * thumb. It then upgrades to the full photo in the background.
   */
  static void preview(MainActivity a, JSONObject m, ImageView view) {
    Vault v = a.vault;
    String id = m.optString("id");
    String key = "photo83:" + v.nick() + ":" + id;
    // The tag records which message the view currently shows. Async results check it, so a reused
    // view is not given another message's bitmap.
    view.setTag(key);
    Bitmap cached = a.mediaCache.get(key);
    if (cached != null) {
      view.setImageBitmap(cached);
      return;
    }
    workers.execute(() -> {
      try {
        Bitmap b = decode(m.has("local") ? MediaFiles.bytes(a, m.getString("local"))
            : Crypto.un64(m.optString("thumb")), 1000);
        a.runOnUiThread(() -> {
          if (a.vault == v && key.equals(view.getTag())) {
            view.setImageBitmap(b);
            // Only bitmaps decoded from the full local file are cached. A thumbnail result stays
            // uncached, so the full photo can still replace it.
            if (m.has("local")) a.mediaCache.put(key, b);
          }
        });
      } catch (Exception ignored) { }
    });
    // Fetch the full photo only once the view is actually on screen.
    if (!m.has("local") && !m.optString("cloud_blob").isEmpty()
        && m.optLong("size") <= 25L * 1024 * 1024) {
      // Only remote photos of at most 25 MiB (26,214,400 bytes) are fetched. Waiting 120 ms and
      // then requiring attachment and a visible rectangle skips downloads for bubbles that were
      // scrolled past quickly.
      view.postDelayed(() -> {
        if (a.isDestroyed() || a.vault != v || !view.isAttachedToWindow()
            || !view.getGlobalVisibleRect(new Rect())) return;
        // This is a background fetch, so throttling or backoff may refuse it. A refused or failed
        // fetch leaves the thumbnail in place.
        fetch(a, v, m, false).thenAcceptAsync(full -> {
          try {
            Bitmap b = decode(MediaFiles.bytes(a, full.getString("local")), 1000);
            a.runOnUiThread(() -> {
              if (a.vault != v || a.isDestroyed()) {
                b.recycle();
                return;
              }
              // Cached even if the view now shows another message, so this message's bubble can
              // use it when shown again.
              a.mediaCache.put(key, b);
              if (key.equals(view.getTag())) view.setImageBitmap(b);
            });
          } catch (Exception ignored) { }
        }, workers);
      }, 120);
    }
  }

  /**
   * Shows the photo in a dialog: a cached or thumbnail image at once, then the full photo from a
   * user-priority fetch.
   */
  static void open(MainActivity a, JSONObject m) {
    Vault v = a.vault;
    ImageView image = new ImageView(a);
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    image.setAdjustViewBounds(true);
    LinearLayout root = a.col();
    root.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        Math.min(a.dp(520), a.getResources().getDisplayMetrics().heightPixels - a.dp(160))));
    TextView status = a.label("Загружаем чёткое фото…", 13, a.MUTED);
    a.pad(status, 12);
    root.addView(status);
    AlertDialog dialog = a.dialog().setView(root)
        .setPositiveButton("Закрыть", (d, which) ->
            EventExpiry.notify(a, m, "open"))
        .create();
    dialog.show();
    // Uses the same key format as preview, so a full photo already decoded for the chat appears
    // immediately.
    Bitmap cached = a.mediaCache.get("photo83:" + v.nick() + ":" + m.optString("id"));
    if (cached != null) image.setImageBitmap(cached);
    else workers.execute(() -> {
      try {
        Bitmap preview = decode(Crypto.un64(m.optString("thumb")), 640);
        a.runOnUiThread(() -> {
          if (dialog.isShowing() && a.vault == v) image.setImageBitmap(preview);
          else preview.recycle();
        });
      } catch (Exception ignored) { }
    });
    // An active fetch ignores the throttle and the retry window, and joins any download preview
    // already started.
    fetch(a, v, m, true).whenComplete((full, err) -> {
      if (err != null) {
        a.runOnUiThread(() -> {
          if (dialog.isShowing()) {
            status.setText("Не удалось загрузить. Нажми, чтобы повторить.");
            // Tapping dismisses this dialog and opens a fresh one, which calls fetch again.
            status.setOnClickListener(x -> {
              dialog.dismiss();
              open(a, m);
            });
          }
        });
        return;
      }
      workers.execute(() -> {
        try {
          // Decoded at up to 2560 pixels for viewing, larger than the 1000 used in the chat.
          Bitmap full_image = decode(MediaFiles.bytes(a, full.getString("local")), 2560);
          a.runOnUiThread(() -> {
            // A result that arrives after the dialog closed or the account changed is recycled
            // instead of shown.
            if (a.vault != v || a.isDestroyed() || !dialog.isShowing()) {
              full_image.recycle();
              return;
            }
            image.setImageBitmap(full_image);
            status.setVisibility(View.GONE);
            // This bitmap is not cached, so it is freed on dismiss after being detached from the
            // view.
            dialog.setOnDismissListener(done -> {
              image.setImageDrawable(null);
              full_image.recycle();
            });
          });
        } catch (Exception e) {
          a.runOnUiThread(() -> status.setText("Не удалось открыть изображение"));
        }
      });
    });
  }
}
