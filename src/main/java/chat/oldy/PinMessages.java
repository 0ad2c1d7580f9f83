/*
 * Pins and unpins a chat message, either for this device only or for everyone in the conversation,
 * and draws the pinned-message bar. The action button leads to choose, which uses the current pin
 * state and shared to either confirm, ask for the scope, or apply at once. apply does the work
 * inside a.task and re-renders the chat. render reads the vault's pin for the open chat and
 * rebuilds pinBar only when its content changes; its close button also leads to choose.
 */
package chat.oldy;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

final class PinMessages {
  /**
   * Pins can be shared in any non-community conversation. In a community, only the room owner,
   * matched by nick, may share them, and a room missing from the vault gives false.
   */
  static boolean shared(Vault v, String peer) throws Exception {
    if (!Conversation.community(peer)) return true;
    JSONObject room = v.room(Conversation.room(peer));
    return room != null && v.nick().equals(room.optString("owner"));
  }

  static void action(MainActivity a, LinearLayout box, Dialog dialog, JSONObject m) throws Exception {
    boolean pinned = m.optString("id").equals(a.vault.pinned(m.optString("peer")));
    TextView action = a.button(pinned ? "⌁  Открепить сообщение" : "⌁  Закрепить сообщение", false,
        () -> { dialog.dismiss(); choose(a, m); });
    action.setTag("pin-message-action");
    action.setContentDescription(pinned ? "Открепить сообщение" : "Закрепить сообщение");
    box.addView(action);
    a.space(box, 10);
  }

  static void choose(MainActivity a, JSONObject m) {
    try {
      Vault v = a.vault;
      String peer = m.optString("peer"), mid = m.optString("id");
      // The menu can outlive its context, so the action is refused once another screen or chat is
      // open or the message is gone.
      if (!a.screen.equals("chat") || !a.chat.equals(peer) || v.message(mid) == null)
        throw new Exception("Сообщение уже недоступно");
      boolean personal = v.personalPin(peer), pinned = mid.equals(v.pinned(peer));
      // When sharing is allowed, the user picks the scope, with item 0 meaning everyone. Otherwise
      // the pin is applied at once for this device only.
      boolean shared = shared(v, peer);
      if (pinned) {
        // An unpin reaches everyone only when the pin is not personal and sharing is allowed. The
        // message text and the forAll flag use the same test.
        a.dialog().setTitle("Открепить сообщение?")
            .setMessage(personal || !shared
                ? "Закрепление исчезнет только у вас."
                : "Закрепление исчезнет у всех участников этой переписки.")
            .setNegativeButton("Отмена", null).setPositiveButton("Открепить",
                (d, which) -> apply(a, v, peer, mid, true, !personal && shared)).show();
      } else if (shared) a.dialog().setTitle("Закрепить сообщение")
          .setItems(new String[]{"Для всех участников", "Только у меня"},
              (d, which) -> apply(a, v, peer, mid, false, which == 0))
          .setNegativeButton("Отмена", null).show();
      else apply(a, v, peer, mid, false, false);
    } catch (Exception e) { a.error(Api.message(e)); }
  }

  /**
   * forAll queues a pin or unpin control message. Without it, the local pin is set, or cleared by
   * passing an empty id to pinHere.
   */
  static void apply(MainActivity a, Vault v, String peer, String mid, boolean unpin, boolean forAll) {
    a.task(() -> {
      // Checked inside the task because the account may be erased between the dialog and this
      // call.
      if (v.erased) throw new Exception("Аккаунт удалён");
      // A pin for everyone travels as a control message; a local one stays on this device.
      if (forAll) v.queueLocal(peer, new JSONObject()
          .put("kind", "control").put("op", unpin ? "unpin" : "pin").put("mid", mid), null);
      else v.pinHere(peer, unpin ? "" : mid);
      // Only shared pins queue an outgoing message, so only then is ChatService.queued called.
      if (forAll) ChatService.queued(v);
      ChatService.changed(a);
      a.runOnUiThread(() -> {
        // The UI refresh is skipped once the user has left this chat or switched accounts.
        if (a.vault != v || !a.chat.equals(peer)) return;
        a.renderMessages();
        Toast.makeText(a, unpin ? "Сообщение откреплено"
            : (forAll ? "Сообщение закреплено" : "Сообщение закреплено у вас"),
            Toast.LENGTH_SHORT).show();
      });
    });
  }

  static void render(MainActivity a) throws Exception {
    // There is nothing to draw into when pinBar is null.
    if (a.pinBar == null) return;
    String id = a.vault.pinned(a.chat);
    // An empty id means no pin. A pin whose message is not stored yet still shows the bar, with a
    // loading text.
    JSONObject pin = id.isEmpty() ? null : a.vault.message(id);
    boolean personal = a.vault.personalPin(a.chat);
    String text = pin == null ? "Сообщение загружается…" : Payload.preview(pin);
    // Rebuild the bar only when its content changes.
    String key = id + "|" + personal + "|" + text;
    if (key.equals(a.pinBar.getTag())) return;
    a.pinBar.setTag(key);
    a.pinBar.removeAllViews();
    if (id.isEmpty()) return;
    LinearLayout bar = a.row(); bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setTag("pinned-message-bar");
    bar.setBackground(a.shape(a.CARD, 14));
    TextView label = a.label((personal ? "⌁ Закреплено у вас\n" : "⌁ Закреплённое сообщение\n") + text, 12,
        a.light ? 0xFF366AAF : 0xFFA0CEFF);
    label.setTag("pinned-message-preview");
    label.setMaxLines(2); label.setEllipsize(TextUtils.TruncateAt.END); a.pad(label, 10);
    label.setContentDescription("Перейти к закреплённому сообщению: " + text);
    // Tapping the preview jumps to the pinned message by id, even while its text is still loading.
    label.setOnClickListener(x -> a.jump(id));
    bar.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // The close button passes the message object to choose, so it appears only once the message is
    // stored.
    if (pin != null) {
      TextView close = a.label("×", 24, a.MUTED);
      close.setTag("unpin-message-action");
      close.setGravity(Gravity.CENTER);
      close.setContentDescription("Открепить сообщение");
      close.setOnClickListener(x -> choose(a, pin));
      bar.addView(close, new LinearLayout.LayoutParams(a.dp(44), a.dp(48)));
    }
    a.pinBar.addView(bar, new LinearLayout.LayoutParams(-1, -2)); a.space(a.pinBar, 6);
  }
}
