/*
 * Turns an outgoing room message that contains one Disk share link into a cloud-video file
 * message. send checks the link and the room, allows one attempt per nick and peer through the
 * pending set, and shows a dialog that cannot be cancelled. It then runs the server call on the
 * activity's work executor. The request id is kept in preferences under a key built from the
 * text's hash, so resending the same text reuses it. payload builds the replacement message, which
 * is queued unless an outgoing message for that peer already carries the same cloud_video id.
 */
package chat.oldy;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.EditText;

import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Отправка Дисковой ссылки как облачного видео. */
final class DiskVideoPost {
    /**
     * Matches https links on either Disk host with an /i/ or /d/ path and a 6 to 100 character id.
     * The lookahead makes the id end at the text's end, at whitespace or at one of the listed
     * marks. A trailing period or bracket is therefore left out of the link, while a link followed
     * by another character, such as "?", does not match at all.
     */
    static final Pattern LINK = Pattern.compile(
            "https://(?:disk\\.yandex\\.ru|yadi\\.sk)/(?:i|d)/"
                    + "[A-Za-z0-9_-]{6,100}(?=$|[\\s<>\\[\\]()\".,!])");
    /**
     * Operation keys of the form "nick:peer" that are in flight; read and changed only inside
     * synchronized (pending).
     */
    static final Set<String> pending = new HashSet<>();

