/*
 * Builds a bottom sheet that sends a flattened message fragment and a question to the assistant,
 * then offers actions on the answer. show calls fragment to join the messages, lays out the quote,
 * question field, ask button, answer and a hidden action row, and hands the request to a.task,
 * with view updates going back through runOnUiThread. The action row appears only after an answer
 * arrives.
 */
package chat.oldy;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

/**
 * "AI для фрагмента": the selected messages, earliest first, go as plain text with a question to
 * the chat server's assistant (/assistant), and its answer can be copied or put into the composer.
 * Only what the user selected leaves the phone, and only when the question is sent.
 */
final class SelectedAssistant {
    /** The fragment is cut at this many characters. */
    static final int LIMIT = 6000;

    /**
     * An empty messages list yields an empty fragment, so no sheet opens.
     */
    static void show(MainActivity a, List<JSONObject> messages) {
        String fragment = fragment(messages);
        if (fragment.isEmpty()) return;
        // The vault is captured when the sheet opens, so each request uses that vault's token.
        Vault owner = a.vault;
        LinearLayout box = a.col();
        TextView quote = a.label(fragment, 13, a.MUTED);
        quote.setMaxLines(6);
        quote.setEllipsize(TextUtils.TruncateAt.END);
        box.addView(quote);
        a.space(box, 10);
        EditText question = a.field(box, "Вопрос к фрагменту, например: кратко перескажи", false);
        question.setTag("assistant-question");
        a.space(box, 8);
        TextView answer = a.label("", 15, a.TEXT);
        answer.setTag("assistant-answer");
        answer.setTextIsSelectable(true);
        LinearLayout actions = a.row();
        actions.setVisibility(View.GONE);
        TextView ask = a.button("Спросить", true, () -> {});
        ask.setTag("assistant-ask");
        ask.setOnClickListener(v -> {
            // The question is read at click time; a blank one falls back to the translated "Кратко
            // перескажи".
            String asked = question.getText().toString().trim();
            // Disabled until the finally block re-enables it, so only one request runs per sheet
            // at a time.
            ask.setEnabled(false);
            answer.setText(I18n.t("Думаю…"));
            // Hidden while waiting, so the previous answer cannot be copied or inserted
            // mid-request.
            actions.setVisibility(View.GONE);
            a.task(() -> {
                try {
                    JSONObject result = a.api.call("/assistant", new JSONObject().put("text", fragment)
                            .put("question", asked.isEmpty() ? I18n.t("Кратко перескажи") : asked)
                            .put("language", I18n.language()), owner.token());
                    a.runOnUiThread(() -> {
                        answer.setText(result.optString("answer"));
                        actions.setVisibility(View.VISIBLE);
                    });
                } catch (Exception e) {
                    // On failure the "Думаю…" text is cleared, and the exception still goes on to
                    // a.task.
                    a.runOnUiThread(() -> answer.setText(""));
                    throw e;
                } finally {
                    a.runOnUiThread(() -> ask.setEnabled(true));
                }
            });
        });
        box.addView(ask, new LinearLayout.LayoutParams(-1, -2));
        a.space(box, 10);
        box.addView(answer, new LinearLayout.LayoutParams(-1, -2));
        a.space(box, 8);
        actions.addView(a.button("Копировать", false, () -> a.getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("Oldi", answer.getText()))), new LinearLayout.LayoutParams(0, -2, 1));
        // The chat open at sheet time is remembered; insert does nothing if the user has since
        // switched chats or the composer is gone.
        String chat = a.chat;
        TextView insert = a.button("В сообщение", false, () -> {
            if (a.compose == null || !a.chat.equals(chat)) return;
            a.compose.setText(answer.getText());
            a.compose.setSelection(a.compose.getText().length());
            if (a.activeSheet != null) a.activeSheet.dismiss();
        });
        insert.setTag("assistant-insert");
        // Without a composer when the sheet opens, only the copy action shows.
        if (a.compose == null) insert.setVisibility(View.GONE);
        actions.addView(insert, new LinearLayout.LayoutParams(0, -2, 1));
        box.addView(actions, new LinearLayout.LayoutParams(-1, -2));
        a.sheet("AI для фрагмента", box);
    }

    /** "Я: …" for own messages and "@nick: …" for others, one paragraph each. */
    static String fragment(List<JSONObject> messages) {
        StringBuilder text = new StringBuilder();
        for (JSONObject m : messages) {
            // The separator goes before every paragraph but the first, so there is no trailing
            // blank line.
            if (text.length() > 0) text.append("\n\n");
            text.append(m.optBoolean("out") ? I18n.t("Я") : "@" + m.optString("from")).append(": ").append(Payload.preview(m));
        }
        // A 7000-character result keeps its first 6000 characters, which may cut a paragraph
        // mid-word.
        return text.length() > LIMIT ? text.substring(0, LIMIT) : text.toString();
    }
}
