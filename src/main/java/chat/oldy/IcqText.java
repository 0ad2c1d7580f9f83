/*
 * Lets ICQ smileys travel inside ordinary message text, where each smiley is a short emoji marker
 * and an "icq" JSON array of name, sha256, start and end records points at the marker ranges. On
 * the compose side, insert writes a marker and a span, and parts reads those spans back into
 * records. Incoming bodies are checked by valid and only, then restore and add lay Span images
 * over the markers, while render draws smiley-only messages as a grid of image views. Slow
 * decoding runs on the shared images pool and is posted back to the UI thread. The stills cache,
 * keyed by smiley name, lets later spans skip decoding.
 */
package chat.oldy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.LruCache;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

// Places ICQ smiley images over their plain emoji fallback text.
final class IcqText {
    /**
     * Shared by add and image, so at most three decodes run at once and none of them block the UI
     * thread.
     */
    static final ExecutorService images =
            Executors.newFixedThreadPool(3);
    /**
     * No sizeOf override is passed, so the limit of 60 counts entries, not bytes. Each entry is an
     * 80x80 ARGB_8888 still of about 25,600 bytes, keyed by name alone because every span scales
     * it to its own bounds.
     */
    static final LruCache<String, Bitmap> stills =
            new LruCache<>(60);

    /**
     * Scans the "auto" pack in the catalog by name and returns the first match. An unknown name
     * throws, so callers that wrap this in try treat it as a failure: valid returns false and
     * insert shows its error.
     */
    static JSONObject entry(
            Context context, String normalized
    ) throws Exception {
        JSONArray entries = IcqSmileys.catalog(context)
                .getJSONObject("packs").getJSONArray("auto");
        for (int index = 0; index < entries.length(); index++)
            if (entries.getJSONObject(index)
                    .getString("name").equals(normalized))
                return entries.getJSONObject(index);
        throw new IllegalArgumentException(
                "Unknown ICQ smile");
    }

