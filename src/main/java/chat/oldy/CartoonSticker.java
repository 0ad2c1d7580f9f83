/*
 * Turns a bitmap into a cartoon-styled copy and renders animated frames of a sticker. create()
 * runs two full passes over the pixel array. The first is an edge-preserving weighted smoothing
 * into blurred; the second posterizes blurred with boosted saturation and darkens it along edges
 * into styled. Pixels with alpha below 8 are skipped in both passes and stay 0 in the output, so
 * they come out fully transparent. frame() draws one step of a looping animation at a given size.
 */
package chat.oldy;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

final class CartoonSticker {
  static Bitmap create(Bitmap source, int variant) {
    int width = source.getWidth(), height = source.getHeight();
    int[] pixels = new int[width * height];
    int[] blurred = new int[pixels.length];
    int[] styled = new int[pixels.length];
    source.getPixels(pixels, 0, width, 0, 0, width, height);
    // Edge-preserving smoothing over a 5x5 neighbourhood
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int index = y * width + x;
        int color = pixels[index];
        if (Color.alpha(color) < 8) continue;
        int red = Color.red(color), green = Color.green(color), blue = Color.blue(color);
        float weight = 0, r = 0, g = 0, b = 0;
        for (int dy = -2; dy <= 2; dy++) for (int dx = -2; dx <= 2; dx++) {
          int nx = x + dx, ny = y + dy;
          if (nx < 0 || ny < 0 || nx >= width || ny >= height) continue;
          int neighbour = pixels[ny * width + nx];
          if (Color.alpha(neighbour) < 8) continue;
          float dr = Color.red(neighbour) - red;
          float dg = Color.green(neighbour) - green;
          float db = Color.blue(neighbour) - blue;
          float edge = (dr * dr + dg * dg + db * db) / 900f;
          float distance = dx * dx + dy * dy;
          // Weight falls with colour difference and with distance. A diagonal neighbour differing
          // by 30 in each channel gets edge 2700/900 = 3 and distance 2, so importance is
          // 1/(1+3+0.64), about 0.22. The centre pixel itself always adds 1, so weight is never
          // zero.
          float importance = 1f / (1f + edge + distance * .32f);
          r += Color.red(neighbour) * importance;
          g += Color.green(neighbour) * importance;
          b += Color.blue(neighbour) * importance;
          weight += importance;
        }
        blurred[index] = Color.argb(Color.alpha(color), Math.round(r / weight),
            Math.round(g / weight), Math.round(b / weight));
      }
    }
    // Posterize the colours and darken them along edges
    int levels = variant == 0 ? 24 : 34;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int index = y * width + x;
        int color = blurred[index];
        if (Color.alpha(color) < 8) continue;
        // Skipped transparent pixels hold 0 in blurred, with luma 0. A visible pixel beside them
        // therefore sees a large luma jump and gets a dark outline.
        int left = blurred[y * width + Math.max(0, x - 1)];
        int right = blurred[y * width + Math.min(width - 1, x + 1)];
        int up = blurred[Math.max(0, y - 1) * width + x];
        int down = blurred[Math.min(height - 1, y + 1) * width + x];
        // Luma differences summing to 25 or less give no inking. Differences of 60 and 40 give
        // (100-25)/110 ≈ 0.68, which is capped at 0.65.
        float edge = Math.min(.65f, Math.max(0f,
            (Math.abs(luma(left) - luma(right)) + Math.abs(luma(up) - luma(down)) - 25f) / 110f));
        float gray = (Color.red(color) + Color.green(color) + Color.blue(color)) / 3f;
        int red = channel(Color.red(color), gray, levels, edge);
        int green = channel(Color.green(color), gray, levels, edge);
        int blue = channel(Color.blue(color), gray, levels, edge);
        styled[index] = Color.argb(Color.alpha(color), red, green, blue);
      }
    }
    Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    out.setPixels(styled, 0, width, 0, 0, width, height);
    return out;
  }

  static int channel(int value, float gray, int levels, float edge) {
    // Pushes the channel 16% further from the pixel's grey mean, snaps it to a multiple of levels,
    // then blends toward 24 by edge. For value 200, grey 150, levels 24 and edge 0.3: boosted 208
    // snaps to 216, and 216·0.7 + 24·0.3 rounds to 158. The clamp matters because a boosted value
    // can snap above 255, as 280 does to 288.
    float boosted = gray + (value - gray) * 1.16f;
    int stepped = Math.round(Math.round(boosted / levels) * levels);
    int inked = Math.round(stepped * (1f - edge) + 24f * edge);
    return Math.max(0, Math.min(255, inked));
  }

  static float luma(int color) {
    return Color.red(color) * .299f + Color.green(color) * .587f + Color.blue(color) * .114f;
  }

  static Bitmap frame(Bitmap source, int size, int index, int frames, int type) {
    Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(out);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    // index/frames runs once around the circle, so the last frame leads back into the first.
    float phase = (float) (2 * Math.PI * index / frames);
    float pulse = type == 1 ? 1 + .025f * (float) Math.sin(phase) : 1;
    // Type 2 uses |sin| so it only rises; other types sway gently both ways.
    float bob = type == 2 ? .035f * (float) Math.abs(Math.sin(phase))
        : .012f * (float) Math.sin(phase);
    float turn = type == 0 ? 3.8f * (float) Math.sin(phase)
        : type == 2 ? 2f * (float) Math.sin(phase) : 0;
    // Translating first puts the origin at the (raised) centre, so the rotate and scale that
    // follow pivot around the sticker's middle. Scaling by 0.9 leaves a margin for the motion.
    c.translate(size * .5f, size * (.5f - bob));
    c.rotate(turn);
    // Width shrinks as height grows: at a quarter cycle, type 1 has pulse 1.025, giving scales
    // 0.8775 by 0.9225.
    c.scale((2 - pulse) * .9f, pulse * .9f);
    c.drawBitmap(source, null, new RectF(-size / 2f, -size / 2f, size / 2f, size / 2f), p);
    return out;
  }
}
