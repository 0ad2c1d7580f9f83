package chat.oldy;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Media card whose height follows its width and the picture's aspect ratio (16:9 until the
 * picture is known). Ratios are kept between 3:4 and 21:9, so a tall portrait video is cropped
 * rather than filling the screen. A square frame ignores the picture and stays 1:1.
 */
final class AspectMediaFrame extends FrameLayout {
    static final float TALLEST = 3f / 4f, WIDEST = 21f / 9f;
    final boolean square;
    float ratio = 16f / 9f;

    AspectMediaFrame(Context context, boolean square) {
        super(context);
        this.square = square;
    }

    void ratio(int width, int height) {
        if (width < 1 || height < 1) return;
        float next = Math.max(TALLEST, Math.min(WIDEST, width / (float) height));
        if (next == ratio) return;
        ratio = next;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        if (MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED || width == 0) {
            super.onMeasure(widthSpec, heightSpec);
            return;
        }
        // For example 300 px wide at 16:9 gives 169 px.
        int height = Math.round(width / (square ? 1f : ratio));
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * Poster or cover image inside the frame; it crops to fill and tells the frame the picture's
     * proportions whenever the image changes.
     */
    static final class Cover extends ImageView {
        final AspectMediaFrame frame;

        Cover(Context context, AspectMediaFrame frame) {
            super(context);
            this.frame = frame;
            setScaleType(ScaleType.CENTER_CROP);
        }

        @Override
        public void setImageDrawable(Drawable drawable) {
            super.setImageDrawable(drawable);
            // setImageBitmap also ends here. The frame is null while the ImageView constructor
            // runs.
            if (frame != null && drawable != null)
                frame.ratio(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
    }
}
