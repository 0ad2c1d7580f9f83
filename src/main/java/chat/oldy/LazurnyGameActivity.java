/*
 * Word-game activity for the "lazurny" id that turns mapped keyboard keys and gamepad buttons into
 * key names for the page's OldiHost.key hook.
 */
package chat.oldy;

import android.view.KeyEvent;

public final class LazurnyGameActivity extends WordGameActivity {
    @Override String gameId() { return "lazurny"; }

    /** Forwards mapped keyboard and gamepad keys to the game page. */
    @Override public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        String code;
        switch (event.getKeyCode()) {
            case android.view.KeyEvent.KEYCODE_DPAD_LEFT: code = "ArrowLeft"; break;
            case android.view.KeyEvent.KEYCODE_DPAD_RIGHT: code = "ArrowRight"; break;
            case android.view.KeyEvent.KEYCODE_DPAD_UP: code = "ArrowUp"; break;
            case android.view.KeyEvent.KEYCODE_DPAD_DOWN: code = "ArrowDown"; break;
            case android.view.KeyEvent.KEYCODE_Z: case android.view.KeyEvent.KEYCODE_BUTTON_A:
                code = "KeyZ"; break;
            case android.view.KeyEvent.KEYCODE_X: case android.view.KeyEvent.KEYCODE_BUTTON_X:
                code = "KeyX"; break;
            case android.view.KeyEvent.KEYCODE_SPACE: case android.view.KeyEvent.KEYCODE_BUTTON_Y:
                code = "Space"; break;
            case android.view.KeyEvent.KEYCODE_SHIFT_LEFT: case android.view.KeyEvent.KEYCODE_SHIFT_RIGHT: case android.view.KeyEvent.KEYCODE_BUTTON_B:
                code = "ShiftLeft"; break;
            default: code = null;
        }
        // Unmapped keys, or keys arriving before the web view exists, get the default handling.
        if (code == null || web == null) return super.dispatchKeyEvent(event);
        // Only down and up reach the page, as key(name, isDown, isRepeat). Holding D-pad left, for
        // example, repeats key('ArrowLeft',true,true). The script first checks window.OldiHost, so
        // a page without the hook ignores it.
        if (event.getAction() == android.view.KeyEvent.ACTION_DOWN
                || event.getAction() == android.view.KeyEvent.ACTION_UP)
            web.evaluateJavascript("window.OldiHost&&OldiHost.key('" + code + "',"
                    + (event.getAction() == android.view.KeyEvent.ACTION_DOWN) + ","
                    + (event.getRepeatCount() > 0) + ")", null);
        // Mapped keys are consumed for every action, so the system never handles them.
        return true;
    }
}
