/*
 * Chat input field that clips its text to the padding area and draws its own green rounded focus
 * frame instead of the default focus highlight. Its height is capped at 184 dp, and the cursor is
 * kept in view whenever the height changes.
 */
package chat.oldy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.EditText;

final class ComposerEditText extends EditText {
    final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF bounds = new RectF();
    /**
     * Display density, used to turn dp values into pixels.
     */
    final float d = getResources().getDisplayMetrics().density;

    ComposerEditText(Context context) {
        super(context);
        setTag(DeviceUi.FOCUS_TAG, Boolean.TRUE);
        setTag("chat-composer");
        setForeground(null);
        setDefaultFocusHighlightEnabled(false);
        setClipToOutline(true);
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        setMaxHeight(Math.round(184 * d));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        // The clip rectangle is offset by the scroll position because the canvas is in scrolled
        // coordinates, so scrolled text never paints over the padding.
        canvas.clipRect(getScrollX() + getPaddingLeft(), getScrollY() + getPaddingTop(),
                getScrollX() + getWidth() - getPaddingRight(), getScrollY() + getHeight() - getPaddingBottom());
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }

    @Override public void onDrawForeground(Canvas canvas) {
        super.onDrawForeground(canvas);
        if (!hasFocus()) return;
        int save = canvas.save();
        // Undoing the scroll offset keeps the frame fixed to the view instead of moving with the
        // text. The 1.5 dp inset keeps the 1.8 dp stroke inside the outline clip.
        canvas.translate(getScrollX(), getScrollY());
        bounds.set(1.5f * d, 1.5f * d, getWidth() - 1.5f * d, getHeight() - 1.5f * d);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(1.8f * d);
        // This requires the context to be a MainActivity, otherwise the cast throws.
        framePaint.setColor(((MainActivity) getContext()).GREEN);
        canvas.drawRoundRect(bounds, 19 * d, 19 * d, framePaint);
        canvas.restoreToCount(save);
    }

    @Override protected void onSizeChanged(int width, int height, int old, int oldHeight) {
        super.onSizeChanged(width, height, old, oldHeight);
        // Posted so `bringPointIntoView` runs after the layout has applied the new height.
        if (height != oldHeight) post(() -> {
            int cursor = getSelectionEnd();
            if (cursor >= 0) bringPointIntoView(cursor);
        });
    }
}
