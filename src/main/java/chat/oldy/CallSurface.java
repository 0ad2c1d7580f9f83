/*
 * Supplies the colours and rounded backgrounds for call-screen panels and buttons. light() picks
 * between two fixed palettes from the current theme mode. button() gives a button its shape, size
 * and padding with INK text. neutral() applies button() first and then overrides the text colour;
 * reversing that order would leave INK in place.
 */
package chat.oldy;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

final class CallSurface {
  static final int INK = 0xFFF7F9FC;
  static final int MUTED = 0xFFD5DEEA;

  static boolean light(Context c) {
    return ThemePresets.MODES[ThemePresets.current(c)].equals("light");
  }
  static int panel(Context c) { return light(c) ? 0xFF202733 : 0xFFE8EDF3; }
  static int ink(Context c) { return light(c) ? INK : 0xFF1F2A36; }
  static int muted(Context c) { return light(c) ? MUTED : 0xFF455366; }

  static void neutral(TextView button) {
    button(button, light(button.getContext()) ? 0xFF445264 : 0xFFD4DEE8);
    button.setTextColor(ink(button.getContext()));
  }

  static GradientDrawable shape(Context c, int color, int radius) {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(color);
    // The radius is given in dp and converted to pixels for the current display.
    shape.setCornerRadius(DeviceUi.dp(c, radius));
    return shape;
  }

  static void panel(View view) { view.setBackground(shape(view.getContext(), panel(view.getContext()), 26)); }

  static void button(TextView button, int color) {
    button.setTextColor(INK);
    button.setBackground(shape(button.getContext(), color, 17));
    button.setMinHeight(DeviceUi.dp(button.getContext(), 52));
    button.setGravity(Gravity.CENTER);
    button.setPadding(DeviceUi.dp(button.getContext(), 12), DeviceUi.dp(button.getContext(), 12),
        DeviceUi.dp(button.getContext(), 12), DeviceUi.dp(button.getContext(), 12));
  }
}
