/*
 * Implements a vertical message bubble that the user can swipe left to start a reply to its
 * message, and can optionally cap its own width. Call reply() first to bind the host activity, its
 * current vault and the message; canReply() then gates the gesture at touch-down and again at
 * release. onInterceptTouchEvent claims only a clearly leftward drag, and onTouchEvent then slides
 * the bubble, ticks at the threshold and, on release, sets the activity's reply target and raises
 * the keyboard.
 */
package chat.oldy;

import android.content.Context;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import org.json.JSONObject;

final class ChatBubble extends LinearLayout {
    /**
     * When true, onMeasure caps the width at 460dp.
     */
    final boolean bounded;
    MainActivity activity;
    Vault owner;
    JSONObject message;
    float downX, downY;
    boolean dragging, rejected, ready;

    ChatBubble(Context context, boolean bounded) {
        super(context);
        this.bounded = bounded;
        setOrientation(VERTICAL);
    }

    void reply(MainActivity host, JSONObject item) {
        activity = host;
        owner = host.vault;
        message = item;
    }

    /**
     * Requires the vault captured in reply() to still be current, the open chat to match the
     * message's "peer", no selected messages and no running voice recording.
     */
    boolean canReply() {
        return activity != null && activity.vault == owner && activity.compose != null &&
                activity.chat.equals(message.optString("peer")) &&
                MessageSelection.selected(activity).isEmpty() &&
                (activity.voice == null || !activity.voice.running);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getRawX();
            downY = event.getRawY();
            dragging = false;
            // Checked once per gesture so no drag can start when replying is blocked; it is
            // checked again on release.
            rejected = !canReply();
            ready = false;
            animate().cancel();
            setTranslationX(0);
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            // A second finger cancels the swipe for the rest of the gesture.
            rejected = true;
            resetSwipe();
        }
        if (action == MotionEvent.ACTION_MOVE && !rejected && !dragging) {
            float dx = event.getRawX() - downX;
            float dy = event.getRawY() - downY;
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            // Mostly vertical movement past the slop leaves the gesture to the children and
            // parent.
            if (Math.abs(dy) > slop && Math.abs(dy) >= Math.abs(dx)) {
                rejected = true;
                return false;
            }
            // Rightward swipes are never claimed.
            if (dx > slop) {
                rejected = true;
                return false;
            }
            // Needs leftward travel 1.3 times the vertical, e.g. dx -40 with dy 25 gives 40 >
            // 32.5, so the drag starts.
            if (dx < -slop && -dx > Math.abs(dy) * 1.3f) {
                dragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
        }
        return dragging || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragging) return super.onTouchEvent(event);
        // Only leftward travel counts; rightward movement gives 0.
        float distance = Math.max(0, downX - event.getRawX());
        float density = getResources().getDisplayMetrics().density;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            // The bubble trails the finger at 75%, capped at 96dp, e.g. at density 2, 100px of
            // travel moves it 75px.
            setTranslationX(-Math.min(distance * .75f, 96 * density));
            boolean next = distance >= 64 * density;
            // Ticks only when first crossing 64dp, not on every move past it.
            if (next && !ready) performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            ready = next;
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            boolean commit = distance >= 64 * density && canReply();
            resetSwipe();
            if (commit) {
                activity.replyTo = message;
                activity.renderReply();
                activity.compose.requestFocus();
                InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
                if (imm != null) imm.showSoftInput(activity.compose, InputMethodManager.SHOW_IMPLICIT);
            }
            return true;
        }
        // Cancel or a second finger springs the bubble back without committing.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) resetSwipe();
        return true;
    }

    void resetSwipe() {
        dragging = false;
        ready = false;
        animate().translationX(0).setDuration(150).start();
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (bounded && MeasureSpec.getMode(widthSpec) != MeasureSpec.UNSPECIFIED) {
            int limit = Math.round(460 * getResources().getDisplayMetrics().density);
            // E.g. at density 3 the limit is 1380px, so an exact 1080px spec becomes AT_MOST 1080;
            // unspecified specs stay unbounded.
            widthSpec = MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(widthSpec), limit), MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
