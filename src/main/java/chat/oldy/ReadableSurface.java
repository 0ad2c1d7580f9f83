package chat.oldy;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

/**
 * Dark translucent backings that keep white text and icons readable over any wallpaper.
 */
final class ReadableSurface {
    static final int TEXT = 0xfff5fbff;

    /**
     * Deep navy glass with a faint light edge; radius in dp.
     */
    static Drawable panel(Context context, float radiusDp) {
        GradientDrawable panel = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xc4142236, 0xb80a1424});
        panel.setCornerRadius(DeviceUi.dp(context, radiusDp));
        panel.setStroke(Math.max(1, DeviceUi.dp(context, 1)), 0x3dd8ecff);
        return panel;
    }

    /**
     * A round icon button on the panel, its glyph turned to the readable white.
     */
    static void icon(View view) {
        view.setBackground(panel(view.getContext(), 16));
        if (view instanceof UiIcon) {
            ((UiIcon) view).color = TEXT;
            view.invalidate();
        }
    }

    /**
     * A pill behind a text label, with padding to match; callers may set their own afterwards.
     */
    static void chip(TextView label) {
        Context context = label.getContext();
        label.setBackground(panel(context, 18));
        label.setPadding(DeviceUi.dp(context, 12), DeviceUi.dp(context, 6),
                DeviceUi.dp(context, 12), DeviceUi.dp(context, 6));
    }
}
