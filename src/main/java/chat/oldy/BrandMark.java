/*
 * Draws the app's logo from a bundled PNG. prepare decodes the image once per process into shared
 * static bitmaps: a cutout whose dark background is transparent, and a black mask of light,
 * greyish pixels in the left part. drawAt fits a fixed crop of the image into a logical 640×225
 * box, centred in the view with its aspect ratio kept. For a light background it first stamps a
 * black halo from the mask, and for the quiet theme it desaturates and dims the cutout. Both
 * constructors call prepare, so the bitmaps exist before the first draw.
 */
package chat.oldy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

final class BrandMark extends View {
  /**
   * Logical drawing box that drawAt scales uniformly into the view.
   */
  static final float WIDTH = 640, HEIGHT = 225;
  /**
   * Shared by all instances and filled once by prepare under the class lock; the cutout's nullness
   * marks whether loading has happened.
   */
  static Bitmap original, cutout, oldMask;
  final boolean quiet, light;
  final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

  BrandMark(Context context, boolean light) { this(context, light, ThemePresets.current(context)); }
  /**
   * quiet is true only for theme value 53, and it switches drawAt to the dimmed, desaturated
   * rendering.
   */
  BrandMark(Context context, boolean light, int theme) { super(context); this.light = light; quiet = theme == 53; setContentDescription("Oldы Chat"); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); prepare(context); }

  // Builds the transparent logo cutout and the mask of the light "Old" lettering once per process.
  static synchronized void prepare(Context context) {
    if (cutout != null) return;
    try (InputStream stream = context.getAssets().open("brand/owner-original.png")) {
      original = BitmapFactory.decodeStream(stream);
      if (original == null) throw new IllegalStateException("Missing original brand image");
      int width = original.getWidth(), height = original.getHeight();
      int[] source = new int[width * height];
      int[] oldPixels = new int[width * height];
      original.getPixels(source, 0, width, 0, 0, width, height);
      for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
        int position = y * width + x;
        int red = Color.red(source[position]), green = Color.green(source[position]), blue = Color.blue(source[position]);
        // Maps each pixel into a 1254-unit grid whatever the bitmap's real size, so the region
        // bounds below hold at any resolution.
        float logoX = x * 1254f / width, logoY = y * 1254f / height;
        int strongest = Math.max(red, Math.max(green, blue));
        // Dark background becomes transparent; bright pixels stay opaque.
        int alpha = Math.max(0, Math.min(255, (strongest - 100) * 255 / 75));
        // Pixels inside this rectangle are forced fully opaque regardless of brightness.
        if (logoX > 573 && logoX < 699 && logoY > 591 && logoY < 721) alpha = 255;
        // Everything outside this border is cleared; this test runs after the forced-opaque one,
        // so it wins.
        if (logoY < 285 || logoY > 937 || logoX < 40 || logoX > 1203) alpha = 0;
        source[position] = (source[position] & 0x00ffffff) | (alpha << 24);
        // Mask pixels must be left of 515 and inside a vertical band, with every channel above 160
        // and channel spread under 75 (near white or grey). Each keeps the cutout's alpha with
        // black RGB.
        if (logoX < 515 && logoY > 472 && logoY < 778 && red > 160 && green > 160 && blue > 160
            && strongest - Math.min(red, Math.min(green, blue)) < 75) oldPixels[position] = alpha << 24;
      }
      cutout = Bitmap.createBitmap(source, width, height, Bitmap.Config.ARGB_8888);
      oldMask = Bitmap.createBitmap(oldPixels, width, height, Bitmap.Config.ARGB_8888);
    } catch (IOException error) { throw new IllegalStateException("Cannot load original brand image", error); }
  }

  void drawAt(Canvas canvas, long now, boolean prompt) {
    if (cutout == null) return;
    // Worked example: a 1280×300 view gives min(2.0, 1.333) = 1.333, so the box is 853×300, offset
    // by about 213 px horizontally.
    float scale = Math.min(getWidth() / WIDTH, getHeight() / HEIGHT);
    canvas.save();
    canvas.translate((getWidth() - WIDTH * scale) / 2, (getHeight() - HEIGHT * scale) / 2);
    canvas.scale(scale, scale);
    // Crop rectangle in bitmap pixels, stretched onto the logical box.
    Rect source = new Rect(40, 285, 1204, 938);
    RectF target = new RectF(0, 0, WIDTH, HEIGHT);
    if (light) {
      // Dark outline around the light lettering so it stays readable on light backgrounds.
      paint.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));
      // Sixteen copies of the mask at π/8 steps on a 1.5-unit radius build an outline around the
      // light lettering.
      for (int angle = 0; angle < 16; angle++) {
        double radians = angle * Math.PI / 8;
        float dx = (float) Math.cos(radians) * 1.5f, dy = (float) Math.sin(radians) * 1.5f;
        canvas.save();
        canvas.translate(dx, dy);
        canvas.drawBitmap(oldMask, source, target, paint);
        canvas.restore();
      }
      // The black tint is cleared so the cutout itself draws in its own colours.
      paint.setColorFilter(null);
    }
    if (quiet) {
      ColorMatrix matrix = new ColorMatrix();
      // Saturation drops to 12%, then RGB is scaled by 0.62 with alpha left at 1.
      matrix.setSaturation(0.12f);
      ColorMatrix dim = new ColorMatrix();
      dim.setScale(0.62f, 0.62f, 0.62f, 1f);
      matrix.postConcat(dim);
      paint.setColorFilter(new ColorMatrixColorFilter(matrix));
    }
    canvas.drawBitmap(cutout, source, target, paint);
    // Clears the quiet filter so the shared paint starts clean on the next call.
    paint.setColorFilter(null);
    canvas.restore();
  }

  @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); drawAt(canvas, 0, false); }
}
