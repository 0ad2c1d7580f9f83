/*
 * Plays one cloud video message full screen, with a back button, a time line, a seek bar and
 * rewind, pause and forward controls. onCreate resolves the message from the intent extras and
 * builds the layout. onStart creates an ExoPlayer that reads the message through
 * EncryptedMediaSource, and onStop or finish releases it. The position field carries playback
 * across those restarts and across saved state. While a player exists, a 500 ms tick on the main
 * thread keeps the seek bar and clock current, and finish sends the expiry receipt at most once.
 */
package chat.oldy;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Plays a video attachment from the cloud. Only the encrypted records that cover the position
 * being played are fetched and decrypted, so no plaintext copy is written. Closing the screen
 * counts as opening the message for its expiry rule.
 */
public final class VideoActivity extends Activity {
    /**
     * Shared by every instance, so the receipt task submitted in finish is not tied to this
     * activity's lifetime.
     */
    static final ExecutorService work = Executors.newSingleThreadExecutor();
    Vault vault;
    JSONObject media, expiry;
    ExoPlayer player;
    TextView toggle;
    TextView time;
    SeekBar seek;
    SurfaceView surface;
    FrameLayout frame;
    /**
     * Milliseconds; copied from the player on release and read back by the next onStart.
     */
    long position;
    /**
     * resume holds the play-when-ready state from onPause so onResume restores it; notified stops
     * a second finish from sending another receipt.
     */
    boolean resume = true, notified;
    /** Width over height. It stays 16:9 until the player reports the real size. */
    float aspect = 16f / 9f;
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 500 ms until releasePlayer or a player error removes it. The seek bar's
     * max is at least 1 because the duration is negative while still unknown.
     */
    final Runnable tick = new Runnable() {
        @Override public void run() {
            if (player != null) {
                long total = player.getDuration();
                seek.setMax((int) Math.max(1, total));
                seek.setProgress((int) player.getCurrentPosition());
                time.setText(clock(player.getCurrentPosition()) + " / " + clock(Math.max(0, total)));
            }
            ui.postDelayed(this, 500);
        }
    };

