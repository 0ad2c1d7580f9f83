/*
 * Full-screen live TV player: onCreate accepts an https "url" extra plus up to three distinct
 * https fallbacks, builds a video surface with overlay header and footer bars, and onStart begins
 * playback through start(). playSource builds a fresh ExoPlayer for sources[sourceIndex], choosing
 * DASH for ".mpd" paths and HLS otherwise. Player errors, ended streams and a buffering timeout
 * all lead to unavailable(), which moves to the next source, may once ask a background resolver
 * for a replacement URL, and otherwise stops with a message. resolveGeneration stamps each
 * resolver run so that results arriving after onStop or a newer start are dropped, and fitVideo
 * sizes the surface for fit or fill from the reported video aspect.
 */
package chat.oldy;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

import java.util.ArrayList;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;

public class TvPlayerActivity extends Activity {
    FrameLayout root;
    FrameLayout videoFrame;
    SurfaceView surface;
    LinearLayout header;
    LinearLayout footer;
    TextView status;
    TextView toggle;
    TextView sizing;
    View rotate;
    ExoPlayer player;
    String url;
    /**
     * Set in onStop and cleared in onStart; playSource, unavailable and resolver callbacks return
     * early while it is set, so no player is built in the background.
     */
    boolean stopped;
    boolean fillPicture;
    /**
     * Width over height, 16:9 until onVideoSizeChanged reports a real size.
     */
    float videoAspect = 16f / 9f;
    private static final String EXTRA_CONTROLS_VISIBLE = "tv-controls-visible";
    boolean controlsVisible = true;
    /**
     * Set when recoverDecoder rebuilds the player with software decoders ordered first;
     * unavailable clears it for each new source, so every source gets at most one such retry.
     */
    boolean softwareTried;
    /**
     * Limits resolveOfficial to one run per start().
     */
    boolean resolverAttempted;
    /**
     * Incremented by start, resolveOfficial and onStop; a resolver thread captures the value and
     * its posted result is ignored once the field has moved on.
     */
    int resolveGeneration;
    int sourceIndex;
    /**
     * sources is the working list that resolveOfficial may replace with one resolved URL;
     * initialSources keeps the validated intent list so start() can restore it.
     */
    final ArrayList<String> sources = new ArrayList<>();
    final ArrayList<String> initialSources = new ArrayList<>();
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Posted when the player enters buffering; if it is still buffering when this fires,
     * recoverDecoder chooses between a software-decoder retry and the next source.
     */
    final Runnable timeout = () -> {
        if (player != null && player.getPlaybackState() == Player.STATE_BUFFERING) recoverDecoder();
    };
    final Runnable hideControls = () -> setControlsVisible(false);

