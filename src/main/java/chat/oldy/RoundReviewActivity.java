/*
 * Shows a recorded video circle for review and plays it in a loop, clipped to a circle. onCreate
 * checks the "path" extra and builds a themed column with a back link, a square TextureView and a
 * status line. An ExoPlayer is created in onStart and released in onStop. The fields position and
 * resume carry the playback point and the play/pause choice from one player to the next, and
 * through saved instance state. A tap on the circle toggles play and pause, and the player's
 * listener updates the status text.
 */
package chat.oldy;

import android.app.Activity;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;

/**
 * Plays a just-recorded video circle in a loop, clipped to a circle like the recording preview. It
 * opens only files in the app's own cache, where RoundActivity records; the caller keeps the file.
 */
public class RoundReviewActivity extends Activity {
    /**
     * Null when the path is rejected; onCreate then finishes and onStart does nothing.
     */
    File file;
    ExoPlayer player;
    TextureView video;
    TextView status;
    /**
     * resume starts as true, so a first opening plays at once.
     */
    boolean resume = true;
    long position;

    /**
     * Rounds dp to pixels; at density 2.75, 12 dp becomes 33 px.
     */
    int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /** The file named by the "path" extra, or null unless it is a file under the cache folder. */
    File round() {
        String path = getIntent().getStringExtra("path");
        if (path == null) return null;
        try {
            // The canonical form resolves ".." and links before the check. The appended separator
            // keeps a sibling folder such as "cache2" from matching, and the cache folder itself
            // is not accepted.
            File candidate = new File(path).getCanonicalFile();
            return candidate.getPath().startsWith(getCacheDir().getCanonicalPath() + File.separator)
                    && candidate.isFile() ? candidate : null;
        } catch (Exception e) {
            // Any failure while resolving the path rejects it.
            return null;
        }
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        file = round();
        if (file == null) { finish(); return; }
        // Restored state replaces the defaults of 0 ms and playing.
        if (saved != null) { position = saved.getLong("position"); resume = saved.getBoolean("resume", true); }
        LinearLayout root = new ThemeLayout(this);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(18), dp(12), dp(18), dp(12));
        root.setFitsSystemWindows(true);
        TextView back = text("‹  " + I18n.t("Назад к кружку"), 16);
        back.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        back.setOnClickListener(v -> finish());
        root.addView(back, new LinearLayout.LayoutParams(-1, dp(48)));
        TextView head = text(I18n.t("Ваш кружок"), 23);
        head.setTypeface(null, Typeface.BOLD);
        root.addView(head, new LinearLayout.LayoutParams(-1, dp(42)));

        // A square as large as the space allows, 12 dp inside its box, centred.
        FrameLayout box = new FrameLayout(this) {
            @Override protected void onMeasure(int width, int height) {
                super.onMeasure(width, height);
                // In a 1080x1400 px box at density 3, the side is 1080 − 36 = 1044 px; it never
                // drops below 80 dp.
                int size = Math.max(dp(80), Math.min(getMeasuredWidth(), getMeasuredHeight()) - dp(12));
                video.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
            }
            @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
                // The square is centred: x = (1080 − 1044) / 2 = 18 and y = (1400 − 1044) / 2 =
                // 178.
                int size = video.getMeasuredWidth(), x = (getWidth() - size) / 2, y = (getHeight() - size) / 2;
                video.layout(x, y, x + size, y + size);
            }
        };
        video = new TextureView(this);
        video.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                // An oval on a square view is a circle, and clipToOutline crops the video to it.
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        video.setClipToOutline(true);
        video.setContentDescription(I18n.t("Пауза или продолжить"));
        // The player is null between onStop and onStart, and taps then do nothing.
        video.setOnClickListener(v -> { if (player != null) player.setPlayWhenReady(!player.getPlayWhenReady()); });
        box.addView(video);
        root.addView(box, new LinearLayout.LayoutParams(-1, 0, 1));
        status = text(I18n.t("Нажмите на кружок, чтобы поставить на паузу"), 13);
        root.addView(status, new LinearLayout.LayoutParams(-1, dp(48)));
        setContentView(root);
    }

    TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        // Dark text for the "light" theme, light text otherwise; "dark" is the default.
        view.setTextColor(Notices.prefs(this).getString("theme", "dark").equals("light") ? 0xff20354b : 0xffe5f2ff);
        view.setTextSize(size);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(6), dp(4), dp(6), dp(4));
        return view;
    }

    /** The player lives between onStart and onStop; position and resume carry over. */
    @Override protected void onStart() {
        super.onStart();
        if (file == null) return;
        // A fresh player is built on each onStart, because onStop releases the old one.
        player = new ExoPlayer.Builder(this).build();
        player.setVideoTextureView(video);
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        player.addListener(new Player.Listener() {
            @Override public void onIsPlayingChanged(boolean playing) {
                status.setText(I18n.t(playing ? "Нажмите на кружок, чтобы поставить на паузу" : "Пауза · нажмите, чтобы продолжить"));
            }
            @Override public void onPlayerError(PlaybackException error) {
                status.setText(I18n.t("Не удалось воспроизвести кружок"));
            }
        });
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)));
        // The seek is set before prepare, so playback starts from the kept position.
        player.seekTo(position);
        player.prepare();
        player.setPlayWhenReady(resume);
    }

    void releasePlayer() {
        if (player == null) return;
        // The position and play state are read before release(), since the player cannot be read
        // afterwards.
        position = player.getCurrentPosition();
        resume = player.getPlayWhenReady();
        player.release();
        player = null;
    }

    @Override protected void onStop() {
        releasePlayer();
        super.onStop();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        // While a player exists its live values are saved; otherwise the values kept by
        // releasePlayer are saved.
        out.putLong("position", player == null ? position : player.getCurrentPosition());
        out.putBoolean("resume", player == null ? resume : player.getPlayWhenReady());
        super.onSaveInstanceState(out);
    }
}
