/*
 * Builds permanent profile links for users and groups, checks incoming links, draws them as QR
 * bitmaps, and turns an opened link into a profile, a chat or a join prompt. url makes the https
 * link from an identity JSON, and target is its strict inverse: bitmap refuses anything target
 * rejects, and handle uses it to route an incoming intent. append builds the QR card with copy and
 * share buttons, and share renders a larger PNG on a.work and passes it to the system share
 * chooser. Network calls go through a.task and post back via runOnUiThread; results apply only
 * while a.vault is still the Vault captured before the call, so results for a replaced session are
 * dropped.
 */
package chat.oldy;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

// Permanent user/group profile QR codes.
final class IdentityQr {
    /**
     * The single host used both to build links in url and to accept them in target.
     */
    static final String HOST = "links.example";
    static final String BASE = "https://" + HOST;
    /**
     * Lowercase hex only, so a group id with uppercase letters yields no link and is rejected as a
     * target.
     */
    static final String UUID =
        "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}";

    /**
     * Returns the https link for a group id or a user account number, or "" when the value fails
     * its pattern. A missing account_number reads as 0, which fails the leading [1-9], so users
     * without a number get ""; account_number 42 gives BASE + "/u/42". At most 18 digits, so any
     * accepted value fits in a long.
     */
    static String url(JSONObject identity, boolean group) {
        String value = group
            ? identity.optString("id")
            : Long.toString(identity.optLong("account_number"));
        if (!(group
            ? value.matches(UUID)
            : value.matches("[1-9][0-9]{0,17}"))) return "";
        return BASE + (group ? "/g/" : "/u/") + value;
    }

    // Accept the canonical origin, its sslip alias and the oldy:// scheme.
    // Queries, fragments, user info and extra path parts are rejected.
    static String[] target(Uri uri) {
        // Returns null for anything else; a port of -1 means the link gave no explicit port.
        if (uri == null || uri.getQuery() != null || uri.getFragment() != null
            || uri.getUserInfo() != null) return null;
        String kind;
        String value;
        if ("https".equals(uri.getScheme())
            && (HOST.equals(uri.getHost()) || "203-0-113-10.sslip.io".equals(uri.getHost()))
            && (uri.getPort() == -1 || uri.getPort() == 443)) {
            List<String> parts = uri.getPathSegments();
            // Comparing the raw encoded path with the rebuilt one rejects trailing slashes, empty
            // segments and percent-escapes, since getPathSegments decodes: "/u/%34%32" decodes to
            // "42" but its encoded path differs, so it fails.
            if (parts.size() != 2
                || !uri.getEncodedPath().equals("/" + parts.get(0) + "/" + parts.get(1))) {
                return null;
            }
            kind = parts.get(0);
            value = parts.get(1);
        } else if ("oldy".equals(uri.getScheme()) && uri.getPort() == -1) {
            kind = "user".equals(uri.getHost()) ? "u"
                : "group".equals(uri.getHost()) ? "g" : "";
            List<String> parts = uri.getPathSegments();
            if (parts.size() != 1
                || !uri.getEncodedPath().equals("/" + parts.get(0))) return null;
            value = parts.get(0);
        } else {
            return null;
        }
        // Ties each kind to its format; an https path whose first segment is not "u" or "g" also
        // fails here.
        if (!("u".equals(kind) && value.matches("[1-9][0-9]{0,17}"))
            && !("g".equals(kind) && value.matches(UUID))) return null;
        return new String[]{kind, value};
    }

