/*
 * Shows a dialog where the user picks one contact or room to receive an already chosen sticker,
 * then passes the sticker and the chosen id to PersonalStickers.send. The constructor collects
 * candidates from the vault's personal contacts, skipping blocked ones, and from its rooms,
 * skipping channels the user does not own. It sorts them by the latest message time with each
 * peer, builds the views and calls fill once. After that, fill rebuilds the rows from people,
 * filtered by the search text, and marks the current selection. The dialog replaces any sheet open
 * on the activity, and on dismiss clears activity.activeSheet only if that field still points at
 * this dialog.
 */
package chat.oldy;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class StickerRecipient {
    final MainActivity activity;
    final Vault owner;
    final JSONObject sticker;
    final Dialog dialog;
    /**
     * Candidate entries, each with id, name and avatar; rooms also carry room=true and have their
     * id prefixed with "room:" so they cannot collide with contact ids.
     */
    final List<JSONObject> people = new ArrayList<>();
    final EditText query;
    final LinearLayout rows;
    final ScrollView scroll;
    final TextView subtitle;
    final TextView send;
    /**
     * Stays empty until a row is tapped, and the send handler refuses to act while it is empty.
     */
    String selected = "";
    String selectedName = "";
    /**
     * Set on the first accepted send tap and not reset in this class, so further taps on the same
     * dialog do nothing.
     */
    boolean sending;

    StickerRecipient(MainActivity host, JSONObject picked) throws Exception {
        activity = host;
        owner = host.vault;
        sticker = picked;
        JSONObject store = owner.copy();
        JSONObject contacts = owner.personalContacts();
        JSONObject allRooms = store.getJSONObject("rooms");
        // Latest message time per peer. Messages to peer "a" at times 5 and 9 leave 9, and a
        // message with no peer is counted under the empty key.
        Map<String, Long> recent = new HashMap<>();
        JSONArray history = store.getJSONArray("messages");
        for (int i = 0; i < history.length(); i++) {
            JSONObject item = history.getJSONObject(i);
            String peer = item.optString("peer");
            recent.put(peer, Math.max(recent.getOrDefault(peer, 0L), item.optLong("time")));
        }
        Iterator<String> contactIds = contacts.keys();
        while (contactIds.hasNext()) {
            String uuid = contactIds.next();
            // Blocked contacts are left out of the candidates entirely.
            if (owner.isBlocked(uuid)) continue;
            JSONObject contact = contacts.getJSONObject(uuid);
            people.add(new JSONObject()
                .put("id", uuid)
                .put("name", contact.optString("name", uuid))
                .put("avatar", contact.optString("avatar", "preset:0")));
        }
        Iterator<String> roomIds = allRooms.keys();
        while (roomIds.hasNext()) {
            String id = roomIds.next();
            JSONObject room = allRooms.getJSONObject(id);
            // Channels are offered only to their owner.
            if (room.optString("kind").equals("channel") && !room.optString("owner").equals(owner.nick()))
                continue;
            // Rooms match a recent time only when a message's peer equals the prefixed "room:" id;
            // otherwise they sort as time 0.
            people.add(new JSONObject()
                .put("id", "room:" + id)
                .put("name", room.optString("title"))
                .put("avatar", room.optString("avatar", "preset:0"))
                .put("room", true));
        }
        // Most recent chats appear first.
        people.sort((left, right) -> Long.compare(
            recent.getOrDefault(right.optString("id"), 0L),
            recent.getOrDefault(left.optString("id"), 0L)));
        dialog = new Dialog(host);
        // Only one sheet is tracked at a time, so the previous one is closed before this dialog
        // takes the slot.
        if (host.activeSheet != null) host.activeSheet.dismiss();
        host.activeSheet = dialog;
        LinearLayout root = host.col();
        root.setTag("sticker-recipient-picker");
        root.setPadding(host.dp(16), host.dp(10), host.dp(16), host.dp(14));
        root.setBackground(ParticipantPicker.background(host));
        TextView handle = host.label("━━", 15, host.MUTED);
        handle.setGravity(Gravity.CENTER);
        root.addView(handle, new LinearLayout.LayoutParams(-1, host.dp(18)));
        LinearLayout titleRow = host.row();
        UiIcon mark = new UiIcon(host, "sticker", 0xFFFFFFFF);
        mark.setPadding(host.dp(10), host.dp(10), host.dp(10), host.dp(10));
        mark.setBackground(MenuArt.badge(0xFF7955E9));
        titleRow.addView(mark, new LinearLayout.LayoutParams(host.dp(48), host.dp(48)));
        LinearLayout titles = host.col();
        titles.setPadding(host.dp(12), 0, host.dp(6), 0);
        TextView heading = host.label("Отправить стикер", 22, host.TEXT);
        heading.setTypeface(null, Typeface.BOLD);
        titles.addView(heading);
        subtitle = host.label("Выберите собеседника или чат", 12, host.MUTED);
        subtitle.setMaxLines(2);
        titles.addView(subtitle);
        titleRow.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(titleRow);
        host.space(root, 14);
        query = new EditText(host);
        query.setTag("sticker-recipient-search");
        query.setHint("Имя или @ник");
        query.setContentDescription("Поиск получателя стикера");
        ParticipantPicker.searchField(host, query);
        root.addView(query, new LinearLayout.LayoutParams(-1, host.dp(48)));
        host.space(root, 10);
        scroll = new ScrollView(host);
        scroll.setVerticalScrollBarEnabled(false);
        rows = host.col();
        rows.setPadding(host.dp(4), host.dp(4), host.dp(4), host.dp(4));
        scroll.addView(rows);
        // Zero height with weight 1 lets the list take whatever height remains between the search
        // field and the action row.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        host.space(root, 10);
        LinearLayout actions = host.row();
        TextView cancel = host.button("Отмена", false, dialog::dismiss);
        cancel.setTag("sticker-recipient-cancel");
        actions.addView(cancel, new LinearLayout.LayoutParams(host.dp(92), host.dp(52)));
        // The button starts with an empty action; the listener set a few lines below does the
        // actual work.
        send = host.button("Выбрать получателя", true, () -> {});
        send.setTag("sticker-recipient-send");
        send.setTextColor(0xFFFFFFFF);
        send.setTextSize(14);
        send.setMaxLines(2);
        send.setBackground(ReferenceVideoLobby.callSurface());
        // Disabled and dimmed until a row tap sets a recipient.
        send.setEnabled(false);
        send.setAlpha(0.5f);
        PressPulse.attach(send);
        send.setOnClickListener(v -> PressPulse.activate(send, () -> {
            // Also stops if the account was switched while the dialog was open, so the sticker is
            // never sent from a different vault than the one the list was built from.
            if (sending || selected.isEmpty() || activity.vault != owner) return;
            sending = true;
            send.setEnabled(false);
            PersonalStickers.send(activity, sticker, selected);
        }));
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(0, host.dp(52), 1);
        confirmParams.leftMargin = host.dp(8);
        actions.addView(send, confirmParams);
        root.addView(actions);
        // Every text change re-runs fill, which re-filters the whole list.
        query.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value,int start,int count,int after) {}
            @Override public void onTextChanged(CharSequence value,int start,int before,int count) {
                fill();
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        // The first fill runs before the content is attached, so the dialog opens with all
        // candidates listed.
        fill();
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.38f);
            // The keyboard stays hidden on open; when it does appear, the window resizes so the
            // list shrinks rather than being covered.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // The check keeps a newer sheet, opened after this one, from being cleared by this
        // dismissal.
        dialog.setOnDismissListener(done -> {
            if (activity.activeSheet == dialog) activity.activeSheet = null;
        });
        dialog.show();
        DeviceUi.dialog(host, dialog, true);
        if (FloatingUi.allowed(host)) {
            root.setAlpha(0f);
            root.setTranslationY(host.dp(16));
            root.animate().alpha(1f).translationY(0f)
                .setDuration(240).setInterpolator(new DecelerateInterpolator()).start();
        }
    }

    /**
     * The constructor builds and shows everything, so the instance is not kept.
     */
    static void show(MainActivity host, JSONObject selected) throws Exception {
        new StickerRecipient(host, selected);
    }

    void fill() {
        // Scroll position and focused row are captured before the rows are removed and restored at
        // the end, so a refilter or a selection does not jump the list.
        int scrollY = scroll.getScrollY();
        Object focused = DeviceUi.focusTag(rows);
        rows.removeAllViews();
        String needle = query.getText().toString().trim().toLowerCase(Locale.ROOT);
        // With the leading "@" dropped, a search for "@bob" matches the id "bob".
        if (needle.startsWith("@")) needle = needle.substring(1);
        int visible = 0;
        for (JSONObject item : people) {
            String uuid = item.optString("id");
            String title = item.optString("name");
            // Name and id are joined with a space before matching. An empty needle matches every
            // entry, and "ann b" matches the name "ann" with an id starting "b".
            if (!(title + " " + uuid).toLowerCase(Locale.ROOT).contains(needle)) continue;
            visible++;
            // Final copies for the click lambda below.
            final String peerId = uuid;
            final String peerName = title;
            boolean active = peerId.equals(selected);
            LinearLayout row = activity.row();
            row.setTag("sticker-recipient-" + peerId);
            row.setSelected(active);
            row.setMinimumHeight(activity.dp(72));
            row.setPadding(activity.dp(10), activity.dp(9), activity.dp(10), activity.dp(9));
            int rowColor = active
                ? ThemeBackdrop.mix(activity.CARD, activity.GREEN, 0.12f) : activity.CARD;
            row.setBackground(ReferenceDesign.surface(rowColor, active ? activity.GREEN
                : ThemePresets.frameEdge(ThemePresets.current(activity)), activity.dp(20), active));
            FrameLayout avatarStage = new FrameLayout(activity) {
                @Override protected void dispatchDraw(Canvas canvas) {
                    super.dispatchDraw(canvas);
                    ReferenceDesign.glow(canvas, new RectF(2, 2, getWidth() - 2, getHeight() - 2),
                        getWidth() / 2f, activity.GREEN, 0.55f);
                }
            };
            avatarStage.addView(new Art(activity, item.optString("avatar")),
                new FrameLayout.LayoutParams(-1, -1));
            row.addView(avatarStage, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
            LinearLayout text = activity.col();
            text.setPadding(activity.dp(12), 0, activity.dp(8), 0);
            TextView name = activity.label(title, 16, activity.TEXT); name.setTypeface(null, Typeface.BOLD);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(name);
            // Rooms show "Чат" instead of an @id, and their content description leaves the id out
            // too.
            TextView nick = activity.label(item.optBoolean("room") ? "Чат" : "@" + peerId, 12, activity.MUTED);
            nick.setSingleLine(true);
            nick.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(nick);
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            TextView choice = activity.label(active ? "✓" : "○", 24, 0xFFFFFFFF);
            choice.setGravity(Gravity.CENTER);
            choice.setBackground(MenuArt.badge(active ? 0xFF218AB6 : 0xFF6451AC));
            row.addView(choice, new LinearLayout.LayoutParams(activity.dp(34), activity.dp(34)));
            row.setContentDescription((active ? "Выбран: " : "Выбрать: ")
                + title + (item.optBoolean("room") ? "" : " @" + peerId));
            PressPulse.attach(row);
            // A tap stores the recipient, enables the send button, then redraws through fill so
            // the check mark moves; the current search filter stays applied.
            row.setOnClickListener(v -> PressPulse.activate(row, () -> {
                selected = peerId;
                selectedName = peerName;
                subtitle.setText("Получатель: " + peerName);
                send.setText("Отправить стикер");
                send.setEnabled(true);
                send.setAlpha(1f);
                fill();
            }));
            rows.addView(row, new LinearLayout.LayoutParams(-1, -2));
            activity.space(rows, 8);
        }
        // The message tells "no candidates at all" apart from "the filter matched nothing".
        if (visible == 0) {
            LinearLayout empty = activity.col();
            empty.setPadding(activity.dp(12), activity.dp(24), activity.dp(12), activity.dp(24));
            empty.setGravity(Gravity.CENTER);
            empty.addView(new UiIcon(activity, "contacts", activity.GREEN),
                new LinearLayout.LayoutParams(activity.dp(52), activity.dp(52)));
            TextView message = activity.label(people.isEmpty()
                ? "Здесь появятся ваши собеседники" : "Никого не нашли", 16, activity.TEXT);
            message.setGravity(Gravity.CENTER);
            empty.addView(message);
            rows.addView(empty);
        }
        // Posted so the scroll is restored after the new rows have been laid out.
        scroll.post(() -> scroll.scrollTo(0, scrollY));
        DeviceUi.restoreFocus(rows, focused);
    }
}
