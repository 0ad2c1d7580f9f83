/*
 * Collects the people a video call can include and opens the call lobby. Candidates are the
 * vault's personal contacts minus blocked ones, in the same order. show prepares the base screen,
 * then passes the vault, the candidates and vault.copy() to ReferenceVideoLobby, reporting any
 * exception through activity.error. person builds one tappable contact cell for the picker.
 */
package chat.oldy;

import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.LinkedHashMap;

import org.json.JSONObject;

final class VideoCalls {
    static final int MAX_PEERS = 4;

    static LinkedHashMap<String, JSONObject> candidates(Vault vault) throws Exception {
        var source = vault.personalContacts();
        var result = new LinkedHashMap<String, JSONObject>();
        for (var i = source.keys(); i.hasNext(); ) {
            var icq = i.next();
            if (!vault.isBlocked(icq)) result.put(icq, source.getJSONObject(icq));
        }
        return result;
    }

    static LinearLayout person(MainActivity activity, String icq, JSONObject contact, int avatarDp,
                               Runnable action, boolean selected) {
        var row = activity.col();
        row.setGravity(Gravity.CENTER);
        var avatar = new Art(activity, contact.optString("avatar", "preset:0"));
        // The avatar is not focusable, so focus stays on the row, which carries the click handler
        // and the description.
        avatar.setFocusable(false);
        row.addView(avatar, new LinearLayout.LayoutParams(activity.dp(avatarDp), activity.dp(avatarDp)));
        var name = activity.label(contact.optString("name", icq), 12, activity.TEXT);
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setGravity(Gravity.CENTER);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the name spans the cell width and
        // ellipsizes instead of widening it.
        row.addView(name, new LinearLayout.LayoutParams(-1, -2));
        var address = activity.label("@" + icq, 10, activity.MUTED);
        address.setMaxLines(1);
        address.setGravity(Gravity.CENTER);
        row.addView(address);
        // selected changes only the spoken text here: "Убрать" (remove) when selected, "Добавить"
        // (add) otherwise.
        row.setContentDescription((selected ? "Убрать " : "Добавить ") + contact.optString("name", icq)
                + " @" + icq);
        row.setOnClickListener(view -> action.run());
        return row;
    }

    static void show(MainActivity activity) {
        activity.base("video-calls");
        try { ReferenceVideoLobby.show(activity, activity.vault, candidates(activity.vault), activity.vault.copy()); }
        catch (Exception error) { activity.error(Api.message(error)); }
    }
}
