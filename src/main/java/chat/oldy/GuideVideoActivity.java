/*
 * Full-screen player for the guide video, with its layout built in code. A new ExoPlayer is
 * created in `onStart` and released in `onStop` or `finish`. Playback position and play-when-ready
 * survive these restarts through the `position` and `resume` fields, and `position` also survives
 * recreation through saved state. A repeating tick refreshes the seek bar and time label every
 * half second. Video size changes update `aspect`, and `fit` letterboxes the surface inside its
 * frame.
 */
package chat.oldy;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.Locale;

/** Plays the app guide video from the start of the chosen chapter. */
public final class GuideVideoActivity extends Activity {
    ExoPlayer player;
    TextView toggle;
    TextView time;
    SeekBar seek;
    SurfaceView surface;
    FrameLayout frame;
    /**
     * Playback position in milliseconds, carried across player releases.
     */
    long position;
    boolean resume = true;
    /**
     * Width over height, portrait 9:16 until the video reports its real size.
     */
    float aspect = 9f / 16f;
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 500 ms even when there is no player, until `releasePlayer` removes it.
     */
    final Runnable tick = new Runnable() {
        @Override public void run() {
            if (player != null && player.getPlayerError() == null) {
                long total = player.getDuration();
                // While the duration is unset it is negative, so the maximum stays at 1.
                seek.setMax((int) Math.max(1, total));
                seek.setProgress((int) player.getCurrentPosition());
                time.setText(clock(player.getCurrentPosition()) + " / " + clock(Math.max(0, total)));
            }
            ui.postDelayed(this, 500);
        }
    };

    String clock(long ms) {
        // Minutes are not wrapped into hours; for example, 125000 ms gives 2:05 and 3725000 ms
        // gives 62:05.
        return String.format(Locale.ROOT, "%d:%02d", ms / 60_000, (ms / 1_000) % 60);
    }

    TextView button(String label, Runnable action) {
        TextView view = new TextView(this);
        view.setText(label); view.setTextColor(0xffdffaff); view.setTextSize(16);
        view.setGravity(Gravity.CENTER); view.setPadding(12, 14, 12, 14); view.setFocusable(true);
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(0xff365578),
            new ColorDrawable(0xff172c43), null));
        view.setOnClickListener(v -> action.run());
        return view;
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // An out-of-range chapter extra is clamped, so -3 becomes 0 and a value that is too large
        // becomes the last chapter.
        int chapter = Math.max(0, Math.min(AppGuide.STARTS.length - 1,
            getIntent().getIntExtra("chapter", 0)));
        // A restored position takes precedence over the chapter start.
        position = saved == null ? AppGuide.STARTS[chapter] : saved.getLong("position");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xff07131f);
        root.addView(button("‹  Инструкция по приложению", this::finish));

        frame = new FrameLayout(this);
        surface = new SurfaceView(this);
        frame.addView(surface, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        // Refit the video surface whenever the frame is laid out again.
        frame.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> fit());
        root.addView(frame, new LinearLayout.LayoutParams(-1, 0, 1));

        // A styled label: the button look without click or focus.
        time = button("0:00", () -> {}); time.setClickable(false); time.setFocusable(false); root.addView(time);
        seek = new SeekBar(this);
        seek.setContentDescription("Позиция в видео");
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progress, boolean user) {
                // Only user drags seek, so the tick's own `setProgress` calls do not trigger
                // seeks.
                if (user && player != null) player.seekTo(progress);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        root.addView(seek);

        LinearLayout controls = new LinearLayout(this);
        controls.addView(button("−10 с", () -> skip(-10_000)),
            new LinearLayout.LayoutParams(0, -2, 1));
        // Only play-when-ready is flipped here; the label follows through `onIsPlayingChanged`.
        toggle = button("Пауза", () -> { if (player != null) player.setPlayWhenReady(!player.getPlayWhenReady()); });
        controls.addView(toggle, new LinearLayout.LayoutParams(0, -2, 1));
        controls.addView(button("+10 с", () -> skip(10_000)),
            new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(controls);
        // Pads the layout by the system window insets so the controls stay clear of system bars.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            root.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(root);
    }

    void fit() {
        int width = frame.getWidth(), height = frame.getHeight();
        if (width <= 0 || height <= 0) return;
        // For a 1080x1920 frame and a 16:9 video, `w` = min(1080, 3413) = 1080 and `h` = min(1920,
        // 607) = 607.
        int w = Math.min(width, (int) (height * aspect));
        int h = Math.min(height, (int) (width / aspect));
        // Setting equal params would request another layout, which calls fit again, endlessly.
        if (surface.getLayoutParams().width == w && surface.getLayoutParams().height == h) return;
        surface.setLayoutParams(new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
    }

    void skip(long delta) {
        // The target is clamped to the range 0 to the duration, once the duration is known.
        if (player != null) player.seekTo(Math.max(0, Math.min(player.getDuration() == C.TIME_UNSET ? Long.MAX_VALUE : player.getDuration(), player.getCurrentPosition() + delta)));
    }

    @Override protected void onStart() {
        super.onStart();
        // A fresh player each start, placed at the remembered position.
        player = new ExoPlayer.Builder(this)
            // Media is read through GuideDataSource.
            .setMediaSourceFactory(new DefaultMediaSourceFactory(this)
                .setDataSourceFactory(GuideDataSource::new)).build();
        player.setVideoSurfaceView(surface);
        player.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).build(), true);
        player.addListener(new Player.Listener() {
            @Override public void onIsPlayingChanged(boolean playing) {
                toggle.setText(playing ? "Пауза" : "Смотреть");
            }
            @Override public void onPlayerError(PlaybackException error) {
                time.setText("Не удалось открыть видео. Вернитесь к инструкции и повторите.");
            }
            @Override public void onVideoSizeChanged(VideoSize size) {
                if (size.height > 0) {
                    // Uses the pixel aspect ratio so that non-square pixels are displayed at the
                    // right shape.
                    aspect = size.width * size.pixelWidthHeightRatio / size.height;
                    fit();
                }
            }
        });
        player.setMediaItem(MediaItem.fromUri(AppAssets.GUIDE));
        player.seekTo(position);
        player.prepare();
        player.setPlayWhenReady(resume);
        ui.post(tick);
    }

    void releasePlayer() {
        ui.removeCallbacks(tick);
        // `position` is saved before release. A repeat call, as when `finish` is followed by
        // `onStop`, only removes the tick again.
        if (player != null) { position = player.getCurrentPosition(); player.release(); player = null; }
    }
    @Override protected void onPause() {
        // The play-when-ready state is stored so that `onResume` can restore it.
        if (player != null) { resume = player.getPlayWhenReady(); player.pause(); }
        super.onPause();
    }
    @Override protected void onResume() {
        super.onResume();
        if (player != null) player.setPlayWhenReady(resume);
    }
    @Override public void finish() { releasePlayer(); super.finish(); }
    @Override protected void onStop() { releasePlayer(); super.onStop(); }
    @Override protected void onSaveInstanceState(Bundle out) {
        // Uses the live position while a player exists.
        out.putLong("position", player == null ? position : player.getCurrentPosition());
        super.onSaveInstanceState(out);
    }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Play/pause goes through the toggle so that it follows the same path as a tap.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { toggle.performClick(); return true; }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) { skip(-10_000); return true; }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) { skip(10_000); return true; }
        return super.onKeyDown(keyCode, event);
    }
}
