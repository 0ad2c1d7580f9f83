/*
 * Checks how Notices turns an incoming message into a system notification under Robolectric,
 * reading the results back from the shadow NotificationManager. receive builds the message and
 * contact objects that Notices.show takes, and posted picks one notification out by its "@nick"
 * title. Every test shares one guest Vault and the application context, so a mute or quiet setting
 * written by one call is seen by the next show in the same test.
 */
package chat.oldy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Message notifications as PushDelivery posts them: per-chat mute, quiet mode, hidden text. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NoticesTest {
    final Context context = RuntimeEnvironment.getApplication();
    final Vault vault = Vault.guest(context);

    /**
     * peer and from get the same nick, and the contact object carries that nick too, which is what
     * posted later matches in the title. An empty expireEvent is an ordinary message, while
     * carol's "read" makes it a disappearing one.
     */
    void receive(String id, String from, String text, String expireEvent) throws Exception {
        Notices.show(context, vault, new JSONObject().put("id", id).put("peer", from).put("from", from)
                .put("kind", "text").put("text", text).put("expire_event", expireEvent)
                .put("time", System.currentTimeMillis()), new JSONObject().put("nick", from));
    }

    /**
     * Walks every posted notification and returns the first whose title is "@" plus the nick. It
     * returns null when none matches, which is how a silenced chat shows up.
     */
    Notification posted(String from) {
        for (Notification n : shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications())
            if (("@" + from).equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        return null;
    }

    @Test public void mutedChatStaysSilentWhileOthersNotify() throws Exception {
        Notices.prefs(context).edit().putBoolean("preview", true).apply();
        // A mute time of -1 has no end; muteEndsAtItsTime shows it still holds at Long.MAX_VALUE.
        Notices.mute(context, vault, "alice", -1);
        receive("1", "alice", "привет", "");
        receive("2", "bob", "привет", "");
        receive("3", "carol", "секрет", "read");
        // Three messages arrive but only two notifications are posted, because alice's chat is
        // muted.
        assertEquals(2, shadowOf(context.getSystemService(NotificationManager.class)).size());
        assertEquals(null, posted("alice"));
        assertEquals("привет", posted("bob").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A disappearing message never shows its text.
        assertEquals(I18n.t("Исчезающее сообщение — откройте чат"),
                posted("carol").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(Notices.account(context, vault).getLong("last_posted_at", 0) > 0);
    }

    @Test public void quietModePostsWithoutAlerting() throws Exception {
        // Quiet mode lasts 25 minutes from now, and quiet(..., 0) ends it again before bob's
        // message arrives.
        Notices.quiet(context, vault, System.currentTimeMillis() + 25 * 60_000L);
        receive("1", "alice", "привет", "");
        Notices.quiet(context, vault, 0);
        receive("2", "bob", "привет", "");
        // GROUP_ALERT_SUMMARY lets only a group summary make sound, so alice's notice is posted
        // but does not alert. Bob's, sent after quiet mode ended, alerts normally.
        assertEquals(Notification.GROUP_ALERT_SUMMARY, posted("alice").getGroupAlertBehavior());
        assertEquals(Notification.GROUP_ALERT_ALL, posted("bob").getGroupAlertBehavior());
    }

    @Test public void muteEndsAtItsTime() {
        Notices.mute(context, vault, "alice", 10_000);
        // The end time is exclusive: at 9_999 the mute still holds, and at exactly 10_000 it is
        // over.
        assertTrue(Notices.muted(context, vault, "alice", 9_999));
        assertFalse(Notices.muted(context, vault, "alice", 10_000));
        Notices.mute(context, vault, "alice", -1);
        assertTrue(Notices.muted(context, vault, "alice", Long.MAX_VALUE));
        // Muting until 0 clears the entry, so muteUntil reads back 0 rather than an old end time.
        Notices.mute(context, vault, "alice", 0);
        assertEquals(0, Notices.muteUntil(context, vault, "alice"));
    }
}
