package chat.oldy;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * Pull-to-refresh scroll view. A pull counts only if the gesture started at scroll offset 0 and
 * then moved down more than 90dp with less than 45dp of sideways drift; it runs on release.
 * Without an own action the pull asks the delivery service to sync now.
 */
class RefreshScrollView extends ScrollView {
    final Runnable refresh;
    final int threshold;
    /**
     * Sees every touch event first and cannot consume it (ChatScroll tracks fingers with it).
     */
    View.OnTouchListener touchObserver;
    String spoken = "Обновляем";
    float x, y;
    boolean eligible, pulling;

    RefreshScrollView(Context context) {
        this(context, null);
    }

    RefreshScrollView(Context context, Runnable refresh) {
        super(context);
        this.refresh = refresh;
        threshold = DeviceUi.dp(context, 90);
        setFillViewport(true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (touchObserver != null) touchObserver.onTouch(this, event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            x = event.getX();
            y = event.getY();
            eligible = getScrollY() == 0;
            pulling = false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && eligible
                && event.getY() - y > threshold && Math.abs(event.getX() - x) < threshold / 2)
            return pulling = true;
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!pulling && event.getActionMasked() == MotionEvent.ACTION_MOVE && eligible
                && event.getY() - y > threshold && Math.abs(event.getX() - x) < threshold / 2)
            pulling = true;
        if (pulling) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                pulling = false;
                announceForAccessibility(spoken);
                if (refresh != null) refresh.run();
                else if (ChatService.instance != null) ChatService.instance.requestSync();
            }
            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) pulling = false;
            return true;
        }
        return super.onTouchEvent(event);
    }
}
