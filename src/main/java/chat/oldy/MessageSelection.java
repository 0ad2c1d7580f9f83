/*
 * Tracks which chat messages are selected in each activity and shows a bar of actions for them.
 * Selections are keyed by message id in insertion order, and the map is weak-keyed by activity.
 * bind puts long-press handlers on message rows. show toggles one message, dims its row, hides the
 * root's first child and rebuilds the bar in its place. clear restores the row alpha, the hidden
 * view and the activity's state, and then drops that activity's entry.
 */
package chat.oldy;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONObject;

final class MessageSelection {
    static final WeakHashMap<MainActivity, LinkedHashMap<String, JSONObject>> selections = new WeakHashMap<>();

    /**
     * Creates the empty map lazily, so after clear removes the entry the next call starts from a
     * new, empty selection.
     */
    static LinkedHashMap<String, JSONObject> selected(MainActivity a) {
        return selections.computeIfAbsent(a, k -> new LinkedHashMap<>());
    }

    static void bind(MainActivity a, View row, JSONObject target) {
        // Only the view tagged with this message id gets the selected alpha of .72. Descendants
        // with other tags still get the long-press handler.
        if (target.optString("id").equals(row.getTag())) {
            row.setAlpha(selected(a).containsKey(target.optString("id")) ? .72f : 1f);
        }
        row.setOnLongClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            // With nothing selected, a long press opens the single-message menu; once something is
            // selected, it toggles this message instead.
            if (selected(a).isEmpty()) a.messageMenu(target);
            else show(a, target);
            return true;
        });
        if (row instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) row;
            // Recurses so that a long press on any descendant acts like one on the row itself.
            for (int i = 0; i < g.getChildCount(); i++) bind(a, g.getChildAt(i), target);
        }
    }

    static void clear(MainActivity a) {
        // Alpha must be reset before selections.remove below; after that, selected(a) would return
        // a fresh empty map with no ids.
        for (String id : selected(a).keySet()) {
            if (a.content != null) {
                View v = a.content.findViewWithTag(id);
                if (v != null) v.setAlpha(1f);
            }
        }
        selections.remove(a);
        a.selectedMessage = null;
        if (a.selectionBar != null && a.selectionBar.getParent() instanceof ViewGroup) {
            ((ViewGroup) a.selectionBar.getParent()).removeView(a.selectionBar);
        }
        if (a.selectionHeader != null) a.selectionHeader.setVisibility(View.VISIBLE);
        a.selectionBar = null;
        a.selectionHeader = null;
    }

    static void show(MainActivity a, JSONObject target) {
        // Selection only works on the chat screen; elsewhere nothing changes.
        if (!a.screen.equals("chat")) return;
        LinkedHashMap<String, JSONObject> selection = selected(a);
        String id = target.optString("id");
        if (selection.containsKey(id)) selection.remove(id);
        else {
            // The cap is 30 entries. The 31st add shows a toast and returns before the bar is
            // rebuilt.
            if (selection.size() >= 30) {
                Toast.makeText(a, "Можно выделить до 30 сообщений", Toast.LENGTH_SHORT).show();
                return;
            }
            selection.put(id, target);
        }
        if (a.content != null) {
            View row = a.content.findViewWithTag(id);
            if (row != null) row.setAlpha(selection.containsKey(id) ? .72f : 1f);
        }
        // Removing the last selected message tears everything down rather than showing a bar with
        // a count of 0.
        if (selection.isEmpty()) {
            clear(a);
            return;
        }
        // The first inserted entry, not the earliest by time, since LinkedHashMap keeps insertion
        // order.
        a.selectedMessage = selection.values().iterator().next();
        // The header is captured only while it is still child 0. On later toggles the bar sits at
        // index 0, so the field must not be reread.
        if (a.selectionHeader == null) a.selectionHeader = a.root.getChildAt(0);
        if (a.selectionHeader != null) a.selectionHeader.setVisibility(View.GONE);
        // The bar is rebuilt on every toggle so the count and the single-message buttons match the
        // current selection.
        if (a.selectionBar != null && a.selectionBar.getParent() instanceof ViewGroup) {
            ((ViewGroup) a.selectionBar.getParent()).removeView(a.selectionBar);
        }
        LinearLayout bar = a.row();
        a.selectionBar = bar;
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackground(a.glass(24));
        a.pad(bar, 4);
        bar.addView(key(a, "close", "Отмена", () -> clear(a)), new LinearLayout.LayoutParams(a.dp(42), a.dp(48)));
        TextView count = a.label("Выбрано " + selection.size(), 14, a.TEXT);
        count.setTypeface(null, Typeface.BOLD);
        count.setSingleLine(true);
        count.setEllipsize(TextUtils.TruncateAt.END);
        bar.addView(count, new LinearLayout.LayoutParams(0, -2, 1));
        List<JSONObject> messages = new ArrayList<>(selection.values());
        // Sorted by "time" ascending, so first is the earliest message and copied text follows
        // chat order. With two selected, the reply, more and delete keys are left out.
        messages.sort(Comparator.comparingLong(m -> m.optLong("time")));
        JSONObject first = messages.get(0);
        if (messages.size() == 1) bar.addView(key(a, "reply", "Ответить", () -> {
            clear(a);
            // clear runs first, and the reply is set only when a compose field exists.
            if (a.compose != null) {
                a.replyTo = first;
                a.renderReply();
                a.compose.requestFocus();
            }
        }), new LinearLayout.LayoutParams(a.dp(42), a.dp(48)));
        bar.addView(key(a, "copy", "Копировать", () -> {
            StringBuilder text = new StringBuilder();
            for (JSONObject m : messages) {
                // Messages are separated by a blank line; three messages give two "\n\n"
                // separators.
                if (text.length() > 0) text.append("\n\n");
                text.append(Payload.preview(m));
            }
            clear(a);
            a.getSystemService(ClipboardManager.class)
                    .setPrimaryClip(ClipData.newPlainText("Oldi", text.toString()));
        }), new LinearLayout.LayoutParams(a.dp(42), a.dp(48)));
        bar.addView(key(a, "sparkles", "AI для фрагмента", () -> {
            clear(a);
            SelectedAssistant.show(a, messages);
        }), new LinearLayout.LayoutParams(a.dp(42), a.dp(48)));
        if (messages.size() == 1) bar.addView(key(a, "more", "Действия", () -> {
            clear(a);
            a.messageMenu(first);
        }), new LinearLayout.LayoutParams(a.dp(42), a.dp(48)));
        if (messages.size() == 1) {
            try {
                // Delete is offered for one's own message, for a moderator, or outside community
                // chats. Any exception in these checks just leaves the key out.
                if (first.optBoolean("out") || a.vault.moderator() || !Conversation.community(a.chat)) {
                    bar.addView(key(a, "delete", "Удалить", () -> {
                        clear(a);
                        a.deletePost(first);
                    }), new LinearLayout.LayoutParams(a.dp(42), a.dp(48)));
                }
            } catch (Exception ignored) {
            }
        }
        // Full width and 68dp high, inserted at index 0 where the now hidden header was.
        a.root.addView(bar, 0, new LinearLayout.LayoutParams(-1, a.dp(68)));
    }

    /**
     * Builds an icon button that runs action on click and shows the translated name in a toast on
     * long press. The same name is used as its content description.
     */
    static View key(MainActivity a, String icon, String name, Runnable action) {
        UiIcon view = new UiIcon(a, icon, a.TEXT);
        view.setContentDescription(I18n.t(name));
        view.setOnClickListener(v -> action.run());
        view.setOnLongClickListener(v -> {
            Toast.makeText(a, I18n.t(name), Toast.LENGTH_SHORT).show();
            return true;
        });
        return view;
    }
}
