/*
 * Routes controller and D-pad input for the escape game into its web view. A fixed set of keys
 * becomes browser key codes passed to the page's OldiHost.key hook, together with pressed and
 * repeat flags.
 */
package chat.oldy;

import android.view.KeyEvent;

public final class EscapeGameActivity extends WordGameActivity {
    @Override String gameId() { return "escape"; }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        // Gamepad and D-pad keys are forwarded to the web game as browser key codes
        String code = key == KeyEvent.KEYCODE_DPAD_LEFT ? "ArrowLeft" : key == KeyEvent.KEYCODE_DPAD_RIGHT ? "ArrowRight" : key == KeyEvent.KEYCODE_BUTTON_A ? "Space" : key == KeyEvent.KEYCODE_BUTTON_B ? "KeyJ" : key == KeyEvent.KEYCODE_BUTTON_X || key == KeyEvent.KEYCODE_DPAD_CENTER ? "KeyE" : key == KeyEvent.KEYCODE_BUTTON_Y ? "KeyC" : null;
        // A mapped key is consumed on both key-down and key-up, so the page sees the press and the
        // release. With no web view, mapping is skipped.
        if (code != null && web != null) {
            web.evaluateJavascript("window.OldiHost&&OldiHost.key('" + code + "'," +
                (event.getAction() == KeyEvent.ACTION_DOWN) + "," + (event.getRepeatCount() > 0) + ")", null);
            return true;
        }
        // Back keeps the activity's normal handling instead of going to the page.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event);
        // Unmapped keys go to the web view's own handling, or report unhandled when there is none.
        return web != null && web.dispatchKeyEvent(event);
    }
}
