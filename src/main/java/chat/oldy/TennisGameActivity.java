/*
 * Translates hardware key presses into key names and forwards them to the embedded page's script,
 * so the page runs the tennis game while this activity only relays input.
 */
package chat.oldy;

import android.view.KeyEvent;

// Tennis game; the embedded page draws and runs the game.
public final class TennisGameActivity extends WordGameActivity {
    @Override String gameId() { return "tennis"; }

    // Route hardware keys (d-pad / WASD / z / x / c / space / gamepad
    // buttons) to the page engine instead of system handling.
    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        int kc = ev.getKeyCode();
        String key = null;
        // Several physical keys collapse onto one page key name; for example, W and d-pad up both
        // become ArrowUp, and Z, Space and gamepad A all become KeyZ.
        switch (kc) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_A: key = "ArrowLeft"; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_D: key = "ArrowRight"; break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_W: key = "ArrowUp"; break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_S: key = "ArrowDown"; break;
            case KeyEvent.KEYCODE_Z:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_BUTTON_A: key = "KeyZ"; break;
            case KeyEvent.KEYCODE_X:
            case KeyEvent.KEYCODE_BUTTON_X: key = "KeyX"; break;
            case KeyEvent.KEYCODE_C:
            case KeyEvent.KEYCODE_BUTTON_B: key = "KeyC"; break;
        }
        // Keys outside the table, or input arriving with no page present, fall through to the
        // default handling.
        if (key == null || web == null) return super.dispatchKeyEvent(ev);
        // Only down and up actions are forwarded; any other action for a mapped key is swallowed
        // silently.
        if (ev.getAction() == KeyEvent.ACTION_DOWN
                || ev.getAction() == KeyEvent.ACTION_UP) {
            boolean down = ev.getAction() == KeyEvent.ACTION_DOWN;
            // The script guard makes the call do nothing until the page defines OldiHost; the
            // third argument is true for auto-repeated downs while a key is held.
            web.evaluateJavascript("window.OldiHost&&OldiHost.key('" + key + "',"
                    + down + "," + (ev.getRepeatCount() > 0) + ")", null);
        }
        return true;
    }
}
