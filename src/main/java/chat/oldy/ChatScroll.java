/*
 * Wraps the chat scroll view in a frame with a round "to latest" button and keeps the view pinned
 * to the newest message while the user is following. A drag upward stops following, and reaching
 * the bottom or tapping the button starts it again. Layout changes re-settle to the bottom through
 * one posted frame callback. Callers must call beforeRender before rebuilding the message rows and
 * afterRender after it, so that the first visible row keeps its place on screen.
 */
package chat.oldy;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class ChatScroll {
 final MainActivity activity;
 final ScrollView scroll;
 final LinearLayout content;
 final FrameLayout frame;
 final TextView latest;
 /**
  * following keeps the view pinned to the bottom; programmatic is raised around this class's own
  * scrollTo calls so the scroll listener ignores them; touching is set by the touch observer;
  * pending merges settle requests; restorePending stays set from afterRender until the next
  * pre-draw.
  */
 boolean following=true,programmatic,touching,pending,restorePending;
 /**
  * anchor holds the tag of the top visible message row, and anchorOffset holds that row's top
  * minus the saved scroll position.
  */
 String anchor;
 int anchorOffset,savedY;

 ChatScroll(MainActivity activity,ScrollView scroll,LinearLayout content){
  this.activity=activity;
  this.scroll=scroll;
  this.content=content;
  frame=new FrameLayout(activity);
  frame.addView(scroll,new FrameLayout.LayoutParams(-1,-1));
  latest=activity.label("↓",28,activity.TEXT);
  latest.setGravity(Gravity.CENTER);
  latest.setContentDescription("К последним сообщениям");
  latest.setTag("chat-to-latest");
  latest.setAlpha(.87f);
  GradientDrawable circle=activity.shape(activity.CARD,28);
  circle.setStroke(activity.dp(1),activity.GREEN);
  latest.setBackground(circle);
  latest.setElevation(activity.dp(5));
  FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(activity.dp(48),activity.dp(48),Gravity.END|Gravity.BOTTOM);
  params.setMargins(0,0,activity.dp(12),activity.dp(12));
  frame.addView(latest,params);
  latest.setVisibility(View.GONE);
  latest.setOnClickListener(view->{
   following=true;
   anchor=null;
   bottom();
  });
  View.OnTouchListener observer=(view,event)->{
   int action=event.getActionMasked();
   if(action==MotionEvent.ACTION_DOWN)touching=true;
   if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_CANCEL)touching=false;
   // Returning false leaves the gesture to the scroll view itself.
   return false;
  };
  if(scroll instanceof RefreshScrollView)((RefreshScrollView)scroll).touchObserver=observer;else scroll.setOnTouchListener(observer);
  scroll.setOnScrollChangeListener((view,x,y,oldX,oldY)->{
   if(!programmatic&&!restorePending){
    // Only an upward scroll made with a finger down turns following off, so content growth or
    // flings don't; coming within 10dp of the bottom turns it back on.
    if(y<oldY&&touching)following=false;
    else if(gap()<=activity.dp(10))following=true;
   }
   updateButton();
  });
  content.addOnLayoutChangeListener((view,left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->{
   if(following)settle();else updateButton();
  });
  scroll.addOnLayoutChangeListener((view,left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->{
   if(following)settle();else updateButton();
  });
 }
 /**
  * Distance still below the viewport, for example content 2000, viewport 800, scrollY 1100 gives
  * 100, clamped at zero when content is shorter.
  */
 int gap(){
  return Math.max(0,content.getHeight()-scroll.getHeight()-scroll.getScrollY());
 }
 void updateButton(){
  latest.setVisibility(gap()>activity.dp(24)?View.VISIBLE:View.GONE);
 }
 void bottom(){
  // Does nothing unless this instance is the activity's current chat scroller on the "chat"
  // screen.
  if(!current())return;
  programmatic=true;
  // With content 2000 and viewport 800 this scrolls to 1200; short content scrolls to 0.
  scroll.scrollTo(0,Math.max(0,content.getHeight()-scroll.getHeight()));
  programmatic=false;
  updateButton();
 }
 boolean current(){
  return activity.chatScroll==this&&activity.screen.equals("chat");
 }
 void settle(){
  if(pending)return;
  pending=true;
  // Several layout changes within one frame end in a single scroll on the next animation frame.
  scroll.postOnAnimation(()->{
   pending=false;
   if(!current())return;
   if(following)bottom();else updateButton();
  });
 }
 void beforeRender(){
  if(restorePending)return;
  savedY=scroll.getScrollY();
  anchor=null;
  for(int index=0;index<content.getChildCount();index++){
   View child=content.getChildAt(index);
   Object tag=child.getTag();
   // Picks the first message row whose bottom lies below the top edge, meaning the topmost row
   // that is at least partly visible.
   if(child.getBottom()>savedY&&tag instanceof String&&((String)tag).startsWith("message-row-")){
    anchor=(String)tag;
    anchorOffset=child.getTop()-savedY;
    return;
   }
  }
 }
 void afterRender(){
  if(restorePending)return;
  restorePending=true;
  content.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
   public boolean onPreDraw(){
    // The listener runs once and removes itself so that later draws don't scroll again.
    if(content.getViewTreeObserver().isAlive())content.getViewTreeObserver().removeOnPreDrawListener(this);
    restorePending=false;
    if(!current())return true;
    if(following){
     bottom();
     return true;
    }
    View anchorView=anchor==null?null:content.findViewWithTag(anchor);
    programmatic=true;
    // Example: savedY 500 and anchor top 460 give an offset of -40; if the row's top is 700 after
    // rendering, this scrolls to 740. Without the anchor, the old scroll position is used.
    scroll.scrollTo(0,anchorView==null?savedY:anchorView.getTop()-anchorOffset);
    programmatic=false;
    updateButton();
    return true;
   }
  });
  // Invalidating makes sure a pre-draw pass happens even when nothing else changed.
  content.invalidate();
 }
 void readingHistory(){
  following=false;
 }
}
