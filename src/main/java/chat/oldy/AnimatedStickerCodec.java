package chat.oldy;

/**
 * Format check for animated stickers (animated WebP, RIFF container).
 */
final class AnimatedStickerCodec {
    /**
     * True only for a well-formed animated WebP: "RIFF" with a size that covers exactly the whole
     * data, "WEBP", a first VP8X chunk with the animation flag, an ANIM chunk before the frames and
     * at least one ANMF frame. Every chunk must fit its parent, and each frame must lie inside the
     * canvas and hold a VP8 or VP8L image.
     */
    static boolean animated(byte[] data) {
        if (data == null || data.length < 12 + 18 || !tag(data, 0, "RIFF") || !tag(data, 8, "WEBP")) return false;
        if (u32(data, 4) + 8 != data.length) return false;
        int at = 12;
        if (!tag(data, at, "VP8X") || u32(data, at + 4) != 10) return false;
        // Flag bit 1 marks an animation; the canvas size is stored minus one in 24 bits.
        if ((data[at + 8] & 0x02) == 0) return false;
        long canvasWidth = u24(data, at + 12) + 1, canvasHeight = u24(data, at + 15) + 1;
        boolean anim = false;
        int frames = 0;
        at += 18;
        while (at < data.length) {
            if (at + 8 > data.length) return false;
            long size = u32(data, at + 4);
            long end = at + 8 + size + (size & 1);
            // An odd payload is padded with one byte, which must be present too.
            if (end > data.length) return false;
            if (tag(data, at, "ANIM")) {
                if (size != 6 || frames > 0) return false;
                anim = true;
            } else if (tag(data, at, "ANMF")) {
                if (!anim || size < 16 || !frame(data, at + 8, (int) size, canvasWidth, canvasHeight)) return false;
                frames++;
            } else if (tag(data, at, "VP8X") || tag(data, at, "VP8 ") || tag(data, at, "VP8L")) {
                // A second header or a bare image outside a frame is not an animation.
                return false;
            }
            at = (int) end;
        }
        return anim && frames > 0;
    }

    /**
     * ANMF payload: x/2, y/2, width-1, height-1 and duration in 24 bits each, one flag byte, then
     * sub-chunks (an optional ALPH before the VP8 or VP8L image).
     */
    static boolean frame(byte[] data, int at, int size, long canvasWidth, long canvasHeight) {
        long x = u24(data, at) * 2, y = u24(data, at + 3) * 2;
        long width = u24(data, at + 6) + 1, height = u24(data, at + 9) + 1;
        if (x + width > canvasWidth || y + height > canvasHeight) return false;
        int end = at + size;
        int inner = at + 16;
        boolean image = false;
        while (inner < end) {
            if (inner + 8 > end) return false;
            long length = u32(data, inner + 4);
            long next = inner + 8 + length + (length & 1);
            if (next > end) return false;
            if (tag(data, inner, "VP8 ") || tag(data, inner, "VP8L")) {
                if (image || length == 0) return false;
                image = true;
            }
            inner = (int) next;
        }
        return image;
    }

    static boolean tag(byte[] data, int at, String name) {
        for (int i = 0; i < 4; i++) if (data[at + i] != name.charAt(i)) return false;
        return true;
    }

    static long u32(byte[] data, int at) {
        return (data[at] & 0xffL) | (data[at + 1] & 0xffL) << 8 | (data[at + 2] & 0xffL) << 16 | (data[at + 3] & 0xffL) << 24;
    }

    static long u24(byte[] data, int at) {
        return (data[at] & 0xff) | (data[at + 1] & 0xff) << 8 | (data[at + 2] & 0xff) << 16;
    }
}
