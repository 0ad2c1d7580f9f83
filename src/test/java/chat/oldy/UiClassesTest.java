/*
 * Exercises three UI pieces under Robolectric with native graphics. ThemeBackdrop is checked for
 * the colour picked from the saved wallpaper preference. AnimatedStickerCodec.animated judges
 * hand-built WebP byte streams. SettingsHome.page is checked for which navigation slot it selects.
 * The WebP helpers build bottom-up: chunk writes one tagged chunk, animation assembles VP8X, ANIM
 * and a single ANMF frame, and webp wraps the result in the RIFF header.
 */
package chat.oldy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Theme backdrop, animated sticker check and the navigation slot of a page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiClassesTest {
    final Context context = RuntimeEnvironment.getApplication();

    int backdropPixel(int theme) {
        // The theme is stored as an offset from ThemePresets.FIRST. commit writes synchronously,
        // so the new ThemeLayout reads it.
        Notices.prefs(context).edit().putInt("wallpaper", ThemePresets.FIRST + theme).commit();
        ThemeBackdrop backdrop = new ThemeLayout(context).backdrop;
        assertEquals(ThemePresets.MODES[theme].equals("light"), backdrop.light);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        backdrop.setBounds(0, 0, 8, 8);
        backdrop.draw(new Canvas(bitmap));
        // An 8x8 paint is enough; the centre pixel stands for the whole backdrop colour.
        return bitmap.getPixel(4, 4);
    }

    @Test public void chosenThemePaintsTheBackdrop() {
        assertEquals(0xffffffff, backdropPixel(ThemePresets.WHITE));
        assertEquals(0xff000000, backdropPixel(ThemePresets.OLED));
        // Theme 23 runs a gradient; with a solid wallpaper only its base colour is left.
        int art = backdropPixel(23);
        // After saving a solid wallpaper for theme 23, the backdrop drops the gradient and paints
        // COLORS[23][1], which differs from the earlier pixel.
        ChatWallpaper.save(context, 23, 0, true);
        assertEquals(ThemePresets.COLORS[23][1], backdropPixel(23));
        assertNotEquals(art, backdropPixel(23));
    }

    /**
     * Chunk layout: a four-character ASCII tag, then the payload length as 32-bit little-endian,
     * then the payload. One zero byte follows when the length is odd. For example, five payload
     * bytes give 5,0,0,0 as the size and 14 bytes in all.
     */
    static void chunk(ByteArrayOutputStream out, String tag, int... payload) {
        out.writeBytes(tag.getBytes(StandardCharsets.US_ASCII));
        int n = payload.length;
        out.writeBytes(new byte[]{(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
        // write(int) keeps only the low 8 bits of each value.
        for (int b : payload) out.write(b);
        if (n % 2 == 1) out.write(0);
    }

    /** RIFF/WEBP around the chunks, with the RIFF size of the whole body. */
    static byte[] webp(byte[] chunks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The RIFF size counts the WEBP word plus the chunks, hence +4. The RIFF tag and the size
        // field itself are not counted.
        int n = chunks.length + 4;
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(new byte[]{(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
        out.writeBytes("WEBP".getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(chunks);
        return out.toByteArray();
    }

    /** A 2x2 canvas with one frame of frameSide x frameSide; flags 0x02 marks an animation. */
    static byte[] animation(int flags, int frameSide) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // VP8X payload: the flags byte, three reserved bytes, then canvas width minus one and
        // height minus one as 24-bit little-endian. The two 1s give a 2x2 canvas.
        chunk(out, "VP8X", (byte) flags, 0, 0, 0, 1, 0, 0, 1, 0, 0);
        chunk(out, "ANIM", 0, 0, 0, 0, 0, 0);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // ANMF header, 16 bytes: X and Y offsets (zero, three bytes each), frame width and height
        // minus one (three bytes each), a 100 ms duration in three bytes and one flags byte.
        // frameSide 2 stores 1, a frame that fits the canvas; 3 stores 2, a 3x3 frame.
        for (int b : new int[]{0, 0, 0, 0, 0, 0, frameSide - 1, 0, 0, frameSide - 1, 0, 0, 100, 0, 0, 0}) frame.write(b);
        // The frame's image data is a five-byte VP8L chunk, padded to 14 bytes.
        chunk(frame, "VP8L", 0x2f, 1, 0, 0, 0);
        byte[] body = frame.toByteArray();
        out.writeBytes("ANMF".getBytes(StandardCharsets.US_ASCII));
        // Only the low byte of the ANMF size is written. That is enough because the body is 30
        // bytes: the 16-byte header plus the 14-byte VP8L chunk.
        out.writeBytes(new byte[]{(byte) body.length, 0, 0, 0});
        out.writeBytes(body);
        return webp(out.toByteArray());
    }

    @Test public void onlyWellFormedAnimatedWebpCounts() {
        assertTrue(AnimatedStickerCodec.animated(animation(0x02, 2)));
        assertFalse(AnimatedStickerCodec.animated(animation(0x00, 2)));
        // A frame larger than the canvas is inconsistent.
        assertFalse(AnimatedStickerCodec.animated(animation(0x02, 3)));
        ByteArrayOutputStream still = new ByteArrayOutputStream();
        // A lone VP8L chunk with no VP8X or animation chunks is a still image.
        chunk(still, "VP8L", 0x2f, 1, 0, 0, 0);
        assertFalse(AnimatedStickerCodec.animated(webp(still.toByteArray())));
        byte[] cut = animation(0x02, 2);
        // Dropping the last two bytes leaves the declared chunk sizes running past the end of the
        // data.
        assertFalse(AnimatedStickerCodec.animated(java.util.Arrays.copyOf(cut, cut.length - 2)));
    }

    @Test public void settingsPagesSelectTheirNavigationSlot() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The own section should select the profile slot, and any other section the settings slot.
        SettingsHome.page(activity, "Моё", "own");
        View nav = activity.root.findViewWithTag("primary-navigation");
        assertTrue(nav.findViewWithTag("navigation-profile").isSelected());
        assertFalse(nav.findViewWithTag("navigation-settings").isSelected());
        SettingsHome.page(activity, "Звук и уведомления", "notifications");
        // The navigation bar is looked up again after each page call, because the page may have
        // rebuilt it.
        nav = activity.root.findViewWithTag("primary-navigation");
        assertTrue(nav.findViewWithTag("navigation-settings").isSelected());
        assertFalse(nav.findViewWithTag("navigation-profile").isSelected());
    }
}
