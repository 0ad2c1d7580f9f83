/*
 * Adapts activity and dialog windows for TV, wide screens and key or D-pad navigation. As
 * lifecycle callbacks it forces landscape and immersive mode on TV at creation, and on each resume
 * installs a global-layout listener on the window's decor view; dialog() does the same after
 * sizing a dialog. On every layout the listener walks the whole view tree: it makes clickable
 * views focusable with a FocusRing foreground and enlarges small text on TV. When nothing has
 * focus outside touch mode, it also focuses the first eligible view. The static map records
 * handled decor views so each gets one listener.
 */
package chat.oldy;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.WeakHashMap;

final class DeviceUi implements Application.ActivityLifecycleCallbacks {
	/**
	 * View tag keys. walk checks FOCUS_TAG and TEXT_TAG so repeated layouts do not add a second
	 * ring or enlarge text twice, and dialog() stores its scrolling flag under DIALOG_TAG.
	 */
	static final int FOCUS_TAG = 2130903113;
	static final int TEXT_TAG = 2130903114;
	static final int DIALOG_TAG = 2130903115;

	/**
	 * Weak keys let decor views of closed windows be collected; only key membership matters.
	 */
	static final WeakHashMap<View, Boolean> windows = new WeakHashMap<>();

	static boolean tv(Context context) {
		return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
			== Configuration.UI_MODE_TYPE_TELEVISION;
	}

