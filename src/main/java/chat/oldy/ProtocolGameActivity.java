/*
 * Runs the "protocol" web game on top of `WordGameActivity`, adding two host features. A
 * `ProtocolVoice` JavaScript bridge speaks dialogue through Android text-to-speech with an offline
 * Russian voice. Gamepad and D-pad keys are translated into browser key codes and passed to the
 * page's `OldiHost.key`. Speech works only after engine init has picked a voice, and it stops on
 * pause and shuts down on destroy.
 */
package chat.oldy;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;

public final class ProtocolGameActivity extends WordGameActivity {
    TextToSpeech speech;
    boolean speechReady;
/**
 * The init callback selects the first Russian voice that needs no network and only then sets
 * `speechReady`; if none qualifies, every speak request is ignored. The null check covers
 * callbacks arriving after `onDestroy`.
 */
@Override protected void onCreate(Bundle saved){super.onCreate(saved);web.addJavascriptInterface(new Announcer(),"ProtocolVoice");speech=new TextToSpeech(this,status->runOnUiThread(()->{if(speech==null||status!=TextToSpeech.SUCCESS||speech.getVoices()==null)return;for(Voice voice:speech.getVoices()){if(!"ru".equals(voice.getLocale().getLanguage())||voice.isNetworkConnectionRequired())continue;speech.setVoice(voice);speech.setSpeechRate(0.88f);speechReady=true;break;}}));}
@Override String gameId(){return "protocol";}
/**
 * Stops any utterance in progress so speech does not continue while the activity is paused.
 */
@Override protected void onPause(){if(speech!=null)speech.stop();super.onPause();}
/**
 * Clearing the flag and nulling `speech` makes later bridge calls and late init callbacks return
 * early.
 */
@Override protected void onDestroy(){speechReady=false;if(speech!=null){speech.stop();speech.shutdown();speech=null;}super.onDestroy();}
/**
 * Mapped keys are forwarded for both press and release with a repeat flag and are consumed. Back
 * goes to the default handling, and all other keys go to the web view.
 */
@Override public boolean dispatchKeyEvent(KeyEvent event){String code=null;switch(event.getKeyCode()){case KeyEvent.KEYCODE_DPAD_LEFT:code="ArrowLeft";break;case KeyEvent.KEYCODE_DPAD_RIGHT:code="ArrowRight";break;case KeyEvent.KEYCODE_DPAD_CENTER:case KeyEvent.KEYCODE_BUTTON_X:code="KeyE";break;case KeyEvent.KEYCODE_BUTTON_B:code="ShiftLeft";break;case KeyEvent.KEYCODE_BUTTON_Y:code="KeyC";break;case KeyEvent.KEYCODE_BUTTON_A:code="Space";break;}if(code!=null&&web!=null){web.evaluateJavascript("window.OldiHost&&OldiHost.key('"+code+"',"+(event.getAction()==KeyEvent.ACTION_DOWN)+","+(event.getRepeatCount()>0)+")",null);return true;}if(event.getKeyCode()==KeyEvent.KEYCODE_BACK)return super.dispatchKeyEvent(event);return web!=null&&web.dispatchKeyEvent(event);}
/**
 * Bridge methods run off the UI thread, so each posts to it. Text longer than 700 characters is
 * dropped, and pitch is clamped to 0.65–1.2 (2.0 becomes 1.2). QUEUE_FLUSH replaces whatever line
 * is being spoken.
 */
public final class Announcer{@JavascriptInterface public void speak(String text,float pitch){if(text==null||text.length()>700)return;runOnUiThread(()->{if(!speechReady||paused||speech==null)return;speech.setPitch(Math.max(.65f,Math.min(1.2f,pitch)));speech.speak(text,TextToSpeech.QUEUE_FLUSH,null,"protocol-dialogue");});}@JavascriptInterface public void stop(){runOnUiThread(()->{if(speech!=null)speech.stop();});}}
}