    /**
     * Recognises older single-smiley messages. A catalog entry matches only when all three agree:
     * its "auto" id equals sticker_id, its sha256 equals the message hash ignoring case, and its
     * byte count equals size. Any missing catalog key or parse error is swallowed, and the result
     * is "" as if nothing matched.
     */
    static String legacy(
            Context context,
            JSONObject message
    ) {
        // A missing flag reads as false here, so ordinary messages never touch the catalog.
        if (!message.optBoolean("icq_smiley")) return "";
        try {
            JSONArray entries = IcqSmileys.catalog(
                            context)
                    .getJSONObject("packs")
                    .getJSONArray("auto");
            for (int index = 0; index < entries.length(); index++) {
                JSONObject item =
                        entries.getJSONObject(index);
                String normalized =
                        item.getString("name");
                if (IcqSmileys.id(
                                "auto", normalized)
                        .equals(message
                                .optString("sticker_id"))
                        && item.getString("sha256")
                                .equalsIgnoreCase(
                                        message.optString(
                                                "sha256"))
                        && item.getInt("bytes")
                                == message.optLong(
                                        "size"))
                    return normalized;
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Picks the marker by substring tests in a fixed order, so the first hit wins. For example,
     * "sadwink" gives the wink face because that test runs before the sad one. Every marker is two
     * UTF-16 chars: a surrogate pair, or U+2764 with U+FE0F. Stored ranges are compared against
     * this result, so changing a mapping leaves earlier records unmatched and they show as plain
     * emoji.
     */
    static String fallback(String normalized) {
        if (normalized.contains("wink")) return "😉";
        if (normalized.contains("sad")
                || normalized.contains("cray"))
            return "😢";
        if (normalized.contains("kiss")) return "😘";
        if (normalized.contains("heart")) return "\u2764\ufe0f";
        if (normalized.contains("laugh")
                || normalized.startsWith("lol")
                || normalized.equals("biggrin"))
            return "😄";
        if (normalized.startsWith("dash")) return "😅";
        return "🙂";
    }

    /**
     * Turns the compose text into records. Only this file's Span class is collected, so other
     * ImageSpans are ignored. A plain String gives an empty array.
     */
    static JSONArray parts(
            CharSequence text
    ) {
        JSONArray values = new JSONArray();
        if (!(text instanceof Spanned)) return values;
        Spanned spanned = (Spanned) text;
        List<Span> spans = new ArrayList<>(Arrays.asList(
                spanned.getSpans(0, spanned.length(),
                        Span.class)));
        // getSpans gives no ordering promise, and valid and only reject records whose starts go
        // backwards, so the spans are sorted by start first.
        spans.sort(Comparator.comparingInt(spanned::getSpanStart));
        for (Span span : spans) {
            try {
                int start = spanned.getSpanStart(span);
                int end = spanned.getSpanEnd(span);
                // Skips a span whose text was edited, for example a character typed inside the
                // marker, so a record is never produced that the receiver would reject.
                if (start < 0
                        || end <= start
                        || !spanned.subSequence(start, end)
                        .toString().equals(
                                fallback(span.name)))
                    continue;
                values.put(new JSONObject()
                        .put("name", span.name)
                        .put("sha256", span.hash)
                        .put("start", start)
                        .put("end", end));
            } catch (Exception ignored) {
            }
        }
        return values;
    }

    /**
     * A body with no "icq" key passes. An "icq" value that is not an array gives null here while
     * has() is true, so that body fails.
     */
    static boolean valid(
            Context context,
            JSONObject body
    ) {
        try {
            JSONArray values =
                    body.optJSONArray("icq");
            if (values == null) return !body.has("icq");
            // At most 32 records are allowed, and only on "text" bodies (also the default when
            // kind is missing) or "file" bodies.
            if (values.length() > 32
                    || (!body.optString(
                            "kind", "text")
                            .equals("text")
                    && !body.optString("kind")
                            .equals("file")))
                return false;
            String text =
                    body.optString("text");
            // Holds the end of the previous range, so ranges must ascend without overlap, though
            // they may touch. For example, [0,2) then [2,4) passes, but [0,2) then [1,3) fails
            // because 1 < 2.
            int previous = 0;
            for (int index = 0;
                    index < values.length();
                    index++) {
                JSONObject value =
                        values.getJSONObject(index);
                int start = value.getInt("start");
                int end = value.getInt("end");
                String normalized =
                        value.getString("name");
                // Each range must lie in the text and cover exactly the marker for its name. The
                // name must also exist in the catalog with the same hash, and an unknown name
                // throws out of entry into the catch below.
                if (start < previous || end <= start
                        || end > text.length()
                        || !text.substring(start, end)
                        .equals(fallback(normalized))
                        || !entry(context, normalized)
                        .getString("sha256")
                        .equalsIgnoreCase(
                                value.getString(
                                        "sha256")))
                    return false;
                previous = end;
            }
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Decides whether a text body holds nothing but smileys and whitespace. Unlike valid, it uses
     * opt* reads so bad input returns false instead of throwing, and it does not consult the
     * catalog. For example, "😉 😄" with [0,2) and [3,5) passes because the gap " " and the empty
     * tail trim to nothing. "hi😉" with [2,4) fails on the gap "hi".
     */
    static boolean only(JSONObject body) {
        if (!body.optString("kind", "text")
                .equals("text"))
            return false;
        JSONArray values =
                body.optJSONArray("icq");
        if (values == null || values.length() == 0
                || values.length() > 32) return false;
        String text = body.optString("text");
        int previous = 0;
        for (int index = 0;
                index < values.length();
                index++) {
            JSONObject value =
                    values.optJSONObject(index);
            if (value == null) return false;
            // A missing start or end becomes -1, which always fails the start < previous or end <=
            // start test because previous is never negative.
            int start =
                    value.optInt("start", -1);
            int end = value.optInt("end", -1);
            if (start < previous || end <= start
                    || end > text.length()
                    || !text.substring(previous, start)
                    .trim().isEmpty()
                    || !text.substring(start, end).equals(
                            fallback(value.optString(
                                    "name"))))
                return false;
            previous = end;
        }
        return text.substring(previous).trim()
                .isEmpty();
    }

    /**
     * Side length for a lone smiley: half of the screen width minus dp(72), clamped between dp(64)
     * and dp(190). For example, a width of 1080 with dp(72) = 216 gives (1080 − 216) / 2 = 432,
     * which is then capped to dp(190) if that is smaller.
     */
    static int edge(MainActivity activity) {
        int width = activity.getResources()
                .getDisplayMetrics().widthPixels;
        return Math.max(
                activity.dp(64),
                Math.min(activity.dp(190),
                        (width - activity.dp(72)) / 2));
    }

    /**
     * Replaces the selection, or inserts at the caret, with the marker for the name. It then lays
     * an inline span over it using the catalog hash, moves the caret past it and saves the draft.
     */
    static void insert(
            MainActivity activity,
            String normalized
    ) {
        if (activity.compose == null) return;
        activity.selectedMotion = -1;
        try {
            // The limit is counted before inserting, so 32 spans already present blocks the 33rd.
            if (parts(activity.compose.getText())
                    .length() >= 32) {
                activity.error(
                        "В одном сообщении до 32 "
                                + "смайлов ICQ");
                return;
            }
            String marker = fallback(normalized);
            // Selection ends can be reversed or -1. Taking min and max and clamping at 0 gives an
            // ordered range, and a missing selection of (-1, -1) becomes the empty range at 0.
            int start = Math.max(0, Math.min(
                    activity.compose.getSelectionStart(),
                    activity.compose.getSelectionEnd()));
            int end = Math.max(start, Math.max(
                    activity.compose.getSelectionStart(),
                    activity.compose.getSelectionEnd()));
            activity.compose.getText().replace(
                    start, end, marker);
            InlineIcq.add(
                    activity.compose,
                    activity.compose.getText(),
                    start, start + marker.length(),
                    normalized,
                    entry(activity, normalized)
                            .getString("sha256"),
                    activity.dp(28));
            activity.compose.setSelection(
                    start + marker.length());
            activity.saveDraft();
        } catch (Exception error) {
            activity.error("Не удалось выбрать смайл");
        }
    }

    /**
     * Lays Span images over the stored ranges in the view's text. A record that is out of range,
     * no longer covers its marker or fails to parse is skipped alone, without stopping the rest.
     */
    static void restore(
            TextView target,
            JSONArray values,
            int size
    ) {
        if (values == null) return;
        CharSequence source = target.getText();
        // Non-spannable text is copied so that spans can be attached.
        Spannable spannable = source instanceof Spannable
                ? (Spannable) source
                : new SpannableString(source);
        for (int index = 0;
                index < values.length();
                index++) {
            try {
                JSONObject value =
                        values.getJSONObject(index);
                int start = value.getInt("start");
                int end = value.getInt("end");
                if (start < 0 || end > spannable.length()
                        || end <= start
                        || !spannable.subSequence(
                                start, end)
                        .toString().equals(fallback(
                                value.getString(
                                        "name"))))
                    continue;
                String normalized =
                        value.getString("name");
                String hash =
                        value.getString("sha256");
                add(target, spannable, start, end,
                        normalized, hash, size);
            } catch (Exception ignored) {
            }
        }
        // The copy is set back as SPANNABLE so that add's async callback finds a Spannable when it
        // swaps the placeholder in.
        if (spannable != source)
            target.setText(spannable,
                    TextView.BufferType.SPANNABLE);
    }

    /**
     * Attaches a Span at once, either from the cached still or from a transparent ColorDrawable
     * with the same bounds, so the line already reserves size by size before the image exists.
     */
    static void add(
            TextView target,
            Spannable spannable,
            int start,
            int end,
            String normalized,
            String hash,
            int size
    ) {
        Bitmap cached = stills.get(normalized);
        Drawable drawable = cached == null
                ? new ColorDrawable(0)
                : new BitmapDrawable(
                        target.getResources(), cached);
        // Bounds are set here because the span sizes itself from its drawable's bounds.
        drawable.setBounds(0, 0, size, size);
        Span span = new Span(
                drawable, normalized, hash);
        spannable.setSpan(span, start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (cached != null) return;
        // Swap the placeholder for the decoded still once it is ready.
        images.execute(() -> {
            try {
                Bitmap first = still(
                        target.getContext(),
                        normalized);
                // Span changes must happen on the UI thread, and the text may have changed while
                // decoding ran.
                target.post(() -> {
                    CharSequence current =
                            target.getText();
                    if (!(current instanceof Spannable))
                        return;
                    Spannable output =
                            (Spannable) current;
                    // Looks up where the original span object sits now. It reads -1 if that span
                    // was removed or the text was replaced, and then the swap is dropped.
                    int liveStart =
                            output.getSpanStart(span);
                    int liveEnd =
                            output.getSpanEnd(span);
                    if (liveStart < 0
                            || liveEnd <= liveStart)
                        return;
                    Drawable replacement =
                            new BitmapDrawable(
                                    target.getResources(),
                                    first);
                    replacement.setBounds(0, 0, size, size);
                    // A new Span is made because the image comes from the drawable given to the
                    // constructor. It keeps the same name and hash so parts still finds it.
                    output.removeSpan(span);
                    output.setSpan(
                            new Span(replacement,
                                    normalized, hash),
                            liveStart, liveEnd,
                            Spannable
                                    .SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The bounds are unchanged, so a redraw is enough and no relayout is asked
                    // for.
                    target.invalidate();
                });
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Hands the records to InlineIcq.restore with the same arguments.
     */
    static void restoreAnimated(
            TextView target,
            JSONArray values,
            int size
    ) {
        InlineIcq.restore(target, values, size);
    }

    /**
     * Returns the cached still or builds one. The decoded drawable is drawn into an 80x80 bitmap,
     * scaled to fit with its aspect ratio kept, and centred. For example, a 120x60 source gets
     * scale min(0.667, 1.333) = 0.667 and size 80x40, with bounds (0, 20, 80, 60).
     */
    static Bitmap still(
            Context context,
            String normalized
    ) throws Exception {
        Bitmap cached = stills.get(normalized);
        if (cached != null) return cached;
        Drawable source = StickerImageView.decode(
                context.getResources(),
                IcqSmileys.bytes(context, "auto",
                        normalized));
        Bitmap bitmap = Bitmap.createBitmap(
                80, 80, Bitmap.Config.ARGB_8888);
        float scale = Math.min(
                80f / source.getIntrinsicWidth(),
                80f / source.getIntrinsicHeight());
        int width = Math.round(
                source.getIntrinsicWidth() * scale);
        int height = Math.round(
                source.getIntrinsicHeight() * scale);
        source.setBounds(
                (80 - width) / 2,
                (80 - height) / 2,
                (80 + width) / 2,
                (80 + height) / 2);
        source.draw(new Canvas(bitmap));
        stills.put(normalized, bitmap);
        return bitmap;
    }

    /**
     * Decodes the full drawable rather than the still, on the shared pool. It is delivered on the
     * UI thread unless the activity is already destroyed. A failed decode leaves the view empty.
     */
    static void image(
            MainActivity activity,
            StickerImageView image,
            String normalized
    ) {
        images.execute(() -> {
            try {
                Drawable drawable =
                        StickerImageView.decode(
                                activity.getResources(),
                                IcqSmileys.bytes(activity,
                                        "auto", normalized));
                activity.runOnUiThread(() -> {
                    if (!activity.isDestroyed())
                        image.decoded(drawable);
                });
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Expects a non-empty "icq" array, because count feeds both the column count and the division
     * below.
     */
    static void render(
            MainActivity activity,
            LinearLayout parent,
            JSONObject body
    ) {
        parent.setBackgroundColor(0);
        JSONArray values = body.optJSONArray("icq");
        int count = values.length();
        int columns = Math.min(4, count);
        int available = Math.min(
                activity.dp(336),
                DeviceUi.windowWidth(activity)
                        - activity.dp(112));
        // One smiley uses edge(). Two, three, or four and more are capped at dp(112), dp(88) and
        // dp(72), further capped by available / columns but never below dp(36). For example, six
        // smileys with available = 300 px use four columns, so each is min(dp(72), max(dp(36),
        // 75)).
        int edge = count == 1
                ? edge(activity)
                : Math.min(activity.dp(count == 2
                                ? 112
                                : count == 3 ? 88 : 72),
                        Math.max(activity.dp(36),
                                available / columns));
        LinearLayout row = null;
        for (int index = 0; index < count; index++) {
            // Starts a new row every columns items, so six smileys form rows of four and two.
            if (index % columns == 0) {
                row = new LinearLayout(activity);
                row.setGravity(
                        Gravity.CENTER_VERTICAL);
                parent.addView(row, new LinearLayout
                        .LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            StickerImageView image =
                    new StickerImageView(activity);
            // A lone image and grid images carry different tags, and grid tags include the index.
            image.setTag(count == 1
                    ? "icq-message-image"
                    : "icq-message-image-" + index);
            image.setContentDescription(
                    "Смайл ICQ: "
                            + values.optJSONObject(index)
                            .optString("name"));
            row.addView(image, new LinearLayout
                    .LayoutParams(edge, edge));
            image(activity, image, values
                    .optJSONObject(index)
                    .optString("name"));
        }
    }

    /**
     * Small 20 dp preview of a message. Bodies with records are restored directly. A legacy smiley
     * is shown as its marker followed by any text, and a one-record array from 0 to the marker
     * length (2) is built for it. If the catalog lookup throws, the plain emoji text stays.
     */
    static void preview(
            MainActivity activity,
            TextView target,
            JSONObject message
    ) {
        if (message == null) return;
        JSONArray values =
                message.optJSONArray("icq");
        if (values != null) {
            restore(target, values,
                    activity.dp(20));
            return;
        }
        String normalized =
                legacy(activity, message);
        if (normalized.isEmpty()) return;
        try {
            target.setText(
                    fallback(normalized)
                            + (message.optString("text")
                                    .isEmpty()
                            ? ""
                            : " "
                            + message.optString("text")));
            JSONArray synthetic = new JSONArray()
                    .put(new JSONObject()
                            .put("name", normalized)
                            .put("sha256",
                                    entry(activity, normalized)
                                            .getString("sha256"))
                            .put("start", 0)
                            .put("end", fallback(normalized)
                                    .length()));
            restore(target, synthetic,
                    activity.dp(20));
        } catch (Exception ignored) {
        }
    }

    /**
     * Carries the smiley name and catalog hash, so parts can find these spans by class and write
     * them back out as records. ALIGN_BOTTOM sits the image on the text's bottom line.
     */
    static final class Span extends ImageSpan {
        final String name;
        final String hash;

        Span(Drawable drawable, String normalized,
                String sha256) {
            super(drawable, DynamicDrawableSpan.ALIGN_BOTTOM);
            name = normalized;
            hash = sha256;
        }
    }
}
