package chat.oldy;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Shows a still or animated WebP sticker. An animation loops while the view is attached and its
 * window visible, and only when the "animations" setting is on.
 */
final class StickerImageView extends ImageView {
    StickerImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    /**
     * Decodes on the calling (worker) thread. From Android 9 an animated WebP becomes an endlessly
     * repeating AnimatedImageDrawable; before that, and for still images, the first frame becomes
     * a BitmapDrawable. Throws when the bytes are no image.
     */
    static Drawable decode(Resources resources, byte[] data) throws Exception {
        if (Build.VERSION.SDK_INT >= 28) {
            Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(data)));
            if (drawable instanceof AnimatedImageDrawable)
                ((AnimatedImageDrawable) drawable).setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE);
            return drawable;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) throw new IOException("STICKER_FORMAT");
        return new BitmapDrawable(resources, bitmap);
    }

    /**
     * Shows d (null clears the view) and starts it if it animates; the previous one is stopped.
     */
    void decoded(Drawable d) {
        Drawable old = getDrawable();
        if (old instanceof Animatable && old != d) ((Animatable) old).stop();
        setImageDrawable(d);
        update();
    }

    void update() {
        Drawable d = getDrawable();
        if (!(d instanceof Animatable)) return;
        Animatable animation = (Animatable) d;
        boolean run = isAttachedToWindow() && getWindowVisibility() == VISIBLE
                && Notices.prefs(getContext()).getBoolean("animations", true);
        if (run && !animation.isRunning()) animation.start();
        if (!run && animation.isRunning()) animation.stop();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        update();
    }

    @Override
    protected void onDetachedFromWindow() {
        Drawable d = getDrawable();
        if (d instanceof Animatable) ((Animatable) d).stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        update();
    }
}
