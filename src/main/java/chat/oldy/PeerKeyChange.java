/*
 * Handles a contact whose published keys no longer match the pinned ones. Changed carries a copy
 * of the new profile and the previous value. banner() adds a tagged button once and shows it while
 * the vault has a pending change; it opens show(). show() displays the new fingerprint; accepting
 * re-fetches the profile, checks the fingerprint is unchanged, accepts the keys and reopens the
 * chat.
 */
package chat.oldy;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class PeerKeyChange {
    static final class Changed extends Exception {
        final JSONObject peer;
        final String previous;

        Changed(JSONObject peer, String previous) throws Exception {
            super("Ключ @" + peer.getString("nick") + " изменился. Подтверди "
                    + "восстановление аккаунта у собеседника.");
            // Copied through its JSON text so later changes to the caller's object do not reach
            // this exception.
            this.peer = new JSONObject(peer.toString());
            this.previous = previous;
        }
    }

    static void banner(MainActivity activity, String nick) {
        // Nothing is shown without a root layout or for community chats.
        if (activity.root == null || Conversation.community(nick)) return;
        // Found by tag so repeated calls reuse one banner instead of adding another.
        TextView banner = activity.root.findViewWithTag("peer-key-banner");
        if (banner == null) {
            banner = activity.button("Изменился ключ собеседника · подтвердить",
                    false, () -> {
                try {
                    Changed changed = activity.vault.pendingPeerKey(nick);
                    if (changed != null) {
                        show(activity, activity.vault, changed);
                    }
                } catch (Exception error) {
                    activity.error(Api.message(error));
                }
            });
            banner.setTag("peer-key-banner");
            banner.setTextSize(13);
            // Inserted at index 2, or at the end when root has fewer than two children; -1 and -2
            // are match-parent width and wrap-content height.
            activity.root.addView(banner, Math.min(
                    2, activity.root.getChildCount()),
                    new LinearLayout.LayoutParams(-1, -2));
        }
        try {
            // Visible only while the vault holds a pending change for this nick; a lookup error
            // hides it.
            banner.setVisibility(activity.vault.pendingPeerKey(nick) == null
                    ? View.GONE : View.VISIBLE);
        } catch (Exception error) {
            banner.setVisibility(View.GONE);
        }
    }

    static void show(MainActivity activity, Vault vault, Changed changed) {
        // Skipped if the activity is going away, the vault changed since detection, or a sheet
        // already holds this dialog, found by its tag.
        if (activity.isFinishing() || activity.isDestroyed()
                || activity.vault != vault
                || (activity.activeSheet != null && activity.activeSheet.getWindow()
                .getDecorView().findViewWithTag("peer-key-change") != null)) {
            return;
        }
        try {
            String nick = changed.peer.getString("nick");
            String fingerprint = Crypto.fingerprint(changed.peer);
            LinearLayout body = activity.col();
            body.setTag("peer-key-change");
            activity.paragraph(body, "У @" + nick + " изменились ключи переписки. "
                    + "Такое бывает после восстановления аккаунта. До подтверждения "
                    + "новые сообщения этого контакта не принимаются и не отправляются.");
            activity.space(body, 12);
            activity.paragraph(body, "Свяжись с собеседником другим способом и "
                    + "подтверди, что он восстановил аккаунт. Новый отпечаток:");
            TextView print = activity.label(fingerprint, 12, activity.MUTED);
            print.setTextIsSelectable(true);
            body.addView(print);
            activity.space(body, 14);
            body.addView(activity.button("Собеседник подтвердил — принять ключ",
                    true, () -> activity.task(() -> {
                JSONObject fresh = activity.api.call("/user/" + nick, null,
                        vault.token());
                // The fingerprint shown to the user must still match a fresh fetch, so only what
                // the user compared is accepted.
                if (!Crypto.fingerprint(fresh).equals(fingerprint)) {
                    throw new Exception("Ключ снова изменился. Открой чат заново.");
                }
                // Checked after the network call because the active vault may have switched
                // meanwhile.
                if (activity.vault != vault) return;
                vault.acceptPeerKeys(fresh, changed.previous);
                ChatService service = ChatService.instance;
                // Only a running service bound to the same vault is asked to sync.
                if (service != null && service.vault == vault) {
                    service.requestSync();
                    ChatService.queued(vault);
                }
                // UI work goes back to the main thread, and the vault is checked again there.
                activity.runOnUiThread(() -> {
                    if (activity.vault != vault) return;
                    if (activity.activeSheet != null) activity.activeSheet.dismiss();
                    activity.openChat(nick);
                });
            })));
            body.addView(activity.button("Пока не принимать", false, () -> {
                if (activity.activeSheet != null) activity.activeSheet.dismiss();
            }));
            activity.sheet("Ключ собеседника изменился", body);
        } catch (Exception error) {
            activity.error(Api.message(error));
        }
    }
}