    /**
     * True only for "room:" peers when creatorVideo is set and the room's owner equals the current
     * nick; any exception, including a null peer, yields false.
     */
    static boolean eligible(Vault vault, String peer) {
        try {
            if (!peer.startsWith("room:")) return false;
            JSONObject room = vault.room(Conversation.room(peer));
            return vault.creatorVideo() && room != null
                    && room.optString("owner").equals(vault.nick());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * start and end are the link's offsets in the original text; the message is copied through
     * toString, so original is left unchanged.
     */
    static JSONObject payload(JSONObject original, JSONObject uploaded,
                              int start, int end) throws Exception {
        JSONObject message = new JSONObject(original.toString());
        String text = message.optString("text");
        message.put("kind", "file").put("mime", "video/mp4")
                .put("cloud_video", uploaded.getString("id"))
                .put("size", uploaded.getLong("size"))
                .put("name", uploaded.getString("name"))
                .put("sha256", uploaded.getString("sha256"));
        // For "a " + a 30-character link + " b" (start 2, end 32), the text becomes "a  b" with
        // both spaces kept.
        text = text.substring(0, start) + text.substring(end);
        message.put("text", text).remove("link");
        JSONArray old = message.optJSONArray("icq");
        JSONArray shifted = new JSONArray();
        if (old != null) {
            for (int i = 0; i < old.length(); i++) {
                JSONObject part = new JSONObject(old.getJSONObject(i).toString());
                int partStart = part.getInt("start");
                int partEnd = part.getInt("end");
                // Parts ending at or before the link stay as they are. Parts starting at or after
                // its end move left by end - start, so with start 2 and end 32 a part at 40..45
                // becomes 10..15. Any part overlapping the link is dropped.
                if (partEnd <= start) {
                    shifted.put(part);
                } else if (partStart >= end) {
                    shifted.put(part.put("start", partStart - (end - start))
                            .put("end", partEnd - (end - start)));
                }
            }
        }
        // When no part survives, both icq and icq_smiley are removed.
        if (shifted.length() > 0) {
            message.put("icq", shifted);
        } else {
            message.remove("icq");
            message.remove("icq_smiley");
        }
        return message;
    }

    /**
     * Returns false only when the text has no link or the chat is not eligible. Every other path,
     * including the error paths, returns true, meaning the message was handled here.
     */
    static boolean send(MainActivity activity, JSONObject message) {
        final Vault vault = activity.vault; final String peer = activity.chat;
        final String text = message.optString("text");
        Matcher match = LINK.matcher(text);
        if (!match.find() || !eligible(vault, peer)) return false;
        final String link = match.group();
        final int start = match.start(), end = match.end();
        // A second match means more than one link, and the whole message is refused rather than
        // converting one of them.
        if (match.find()) {
            activity.error("Добавь одно видео в сообщение. Остальные видео отправь"
                    + " следующими сообщениями.");
            return true;
        }
        // Serves both as the in-flight guard and as part of the remembered request key.
        String operationId = vault.nick() + ":" + peer;
        synchronized (pending) {
            if (!pending.add(operationId)) {
                activity.error("Видео уже добавляется. Дождись завершения.");
                return true;
            }
        }
        activity.saveDraft();
        // Captured so the UI step clears the compose field and reply only if the user is still on
        // the same widget and reply.
        final EditText expectedCompose = activity.compose;
        final JSONObject expectedReply = activity.replyTo;
        // One-element array so the lambdas can reach the dialog.
        final AlertDialog[] progress = new AlertDialog[1];
        progress[0] = activity.dialog()
                .setTitle("Добавляем видео")
                .setMessage("Проверяем видео на Диске. После проверки в"
                        + " сообщении появится плеер, а ссылка будет убрана.")
                .create();
        progress[0].setCancelable(false);
        progress[0].show();
        activity.work.execute(() -> {
            try {
                // The request id is keyed by the operation key plus the SHA-256 of the text. A
                // retry of identical text reuses the id, while changed text gets a new one.
                // commit() writes synchronously before the network call.
                byte[] hash = MessageDigest.getInstance("SHA-256")
                        .digest(Crypto.bytes(text));
                String rememberKey = "disk-video-request:" + operationId + ":"
                        + Crypto.hex(hash);
                SharedPreferences prefs =
                        Notices.prefs(activity);
                String request = prefs.getString(rememberKey, "");
                if (request.isEmpty()) {
                    request = UUID.randomUUID().toString().replace("-", "");
                    prefs.edit().putString(rememberKey, request).commit();
                }
                JSONObject uploaded = activity.api.call("/videos/from-disk",
                        new JSONObject().put("room", Conversation.room(peer))
                                .put("url", link).put("request", request),
                        vault.token());
                JSONObject replacement = payload(message, uploaded, start, end);
                // If the account changed or was erased during the call, the catch branch reports
                // it and nothing is queued.
                if (activity.vault != vault || vault.erased)
                    throw new Exception("Аккаунт изменился. Текст сообщения сохранён.");
                // Under the vault lock, queueing is skipped if an outgoing message to this peer
                // already has this cloud_video id.
                synchronized (vault) {
                    JSONArray messages = vault.copy().getJSONArray("messages");
                    boolean exists = false;
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject saved = messages.getJSONObject(i);
                        if (saved.optBoolean("out")
                                && saved.optString("peer").equals(peer)
                                && saved.optString("cloud_video").equals(
                                        uploaded.getString("id"))) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) vault.queueLocal(peer, replacement, null);
                }
                // The remembered id is removed only after success; after a failure it stays, so
                // the next try sends the same request id.
                prefs.edit().remove(rememberKey).apply();
                ChatService.queued(vault);
                ChatService.changed(activity);
                activity.runOnUiThread(() -> {
                    if (activity.isDestroyed()) return;
                    progress[0].dismiss();
                    // The dialog is always dismissed, but the compose state is left alone if the
                    // account or chat changed.
                    if (activity.vault != vault || !activity.chat.equals(peer)) return;
                    // The compose field is cleared only when it is the same widget and still holds
                    // exactly the sent text.
                    if (activity.compose == expectedCompose
                            && expectedCompose.getText().toString().equals(text)) {
                        expectedCompose.setText("");
                        if (activity.replyTo == expectedReply) {
                            activity.replyTo = null;
                            if (activity.replyBar != null) activity.replyBar.removeAllViews();
                        }
                    }
                    if (activity.chatScroll != null) activity.chatScroll.following = true;
                    activity.renderMessages();
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> {
                    if (activity.isDestroyed()) return;
                    progress[0].dismiss();
                    if (activity.vault != vault) return;
                    activity.error(Api.message(e) + "\nТекст и ссылка остались в"
                            + " сообщении. Можно повторить отправку.");
                });
            } finally {
                // Runs on success and failure alike, so a new attempt for this nick and peer can
                // start.
                synchronized (pending) { pending.remove(operationId); }
            }
        });
        return true;
    }

}
