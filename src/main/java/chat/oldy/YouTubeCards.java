/*
 * Builds one YouTube preview card and appends it to a column: a badge, a title fixed at three
 * lines, an optional tappable thumbnail with a play overlay, and buttons to watch in the app
 * browser or open externally. The title shows at once from a cached value or the media JSON, then
 * may be replaced by fetched metadata. The thumbnail comes from the activity's mediaCache under
 * "yt:" plus the video id, or is fetched on the Art.fetch executor and stored there. Background
 * results reach views only through runOnUiThread, and wide switches between full width and fixed
 * width.
 */
package chat.oldy;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class YouTubeCards {
    static void add(MainActivity activity, LinearLayout column, YouTubeLinkDetector.Target target,
                    JSONObject media, boolean wide) {
        activity.space(column, 8);
        LinearLayout card = activity.col(); activity.pad(card, 11);
        card.setBackground(activity.glass(17));
        TextView badge = activity.label("▶ YouTube", 12,
            activity.light ? 0xffAA293B : 0xffFF8C99);
        badge.setTypeface(null, Typeface.BOLD);
        card.addView(badge);
        // An empty cached title falls back to the JSON title, and a missing JSON title falls back
        // to the translated default.
        String cachedTitle = YouTubePreviewProvider.cachedTitle(target.videoId);
        TextView title = activity.label(cachedTitle.isEmpty()
            ? media.optString("title", I18n.t("Видео на YouTube")) : cachedTitle, 15, activity.TEXT);
        title.setTag("youtube-title-" + target.videoId);
        // Equal minimum and maximum line counts keep every card the same height, and longer titles
        // end in an ellipsis.
        title.setMinLines(3);
        title.setMaxLines(3);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(0, activity.dp(5), 0, activity.dp(8));
        card.addView(title);

        // With an empty video id there is no thumbnail and no metadata fetch, and the card holds
        // only the title and the buttons.
        if (!target.videoId.isEmpty()) {
            FrameLayout frame = new FrameLayout(activity);
            ImageView thumbnail = new ImageView(activity);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            frame.setBackground(activity.shape(activity.light ? 0xffCCD9E5 : 0xff20334A, 13));
            // Clipping to the outline makes the cropped thumbnail follow the rounded background
            // shape.
            frame.setClipToOutline(true);
            frame.addView(thumbnail, new FrameLayout.LayoutParams(-1, -1));
            frame.addView(new NeonPlay(activity), new FrameLayout.LayoutParams(activity.dp(54), activity.dp(54), Gravity.CENTER));
            frame.setOnClickListener(v -> YouTubeBrowser.open(activity, target.url()));
            // If wide, the width is MATCH_PARENT (-1), otherwise 224dp, and the height is always
            // 150dp.
            card.addView(frame, new LinearLayout.LayoutParams(wide ? -1 : activity.dp(224), activity.dp(150)));
            // On a cache hit the bitmap is set right away; on a miss the fetch runs off the UI
            // thread, and a null result or an exception leaves only the placeholder background.
            Bitmap prepared = activity.mediaCache.get("yt:" + target.videoId);
            if (prepared != null) thumbnail.setImageBitmap(prepared);
            else Art.fetch.execute(() -> {
                try {
                    Bitmap preview = YouTubePreviewProvider.thumbnail(activity, target.videoId);
                    if (preview != null) {
                        activity.mediaCache.put("yt:" + target.videoId, preview);
                        activity.runOnUiThread(() -> thumbnail.setImageBitmap(preview));
                    }
                } catch (Exception ignored) {}
            });
            // Metadata is fetched every time the card is built, even when the thumbnail was
            // cached, so the title can be corrected later.
            Art.fetch.execute(() -> {
                try {
                    JSONObject metadata = YouTubePreviewProvider.metadata(activity, target.videoId);
                    String realTitle = metadata.optString("title");
                    // A title is applied only if it is non-empty and at most 300 characters, and
                    // contentEquals skips setText when the text is unchanged.
                    if (!realTitle.isEmpty() && realTitle.length() <= 300) {
                        activity.runOnUiThread(() -> {
                            if (!realTitle.contentEquals(title.getText())) title.setText(realTitle);
                        });
                    }
                } catch (Exception ignored) {}
            });
        }
        activity.space(card, 8);
        card.addView(activity.button(I18n.t("▶ Смотреть в Oldi"), true,
            () -> YouTubeBrowser.open(activity, target.url())));
        activity.space(card, 5);
        TextView external = activity.button(I18n.t("Открыть в YouTube"), false,
            () -> OldiYouTubePlayer.external(activity, target));
        external.setTextSize(12);
        card.addView(external);
        // If wide, the card fills the column width (-1), otherwise it wraps its content (-2).
        column.addView(card, new LinearLayout.LayoutParams(wide ? -1 : -2, -2));
    }
}
