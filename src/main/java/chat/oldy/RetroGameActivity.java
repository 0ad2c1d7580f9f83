/*
 * Runs the "retro" word game and forwards mapped hardware and gamepad keys to the page's
 * OldiHost.key handler. Keys it does not map fall through to the base activity.
 */
package chat.oldy;

import android.view.KeyEvent;

public final class RetroGameActivity extends WordGameActivity {
    @Override String gameId() { return "retro"; }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Translates hardware and gamepad keys into web KeyboardEvent codes for the game page.
        String code = null;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT: code = "ArrowLeft"; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: code = "ArrowRight"; break;
            case KeyEvent.KEYCODE_DPAD_UP: code = "ArrowUp"; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: code = "ArrowDown"; break;
            // Space, E and several gamepad buttons all become the same "Space" code.
            case KeyEvent.KEYCODE_SPACE: case KeyEvent.KEYCODE_E: case KeyEvent.KEYCODE_BUTTON_A: case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BUTTON_X: case KeyEvent.KEYCODE_BUTTON_Y: case KeyEvent.KEYCODE_BUTTON_R2: code = "Space"; break;
            case KeyEvent.KEYCODE_ENTER: code = "Enter"; break;
            case KeyEvent.KEYCODE_A: code = "KeyA"; break;
            case KeyEvent.KEYCODE_S: code = "KeyS"; break;
            case KeyEvent.KEYCODE_D: code = "KeyD"; break;
            case KeyEvent.KEYCODE_P: case KeyEvent.KEYCODE_BUTTON_START: code = "KeyP"; break;
            case KeyEvent.KEYCODE_W: code = "KeyW"; break;
            case KeyEvent.KEYCODE_F: code = "KeyF"; break;
        }
        // A mapped key is consumed once the WebView exists, even when its action is neither down
        // nor up. Only down and up are forwarded, with the down flag and a repeat flag set when
        // the repeat count is above zero.
        if (code != null && web != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_UP)
                web.evaluateJavascript("window.OldiHost&&OldiHost.key('" + code + "',"
                        + (event.getAction() == KeyEvent.ACTION_DOWN) + "," + (event.getRepeatCount() > 0) + ")", null);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
