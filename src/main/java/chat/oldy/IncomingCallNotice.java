/*
 * Shows the ringing notification for an incoming voice or video call. post creates both channels,
 * returns false when notifications or the chosen channel are off, otherwise posts what build makes
 * under one fixed id per call kind, and records the outcome with CallDeliverySettings in every
 * case. build wires three PendingIntents: tapping or the full-screen intent opens the call screen,
 * accept opens it with an "accept" extra, decline goes to CallActionReceiver.
 */
package chat.oldy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

// Incoming call notification: CallStyle where available and allowed,
// otherwise plain accept/decline actions.
final class IncomingCallNotice {
    /**
     * Separate channel ids let voice and video calls have their own sound and importance settings.
     */
    static String channel(boolean video) {
        return video ? "video_calls" : "incoming_calls";
    }

    /**
     * Runs on each post; recreating an existing channel is allowed by the platform and keeps the
     * importance and sound the user chose.
     */
    static void channels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (boolean video : new boolean[]{false, true}) {
            NotificationChannel channel = new NotificationChannel(channel(video), I18n.t(
                video ? "Видеозвонки" : "Входящие звонки"),
                NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(Settings.System.DEFAULT_RINGTONE_URI,
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build());
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);
        }
    }

    static Notification build(Context context, boolean video, String session, String caller) {
        // The base is the notification id used in post and the first of three request codes (base,
        // +1, +2), so the open, accept and decline intents never overwrite one another under
        // FLAG_UPDATE_CURRENT.
        int base = video ? 420 : 410;
        String sessionKey = video ? "cid" : "sid";
        // Putting the session in the action makes intents for different sessions distinct, since
        // extras do not count when intents are matched.
        Intent screen = new Intent(context,
            video ? VideoCallActivity.class : CallActivity.class)
            .putExtra(sessionKey, session)
            .setAction("oldi.incoming." + session)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openPending = PendingIntent.getActivity(context, base, screen,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent acceptPending = PendingIntent.getActivity(context, base + 1,
            new Intent(screen).putExtra("accept", true),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent declinePending = PendingIntent.getBroadcast(context, base + 2,
            new Intent(context, CallActionReceiver.class)
                .putExtra(sessionKey, session)
                .setAction("oldi.decline." + session),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager manager =
            context.getSystemService(NotificationManager.class);
        // Below API 34 full-screen intents are always allowed; from 34 the user can withdraw them.
        boolean fullScreen = Build.VERSION.SDK_INT < 34 ||
            manager.canUseFullScreenIntent();
        Notification.Builder builder = new Notification.Builder(context,
            channel(video))
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle((video ? I18n.t("Видеозвонок от @") :
                I18n.t("Звонок от @")) + caller)
            .setContentText(I18n.t("Нажмите «Принять», чтобы ответить"))
            .setCategory(Notification.CATEGORY_CALL)
            .setContentIntent(openPending)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setTimeoutAfter(video ? 55_000 : 45_000)
            .setVisibility(Notification.VISIBILITY_PRIVATE);
        // CallStyle is used only on API 31+ and when full-screen display is permitted; otherwise
        // plain accept and decline buttons are added.
        if (Build.VERSION.SDK_INT >= 31 && fullScreen) {
            Person caller_person = new Person.Builder()
                .setName("@" + caller)
                .setImportant(true)
                .build();
            Notification.CallStyle style = Notification.CallStyle.forIncomingCall(
                caller_person, declinePending, acceptPending)
                .setIsVideo(video);
            builder.setStyle(style);
        } else {
            builder.addAction(new Notification.Action.Builder(null, I18n.t("Принять"),
                acceptPending).build())
                .addAction(new Notification.Action.Builder(null, I18n.t("Отклонить"),
                declinePending).build());
        }
        if (fullScreen) builder.setFullScreenIntent(openPending, true);
        Notification notification = builder.build();
        // Insistent makes the sound repeat until the notification is answered, dismissed or times
        // out after 45 or 55 seconds.
        notification.flags |= Notification.FLAG_INSISTENT;
        return notification;
    }

    static boolean post(Context context, boolean video, String session, String caller) {
        // Reports whether the notification was actually shown; disabled
        // notifications or channels count as not shown.
        boolean displayed = false;
        try {
            channels(context);
            NotificationManager manager =
                context.getSystemService(NotificationManager.class);
            NotificationChannel channel = manager.getNotificationChannel(channel(video));
            if (!manager.areNotificationsEnabled() ||
                channel == null ||
                channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
            // One id per call kind, so a new incoming call of the same kind replaces the previous
            // notification.
            manager.notify(video ? 420 : 410, build(context, video, session, caller));
            displayed = true;
            return true;
        } catch (RuntimeException error) {
            Log.w("OldiCall", "Не удалось показать входящий вызов: " +
                error.getClass().getSimpleName());
            return false;
        } finally {
            // Records false for the early return and for exceptions, because displayed becomes
            // true only after notify returns.
            CallDeliverySettings.record(context, video, displayed);
            IncomingVideoUi.refresh();
        }
    }
}
