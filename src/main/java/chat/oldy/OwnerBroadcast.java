/*
 * Runs an owner-only mass direct message. The page built by show collects the text, and prepare
 * checks owner access on the server and pages through the full recipient list. After confirmation,
 * send encrypts and posts one ordinary direct message per recipient on a background task. Progress
 * lives in a private preferences file: begin starts or resumes a run keyed by a random id, mark
 * records each recipient as done or skipped, and finish clears the active flag. Because those sets
 * persist, running again with the same text skips recipients already handled and retries only the
 * rest.
 */
package chat.oldy;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class OwnerBroadcast {
    /**
     * The preferences file holds the keys active, id, text, done, skipped and completed_at.
     */
    static final String PREFS = "owner-private-broadcast";
    static final String DEFAULT_TEXT = "Привет если не затруднит оставьте отзыв на русторе https://www.rustore.ru/catalog/app/chat.oldy";

    static SharedPreferences prefs(MainActivity a) {
        return a.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Copies the stored run into JSON in which done and skipped become objects mapping each nick
     * to true, so callers use has() and length() on them. With nothing stored, the result is
     * inactive with an empty id, empty text and empty maps.
     */
    static JSONObject state(MainActivity a) throws Exception {
        SharedPreferences p = prefs(a);
        JSONObject r = new JSONObject()
                .put("active", p.getBoolean("active", false))
                .put("id", p.getString("id", ""))
                .put("text", p.getString("text", ""))
                .put("done", new JSONObject())
                .put("skipped", new JSONObject());
        for (String key : p.getStringSet("done", Collections.emptySet())) r.getJSONObject("done").put(key, true);
        for (String key : p.getStringSet("skipped", Collections.emptySet())) r.getJSONObject("skipped").put(key, true);
        return r;
    }

    /**
     * While a run is active, identical text resumes it by returning the stored id, and any other
     * text throws. Otherwise clear() wipes the previous run's sets and completed_at before a fresh
     * id is written, so a new run starts with empty done and skipped sets. commit() writes
     * synchronously, which is acceptable because the callers run on a background task.
     */
    static String begin(MainActivity a, String msgText) throws Exception {
        SharedPreferences p = prefs(a);
        if (p.getBoolean("active", false)) {
            // The comparison is exact, and prepare trims the text, so a resume needs the same
            // trimmed text; show pre-fills it for that reason.
            if (msgText.equals(p.getString("text", ""))) return p.getString("id", "");
            throw new IOException("Сначала завершите предыдущую рассылку");
        }
        String id = UUID.randomUUID().toString();
        p.edit().clear().putBoolean("active", true).putString("id", id).putString("text", msgText)
                .putStringSet("done", new HashSet<>()).putStringSet("skipped", new HashSet<>()).commit();
        return id;
    }

    /**
     * Rejects an id that no longer matches the stored run. The stored set is copied into a new
     * HashSet before adding, because the set returned by getStringSet must not be modified in
     * place. Marking a peer twice leaves the set unchanged.
     */
    static void mark(MainActivity a, String id, String peer, boolean delivered) throws Exception {
        SharedPreferences p = prefs(a);
        if (!id.equals(p.getString("id", ""))) throw new IOException("Рассылка изменилась");
        String key = delivered ? "done" : "skipped";
        HashSet<String> set = new HashSet<>(p.getStringSet(key, Collections.emptySet()));
        set.add(peer);
        p.edit().putStringSet(key, set).commit();
    }

    /**
     * A stale id is ignored silently. The done and skipped sets are kept, so state still reports
     * the final counts after the run ends.
     */
    static void finish(MainActivity a, String id) throws Exception {
        SharedPreferences p = prefs(a);
        if (!id.equals(p.getString("id", ""))) return;
        p.edit().putBoolean("active", false).putLong("completed_at", System.currentTimeMillis()).commit();
    }

    /**
     * The first locked block validates the recipient and copies the peer and identity JSON through
     * a string round trip. Encryption then works on snapshots outside the lock. When a pending
     * peer key is reported, that value itself is thrown.
     */
    static JSONObject envelope(Vault vault, String to, JSONObject payload, String id, long now) throws Exception {
        JSONObject peer, identity;
        String from;
        synchronized (vault) {
            if (vault.erased) throw new IOException("Account deleted");
            from = vault.nick();
            if (!to.matches("[a-z0-9_]{3,24}") || to.equals(from)) throw new IOException("Неверный получатель");
            if (vault.isBlocked(to)) throw new IOException("Получатель заблокирован");
            if (vault.pendingPeerKey(to) != null) throw vault.pendingPeerKey(to);
            if ((peer = vault.peer(to)) == null) throw new IOException("Ключ получателя не загружен");
            peer = new JSONObject(peer.toString());
            identity = new JSONObject(vault.identity().toString());
        }
        JSONObject wire = Crypto.encrypt(from, to, Payload.wire(new JSONObject(payload.toString())), id, now, identity, peer);
        // After encryption the vault is checked again. If the account was erased or renamed, the
        // peer key was removed or is pending, or either fingerprint differs from the snapshot, the
        // ciphertext is discarded by throwing.
        synchronized (vault) {
            JSONObject current = vault.peer(to);
            if (vault.erased || !from.equals(vault.nick()) || current == null || vault.pendingPeerKey(to) != null
                    || !Crypto.fingerprint(identity).equals(Crypto.fingerprint(vault.identity()))
                    || !Crypto.fingerprint(current).equals(Crypto.fingerprint(peer))) {
                throw new IOException("Ключ или аккаунт изменился");
            }
        }
        return wire;
    }

    /**
     * Builds the broadcast page. The input is pre-filled with the active run's text so that begin
     * resumes that run, and with DEFAULT_TEXT otherwise or when reading the state fails.
     */
    static void show(MainActivity a) {
        LinearLayout p = SettingsHome.page(a, "Массовая рассылка", "owner-broadcast");
        LinearLayout card = a.col();
        card.setBackground(a.glass(18));
        a.pad(card, 16);
        TextView title = a.label("Личное сообщение от @oldy", 18, a.TEXT);
        title.setTypeface(null, Typeface.BOLD);
        card.addView(title);
        card.addView(a.label("Каждый зарегистрированный пользователь получит обычное личное сообщение в диалоге с вами. У вас эти исходящие сообщения и сотни новых чатов не появятся.",
                13, a.MUTED));
        p.addView(card, new LinearLayout.LayoutParams(-1, -2));
        a.space(p, 14);
        EditText input = a.field(p, "Текст сообщения", false);
        input.setSingleLine(false);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setMinLines(5);
        input.setMaxLines(10);
        input.getLayoutParams().height = a.dp(156);
        input.setGravity(Gravity.TOP | Gravity.START);
        try {
            JSONObject s = state(a);
            input.setText(s.optBoolean("active") ? s.optString("text", DEFAULT_TEXT) : DEFAULT_TEXT);
        } catch (Exception ignored) {
            input.setText(DEFAULT_TEXT);
        }
        input.setSelection(input.length());

        TextView status = a.label("", 13, a.MUTED);
        p.addView(status);
        a.space(p, 10);
        TextView send = a.button("Отправить всем в личные сообщения", true, () -> prepare(a, input, status));
        send.setTag("owner-broadcast-send");
        p.addView(send);
        a.space(p, 12);
        a.paragraph(p, "Перед отправкой сервер ещё раз проверит права владельца. Получатели могут заблокировать аккаунт или пожаловаться на сообщение, как в обычном личном чате.");
    }

    /**
     * Empty text after trimming is rejected on the UI thread. The vault, nick and token are
     * captured before the task starts, so an account switch can later be detected by comparing the
     * vault instance and the nick.
     */
    static void prepare(MainActivity a, EditText input, TextView status) {
        String text = input.getText().toString().trim();
        if (text.isEmpty()) {
            a.error("Введите текст сообщения");
            return;
        }
        Vault vault = a.vault;
        String me = vault.nick();
        String auth = vault.token();
        status.setText("Проверяем список пользователей…");
        a.task(() -> {
            // A missing allowed field counts as denied.
            if (!a.api.call("/owner/access", null, auth).optBoolean("allowed")) throw new SecurityException("Доступ владельца не подтверждён");
            ArrayList<String> users = recipients(a, auth, me);
            if (vault != a.vault || !me.equals(a.vault.nick())) throw new IllegalStateException("Аккаунт изменился");
            JSONObject current = state(a);
            JSONObject done = current.optJSONObject("done"), skipped = current.optJSONObject("skipped");
            int doneCount = done == null ? 0 : done.length();
            int skippedCount = skipped == null ? 0 : skipped.length();
            int total = users.size();
            // Clamped at zero because the stored sets can outnumber the current list. For example,
            // 100 users with 60 done and 5 skipped gives 35 remaining.
            int remaining = Math.max(0, total - doneCount - skippedCount);
            a.runOnUiThread(() -> {
                // The callback does nothing if the account changed or the page is no longer
                // attached.
                if (vault != a.vault || !status.isAttachedToWindow()) return;
                status.setText("Получателей: " + total + (doneCount + skippedCount > 0
                        ? " · уже обработано: " + (doneCount + skippedCount) : ""));
                String action = current.optBoolean("active") ? "Продолжить" : "Отправить";
                a.dialog().setTitle(action + " личную рассылку?")
                        .setMessage(text + "\n\n"
                                + "Всего: " + total + "\n"
                                + "Осталось: " + remaining + "\n\n"
                                + "В ваших чатах эти исходящие не появятся.")
                        .setNegativeButton("Отмена", null)
                        .setPositiveButton(action, (d, w) -> send(a, vault, text, users, status))
                        .show();
            });
        });
    }

    /**
     * Fetches the recipients page by page. A LinkedHashSet removes nicks repeated across pages
     * while keeping the server's order. The loop stops when next_offset is null or absent, or when
     * it does not move past the current offset; a non-numeric value reads as -1 and also stops it.
     * For example, offset 0 followed by a next_offset of 50 fetches offset 50, and a second 50
     * then ends the loop.
     */
    static ArrayList<String> recipients(MainActivity a, String auth, String me) throws Exception {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        int offset = 0;
        while (true) {
            JSONObject r = a.api.call("/owner/users?offset=" + offset, null, auth);
            JSONArray users = r.optJSONArray("users");
            if (users != null) for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.optJSONObject(i);
                // Falls back to handle when nick is absent, strips @ and lowercases. The result is
                // then filtered by the same pattern envelope enforces, excluding the owner and one
                // fixed service nick.
                String nick = u == null ? "" : u.optString("nick", u.optString("handle")).replace("@", "")
                        .toLowerCase(Locale.ROOT);
                if (nick.matches("[a-z0-9_]{3,24}") && !nick.equals(me) && !nick.equals("oldi_service")) out.add(nick);
            }
            if (r.isNull("next_offset")) break;
            int next = r.optInt("next_offset", -1);
            if (next <= offset) break;
            offset = next;
        }
        return new ArrayList<>(out);
    }

    /**
     * The send action is ignored if the account changed after the dialog opened.
     */
    static void send(MainActivity a, Vault vault, String text, ArrayList<String> users, TextView status) {
        if (vault != a.vault) return;
        status.setText("Отправляем личные сообщения…");
        a.task(() -> {
            // Throws when a run with different text is active, which ends the task before any
            // message goes out.
            String id = begin(a, text);
            String auth = vault.token();
            JSONObject body = new JSONObject().put("kind", "text").put("text", text);
            JSONObject s = state(a);
            JSONObject done = s.optJSONObject("done"), skipped = s.optJSONObject("skipped");
            // ok and skip start from the persisted counts, so the progress line includes earlier
            // runs. retry and processed cover only this run.
            int ok = done == null ? 0 : done.length(), skip = skipped == null ? 0 : skipped.length(), retry = 0,
                    processed = 0;
            for (String peer : users) {
                if (vault != a.vault || vault.erased || !vault.nick().equals(a.vault.nick())) throw new IllegalStateException("Аккаунт изменился");
                processed++;
                // The state is re-read for each peer. processed also counts peers already handled,
                // so it reaches users.size() at the end.
                JSONObject current = state(a);
                if (current.optJSONObject("done").has(peer) || current.optJSONObject("skipped").has(peer)) continue;
                try {
                    // The peer's public profile is fetched and handed to vault.pin before envelope
                    // reads the peer key.
                    vault.pin(a.api.call("/user/" + URLEncoder.encode(peer, "UTF-8"), null, auth));
                    // A fresh message id per recipient is used for both the registration call and
                    // the encrypted envelope.
                    String mid = UUID.randomUUID().toString();
                    JSONObject wire = envelope(vault, peer, body, mid, ChatClock.now());
                    try {
                        a.api.call("/posts/register", new JSONObject().put("mid", mid).put("room", "")
                                .put("thread", "").put("video", ""), auth);
                    } catch (Api.Failure f) {
                        // Only a 404 from registration lets the message go on.
                        if (f.status != 404) throw f;
                    }
                    // The server must report stored or delivered. Otherwise the IOException
                    // reaches the generic handler and counts as a retry unless the peer is
                    // blocked.
                    JSONObject result = a.api.call("/send", wire, auth);
                    if (!result.optBoolean("stored") && !result.optBoolean("delivered"))
                        throw new IOException("Сервер не подтвердил доставку");
                    mark(a, id, peer, true);
                    ok++;
                } catch (PeerKeyChange.Changed ignored) {
                    mark(a, id, peer, false);
                    skip++;
                } catch (Api.Failure f) {
                    // These statuses mark the peer as permanently skipped. Every other status
                    // only raises retry and leaves the peer unmarked, so the next run tries it
                    // again.
                    if (f.status == 403 || f.status == 404 || f.status == 410) {
                        mark(a, id, peer, false);
                        skip++;
                    } else retry++;
                } catch (Exception e) {
                    // envelope refuses a peer blocked here on every run, so that peer is skipped.
                    if (vault.isBlocked(peer)) {
                        mark(a, id, peer, false);
                        skip++;
                    } else retry++;
                }
                // The counters are copied into effectively final locals so the UI lambda can
                // capture them.
                int deliveredNow = ok, skippedNow = skip, retryNow = retry, processedNow = processed;
                // The status is refreshed every fourth peer and on the last one. For example, 10
                // users update at 4, 8 and 10.
                if (processed % 4 == 0 || processed == users.size()) a.runOnUiThread(() -> {
                    if (vault == a.vault && status.isAttachedToWindow())
                        status.setText("Обработано " + processedNow + " из " + users.size()
                                + " · доставлено " + deliveredNow
                                + " · пропущено " + skippedNow
                                + (retryNow > 0 ? " · повторить позже " + retryNow : ""));
                });
            }

            // The run is finished only when done plus skipped covers the list size. Otherwise it
            // stays active, and pressing send again with the same text retries the unmarked peers.
            JSONObject finished = state(a);
            int completed = finished.getJSONObject("done").length() + finished.getJSONObject("skipped").length();
            if (completed >= users.size()) finish(a, id);
            int finalDone = finished.getJSONObject("done").length();
            int finalSkipped = finished.getJSONObject("skipped").length();
            // For example, with 100 users, 90 done and 5 skipped, 5 remain and the run stays
            // active.
            int finalRemaining = Math.max(0, users.size() - completed);
            a.runOnUiThread(() -> {
                if (vault != a.vault || !status.isAttachedToWindow()) return;
                status.setText(finalRemaining == 0
                        ? "Готово: доставлено " + finalDone + ", пропущено " + finalSkipped
                        : "Доставлено " + finalDone + " · осталось повторить " + finalRemaining);
                if (finalRemaining == 0) Toast.makeText(a, "Личная рассылка завершена", Toast.LENGTH_SHORT).show();
            });
        });
    }
}
