/*
 * Plays the video whose address arrives in the "url" intent extra, beneath a tappable back label,
 * and accepts only https URIs that have a host and no user info. If playback fails, a dialog
 * offers to open the URI in another app via ACTION_VIEW or to go back, and both choices close the
 * activity. onPause and onDestroy check video for null because onCreate can finish before creating
 * it.
 */
package chat.oldy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

public class NewsVideoActivity extends Activity {
    VideoView video;
    @Override protected void onCreate(Bundle s){
        super.onCreate(s);
        String raw = getIntent().getStringExtra("url");
        // A missing extra becomes an empty string, which has no scheme and so is rejected by the
        // check below.
        final Uri u = Uri.parse(raw == null ? "" : raw);
        if (!"https".equals(u.getScheme()) || u.getHost()==null || u.getUserInfo()!=null){ finish(); return; }
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xff101722);
        TextView back=new TextView(this); back.setText("‹  Назад к новости"); back.setTextColor(Color.WHITE); back.setTextSize(18); back.setPadding(24,36,24,24); back.setOnClickListener(v->finish()); root.addView(back);
        // A height of 0 with weight 1 gives the video all the space left below the back label.
        video=new VideoView(this); root.addView(video,new LinearLayout.LayoutParams(-1,0,1)); setContentView(root);
        MediaController c=new MediaController(this); c.setAnchorView(video); video.setMediaController(c);
        // Returning true marks the error as handled; if startActivity throws, for example because
        // no app can open the URI, the activity still finishes.
        video.setOnErrorListener((mp,w,e)->{ new AlertDialog.Builder(this).setMessage("Видео не удалось воспроизвести. Открыть оригинал?").setPositiveButton("Открыть",(d,w2)->{try{startActivity(new Intent(Intent.ACTION_VIEW,u));}catch(Exception ignored){} finish();}).setNegativeButton("Назад",(d,w2)->finish()).show(); return true; });
        video.setVideoURI(u); video.start();
    }
    @Override protected void onPause(){ if(video!=null) video.pause(); super.onPause(); }
    @Override protected void onDestroy(){ if(video!=null) video.stopPlayback(); super.onDestroy(); }
}
