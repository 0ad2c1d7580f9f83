/*
 * Runs the "impulse" web game and forwards D-pad arrow presses to its page script as
 * ArrowLeft/Right/Up/Down key names.
 */
package chat.oldy;

import android.view.KeyEvent;

public final class ImpulseGameActivity extends WordGameActivity {
    @Override String gameId() { return "impulse"; }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        String key = null;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT: key = "ArrowLeft"; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: key = "ArrowRight"; break;
            case KeyEvent.KEYCODE_DPAD_UP: key = "ArrowUp"; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: key = "ArrowDown"; break;
        }
        // Other keys, or a web view not yet present, get the default handling.
        if (key == null || web == null) return super.dispatchKeyEvent(event);
        // Both press and release are sent with a repeat flag; a held right arrow sends
        // key('ArrowRight',true,true). Other actions are consumed silently.
        if (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_UP)
            web.evaluateJavascript("window.OldiHost&&OldiHost.key('"
                + key + "'," + (event.getAction() == KeyEvent.ACTION_DOWN) + "," +
                (event.getRepeatCount() > 0) + ")", null);
        return true;
    }
}
