/*
 * Wraps each occurrence of the style's glyph in a TextView with a span that paints an animated
 * MotionEmoji frame. If the animations preference is on, it also runs a 60 ms redraw loop tied to
 * the view's attach state. Each apply first ends the view's previous loop, so a view keeps at most
 * one.
 */
package chat.oldy;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ReplacementSpan;
import android.view.View;
import android.widget.TextView;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

final class MotionText {
    /**
     * Maps each view to the listener that drives its loop; both are held weakly, and the view's
     * own listener list keeps the listener alive.
     */
    private static final WeakHashMap<TextView,WeakReference<View.OnAttachStateChangeListener>> LOOPS=new WeakHashMap<>();
    private static void stopLoop(TextView tv){
        WeakReference<View.OnAttachStateChangeListener> ref=LOOPS.remove(tv);
        View.OnAttachStateChangeListener old=ref==null?null:ref.get();
        // Calling the detach callback by hand removes the pending tick before the listener itself
        // is dropped.
        if(old!=null){old.onViewDetachedFromWindow(tv); tv.removeOnAttachStateChangeListener(old);}
    }
    static void apply(TextView tv,int style){
        // floorMod keeps the index in 0..11 even for negative input, so style -1 selects glyph 11.
        style=Math.floorMod(style,12);
        String s=tv.getText().toString(),g=MotionEmoji.GLYPHS[style];
        SpannableString sp=new SpannableString(s);
        boolean any=false; int i=s.indexOf(g);
        while(i>=0){sp.setSpan(new Face(style),i,i+g.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); any=true; i=s.indexOf(g,i+g.length());}
        // Runs before the early return, so text with no glyph still ends an earlier loop.
        stopLoop(tv);
        if(!any)return;
        tv.setText(sp);
        if(!Notices.prefs(tv.getContext()).getBoolean("animations",true))return;
        // Redraw the animated glyphs while the view is attached and on screen
        Runnable tick=new Runnable(){public void run(){
            if(!tv.isAttachedToWindow())return;
            if(tv.getGlobalVisibleRect(new Rect())) tv.invalidate();
            tv.postDelayed(this,60);
        }};
        View.OnAttachStateChangeListener l=new View.OnAttachStateChangeListener(){
            @Override public void onViewAttachedToWindow(View v){tv.post(tick);}
            @Override public void onViewDetachedFromWindow(View v){tv.removeCallbacks(tick);}
        };
        tv.addOnAttachStateChangeListener(l);
        LOOPS.put(tv,new WeakReference<>(l));
        if(tv.isAttachedToWindow())tv.post(tick);
    }
    static class Face extends ReplacementSpan {
        final int style; final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        Face(int style){this.style=style;}
        @Override public int getSize(Paint paint,CharSequence text,int start,int end,Paint.FontMetricsInt fm){
            // Width and height are 1.7 times the text size, so 40 px text gives 68 px; the metrics
            // place the whole glyph above the baseline with nothing below it.
            int s=Math.round(paint.getTextSize()*1.7f); if(fm!=null){fm.top=fm.ascent=-s;fm.descent=0;fm.bottom=0;} return s;
        }
        @Override public void draw(Canvas canvas,CharSequence text,int start,int end,float x,int top,int y,int bottom,Paint paint){
            float s=paint.getTextSize()*1.7f; canvas.save(); canvas.translate(x,y-s);
            // Frame time is uptime in seconds, so each invalidate from the loop advances the
            // animation.
            MotionEmoji.draw(canvas,s,s,style,SystemClock.uptimeMillis()/1000f,p); canvas.restore();
        }
    }
}
