/*
 * Turns press, slide and release on the voice button into start, cancel and send calls on a.voice,
 * tracking one pointer from ACTION_DOWN until it is released. While a recording is held, the
 * instance registers itself in a.heldVoice and stops parent views from intercepting touches;
 * finish undoes both.
 */
package chat.oldy;

import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

/** Hold-to-record touch handling for the voice button; yields to sending when text is typed. */
final class VoiceGesture implements View.OnTouchListener {
    final MainActivity a; boolean holding,cancelled; float startX; int pointer=-1;
    VoiceGesture(MainActivity a){this.a=a;}
    @Override
    public boolean onTouch(View view,MotionEvent event){
        // Clears a hold left over after the recorder stopped on its own, unless it stopped at its
        // length limit and is still being held.
        if(holding&&(a.voice==null||(!a.voice.running&&!a.voice.heldAtLimit)))finish(view);
        if(holding&&event.getActionMasked()==MotionEvent.ACTION_DOWN&&a.compose!=null&&!a.compose.getText().toString().trim().isEmpty()){cancel(view);return false;}
        // When text is typed and nothing is recording, the touch is left unconsumed so other
        // handling receives it.
        if(!holding&&a.compose!=null&&!a.compose.getText().toString().trim().isEmpty())return false;
        switch(event.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
                if(!DeviceMedia.hasMicrophone(a)){a.error("Микрофон не подключён. Подключите совместимый микрофон и повторите.");return true;}
                pointer=event.getPointerId(0);startX=event.getRawX();cancelled=false;a.mediaTarget=a.chat;if(a.voice==null)a.voice=new VoiceCapture(a);holding=a.voice.begin();
                if(holding){a.heldVoice=this;a.heldVoiceView=view;view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);view.getParent().requestDisallowInterceptTouchEvent(true);}
                return true;
            case MotionEvent.ACTION_MOVE:
                if(!holding)return false;int at=event.findPointerIndex(pointer);if(at<0){cancel(view);return true;}
                // Maps the tracked pointer to screen X using pointer 0's raw offset. Sliding 44 dp
                // left of the start gives progress 0.5, and 88 dp or more gives 1.
                float current=event.getX(at)+(event.getRawX()-event.getX(0)),progress=Math.max(0f,Math.min(1f,(startX-current)/a.dp(88)));
                // Once full progress is reached, cancelled stays set, so sliding back does not
                // undo it.
                if(progress>=1f&&!cancelled){cancelled=true;view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);}a.voice.cancelProgress(cancelled?1f:progress);return true;
            case MotionEvent.ACTION_UP:
                // Release also cancels if the finger ended 88 dp or more to the left, which
                // catches a fast swipe that had no full move event.
                if(holding){cancelled |= (startX-event.getRawX())>=a.dp(88);a.voice.end(!cancelled);}finish(view);return true;
            case MotionEvent.ACTION_CANCEL:case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger other than the tracked one is ignored.
                if(event.getActionMasked()==MotionEvent.ACTION_POINTER_UP&&event.getPointerId(event.getActionIndex())!=pointer)return holding;cancel(view);return true;
            default:return holding;
        }
    }
    void cancel(View view){if(holding)a.voice.end(false);finish(view);}
    void finish(View view){if(a.heldVoice==this){a.heldVoice=null;a.heldVoiceView=null;}holding=false;pointer=-1;if(view!=null&&view.getParent()!=null)view.getParent().requestDisallowInterceptTouchEvent(false);}
}
