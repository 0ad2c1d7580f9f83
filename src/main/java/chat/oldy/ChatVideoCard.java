/*
 * Adds a video attachment card to a message column. The poster frame shows a preview image, a play
 * overlay and a size badge, and a tap on any of them opens the media. Below it, an unfinished
 * upload shows a status label whose tap can retry. Otherwise the card shows equal-width Watch and
 * Download buttons.
 */
package chat.oldy;

import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class ChatVideoCard {
 static void add(MainActivity activity,LinearLayout parent,JSONObject media){
  String id=media.optString("id");
  AspectMediaFrame videoFrame=new AspectMediaFrame(activity,false);
  videoFrame.setTag("chat-video-"+id);
  videoFrame.setBackground(activity.shape(0xff112638,14));
  videoFrame.setClipToOutline(true);
  ImageView poster=new AspectMediaFrame.Cover(activity,videoFrame);
  videoFrame.addView(poster,new FrameLayout.LayoutParams(-1,-1));
  try{
   // A missing or empty preview leaves the dark rounded background; any decoding failure is
   // swallowed for the same result.
   byte[] preview=Crypto.un64(media.optString("thumb"));
   if(preview.length>0)poster.setImageBitmap(BitmapFactory.decodeByteArray(preview,0,preview.length));
  }catch(Exception ignored){}
  NeonPlay play=new NeonPlay(activity);
  play.setContentDescription("Смотреть видео");
  videoFrame.addView(play,new FrameLayout.LayoutParams(activity.dp(64),activity.dp(64),Gravity.CENTER));
  TextView size=activity.label(activity.size(media.optLong("size"))+"  ⛶",12,0xffffffff);
  size.setPadding(activity.dp(10),activity.dp(6),activity.dp(10),activity.dp(6));
  size.setBackgroundColor(0xaa091221);
  videoFrame.addView(size,new FrameLayout.LayoutParams(-2,-2,Gravity.BOTTOM|Gravity.RIGHT));
  View.OnClickListener openVideo=view->activity.openMedia(media);
  videoFrame.setOnClickListener(openVideo);
  poster.setOnClickListener(openVideo);
  play.setOnClickListener(openVideo);
  size.setOnClickListener(openVideo);
  // Width is the smaller of 340dp and the window width minus 84dp; for example a 360dp window
  // gives 276dp. Height wraps the frame.
  parent.addView(videoFrame,new LinearLayout.LayoutParams(Math.min(activity.dp(340),DeviceUi.windowWidth(activity)-activity.dp(84)),-2));
  activity.space(parent,6);
  if(media.optBoolean("upload_pending")){
   TextView state=activity.label(MediaOutbox.label(media),13,activity.MUTED);
   state.setTag("media-action-"+id);
   state.setOnClickListener(view->{
    try{
     // The stored message is looked up by the media id, and a retry starts only when its status is
     // upload_failed; in any other state the tap does nothing.
     JSONObject current=activity.vault.message(id);
     if(current!=null&&current.optString("status").equals("upload_failed"))MediaOutbox.retry(activity,id);
    }catch(Exception error){activity.error(Api.message(error));}
   });
   parent.addView(state);
  }else{
   LinearLayout actions=activity.row();
   TextView watch=activity.button("Смотреть",false,()->activity.openMedia(media));
   watch.setTag("video-watch-"+id);
   watch.setContentDescription("Смотреть онлайн");
   TextView download=activity.button("Скачать",false,()->FileAttachments.open(activity,media));
   download.setTag("video-download-"+id);
   for(TextView button:new TextView[]{watch,download}){
    button.setSingleLine(true);
    button.setPadding(activity.dp(6),activity.dp(6),activity.dp(6),activity.dp(6));
    // Text shrinks from 14 down to 10 in steps of 1, unit 2 being sp, so long labels stay on one
    // line.
    button.setAutoSizeTextTypeUniformWithConfiguration(10,14,1,2);
   }
   // Both buttons get weight 1 with a 6dp spacer between them, so they split the row evenly at
   // 48dp height.
   actions.addView(watch,new LinearLayout.LayoutParams(0,activity.dp(48),1));
   actions.addView(new View(activity),new LinearLayout.LayoutParams(activity.dp(6),1));
   actions.addView(download,new LinearLayout.LayoutParams(0,activity.dp(48),1));
   parent.addView(actions,new LinearLayout.LayoutParams(-1,-2));
  }
 }
}