	static int dp(Context context, float value) {
		return Math.round(value * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Result is in pixels. An Activity uses its window metrics on API 30 and later, or the display
	 * size before that; any other context converts screenWidthDp by density, e.g. 400dp at density
	 * 2.5 gives 1000.
	 */
	static int windowWidth(Context context) {
		if (context instanceof Activity activity) {
			WindowManager windows = activity.getWindowManager();
			if (Build.VERSION.SDK_INT >= 30)
				return windows.getCurrentWindowMetrics().getBounds().width();
			Point size = new Point();
			windows.getDefaultDisplay().getSize(size);
			return size.x;
		}
		return Math.round(context.getResources().getConfiguration().screenWidthDp
			* context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Unlike windowWidth, this returns dp.
	 */
	static int width(Context context) {
		return context.getResources().getConfiguration().screenWidthDp;
	}

	/**
	 * Wide needs at least 760dp and a width more than 1.18 times the height: 800x700dp fails
	 * because 700*1.18 = 826, while 900x700dp passes.
	 */
	static boolean wide(Context context) {
		Configuration config = context.getResources().getConfiguration();
		return config.screenWidthDp >= 760 && config.screenWidthDp > config.screenHeightDp * 1.18f;
	}

	/**
	 * Same rule as wide, but width and height are pixels, so only the 760 threshold is converted.
	 */
	static boolean rail(Context context, int width, int height) {
		return width >= dp(context, 760) && width > height * 1.18f;
	}

	/**
	 * Root width minus a margin (80dp on TV, 24dp otherwise), never below 240dp and capped at
	 * 780dp when wide or 640dp otherwise. At density 2 with a 1000px root: 1000-48 = 952, above
	 * 480 and below 1280, so 952.
	 */
	static int panelWidth(MainActivity activity) {
		return Math.min(activity.dp(wide(activity) ? 780 : 640),
			Math.max(activity.dp(240), activity.root.getWidth() - activity.dp(tv(activity) ? 80 : 24)));
	}

	/**
	 * Usable root height less its vertical padding and 16dp, never below 180dp.
	 */
	static int panelHeight(MainActivity activity) {
		return Math.max(activity.dp(180), activity.root.getHeight()
			- activity.root.getPaddingTop() - activity.root.getPaddingBottom()
			- activity.dp(16));
	}

	/**
	 * Narrow non-TV screens (under 600dp) get a full-width sheet at the bottom; others get a
	 * centered panel of panelWidth. Scrolling dialogs take a fixed height of at most 560dp so
	 * their content scrolls, while others wrap their content. Without a window nothing is changed
	 * or installed.
	 */
	static void dialog(MainActivity activity, Dialog dialog, boolean scrolling) {
		Window window = dialog.getWindow();
		if (window == null) return;
		window.getDecorView().setTag(DIALOG_TAG, scrolling);
		window.setGravity(width(activity) < 600 && !tv(activity)
			? Gravity.BOTTOM : Gravity.CENTER);
		window.setLayout(width(activity) < 600 && !tv(activity)
			? ViewGroup.LayoutParams.MATCH_PARENT : panelWidth(activity),
			scrolling ? Math.min(activity.dp(560), panelHeight(activity))
				: ViewGroup.LayoutParams.WRAP_CONTENT);
		install(window);
	}

	/**
	 * The map check matters because onActivityResumed calls this on every resume, and without it
	 * listeners would pile up. The posted walk handles views already attached before the next
	 * layout pass.
	 */
	static void install(Window window) {
		if (window == null) return;
		View decor = window.getDecorView();
		if (windows.containsKey(decor)) return;
		windows.put(decor, true);
		decor.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
			walk(decor);
			// Auto-focus applies only outside touch mode, when nothing in the window holds focus.
			if (!decor.isInTouchMode() && decor.findFocus() == null) {
				View first = first(decor);
				if (first != null) first.requestFocus();
			}
		});
		decor.post(() -> walk(decor));
	}

	/**
	 * Pairs with restoreFocus: record the focused view's plain tag before a rebuild, then refocus
	 * the view carrying an equal tag. Returns null when nothing is focused or the view is
	 * untagged.
	 */
	static Object focusTag(View root) {
		View focus = root.findFocus();
		return focus == null ? null : focus.getTag();
	}

	/**
	 * Posted so the lookup runs after the rebuilt views are attached. walk on the target makes it
	 * focusable with a ring before focus is requested; a hidden or disabled match is skipped.
	 */
	static void restoreFocus(View root, Object tag) {
		if (tag == null) return;
		root.post(() -> {
			View target = root.findViewWithTag(tag);
			if (target != null && target.isShown() && target.isEnabled()) {
				walk(target);
				target.requestFocus();
			}
		});
	}

	/**
	 * Depth-first preorder search for a shown, enabled, focusable, clickable view; text fields are
	 * never chosen, and null means none qualifies.
	 */
	static View first(View view) {
		if (view.isShown() && view.isEnabled() && view.isFocusable()
			&& view.isClickable() && !(view instanceof EditText))
			return view;
		if (!(view instanceof ViewGroup group)) return null;
		for (int i = 0; i < group.getChildCount(); i++) {
			View found = first(group.getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	static void walk(View view) {
		// Groups lose the platform focus highlight so only FocusRing marks focus.
		if (view instanceof ViewGroup) view.setDefaultFocusHighlightEnabled(false);
		if (view.isClickable() || view.isLongClickable() || view instanceof EditText) {
			view.setFocusable(true);
			view.setDefaultFocusHighlightEnabled(false);
			// The ring is added once per view, and Texture and Surface views never get one. An
			// existing foreground stays underneath in a LayerDrawable with the ring on top.
			if (view.getTag(FOCUS_TAG) == null
				&& !(view instanceof TextureView)
				&& !(view instanceof SurfaceView)) {
				view.setTag(FOCUS_TAG, true);
				Drawable original = view.getForeground();
				Drawable focus = new FocusRing(view.getContext());
				view.setForeground(original == null ? focus : new LayerDrawable(new Drawable[]{original, focus}));
			}
		}
		// TV only, once per TextView, and autosized text is left alone. The size is converted to
		// sp; anything under 18sp grows by 15% but to at least 16sp, so 12sp becomes 16 and 15sp
		// becomes 17.25.
		if (tv(view.getContext()) && view instanceof TextView text
			&& view.getTag(TEXT_TAG) == null) {
			view.setTag(TEXT_TAG, true);
			if (text.getAutoSizeTextType() == TextView.AUTO_SIZE_TEXT_TYPE_NONE) {
				float sp = text.getTextSize() / text.getResources().getDisplayMetrics().scaledDensity;
				if (sp < 18) text.setTextSize(Math.max(16, sp * 1.15f));
			}
		}
		if (view instanceof ViewGroup group)
			for (int i = 0; i < group.getChildCount(); i++) walk(group.getChildAt(i));
	}

	/**
	 * Draws only while its view is focused: two strokes on the same rounded rectangle, inset 2dp
	 * with a 16dp corner radius. A 3dp colored stroke is drawn first and a 1dp white line over its
	 * middle. Alpha and color filters are ignored.
	 */
	static final class FocusRing extends Drawable {
		final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		final float d;
		boolean focused;

		FocusRing(Context context) {
			d = context.getResources().getDisplayMetrics().density;
		}

		/**
		 * Returns true only when the focused state actually flips, so the view redraws just on
		 * that change.
		 */
		@Override
		protected boolean onStateChange(int[] state) {
			boolean next = false;
			for (int value : state)
				if (value == android.R.attr.state_focused) next = true;
			if (next == focused) return false;
			focused = next;
			invalidateSelf();
			return true;
		}

		@Override
		public void draw(Canvas canvas) {
			if (!focused) return;
			Rect b = getBounds();
			RectF r = new RectF(b.left + d * 2, b.top + d * 2, b.right - d * 2, b.bottom - d * 2);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(d * 3);
			p.setColor(0xff9fefff);
			canvas.drawRoundRect(r, d * 16, d * 16, p);
			p.setStrokeWidth(d);
			p.setColor(0xffffffff);
			canvas.drawRoundRect(r, d * 16, d * 16, p);
		}

		@Override public void setAlpha(int alpha) {}
		@Override public void setColorFilter(ColorFilter filter) {}
		@Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
		@Override public boolean isStateful() { return true; }
	}

	@Override public void onActivityCreated(Activity activity, Bundle saved) {
		if (tv(activity)) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}
	/**
	 * Runs on every resume; install skips windows it has already handled.
	 */
	@Override public void onActivityResumed(Activity activity) {
		install(activity.getWindow());
	}
	@Override public void onActivityStarted(Activity activity) {
	}
	@Override public void onActivityPaused(Activity activity) {
	}
	@Override public void onActivityStopped(Activity activity) {
	}
	@Override public void onActivitySaveInstanceState(Activity activity, Bundle saved) {
	}
	@Override public void onActivityDestroyed(Activity activity) {
	}
}