    /**
     * Minutes are not wrapped into hours: 125000 ms gives "2:05" and 3725000 ms gives "62:05".
     */
    String clock(long ms) {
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

    /** The message the extras name, if it belongs to the account signed in now. */
    JSONObject message(String mid, String account) throws Exception {
        // A mismatched or missing account gives null, which onCreate treats like a deleted
        // message.
        if (mid == null || account == null || !vault.nick().equals(account)) return null;
        return vault.message(mid);
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        I18n.init(this);
        try {
            vault = ChatService.vault(this);
            media = message(getIntent().getStringExtra("cloud_mid"), getIntent().getStringExtra("cloud_account"));
            expiry = message(getIntent().getStringExtra("expiry_mid"), getIntent().getStringExtra("expiry_account"));
            // With no cloud extras, the expiring message is the video itself.
            if (media == null) media = expiry;
        } catch (Exception e) { media = null; }
        // Another account's video, or one deleted since the tap, is not shown.
        if (media == null || !CloudGallery.matches(media)) { finish(); return; }
        // A recreated activity resumes where it was; a fresh one starts at 0.
        position = saved == null ? 0 : saved.getLong("position");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xff07131f);
        root.addView(button("‹  " + I18n.t("Видео"), this::finish));

        frame = new FrameLayout(this);
        surface = new SurfaceView(this);
        frame.addView(surface, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        // The frame's size is known only after layout, and it changes on rotation, so the surface
        // is refitted each time.
        frame.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> fit());
        root.addView(frame, new LinearLayout.LayoutParams(-1, 0, 1));

        // Uses the button styling for looks only; it is neither clickable nor focusable.
        time = button("0:00", () -> {}); time.setClickable(false); time.setFocusable(false); root.addView(time);
        seek = new SeekBar(this);
        seek.setContentDescription(I18n.t("Позиция в видео"));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progress, boolean user) {
                // Only drags by the user seek; the tick's setProgress reports user as false, so it
                // does not feed back into seekTo.
                if (user && player != null) player.seekTo(progress);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        root.addView(seek);

        LinearLayout controls = new LinearLayout(this);
        controls.addView(button("−10 с", () -> skip(-10_000)), new LinearLayout.LayoutParams(0, -2, 1));
        toggle = button(I18n.t("Пауза"), () -> { if (player != null) player.setPlayWhenReady(!player.getPlayWhenReady()); });
        controls.addView(toggle, new LinearLayout.LayoutParams(0, -2, 1));
        controls.addView(button("+10 с", () -> skip(10_000)), new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(controls);
        // Pads the whole layout by the system bars so the controls stay clear of them.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            root.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(root);
    }

    /** Largest box of the video's aspect that fits the frame. */
    void fit() {
        int width = frame.getWidth(), height = frame.getHeight();
        if (width <= 0 || height <= 0) return;
        // One side fills the frame and the other shrinks. For example, a 1080x1920 frame at 16:9
        // gives w = min(1080, 3413) = 1080 and h = min(1920, 607) = 607.
        int w = Math.min(width, (int) (height * aspect));
        int h = Math.min(height, (int) (width / aspect));
        surface.setLayoutParams(new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
    }

    void skip(long delta) {
        // Clamps the target to 0..duration. While the duration is still unknown (negative), the
        // result is 0.
        if (player != null) player.seekTo(Math.max(0, Math.min(player.getDuration(), player.getCurrentPosition() + delta)));
    }

    /** The player exists only between onStart and onStop, reading through EncryptedMediaSource. */
    @Override protected void onStart() {
        super.onStart();
        if (media == null) return;
        // The data source factory lambda captures these locals, and each source it creates gets
        // this vault and message.
        Vault owner = vault;
        JSONObject item = media;
        player = new ExoPlayer.Builder(this)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(this)
                .setDataSourceFactory(() -> new EncryptedMediaSource(this, owner, item))).build();
        player.setVideoSurfaceView(surface);
        player.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        player.addListener(new Player.Listener() {
            @Override public void onIsPlayingChanged(boolean playing) {
                toggle.setText(I18n.t(playing ? "Пауза" : "Смотреть"));
            }
            @Override public void onPlayerError(PlaybackException error) {
                ui.removeCallbacks(tick);
                time.setText(I18n.t("Не удалось открыть видео. Проверьте подключение и откройте его снова."));
            }
            @Override public void onVideoSizeChanged(VideoSize size) {
                if (size.height > 0) {
                    // Corrects for non-square pixels: 1440x1080 with a ratio of 4/3 gives 1920 /
                    // 1080, which is 16:9.
                    aspect = size.width * size.pixelWidthHeightRatio / size.height;
                    fit();
                }
            }
        });
        // The URI only carries the message id; the data source already holds the message through
        // the factory.
        player.setMediaItem(MediaItem.fromUri(Uri.parse("oldicloud:" + media.optString("id"))));
        // Seeking before prepare makes the first load start at the saved position instead of 0.
        player.seekTo(position);
        player.prepare();
        player.setPlayWhenReady(resume);
        ui.post(tick);
    }

    void releasePlayer() {
        ui.removeCallbacks(tick);
        // Keeps the position before release so the next onStart or onSaveInstanceState can use it.
        if (player != null) { position = player.getCurrentPosition(); player.release(); player = null; }
    }
    @Override protected void onPause() {
        // Remembers whether the user had it playing, so returning does not start a video the user
        // paused.
        if (player != null) { resume = player.getPlayWhenReady(); player.pause(); }
        super.onPause();
    }
    @Override protected void onResume() {
        super.onResume();
        if (player != null) player.setPlayWhenReady(resume);
    }
    /** Closing the video sends the "open" receipt of a message that expires once opened. */
    @Override public void finish() {
        // Releasing here also makes the later onStop call a no-op, because player is then null.
        releasePlayer();
        if (expiry != null && !notified) {
            notified = true;
            EventExpiry.notify(vault, expiry, "open", work);
        }
        super.finish();
    }
    @Override protected void onStop() { releasePlayer(); super.onStop(); }
    @Override protected void onSaveInstanceState(Bundle out) {
        // After onStop the player is gone, so the field holds the last position.
        out.putLong("position", player == null ? position : player.getCurrentPosition());
        super.onSaveInstanceState(out);
    }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // toggle is null when onCreate finished early, and the key then falls through to the
        // default handling.
        if (toggle != null && keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { toggle.performClick(); return true; }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) { skip(-10_000); return true; }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) { skip(10_000); return true; }
        return super.onKeyDown(keyCode, event);
    }
}