    /**
     * Shared factory for the white labels; the status line is built with it too and then made
     * non-clickable, smaller and transparent.
     */
    TextView button(String text, Runnable action) {
        TextView view = new TextView(this);
        view.setText(text); view.setTextColor(Color.WHITE); view.setTextSize(18);
        view.setGravity(Gravity.CENTER); view.setPadding(24, 16, 24, 16);
        view.setBackgroundColor(0xFF203C57);
        view.setOnClickListener(value -> action.run());
        return view;
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved); url = getIntent().getStringExtra("url");
        Uri uri = Uri.parse(url == null ? "" : url);
        String host = uri.getHost();
        // Only https URIs with a host and no user-info are accepted; anything else, including a
        // missing extra, closes the activity before any view is built.
        if (!"https".equals(uri.getScheme()) || host == null || uri.getUserInfo() != null) { finish(); return; }
        sources.add(url);
        ArrayList<String> fallbacks = getIntent().getStringArrayListExtra("fallbacks");
        // Fallbacks pass the same checks and duplicates are skipped; the list stops at four
        // entries including the primary url, and a value that throws while parsing is dropped.
        if (fallbacks != null) for (String value : fallbacks) {
            if (sources.size() >= 4) break;
            try {
                Uri fallback = Uri.parse(value);
                if ("https".equals(fallback.getScheme()) && fallback.getHost() != null
                        && fallback.getUserInfo() == null && !sources.contains(value)) sources.add(value);
            } catch (Exception ignored) { }
        }
        // Snapshot of the validated list so Retry and onStart can undo a resolver replacement.
        initialSources.addAll(sources);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // On API 28+, short-edges cutout mode lets the video draw under a notch; the insets
        // listener below pads only the overlay bars.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attrs);
        }
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.setTag("tv-fullscreen-root");
        videoFrame = new FrameLayout(this);
        videoFrame.setTag("tv-video-frame");
        videoFrame.setClipChildren(true);
        surface = new SurfaceView(this);
        surface.setTag("tv-video-surface");
        FrameLayout.LayoutParams videoParams =
                new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER);
        videoFrame.addView(surface, videoParams);
        // fitVideo reads the frame's width and height, so it reruns whenever the frame is laid out
        // again.
        videoFrame.addOnLayoutChangeListener((v, left, top, right, bottom,
                                              oldLeft, oldTop, oldRight, oldBottom) -> fitVideo());
        root.addView(videoFrame, new FrameLayout.LayoutParams(-1, -1));
        View.OnClickListener videoToggle = value -> setControlsVisible(!controlsVisible);
        videoFrame.setOnClickListener(videoToggle);
        surface.setOnClickListener(videoToggle);
        surface.setContentDescription("Эфир. Показать или скрыть управление");

        header = new LinearLayout(this);
        header.setTag("tv-controls-header");
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(0xDD102636);
        // Taps on the bars themselves restart the hide timer instead of toggling them.
        header.setOnClickListener(value -> scheduleHide());
        TextView back = button("‹  " + getIntent().getStringExtra("name"), this::finish);
        back.setMaxLines(1); back.setEllipsize(TextUtils.TruncateAt.END);
        back.setContentDescription("Назад к каналам");
        back.setBackgroundColor(Color.TRANSPARENT);
        header.addView(back, new LinearLayout.LayoutParams(0, -2, 1));
        // The returned view is kept so onConfigurationChanged can hand it to
        // PlaybackRotation.update.
        rotate = PlaybackRotation.add(this, header);
        FrameLayout.LayoutParams headerParams =
                new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
        root.addView(header, headerParams);

        footer = new LinearLayout(this);
        footer.setTag("tv-controls-footer");
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setBackgroundColor(0xDD102636);
        footer.setOnClickListener(value -> scheduleHide());
        status = button("Подключаемся к эфиру…", () -> { });
        status.setClickable(false); status.setTextSize(14);
        status.setPadding(12, 8, 12, 8); status.setBackgroundColor(Color.TRANSPARENT);
        footer.addView(status);

        LinearLayout controls = new LinearLayout(this);
        toggle = button("Пауза", () -> {
            if (player != null) {
                if (player.isPlaying()) player.pause(); else player.play();
            }
            scheduleHide();
        });
        toggle.setTag("tv-pause");
        controls.addView(toggle, new LinearLayout.LayoutParams(0, -2, 1));
        // Retry goes through start(), which returns to the first intent source and clears the
        // resolver and software-decoder flags.
        controls.addView(button("Повторить", () -> { start(); scheduleHide(); }),
                new LinearLayout.LayoutParams(0, -2, 1));
        sizing = button("Заполнить", () -> {
            fillPicture = !fillPicture;
            sizing.setText(fillPicture ? "Вписать" : "Заполнить");
            fitVideo(); scheduleHide();
        });
        sizing.setTag("tv-fit-fill");
        controls.addView(sizing, new LinearLayout.LayoutParams(0, -2, 1));
        controls.addView(button("Каналы", this::finish),
                new LinearLayout.LayoutParams(0, -2, 1));
        // The four footer buttons have equal weight; auto-size shrinks each label from 18sp down
        // to 11sp in 1sp steps so it stays on one line in narrow layouts.
        for (int i = 0; i < controls.getChildCount(); i++) {
            TextView child = (TextView) controls.getChildAt(i);
            child.setPadding(8, 16, 8, 16);
            child.setBackgroundColor(Color.TRANSPARENT);
            child.setMaxLines(1);
            child.setAutoSizeTextTypeUniformWithConfiguration(
                    11, 18, 1, android.util.TypedValue.COMPLEX_UNIT_SP);
        }
        footer.addView(controls);
        FrameLayout.LayoutParams footerParams =
                new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        root.addView(footer, footerParams);
        // On each side the larger of the system-window inset and the cutout safe inset pads the
        // header (top and sides) and the footer (bottom and sides), while the video stays edge to
        // edge; the insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((v, inset) -> {
            int left = inset.getSystemWindowInsetLeft();
            int right = inset.getSystemWindowInsetRight();
            int top = inset.getSystemWindowInsetTop();
            int bottom = inset.getSystemWindowInsetBottom();
            if (Build.VERSION.SDK_INT >= 28 && inset.getDisplayCutout() != null) {
                DisplayCutout cutout = inset.getDisplayCutout();
                left = Math.max(left, cutout.getSafeInsetLeft());
                right = Math.max(right, cutout.getSafeInsetRight());
                top = Math.max(top, cutout.getSafeInsetTop());
                bottom = Math.max(bottom, cutout.getSafeInsetBottom());
            }
            header.setPadding(left, top, right, 0);
            footer.setPadding(left, 0, right, bottom);
            return inset;
        });

        // The sizing label is set after the restore either way, so its text always matches
        // fillPicture.
        if (saved != null) fillPicture = saved.getBoolean("tv-fill-picture", false);
        sizing.setText(fillPicture ? "Вписать" : "Заполнить");
        setContentView(root);
        immersive();
        PlaybackRotation.restore(this, saved);
        // Controls start visible on a fresh launch; after recreation the saved visibility is kept.
        setControlsVisible(saved == null || saved.getBoolean(EXTRA_CONTROLS_VISIBLE, true));
    }

    /**
     * Applies the legacy immersive-sticky flags on every API level and, on API 30+, also hides the
     * system bars through the insets controller with swipe-to-show behaviour; it is reapplied when
     * focus returns because the bars may have been revealed.
     */
    void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= 30 && getWindow().getInsetsController() != null) {
            getWindow().getInsetsController().hide(WindowInsets.Type.systemBars());
            getWindow().getInsetsController().setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    /**
     * Each interaction cancels the pending hide and reposts it 4000 ms later, but only while the
     * controls are shown.
     */
    void scheduleHide() {
        ui.removeCallbacks(hideControls);
        if (controlsVisible) ui.postDelayed(hideControls, 4000);
    }

    /**
     * Always cancels any pending hide first; showing the bars then schedules a fresh one, while
     * hiding leaves nothing queued.
     */
    void setControlsVisible(boolean visible) {
        controlsVisible = visible;
        header.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        footer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        ui.removeCallbacks(hideControls);
        if (visible) scheduleHide();
        immersive();
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) immersive();
    }

    /**
     * Controls are hidden, fitVideo is posted so it runs after the frame has its new size, and
     * insets are requested again so the bar paddings follow the new orientation.
     */
    @Override public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        PlaybackRotation.update(this, rotate);
        setControlsVisible(false);
        videoFrame.post(this::fitVideo);
        root.requestApplyInsets();
    }

    /**
     * These keys are read back in onCreate.
     */
    @Override protected void onSaveInstanceState(Bundle out) {
        PlaybackRotation.save(this, out);
        out.putBoolean("tv-fill-picture", fillPicture);
        out.putBoolean(EXTRA_CONTROLS_VISIBLE, controlsVisible);
        super.onSaveInstanceState(out);
    }

    /**
     * Example: a 1920x1080 frame showing 4:3 video gives width/aspect = 1440; fit takes min(1440,
     * 1080) = 1080, so the surface is 1440x1080 with side bars; fill takes max = 1440, so it is
     * 1920x1440 and videoFrame clips the overflow.
     */
    void fitVideo() {
        int width = videoFrame.getWidth(), height = videoFrame.getHeight();
        if (width <= 0 || height <= 0) return;
        float aspect = videoAspect > 0 ? videoAspect : 16f / 9f;
        float scale = fillPicture
                ? Math.max(width / aspect, height)
                : Math.min(width / aspect, height);
        int targetWidth = Math.round(scale * aspect);
        int targetHeight = Math.round(scale);
        // Returns early when the size is unchanged, so no new layout is requested for the surface.
        if (surface.getLayoutParams().width == targetWidth
                && surface.getLayoutParams().height == targetHeight) return;
        surface.setLayoutParams(new FrameLayout.LayoutParams(
                targetWidth, targetHeight, Gravity.CENTER));
    }

    /**
     * Full reset: back to the first intent source with both flags cleared, and the generation bump
     * drops any resolver result still in flight.
     */
    void start() {
        sourceIndex = 0; softwareTried = false; resolveGeneration++;
        resolverAttempted = false;
        sources.clear(); sources.addAll(initialSources);
        playSource();
    }

    /**
     * Releases the current player, runs TvStreamResolver.match on a background thread and posts
     * the outcome to the main thread: on success the single resolved URL replaces sources and
     * playback restarts at index 0, on failure the exception message or a default text is shown.
     */
    void resolveOfficial() {
        resolverAttempted = true;
        final int generation = ++resolveGeneration;
        if (player != null) { player.release(); player = null; }
        status.setText("Подключаем официальный плейлист канала…");
        new Thread(() -> {
            try {
                String current = TvStreamResolver.match(this);
                ui.post(() -> {
                    // Dropped if the activity stopped, is finishing, or a newer start, resolve or
                    // stop has changed the generation since this thread began.
                    if (stopped || isFinishing() || generation != resolveGeneration) return;
                    sources.clear(); sources.add(current); sourceIndex = 0; playSource();
                });
            } catch (Exception error) {
                ui.post(() -> {
                    if (stopped || isFinishing() || generation != resolveGeneration) return;
                    status.setText(error.getMessage() == null ? "Не удалось подключиться к эфиру" : error.getMessage());
                });
            }
        }, "oldi-tv-resolve").start();
    }

    /**
     * When the video decoder has rendered no output while the audio decoder has, the same source
     * gets one rebuild with softwareTried set so playSource prefers software decoders; any other
     * stall, or a second one, counts as a failed source.
     */
    void recoverDecoder() {
        if (player != null && !softwareTried && player.getVideoDecoderCounters() != null
                && player.getVideoDecoderCounters().renderedOutputBufferCount == 0
                && player.getAudioDecoderCounters() != null
                && player.getAudioDecoderCounters().renderedOutputBufferCount > 0) {
            softwareTried = true; status.setText("Повторно подключаемся к эфиру…"); playSource();
        }else unavailable();
    }

    /**
     * Order of fallbacks: next source, then the resolver only when the "resolver" extra is "match"
     * and it hasn't run yet, then a final stop. With three sources, failures move the index 0→1→2,
     * and the third failure makes it 3, which is not below 3, so the resolver or final branch
     * follows. While the resolver runs player is null, so late calls return here.
     */
    void unavailable() {
        ui.removeCallbacks(timeout);
        if (stopped || player == null) return;
        if (++sourceIndex < sources.size()) {
            softwareTried = false;
            status.setText("Подключаем другой источник эфира…");
            // Posted, so playSource runs after the current listener callback has returned.
            ui.post(this::playSource);
        } else if ("match".equals(getIntent().getStringExtra("resolver"))
                && !resolverAttempted) {
            resolveOfficial();
        } else {
            player.stop();
            setControlsVisible(true);
            // setControlsVisible(true) just scheduled a hide; removing it keeps the failure
            // message on screen.
            ui.removeCallbacks(hideControls);
            status.setText("Канал сейчас недоступен в этой сети. Повторите или выберите другой.");
        }
    }

    /**
     * HLS item with an explicit MIME type; a positive "liveOffsetMs" extra sets the target live
     * offset, while zero or a missing extra leaves the player default.
     */
    MediaItem liveItem(String source) {
        MediaItem.Builder builder = new MediaItem.Builder()
                .setUri(source).setMimeType(MimeTypes.APPLICATION_M3U8);
        long offset = getIntent().getLongExtra("liveOffsetMs", 0L);
        if (offset > 0) builder.setLiveConfiguration(
                new MediaItem.LiveConfiguration.Builder()
                        .setTargetOffsetMs(offset).build());
        return builder.build();
    }

    /**
     * The player is always released and rebuilt so that a changed source or decoder order takes
     * effect.
     */
    void playSource() {
        if (stopped || isFinishing()) return;
        ui.removeCallbacks(timeout);
        if (player != null) player.release();
        DefaultRenderersFactory factory = TvMp2Audio.factory(this);
        factory.setEnableDecoderFallback(true);
        if (softwareTried) {
            // Put the platform software decoders ahead of the hardware ones.
            factory.setMediaCodecSelector((mime, secure, tunnel) -> {
                // Collections.sort is stable and Boolean.compare puts false first, so decoders
                // named "c2.android." or "OMX.google." move to the front and each group keeps the
                // default order.
                ArrayList<MediaCodecInfo> infos = new ArrayList<>(
                        MediaCodecSelector.DEFAULT.getDecoderInfos(mime, secure, tunnel));
                Collections.sort(infos, (first, second) -> Boolean.compare(
                        !(first.name.startsWith("c2.android.") || first.name.startsWith("OMX.google.")),
                        !(second.name.startsWith("c2.android.") || second.name.startsWith("OMX.google."))));
                return infos;
            });
        }
        player = new ExoPlayer.Builder(this, factory).build();
        player.setVideoSurfaceView(surface);
        // The true argument hands audio-focus handling to the player.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        player.addListener(new Player.Listener() {
            @Override public void onIsPlayingChanged(boolean isPlaying) {
                toggle.setText(isPlaying ? "Пауза" : "Продолжить");
            }
            @Override public void onPlaybackStateChanged(int state) {
                // Every state change cancels the pending timeout; only entering buffering reposts
                // it, 45 s for ".mpd" sources and 20 s for the rest.
                ui.removeCallbacks(timeout);
                if (state == Player.STATE_BUFFERING) {
                    status.setText("Подключаемся к эфиру…");
                    String source = sources.get(sourceIndex);
                    ui.postDelayed(timeout, Uri.parse(source).getPath().endsWith(".mpd") ? 45000 : 20000);
                }
                if (state == Player.STATE_READY) status.setText("● Прямой эфир");
                if (state == Player.STATE_ENDED) unavailable();
            }
            @Override public void onPlayerError(PlaybackException error) { unavailable(); }
            @Override public void onVideoSizeChanged(VideoSize size) {
                if (size.width > 0 && size.height > 0) {
                    // Includes the pixel aspect ratio: 720x576 with a ratio of 1.4222 gives about
                    // 1024/576 ≈ 1.78.
                    videoAspect = size.width * size.pixelWidthHeightRatio / size.height;
                    fitVideo();
                }
            }
        });
        String source = sources.get(sourceIndex);
        // Streams moved to another server through the "tv_url" setting are trusted as the API is:
        // the system authorities plus the "api_cert" certificate. The player's connections use the
        // default factory.
        if (!Notices.prefs(this).getString("tv_url", "").isEmpty()) {
            try { HttpsURLConnection.setDefaultSSLSocketFactory(new Api(this).factory()); } catch (Exception ignored) { }
        }
        DefaultDataSource.Factory dataSource = new DefaultDataSource.Factory(this);
        // Same suffix test as the buffering timeout; non-".mpd" paths are played as HLS with
        // chunkless preparation off.
        boolean dash = Uri.parse(source).getPath().endsWith(".mpd");
        player.setMediaSource(dash
            ? new DashMediaSource.Factory(dataSource).createMediaSource(new MediaItem.Builder()
                .setUri(source).setMimeType(MimeTypes.APPLICATION_MPD).build())
            : new HlsMediaSource.Factory(dataSource)
                .setAllowChunklessPreparation(false)
                .createMediaSource(liveItem(source)));
        player.prepare(); player.play();
    }

    /**
     * Every return to the foreground restarts from the first intent source, and onStop bumps the
     * generation, clears all queued callbacks (timeout, hide, resolver posts) and releases the
     * player.
     */
    @Override protected void onStart() { super.onStart(); stopped = false; start(); scheduleHide(); }
    @Override protected void onStop() {
        stopped = true; resolveGeneration++; ui.removeCallbacksAndMessages(null);
        if (player != null) { player.release(); player = null; }
        super.onStop();
    }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // D-pad centre is intercepted only while the controls are hidden, to show them and focus
        // the pause button; when they are shown, the key falls through to the focused view.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && !controlsVisible) {
            setControlsVisible(true);
            toggle.requestFocus();
            return true;
        }
        // Play/pause goes through the toggle's click handler, so it also restarts the hide timer.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { toggle.performClick(); return true; }
        return super.onKeyDown(keyCode, event);
    }
}
