package chat.oldy;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The Decline action of the incoming-call notification (IncomingCallNotice): action
 * "oldi.decline.<id>" with the id under "sid" for an audio call or "cid" for a video call.
 */
public class CallActionReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        boolean video = intent.hasExtra("cid");
        String id = intent.getStringExtra(video ? "cid" : "sid");
        if (id == null || !("oldi.decline." + id).equals(intent.getAction())) return;
        // The process may have been started just for this tap, so the ring is rebuilt first.
        PendingIncoming.restore(context, id, video);
        ConferenceCall.Session conference = ConferenceCall.current;
        LiveCall.Session voice = LiveCall.current;
        IncomingVideoUi.Ring ring = video
                ? conference != null && conference.id.equals(id) ? new IncomingVideoUi.Ring(conference, null) : null
                : voice != null && voice.sid.equals(id) ? new IncomingVideoUi.Ring(null, voice) : null;
        // Ring.decline acts only on a still current, unanswered incoming call; ending it also
        // removes the notification. With no call of that kind left, a stale notification goes.
        if (ring != null) ring.decline();
        else if (video ? conference == null : voice == null)
            context.getSystemService(NotificationManager.class).cancel(video ? 420 : 410);
    }
}