    static Bitmap bitmap(String link, int size) throws Exception {
        // Only links that target accepts are ever encoded.
        if (target(Uri.parse(link)) == null) throw new IllegalArgumentException("Invalid identity");
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        // A margin of 4 modules leaves the quiet zone around the code.
        hints.put(EncodeHintType.MARGIN, 4);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrix = new QRCodeWriter().encode(
            link, BarcodeFormat.QR_CODE, size, size, hints);
        // Width and height come from the matrix, not from size, and pixels are stored row by row
        // at index y * width + x: set modules get the dark colour, the rest white.
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++)
            for (int x = 0; x < matrix.getWidth(); x++)
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xFF122A31 : 0xFFFFFFFF;
        return Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * Adds nothing when the identity has no valid link.
     */
    static void append(MainActivity a, LinearLayout card, JSONObject identity, boolean group) {
        String link = url(identity, group);
        if (link.isEmpty()) return;
        LinearLayout block = a.col();
        block.setGravity(Gravity.CENTER_HORIZONTAL);
        a.pad(block, 16);
        block.setBackground(a.shape(a.CARD, 22));
        block.setTag(group ? "group-qr-card" : "user-qr-card");
        TextView title = a.label(group ? "QR группы" : "QR пользователя", 18, a.TEXT);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        block.addView(title);
        a.space(block, 5);
        TextView handle = a.label("@" + identity.optString(group ? "handle" : "nick"), 13, a.MUTED);
        handle.setGravity(Gravity.CENTER);
        block.addView(handle);
        a.space(block, 14);
        ImageView image = new ImageView(a);
        image.setBackgroundColor(0xFFFFFFFF);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription(group
            ? "Постоянный QR группы"
            : "Постоянный QR пользователя");
        image.setTag("identity-qr-image");
        // If the QR cannot be drawn, the method returns before block is attached to card, so no
        // half-built card is shown.
        try { image.setImageBitmap(bitmap(link, 640)); }
        catch (Exception error) { return; }
        // The square is capped at 236dp and at the window width less 76dp, so it shrinks on narrow
        // screens.
        int size = Math.min(a.dp(236f), DeviceUi.windowWidth(a) - a.dp(76f));
        block.addView(image, new LinearLayout.LayoutParams(size, size));
        a.space(block, 12);
        // A group whose "public" is false or missing gets the closed-group note; open groups and
        // users get the scan hint.
        TextView note = a.label(group && !identity.optBoolean("public")
            ? "Закрытая группа. QR открывает её участникам; для вступления попросите владельца добавить вас."
            : group ? "Наведите камеру, чтобы открыть группу в Oldi." :
            "Наведите камеру, чтобы открыть профиль в Oldi.", 12, a.MUTED);
        note.setGravity(Gravity.CENTER);
        block.addView(note, new LinearLayout.LayoutParams(-1, -2));
        a.space(block, 12);
        LinearLayout actions = a.row();
        TextView copy = a.button("Ссылка", false, () -> {
            a.getSystemService(ClipboardManager.class).setPrimaryClip(
                ClipData.newPlainText("Oldi Chat", link));
            Toast.makeText(a, "Ссылка скопирована", Toast.LENGTH_SHORT).show();
        });
        copy.setTag("identity-qr-copy");
        actions.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        TextView shareButton = a.button("Поделиться QR", true, () -> share(a, link));
        shareButton.setTag("identity-qr-share");
        actions.addView(shareButton, new LinearLayout.LayoutParams(0, -2, 1));
        block.addView(actions);
        // The gap above the card is added only once the block itself is added.
        a.space(card, 12);
        card.addView(block, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * If the cached profile has no valid account number, fetches /me, stores it with
     * requester.profile and calls itself again on the UI thread, which then finds the number. If
     * /me also lacks it, an IOException with a user-facing message is thrown inside the task
     * instead.
     */
    static void showSelf(MainActivity a) {
        try {
            LinearLayout sheet = a.col();
            JSONObject identity = a.vault.copy();
            if (url(identity, false).isEmpty()) {
                Vault requester = a.vault;
                a.task(() -> {
                    JSONObject fresh = a.api.call(
                        "/me", null, requester.token());
                    if (url(fresh, false).isEmpty()) throw new IOException(
                        "Сервер ещё не выдал постоянный номер аккаунта. Попробуйте позже.");
                    requester.profile(fresh);
                    a.runOnUiThread(() -> {
                        // Reopens only if the session that made the request is still the current
                        // one.
                        if (a.vault == requester) showSelf(a);
                    });
                });
                return;
            }
            append(a, sheet, identity, false);
            a.sheet("Мой QR", sheet);
        } catch (Exception error) { a.error(Api.message(error)); }
    }

    /**
     * The file name comes from the link's hash, so sharing the same link again overwrites one
     * cached file.
     */
    static void share(MainActivity a, String link) {
        a.work.execute(() -> {
            try {
                File directory = new File(a.getCacheDir(), "identity-qr");
                directory.mkdirs();
                File file = new File(directory,
                    "Oldi-" + Integer.toHexString(link.hashCode()) + ".png");
                Bitmap large = bitmap(link, 1024);
                try (OutputStream output = new FileOutputStream(file)) {
                    large.compress(Bitmap.CompressFormat.PNG, 100, output);
                } finally {
                    // Freed in finally so the large bitmap is released whether or not compress
                    // throws.
                    large.recycle();
                }
                Uri uri = FileProvider.getUriForFile(a, "chat.oldy.identityqr", file);
                a.runOnUiThread(() -> {
                    // The share step is skipped when the activity is gone before rendering
                    // finishes.
                    if (a.isDestroyed()) return;
                    Intent intent = new Intent(Intent.ACTION_SEND)
                        .setType("image/png")
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .putExtra(Intent.EXTRA_TEXT, link)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Clip data with the read-grant flag lets the receiving app open the content
                    // uri.
                    intent.setClipData(ClipData.newRawUri("QR Oldi", uri));
                    a.startActivity(Intent.createChooser(intent, "Поделиться QR"));
                });
            } catch (Exception error) {
                // Any failure in rendering, writing or building the uri shows one generic error.
                a.runOnUiThread(() -> a.error("Не удалось подготовить QR"));
            }
        });
    }

    /**
     * Returns false only when the intent data is not an identity link. Without a session it still
     * returns true but leaves the data on the intent.
     */
    static boolean handle(MainActivity a, Intent intent) {
        String[] parts = target(intent.getData());
        if (parts == null) return false;
        if (a.vault == null || a.vault.token().isEmpty()) return true;
        // Clearing the data means a later call with the same intent finds no link.
        intent.setData(null);
        Vault requester = a.vault;
        a.task(() -> {
            // A user link asks /identity/user/<number>, a group link /identity/room/<uuid>.
            JSONObject identity = a.api.call("/identity/" + (parts[0].equals("u")
                ? "user/" : "room/") + parts[1], null, requester.token());
            if (a.vault != requester) return;
            if (parts[0].equals("u")) {
                requester.pin(identity);
                a.runOnUiThread(() -> {
                    if (a.vault != requester) return;
                    // Opening one's own link shows one's own QR sheet rather than a profile.
                    if (identity.optString("nick").equals(requester.nick())) showSelf(a);
                    else ProfileSheet.person(a, identity, null);
                });
                return;
            }
            // Groups already joined are stored and opened as chat "room:<id>"; other groups get a
            // join prompt.
            if (identity.optBoolean("joined")) {
                requester.putRoom(identity);
                a.runOnUiThread(() -> {
                    if (a.vault == requester) a.openChat("room:" + parts[1]);
                });
                return;
            }
            a.runOnUiThread(() -> {
                if (a.vault != requester) return;
                LinearLayout sheet = a.col();
                a.paragraph(sheet, "Присоединиться к @" + identity.optString("handle") + "?");
                a.space(sheet, 12);
                // Created with an empty action and given its real listener next, so the click
                // handler can refer to button.
                TextView button = a.button("Присоединиться", true, () -> {});
                button.setTag("identity-join");
                button.setOnClickListener(view -> {
                    // Disabled during the request to stop double joins; finally re-enables it
                    // whether the join succeeds or throws.
                    button.setEnabled(false);
                    a.task(() -> {
                        try {
                            requester.putRoom(a.api.call("/room/join",
                                new JSONObject().put("id", parts[1]), requester.token()));
                            a.runOnUiThread(() -> {
                                if (a.vault == requester) a.openChat("room:" + parts[1]);
                            });
                        } finally {
                            a.runOnUiThread(() -> button.setEnabled(true));
                        }
                    });
                });
                sheet.addView(button);
                a.sheet(identity.optString("title", "Группа"), sheet);
            });
        });
        return true;
    }
}
