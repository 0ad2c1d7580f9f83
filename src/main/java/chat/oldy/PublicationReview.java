/*
 * Lets a moderator list publications awaiting review, inspect one, preview its attachment and send
 * an approve or reject decision with an optional note. show fetches the list in a background task
 * and adds a button per item, detail builds the review dialog from the item's embedded record, and
 * preview copies the attachment into a cache file and hands it to an external viewer. Each
 * asynchronous step compares activity.vault with the Vault captured at the start and drops its
 * result if the account changed. After a decision is sent, show runs again to rebuild the list.
 */
package chat.oldy;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class PublicationReview {
    static String t(String ru, String en) {
        return LegalCenter.tr(ru, en);
    }

    static void show(MainActivity activity) {
        Vault v = activity.vault;
        // Non-moderators get no page at all; the method returns silently.
        if (!v.moderator()) return;
        LinearLayout col = SettingsHome.page(activity, t("Публикации на проверке", "Pending publications"), "legal");
        TextView load = activity.label(t("Загружаем…", "Loading…"), 14, activity.MUTED);
        col.addView(load);
        activity.task(() -> {
            // The request runs inside activity.task, and the response must contain an items array.
            JSONArray items = activity.api.call("/publications/review", null, v.token()).getJSONArray("items");
            activity.runOnUiThread(() -> {
                // If the account switched while loading, the fetched list is discarded.
                if (activity.vault != v) return;
                // An empty list shows a message; otherwise the loading text is cleared and the
                // buttons follow it.
                load.setText(items.length() == 0 ? t("Нет публикаций на проверке", "No pending publications") : "");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    col.addView(activity.button(item.optString("title") + " · @" + item.optString("author"), false, () -> detail(activity, item)));
                }
            });
        });
    }

    static void detail(MainActivity activity, JSONObject item) {
        try {
            Vault v = activity.vault;
            // The item's record field is a JSON string that is parsed again. The review id is then
            // copied into the payload that preview and openMedia receive.
            JSONObject payload = new JSONObject(item.getString("record")).getJSONObject("payload");
            payload.put("id", item.getString("id"));
            LinearLayout col = activity.col();
            activity.pad(col, 16);
            TextView body = activity.label(item.optString("title") + "\n@" + item.optString("author") + "\n\n" + payload.optString("text"), 16, activity.TEXT);
            body.setTextIsSelectable(true);
            col.addView(body);
            // Only these keys are shown, each as raw key: value text, so nested objects appear as
            // JSON.
            for (String key : new String[]{"reply", "mini", "mini_update", "watch", "link", "icq", "animated", "sticker"}) {
                if (payload.has(key)) {
                    TextView row = activity.label(key + ": " + payload.opt(key).toString(), 14, activity.TEXT);
                    row.setTextIsSelectable(true);
                    col.addView(row);
                }
            }
            // The preview button appears only when the payload kind is file.
            if (payload.optString("kind").equals("file")) col.addView(activity.button(t("Просмотреть вложение", "Preview attachment") + " · " + payload.optString("name"), false, () -> preview(activity, v, payload)));
            EditText note = activity.field(col, t("Пояснение (необязательно)", "Explanation (optional)"), false);
            note.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
            // The dialog is created before the decision buttons are added so that their confirm
            // handler can dismiss it through d. Buttons added to col afterwards still show,
            // because col is the view inside the scroll.
            AlertDialog d = activity.dialog().setTitle(t("Проверка публикации", "Review publication"))
                    .setView(scroll(activity, col)).setNegativeButton(t("Закрыть", "Close"), null).create();
            // The approve button passes true as the button's second argument and reject passes
            // false; both go through a confirmation dialog.
            for (String decision : new String[]{"approve", "reject"}) {
                boolean approve = decision.equals("approve");
                String title = t(approve ? "Одобрить публикацию" : "Отклонить публикацию", approve ? "Approve publication" : "Reject publication");
                col.addView(activity.button(title, approve, () -> activity.dialog().setTitle(title + "?")
                        .setNegativeButton(t("Отмена", "Cancel"), null)
                        .setPositiveButton(t("Подтвердить", "Confirm"), (c, w) -> {
                            // The note is read on the UI thread when Confirm is tapped, before the
                            // background call.
                            String reviewNote = note.getText().toString();
                            activity.task(() -> {
                                activity.api.call("/publications/decision", new JSONObject().put("id", item.getString("id")).put("decision", decision).put("note", reviewNote), v.token());
                                activity.runOnUiThread(() -> {
                                    d.dismiss();
                                    // The review dialog closes in every case, but the list reloads
                                    // only for the same account.
                                    if (activity.vault == v) show(activity);
                                });
                            });
                        }).show()));
            }
            d.show();
        } catch (Exception e) {
            // A missing record, payload or id lands here as an error message.
            activity.error(Api.message(e));
        }
    }

    static ScrollView scroll(MainActivity activity, LinearLayout content) {
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        return scroll;
    }

    static void preview(MainActivity activity, Vault v, JSONObject payload) {
        // Payloads with a cloud_video go to openMedia instead of the file download below.
        if (!payload.optString("cloud_video").isEmpty()) {
            activity.openMedia(payload); return;
        }
        activity.task(() -> {
            if (activity.vault != v) return;
            String mime = payload.optString("mime", "application/octet-stream");
            // Only image, video and audio types, PDF and plain text pass. A missing mime defaults
            // to application/octet-stream, which is rejected.
            if (!mime.startsWith("image/") && !mime.startsWith("video/") && !mime.startsWith("audio/")
                && !mime.equals("application/pdf") && !mime.equals("text/plain"))
                throw new IOException(t("Этот формат нельзя безопасно просмотреть. Не одобряйте непроверенное вложение.",
                    "This format cannot be safely previewed. Do not approve an unreviewed attachment."));
            // A copy with a random id makes the download land in a fresh MediaFiles slot and
            // leaves the shown payload unchanged.
            JSONObject cached = new JSONObject(payload.toString()).put("id", UUID.randomUUID().toString());
            File dir = new File(activity.getCacheDir(), "publication-review");
            dir.mkdirs();
            // Drop previews older than a day
            File[] old = dir.listFiles();
            // 86400000 ms is 24 hours. This sweep runs on every preview.
            if (old != null) for (File f : old) if (f.lastModified() < System.currentTimeMillis() - 86400000L) f.delete();
            File out = new File(dir, cached.getString("id") + ".preview");
            try {
                // The download goes into MediaFiles storage under the copy's id and is then copied
                // to out in 32 KB chunks, checking the account before each write.
                CloudMedia.download(activity, v, cached, false);
                try (InputStream in = MediaFiles.open(activity, cached.getString("id")); OutputStream fileOut = new FileOutputStream(out)) {
                    byte[] b = new byte[32768]; int n;
                    while ((n = in.read(b)) != -1) {
                        if (activity.vault != v) throw new IOException("Account changed");
                        fileOut.write(b, 0, n);
                    }
                }
            } catch (Exception e) {
                // A partial preview file is removed and the failure is rethrown to the task.
                out.delete(); throw e;
            } finally { MediaFiles.path(activity, cached.getString("id")).delete(); }
            Uri uri = FileProvider.getUriForFile(activity, "chat.oldy.identityqr", out);
            activity.runOnUiThread(() -> {
                // If the account changed before the viewer opens, the preview file is deleted
                // instead.
                if (activity.vault != v) { out.delete(); return; }
                try { activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, payload.optString("mime", "application/octet-stream")).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)); }
                catch (ActivityNotFoundException e) { activity.error(t("Нет приложения для просмотра этого формата", "No app can preview this format")); }
            });
        });
    }
}
