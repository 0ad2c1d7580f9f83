/*
 * Shows a bottom-sheet attachment picker in a dialog, drawing each option as a bubble cut from the
 * "attachments" atlas bitmap over a theme-tinted "attachment-skin" background. show() replaces any
 * active sheet, builds the view and styles the window. onMeasure picks one of two modes on every
 * pass: portrait scales a fixed 863 by HEIGHT reference canvas so atlas coordinates map straight
 * to pixels, while landscape uses dp sizes and a three-column grid. onLayout reads the mode and
 * the scale that onMeasure stored, and Sprite reads that scale when it builds its touch mask.
 * While attached, an optional looping animator makes the bubbles drift.
 */
package chat.oldy;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class ReferenceAttachments extends FrameLayout {
    /**
     * Reference-unit offset: subtracted from each bubble's atlas top in portrait layout and used
     * as the top of the skin crop in onDraw.
     */
    static final int TOP = 490;
    /**
     * Reference height of the sheet; the portrait measured height is scale times this value.
     */
    static final int HEIGHT = 1288;
    final MainActivity activity;
    /**
     * Holds the bubbles in the order of the items; the animator uses each index to offset its
     * phase.
     */
    final ArrayList<View> bubbles = new ArrayList<>();
    /**
     * May be null, in which case the bubbles and the portrait close button draw nothing.
     */
    final Bitmap source;
    /**
     * Shared by onDraw for the skin, which sets a colour filter or shader on it and clears it
     * after use.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    ValueAnimator motion;
    /**
     * Pixels per reference unit, set in onMeasure and read by onLayout and by Sprite when it sizes
     * the stroke and blur of its mask.
     */
    float scale;
    /**
     * Horizontal inset that centres the 863-unit canvas when the height, not the width, limits the
     * scale; only portrait layout adds it.
     */
    float originX;
    /**
     * Kept so that onMeasure can put the atlas pill back after the landscape surface has replaced
     * it.
     */
    Drawable portraitClose;
    boolean landscape;
    /**
     * Orientation last applied to the close button; it starts false to match the portrait setup
     * done in the constructor.
     */
    boolean closeWide;

    ReferenceAttachments(MainActivity activity, List<AttachmentMenu.Item> items, Dialog dialog)
    {
        super(activity);
        this.activity = activity;
        ReferenceDesign.init(activity);
        source = ReferenceDesign.bitmap("attachments");
        setTag("attachment-menu");
        setClipChildren(false);
        setClipToPadding(false);
        setWillNotDraw(false);
        // Every item gets its own Sprite; any action other than 7, 0, 1, 3, 10 and 5 falls through
        // to the last atlas region and last outline.
        for (AttachmentMenu.Item item : items)
        {
            // Region of the "attachments" atlas drawn by this bubble
            int[] rect = item.action == 7 ? new int[] { 183, 631, 687, 1155 }
                    : item.action == 0
                            ? new int[] { 42, 1030, 290, 1278 }
                            : (item.action == 1 || item.action == 3)
                            ? new int[] { 570, 1030, 821, 1278 }
                            : item.action == 10
                                    ? new int[] { 78, 1256, 320, 1500 }
                                    : item.action == 5
                                            ? new int[] { 311, 1256, 550, 1508 }
                                            : new int[] { 548, 1250, 790, 1500 };
            Sprite bubble = new Sprite(item, rect);
            bubble.setTag("attachment-" + item.action);
            bubble.setContentDescription(item.title);
            bubble.setFocusable(true);
            PressPulse.attach(bubble);
            // The click first runs the press effect; its callback dismisses the sheet and then
            // passes the item's action to AttachmentMenu.choose.
            bubble.setOnClickListener(v -> PressPulse.activate(bubble, () -> { dialog.dismiss();
                    AttachmentMenu.choose(activity, item.action); }));
            addView(bubble);
            bubbles.add(bubble);
        }
        // The title colour depends on whether the activity is in its light mode.
        TextView title = activity.label("Вложение", 25, activity.light ? activity.TEXT : 0xffffffff);
        title.setTypeface(null, Typeface.BOLD);
        title.setIncludeFontPadding(false);
        title.setSingleLine(true);
        title.setTag("attachment-title");
        addView(title);
        // In portrait the close button has no text; its look comes entirely from the atlas strip
        // drawn as its background.
        TextView close = activity.label("", 17, 0xff82dfff);
        close.setBackground(new Drawable()
        {
            @Override
            public void draw(Canvas canvas)
            {
                if (source == null)
                    return;
                // Clips to a pill whose corner radius is half the height, then stretches a fixed
                // atlas strip over the bounds.
                RectF bounds = new RectF(getBounds());
                Path path = new Path();
                path.addRoundRect(bounds, bounds.height() / 2, bounds.height() / 2, Path.Direction.CW);
                canvas.save();
                canvas.clipPath(path);
                canvas.drawBitmap(source, new Rect(40, 1611, 820, 1723), bounds, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                canvas.restore();
            }
            @Override
            public void setAlpha(int alpha)
            {
            }
            @Override
            public void setColorFilter(ColorFilter colorFilter)
            {
            }
            @Override
            public int getOpacity()
            {
                return android.graphics.PixelFormat.TRANSLUCENT;
            }
        });
        // Saved before any orientation change can swap the background.
        portraitClose = close.getBackground();
        close.setGravity(Gravity.CENTER);
        close.setTypeface(null, Typeface.BOLD);
        close.setTag("attachment-close");
        close.setContentDescription("Закрыть вложения");
        close.setOnClickListener(v -> dialog.dismiss());
        addView(close);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Orientation is checked again on every measure pass, so a configuration change updates
        // the sheet without rebuilding it.
        landscape = DeviceUi.wide(activity);
        // Text, size and background are swapped only when the mode flips, and not on every pass.
        if (closeWide != landscape)
        {
            TextView close = (TextView) findViewWithTag("attachment-close");
            close.setText((closeWide = landscape) ? "Закрыть" : "");
            close.setTextSize(landscape ? 20 : 17);
            close.setBackground(landscape
                    ? ReferenceDesign.surface(0xff1c4261, 0xff86dcff, activity.dp(28), true)
                    : portraitClose);
        }
        if (landscape)
        {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            // Height is capped at 420dp and at the panel height, and also at the spec size when
            // the spec gives one.
            int height = Math.min(activity.dp(420), DeviceUi.panelHeight(activity));
            int measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
            if (measuredHeight > 0)
                height = Math.min(height, measuredHeight);
            // Scale is still computed here because Sprite uses it for its mask stroke and blur,
            // even though landscape sizes are in dp.
            scale = Math.min(width / 863f, (float) height / HEIGHT);
            setMeasuredDimension(width, height);
            // Three cards share 57% of the width, capped at 145dp; for example a width of 1200px
            // gives 684 / 3 = 228px before the cap.
            int cardSize = Math.min((int) (width * 0.57f) / 3, activity.dp(145));
            // The preview bubble takes 39% of the width but must leave 115dp of height for the
            // title and close rows.
            int previewSize = Math.min((int) (width * 0.39f), height - activity.dp(115));
            for (int i = 0; i < getChildCount(); i++)
            {
                View child = getChildAt(i);
                int size, childHeight;
                if (child instanceof Sprite)
                {
                    // Grid bubbles are also limited to half of the height minus 120dp, so that two
                    // rows fit.
                    size = ((Sprite) child).item.action == 7 ? previewSize
                            : Math.min(cardSize, (height - activity.dp(120)) / 2);
                    childHeight = size;
                }
                else
                {
                    // The two text views span the width minus 16dp margins on each side and are
                    // 48dp tall.
                    size = width - activity.dp(32);
                    childHeight = activity.dp(48);
                    if ("attachment-title".equals(child.getTag()))
                        ((TextView) child).setTextSize(25);
                }
                // Math.max(1, ...) keeps exact specs positive when the sheet is too small for its
                // margins.
                child.measure(
                        View.MeasureSpec.makeMeasureSpec(Math.max(1, size), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(Math.max(1, childHeight), View.MeasureSpec.EXACTLY));
            }
            return;
        }
        // Portrait starts from the width and then shrinks the scale if the height would not fit.
        scale = View.MeasureSpec.getSize(widthMeasureSpec) / 863f;
        int desired = View.MeasureSpec.getSize(heightMeasureSpec);
        // Space the root can offer, minus its padding and a 16dp margin; before the root is laid
        // out this is not positive and is ignored.
        int available = activity.root.getHeight() - activity.root.getPaddingTop()
                - activity.root.getPaddingBottom() - activity.dp(16);
        if (available > 0)
            desired = desired > 0 ? Math.min(desired, available) : available;
        if (desired > 0)
            scale = Math.min(scale, desired / (float) HEIGHT);
        originX = (View.MeasureSpec.getSize(widthMeasureSpec) - 863 * scale) / 2f;
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), Math.round(scale * HEIGHT));
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child instanceof TextView && "attachment-title".equals(child.getTag()))
                ((TextView) child).setTextSize(TypedValue.COMPLEX_UNIT_PX, 54 * scale);
            if (child instanceof Sprite)
            {
                int[] rect = ((Sprite) child).rect;
                // Each bubble is sized as its atlas region times the scale, which keeps the
                // bubble's proportions equal to the atlas.
                child.measure(View.MeasureSpec.makeMeasureSpec(Math.round((rect[2] - rect[0]) * scale), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(Math.round((rect[3] - rect[1]) * scale), View.MeasureSpec.EXACTLY));
            }
            else
                child.measure(
                        View.MeasureSpec.makeMeasureSpec(Math.round((child.getTag().equals("attachment-title") ? 730 : 780) * scale), View.MeasureSpec.EXACTLY),
                        child.getTag().equals("attachment-title") ? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                                : View.MeasureSpec.makeMeasureSpec(Math.round(112 * scale), View.MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        if (landscape)
        {
            // Counts grid bubbles only, so the preview bubble takes no grid cell.
            int item = 0;
            for (int i = 0; i < getChildCount(); i++)
            {
                View child = getChildAt(i);
                int x;
                int y;
                if (child instanceof Sprite)
                {
                    if (((Sprite) child).item.action == 7)
                    {
                        x = activity.dp(12);
                        y = activity.dp(57);
                    }
                    else
                    {
                        // Three columns; for example the fifth grid bubble (item 4) goes to column
                        // 1, row 1.
                        int column = item % 3;
                        int row = item / 3;
                        // The grid starts at 41% of the width, to the right of the preview, with
                        // columns 18.5% of the width apart.
                        x = (int) (getWidth() * 0.41f) + column * (int) (getWidth() * 0.185f);
                        y = activity.dp(58) + row * (child.getMeasuredHeight() + activity.dp(4));
                        item++;
                    }
                }
                else
                {
                    x = activity.dp(16);
                    // The title sits 6dp from the top and the close button 55dp above the bottom.
                    y = "attachment-title".equals(child.getTag()) ? activity.dp(6)
                            : getHeight() - activity.dp(55);
                }
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            }
            return;
        }
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            int x, y;
            if (child instanceof Sprite)
            {
                int[] rect = ((Sprite) child).rect;
                // Atlas coordinates map straight to the view: action 0, with an atlas top of 1030,
                // lands at (1030 - 490) * scale = 540 * scale.
                x = Math.round(rect[0] * scale);
                y = rect[1] - TOP;
            }
            else
            {
                x = Math.round((child.getTag().equals("attachment-title") ? 51 : 40) * scale);
                // The title and close positions are given in the same reference units as the
                // bubbles.
                y = child.getTag().equals("attachment-title") ? 77 : 1121;
            }
            y = Math.round(y * scale);
            // originX is added after scaling so that the centring inset is applied only once.
            x += Math.round(originX);
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Looked up on every draw; when the skin is missing, a rounded gradient card is drawn
        // instead.
        Bitmap card = ReferenceDesign.bitmap("attachment-skin");
        if (card != null)
        {
            // Crops the skin from TOP down to a landscape or portrait bound, both given in 1822ths
            // of the bitmap height, and stretches the crop over the whole view.
            Rect source = new Rect(0, Math.round(card.getHeight() * TOP / 1822f), card.getWidth(),
                    Math.round(card.getHeight() * (landscape ? 1530 : 1778) / 1822f));
            int index = ThemePresets.current(activity);
            int tint = ThemePresets.COLORS[index][0];
            float tintRed = Color.red(tint) / 255f;
            float tintGreen = Color.green(tint) / 255f;
            float tintBlue = Color.blue(tint) / 255f;
            // Luminance-based recolouring toward the theme tint
            float a = 0.25f + tintRed * 0.55f;
            float b = 0.25f + tintGreen * 0.55f;
            float c = 0.25f + tintBlue * 0.55f;
            // Each channel becomes the pixel's luminance times a factor between 0.25 and 0.8 plus
            // 65% of the tint channel: a black tint gives 0.25 * L, and a white tint gives 0.8 * L
            // + 165.75, clamped at 255; alpha passes through.
            paint.setColorFilter(new ColorMatrixColorFilter(new float[]{
                    a * 0.2126f, a * 0.7152f, a * 0.0722f, 0, tintRed * 255f * 0.65f,
                    b * 0.2126f, b * 0.7152f, b * 0.0722f, 0, tintGreen * 255f * 0.65f,
                    c * 0.2126f, c * 0.7152f, c * 0.0722f, 0, tintBlue * 255f * 0.65f,
                    0, 0, 0, 1, 0}));
            canvas.drawBitmap(card, source, new RectF(0, 0, getWidth(), getHeight()), paint);
            // Cleared so that the shared paint carries no filter into the next draw.
            paint.setColorFilter(null);
        }
        else
        {
            paint.setShader(new LinearGradient(0, 0, getWidth(), getHeight(), 0xff273b53, 0xff0b172c, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), activity.dp(28), activity.dp(28), paint);
            paint.setShader(null);
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Drift runs only when the "animations" preference is on (default on), system animators
        // are enabled and power saving is off; a missing PowerManager counts as not saving.
        PowerManager power = (PowerManager) activity.getSystemService(MainActivity.POWER_SERVICE);
        if (Notices.prefs(activity).getBoolean("animations", true)
                && ValueAnimator.areAnimatorsEnabled()
                && (power == null || !power.isPowerSaveMode()))
        {
            // One full 0 to 2π cycle every 16 seconds, repeated linearly, so the sin and cos
            // offsets loop without a jump.
            motion = ValueAnimator.ofFloat(0, (float) (Math.PI * 2));
            motion.setDuration(16000);
            motion.setRepeatCount(ValueAnimator.INFINITE);
            motion.setInterpolator(new LinearInterpolator());
            motion.addUpdateListener(animation -> {
                // When floating UI is no longer allowed, the animator stops itself and resets
                // every offset; it starts again only on the next attach.
                if (!FloatingUi.allowed(activity))
                {
                    motion.cancel();
                    for (View bubble : bubbles)
                    {
                        bubble.setTranslationX(0);
                        bubble.setTranslationY(0);
                    }
                    return;
                }
                float phase = (Float) animation.getAnimatedValue();
                for (int i = 0; i < bubbles.size(); i++)
                {
                    View bubble = bubbles.get(i);
                    // The index offsets (1.3 for x, 1.7 for y) keep bubbles out of step; amplitude
                    // is 2% of width and 1.2% of height, for example ±4px on a 200px bubble.
                    bubble.setTranslationX((float) Math.sin(phase + i * 1.3) * bubble.getWidth() * 0.020f);
                    bubble.setTranslationY((float) Math.cos(phase + i * 1.7) * bubble.getHeight() * 0.012f);
                }
            });
            motion.start();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Cancelling stops the listener from moving detached views; the next attach creates a new
        // animator.
        if (motion != null)
        {
            motion.cancel();
            motion = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Draws one atlas region through a soft bubble-shaped mask and uses the same mask to decide
     * which touches belong to the bubble.
     */
    final class Sprite extends View
    {
        final AttachmentMenu.Item item;
        final int[] rect;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Path hitPath = new Path();
        // Blurred shape mask; also used to ignore touches outside the bubble
        Bitmap softMask;

        Sprite(AttachmentMenu.Item item, int[] rect)
        {
            super(activity);
            this.item = item;
            this.rect = rect;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event)
        {
            // Only ACTION_DOWN is tested; returning false there means this view gets no more
            // events from that gesture, so touches in a bubble's transparent corner can reach
            // other views. Before the first draw there is no mask and every touch is accepted.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && softMask != null)
            {
                int x = (int) event.getX(), y = (int) event.getY();
                if (x < 0 || y < 0 || x >= softMask.getWidth() || y >= softMask.getHeight()
                        || Color.alpha(softMask.getPixel(x, y)) < 100)
                    return false;
            }
            return super.dispatchTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            if (source == null)
                return;
            // The offscreen layer is needed so that the DST_IN pass at the end masks only this
            // bubble's pixels, not what lies below it.
            int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
            // Bubble outline in unit coordinates, scaled to the view below
            Path path = new Path();
            if (item.action == 7)
            {
                path.moveTo(.48f, .036f);
                path.cubicTo(.81f, .025f, .94f, .09f, .96f, .31f);
                path.cubicTo(.98f, .59f, .96f, .8f, .79f, .94f);
                path.cubicTo(.6f, .99f, .38f, .98f, .23f, .88f);
                path.cubicTo(.05f, .73f, .025f, .62f, .03f, .35f);
                path.cubicTo(.04f, .12f, .12f, .035f, .48f, .036f);
            }
            else if (item.action == 0)
            {
                path.moveTo(.49f, .08f);
                path.cubicTo(.69f, .045f, .80f, .27f, .94f, .50f);
                path.cubicTo(1.00f, .64f, .91f, .82f, .69f, .91f);
                path.cubicTo(.48f, 1f, .19f, .96f, .09f, .74f);
                path.cubicTo(-.02f, .52f, .02f, .20f, .49f, .08f);
            }
            else if (item.action == 1 || item.action == 3)
            {
                path.moveTo(.53f, .08f);
                path.cubicTo(.76f, .09f, .94f, .26f, .95f, .52f);
                path.cubicTo(.97f, .81f, .87f, .98f, .58f, .98f);
                path.cubicTo(.30f, .98f, .08f, .82f, .055f, .61f);
                path.cubicTo(.04f, .45f, .27f, .17f, .53f, .08f);
            }
            else if (item.action == 10)
            {
                path.moveTo(.60f, .045f);
                path.cubicTo(.90f, -.015f, .97f, .30f, .95f, .70f);
                path.cubicTo(.94f, .96f, .78f, 1f, .56f, .91f);
                path.cubicTo(.31f, .85f, .06f, .72f, .05f, .50f);
                path.cubicTo(.02f, .22f, .25f, .10f, .60f, .045f);
            }
            else if (item.action == 5)
            {
                path.moveTo(.51f, .055f);
                path.cubicTo(.83f, .035f, .97f, .27f, .97f, .62f);
                path.cubicTo(1f, .94f, .80f, .99f, .52f, .98f);
                path.cubicTo(.20f, .98f, .04f, .91f, .06f, .63f);
                path.cubicTo(.05f, .30f, .22f, .08f, .51f, .055f);
            }
            else
            {
                path.moveTo(.39f, .075f);
                path.cubicTo(.67f, .065f, .94f, .18f, .96f, .46f);
                path.cubicTo(1f, .72f, .77f, .91f, .49f, .97f);
                path.cubicTo(.19f, 1f, .045f, .84f, .04f, .57f);
                path.cubicTo(.02f, .32f, .11f, .085f, .39f, .075f);
            }
            path.close();
            Matrix flow = new Matrix();
            // Scales the unit outline to the view, so it follows whatever size onMeasure gave.
            flow.setScale(getWidth(), getHeight());
            path.transform(flow);
            hitPath.set(path);
            // The mask is rebuilt only when the view size changes, so a change in scale alone
            // keeps the old stroke and blur widths.
            if (softMask == null || softMask.getWidth() != getWidth() || softMask.getHeight() != getHeight())
            {
                softMask = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                Paint mask = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                mask.setColor(Color.WHITE);
                mask.setStyle(Paint.Style.FILL_AND_STROKE);
                // Stroke and blur widths scale with the sheet, so the soft edge keeps its relative
                // width.
                mask.setStrokeWidth(4 * scale);
                mask.setStrokeJoin(Paint.Join.ROUND);
                mask.setMaskFilter(new BlurMaskFilter(3 * scale,
                        BlurMaskFilter.Blur.NORMAL));
                new Canvas(softMask).drawPath(hitPath, mask);
            }
            // Stretches the atlas region over the full view bounds.
            canvas.drawBitmap(source, new Rect(rect[0], rect[1], rect[2], rect[3]),
                    new RectF(0, 0, getWidth(), getHeight()), p);
            // Each overlay is wrapped in save and restore so that its canvas scale never affects
            // the other overlay or the final mask pass.
            canvas.save();
            if (item.action == 7)
            {
                // Maps the canvas to the 504 by 524 atlas region of action 7, so the plate and
                // text below use atlas pixels.
                canvas.scale(getWidth() / 504f, getHeight() / 524f);
                p.setShader(new LinearGradient(80, 335, 430, 472, new int[] { 0xff202b95, 0xff392089, 0xff46219d },
                        null, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(74, 331, 444, 415, 18, 18, p);
                p.setShader(null);
                // The paint is reused: -1 is white, and the alignment goes back to LEFT afterwards
                // for the next draw.
                p.setColor(-1);
                p.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
                p.setTextAlign(Paint.Align.CENTER);
                p.setTextSize(35);
                canvas.drawText("Стикеры из", 252, 366, p);
                canvas.drawText("вашего фото", 252, 405, p);
                p.setTextAlign(Paint.Align.LEFT);
            }
            canvas.restore();
            canvas.save();
            if (item.action == 5)
            {
                // Same idea for action 5, whose atlas region is 239 by 252, so the plate
                // coordinates below are atlas pixels.
                canvas.scale(getWidth() / (float) (rect[2] - rect[0]), getHeight() / (float) (rect[3] - rect[1]));
                p.setShader(new LinearGradient(30, 130, 218, 203, new int[] { 0xff493d39, 0xff493246, 0xff3d2d48 }, null, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(20, 136, 222, 194, 12, 12, p);
                p.setShader(null);
                p.setColor(-1);
                p.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
                p.setTextAlign(Paint.Align.CENTER);
                // The size is reset to 21 on every draw before the shrink loop, so earlier
                // shrinking does not build up.
                p.setTextSize(21);
                // Shrink the label until it fits the plate
                while (p.measureText("Аудиосообщение") > 218)
                    p.setTextSize(p.getTextSize() - 1);
                canvas.drawText("Аудиосообщение", 119, 173, p);
                p.setTextAlign(Paint.Align.LEFT);
            }
            canvas.restore();
            Paint mask = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // DST_IN keeps the layer only where the mask has alpha and scales it by that alpha,
            // which gives the bubble its soft outline.
            mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawBitmap(softMask, 0, 0, mask);
            // Composites the masked layer back onto the view's canvas.
            canvas.restoreToCount(save);
        }
    }

    static void show(MainActivity activity, List<AttachmentMenu.Item> items)
    {
        Dialog dialog = new Dialog(activity);
        // Only one sheet is tracked at a time; any earlier one is dismissed first.
        if (activity.activeSheet != null)
            activity.activeSheet.dismiss();
        activity.activeSheet = dialog;
        dialog.setContentView(new ReferenceAttachments(activity, items, dialog));
        Window window = dialog.getWindow();
        if (window != null)
        {
            // A transparent window background lets the view's own rounded skin show, anchored at
            // the bottom over a 35% dim.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.BOTTOM);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.35f);
        }
        // The identity check stops an older sheet's dismissal from clearing the reference to a
        // newer sheet.
        dialog.setOnDismissListener(dismissed -> { if (activity.activeSheet == dialog) activity.activeSheet = null; });
        dialog.show();
        // Called only after show(), once the dialog's window exists.
        DeviceUi.dialog(activity, dialog, false);
    }
}
