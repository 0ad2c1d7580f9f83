/*
 * Hosts the "orbit" web game and maps D-pad, WASD, space, Y, escape and gamepad keys onto
 * browser-style key codes sent to the page.
 */
package chat.oldy;

import android.view.KeyEvent;

public final class OrbitGameActivity extends WordGameActivity {
    @Override
    String gameId() {
        return "orbit";
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        String code;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_A: code = "ArrowLeft"; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_D: code = "ArrowRight"; break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_W: code = "ArrowUp"; break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_S: code = "ArrowDown"; break;
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_BUTTON_A: code = "Space"; break;
            case KeyEvent.KEYCODE_Y:
            case KeyEvent.KEYCODE_BUTTON_Y: code = "KeyY"; break;
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BUTTON_START: code = "Escape"; break;
            default: code = null;
        }
        // Unmapped keys, or keys pressed while there is no WebView, get the default handling.
        if (code == null || web == null) return super.dispatchKeyEvent(event);
        // Sends both key-down and key-up events, so the page sees releases as false; repeats are
        // flagged. The call does nothing if OldiHost is missing, and the event is consumed either
        // way.
        web.evaluateJavascript("window.OldiHost&&OldiHost.key('" + code + "',"
                + (event.getAction() == KeyEvent.ACTION_DOWN) + ","
                + (event.getRepeatCount() > 0) + ")", null);
        return true;
    }
}
