/*
 * Lays out a themed page whose content is centered under a maximum width, and on wide screens it
 * moves the child tagged "primary-navigation" into a left rail. Padding combines the system insets
 * passed to insets() with a page margin. onMeasure sets wide, railWidth and navigation, and
 * onLayout reuses them, so layout depends on the measure pass that comes before it. The child
 * tagged "reference-theme-header" is given a height that shrinks toward 72dp as its
 * HomeHeaderMotion fraction grows, and its final position is passed to the backdrop.
 */
package chat.oldy;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

final class AdaptiveLayout extends ThemeLayout {
    /**
     * Recomputed on every measure; when it is false, measuring and layout are left to the
     * superclass.
     */
    boolean wide;
    int railWidth;
    int insetL;
    int insetT;
    int insetR;
    int insetB;
    View navigation;

    AdaptiveLayout(Context c, boolean light, boolean dark) {
        super(c, light, dark);
    }

    /**
     * The stored insets only take effect in the next onMeasure, which requestLayout schedules.
     */
    void insets(int left, int top, int right, int bottom) {
        insetL = left;
        insetT = top;
        insetR = right;
        insetB = bottom;
        requestLayout();
    }

    int px(float dp) {
        return DeviceUi.dp(getContext(), dp);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        wide = DeviceUi.rail(getContext(), width, height);
        boolean tv = DeviceUi.tv(getContext());
        // On TV the margins scale with the screen (5% horizontal, 4.5% vertical); other devices
        // use a fixed 10dp and 6dp.
        int pad = tv ? Math.round(width * 0.05f) : px(10);
        int vertical = tv ? Math.round(height * 0.045f) : px(6);
        int max = px(wide ? 1180 : 760);
        // Centers the content. For example, with width 1400, no insets and max 760 (density 1),
        // each side gets (1400-760)/2=320; narrower screens fall back to pad.
        int page = Math.max(pad, (width - insetL - insetR - max) / 2);
        setPadding(page + insetL, vertical + insetT, page + insetR, vertical + insetB);
        navigation = findViewWithTag("primary-navigation");
        // Space for the rail is reserved only when the layout is wide and a navigation child
        // exists.
        railWidth = wide && navigation != null ? px(tv ? 126 : 104) : 0;
        if (navigation instanceof LinearLayout) {
            SideNavigation.arrange((LinearLayout) navigation, wide);
        }
        // Clamped to 1 so that the measure specs built from these values never go to zero or
        // below.
        int contentWidth = Math.max(1, width - getPaddingLeft() - getPaddingRight() - railWidth);
        int contentHeight = Math.max(1, height - getPaddingTop() - getPaddingBottom());
        View hero = findViewWithTag("reference-theme-header");
        if (hero != null) {
            // Below 600dp of width, the natural height is 27.3% of the content width (for example,
            // 400 gives 109); otherwise it is also capped by a dp limit and a share of the content
            // height.
            int proportional = Math.round(contentWidth * .273f);
            // Header height scales with the content area, interpolated toward the collapsed height.
            int natural = width < px(600) ? proportional : Math.min(proportional, Math.min(px(wide ? 105 : 147), Math.round(contentHeight * (wide ? .175f : .189f))));
            int minimum = px(72);
            // Linear blend toward the minimum. For example, natural 147, minimum 72 and fraction
            // 0.5 give round(73.5+36)=110; a natural height below the minimum is raised to it
            // first.
            int collapseTarget = Math.round(Math.max(minimum, natural) * (1f - HomeHeaderMotion.fraction(hero)) + minimum * HomeHeaderMotion.fraction(hero));
            hero.getLayoutParams().height = collapseTarget;
        }
        if (wide) {
            // The first pass measures the unweighted children and sums their heights, plus the
            // margins of every non-navigation child; the second pass splits what is left by
            // weight.
            int fixed = 0;
            float totalWeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE || child == navigation) {
                    continue;
                }
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
                totalWeight += lp.weight;
                if (lp.weight == 0) {
                    measureChildFor(child, lp, contentWidth, contentHeight);
                    fixed += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
                } else {
                    fixed += lp.topMargin + lp.bottomMargin;
                }
            }
            int remaining = Math.max(0, contentHeight - fixed);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                if (child == navigation) {
                    // The rail is 14dp narrower than the reserved width and exactly as tall as the
                    // content.
                    child.measure(View.MeasureSpec.makeMeasureSpec(Math.max(1, railWidth - px(14)), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.EXACTLY));
                    continue;
                }
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
                if (lp.weight > 0) {
                    // Only weighted children get here, so totalWeight is positive. For example,
                    // with 600 remaining and weights 1 and 2, they get 200 and 400.
                    child.measure(childWidth(lp, contentWidth), View.MeasureSpec.makeMeasureSpec(Math.max(0, Math.round(remaining * lp.weight / totalWeight)), View.MeasureSpec.EXACTLY));
                }
            }
            // Reports the full given size whatever the children measured.
            setMeasuredDimension(width, height);
            return;
        }
        super.onMeasure(widthSpec, heightSpec);
    }

    int childWidth(LinearLayout.LayoutParams lp, int contentWidth) {
        // Width spec from the content width minus horizontal margins, respecting lp.width.
        return getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY), lp.leftMargin + lp.rightMargin, lp.width);
    }

    void measureChildFor(View child, LinearLayout.LayoutParams lp, int contentWidth, int contentHeight) {
        // AT_MOST keeps each unweighted child within the content height.
        child.measure(childWidth(lp, contentWidth), getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.AT_MOST), 0, lp.height));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The superclass places the children first; in wide mode the loop below overwrites every
        // visible child's position.
        super.onLayout(changed, left, top, right, bottom);
        if (!wide) {
            return;
        }
        int y = getPaddingTop();
        // Non-navigation children stack downward, starting to the right of the rail.
        int contentLeft = getPaddingLeft() + railWidth;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (child == navigation) {
                child.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
                continue;
            }
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
            int childTop = y + lp.topMargin;
            int childLeft = contentLeft + lp.leftMargin;
            // Centered children are centered in the area to the right of the rail; all others sit
            // at contentLeft plus their left margin.
            if ((lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
                childLeft = contentLeft + (getWidth() - getPaddingRight() - contentLeft - child.getMeasuredWidth()) / 2;
            }
            child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
            y = childTop + child.getMeasuredHeight() + lp.bottomMargin;
        }
        View hero = findViewWithTag("reference-theme-header");
        // Only reached in wide mode; it passes the header's top and height, or zeros when there is
        // no header.
        backdrop.hero(hero == null ? 0 : hero.getTop(), hero == null ? 0 : hero.getHeight());
    }
}
