/*
 * Builds the video-call screen in code for the one session held in ConferenceCall.current, shows
 * it over the lock screen, and redraws it every 400 ms while the activity is resumed. onCreate
 * binds to that session and closes the screen when the intent's cid names another call. accept
 * collects camera and microphone permissions first, then hands off to PushDelivery.accept, which
 * is given call.start(). update rewrites the labels and the status line; once the call is ready it
 * lays out one grid tile per invited peer plus a floating self-preview, each tile's
 * SurfaceViewRenderer set as the target of that peer's sink. Stopping, destroying or detach
 * releases every renderer, and the next update rebuilds them from scratch.
 */
package chat.oldy;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import livekit.org.webrtc.RendererCommon;
import livekit.org.webrtc.SurfaceViewRenderer;

public final class VideoCallActivity extends Activity {
    /**
     * Last created or resumed instance; detach looks it up here, and onDestroy clears it only if
     * no newer instance has replaced it.
     */
    static volatile VideoCallActivity active;
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Remote tiles keyed by peer nick; insertion order keeps grid order stable as peers are added.
     */
    final Map<String, Tile> tiles = new LinkedHashMap<>();
    ConferenceCall.Session call;
    TextView state, accept, camera, transmitCamera, flip, microphone, speaker, endButton;
    LinearLayout actions;
    GridLayout grid;
    FrameLayout videoArea;
    Tile selfPreview;
    /**
     * Set only between onResume and onPause; tick checks it so the refresh loop ends once the
     * screen is paused.
     */
    boolean resumed;
    /**
     * Reposts itself every 400 ms, so status text, call duration and stale-frame labels keep
     * changing without any call event.
     */
    final Runnable tick = new Runnable() { public void run() { if (resumed && !isFinishing()) { update(); ui.postDelayed(this, 400); } } };

    @Override public void onCreate(Bundle instance) {
        super.onCreate(instance);
        PendingIncoming.restore(this, getIntent().getStringExtra("cid"), true);
        call = ConferenceCall.current;
        // An intent without a cid binds to whatever session is current; a cid that doesn't match
        // that session's id closes the screen before any view is built.
        if (call == null || getIntent().hasExtra("cid") && !call.id.equals(getIntent().getStringExtra("cid"))) { finish(); return; }
        // The screen always shows over the lock screen, but wakes the display only for an incoming
        // call not yet accepted; API 27+ uses activity methods, older versions use window flags.
        if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(call.incoming && !call.accepted); }
        else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            if (call.incoming && !call.accepted) getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        active = this;
        // Volume keys adjust the voice-call stream instead of media volume while this screen is in
        // front.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout root = new AdaptiveLayout(this,
                ThemePresets.MODES[ThemePresets.current(this)].equals("light"), false);
        root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(12), dp(36), dp(12), dp(20));
        // System insets are handed to AdaptiveLayout and returned unconsumed.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            ((AdaptiveLayout) v).insets(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            return insets;
        });
        // Clears back to an existing MainActivity and closes this screen; the session itself is
        // not ended by this button.
        TextView home = button("⌂  Главная", () -> { startActivity(new Intent(this, MainActivity.class).putExtra("show_home", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP)); finish(); });
        root.addView(home);
        state = label("Видеосвязь", 21);
        root.addView(state);
        grid = new GridLayout(this); grid.setColumnCount(2);
        videoArea = new FrameLayout(this);
        videoArea.addView(grid, new FrameLayout.LayoutParams(-1, -1));
        // Zero height with weight 1 makes the video area take all vertical space the buttons
        // leave; the grid fills it and the self-preview overlays its bottom-right corner.
        root.addView(videoArea, new LinearLayout.LayoutParams(-1, 0, 1));
        accept = button("Ответить на видеозвонок", this::accept);
        root.addView(accept);
        actions = new LinearLayout(this);
        microphone = button("Микрофон", () -> { call.mute(); update(); });
        camera = button("Скрыть себя", this::toggleSelfPreview); camera.setTag("video-toggle-self-preview");
        actions.addView(microphone, new LinearLayout.LayoutParams(0, -2, 1));
        actions.addView(camera, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(actions);
        LinearLayout secondary = new LinearLayout(this);
        flip = button("↻ Моя камера", () -> call.flip());
        flip.setTag("video-flip-local"); secondary.addView(flip, new LinearLayout.LayoutParams(0, -2, 1));
        // An unanswered incoming call is declined; any other state ends the call with a closing
        // message.
        endButton = button("Завершить", () -> {
            if (call.incoming && !call.accepted) call.decline();
            else call.end("Видеозвонок завершён", true);
            finish();
        });
        CallSurface.button(endButton, 0xff982d43);
        secondary.addView(endButton, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(secondary);
        speaker = button("Громкая связь", () -> {
            // Asks for the opposite of the current route; a false result means that output
            // couldn't be selected, so a toast explains it.
            if (!CallAudio.speaker(this, !CallAudio.isSpeaker(this)))
                Toast.makeText(this, "Этот выход звука недоступен", Toast.LENGTH_SHORT).show();
            update();
        });
        speaker.setTextSize(14);
        LinearLayout audioSecondary = new LinearLayout(this);
        audioSecondary.addView(speaker, new LinearLayout.LayoutParams(0, -2, 1));
        transmitCamera = button("Не передавать видео", () -> { call.camera(); update(); });
        transmitCamera.setTextSize(14); transmitCamera.setTag("video-toggle-transmission");
        audioSecondary.addView(transmitCamera, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(audioSecondary);
        setContentView(root);
        // Outgoing calls start at once; an incoming call waits for the accept button or an
        // "accept" extra.
        if (!call.incoming || getIntent().getBooleanExtra("accept", false)) accept();
    }

    int color() { return CallSurface.ink(this); }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(12) = round(33.0) = 33.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    TextView label(String text, int size) {
        TextView view = new TextView(this); view.setText(text); view.setTextColor(color());
        view.setBackground(CallSurface.shape(this, CallSurface.panel(this), 16));
        view.setTextSize(size); view.setPadding(dp(8), dp(8), dp(8), dp(8)); return view;
    }

    TextView button(String text, Runnable action) {
        TextView view = label(text, 16); view.setMinHeight(dp(52));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(dp(2), dp(3), dp(2), dp(3)); view.setLayoutParams(params);
        view.setGravity(Gravity.CENTER); view.setOnClickListener(v -> action.run()); return view;
    }

    /**
     * Changes only whether the local mini-window is drawn; video sent to others is untouched, and
     * taps before the call is ready are ignored.
     */
    void toggleSelfPreview() {
        if (call == null || call.closed || !call.ready) return;
        call.previewHidden = !call.previewHidden;
        update();
    }

    /**
     * Returns early for closed or already accepted calls, so repeated taps or intents can't start
     * the call twice.
     */
    void accept() {
        if (call.closed || call.accepted) return;
        List<String> permissions = new ArrayList<>();
        // A permission is requested only for hardware the device has and that isn't granted yet.
        if (DeviceMedia.hasCamera(this) && !DeviceMedia.permitted(this, Manifest.permission.CAMERA)) permissions.add(Manifest.permission.CAMERA);
        if (DeviceMedia.hasMicrophone(this) && !DeviceMedia.permitted(this, Manifest.permission.RECORD_AUDIO)) permissions.add(Manifest.permission.RECORD_AUDIO);
        // Request code 84 is matched in onRequestPermissionsResult, which finishes the accept.
        if (!permissions.isEmpty()) requestPermissions(permissions.toArray(new String[0]), 84);
        else {
            PushDelivery.accept(this, call.vault, () -> call.start());
            update();
        }
    }

    /**
     * Continues to PushDelivery.accept without inspecting the results.
     */
    @Override public void onRequestPermissionsResult(int request, String[] names, int[] results) {
        super.onRequestPermissionsResult(request, names, results);
        if (request == 84) {
            PushDelivery.accept(this, call.vault, () -> call.start());
            update();
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent is taken only while a live session exists and its cid, if any, matches;
        // otherwise the current intent stays.
        if (call != null && !call.closed && (!intent.hasExtra("cid") || call.id.equals(intent.getStringExtra("cid")))) {
            setIntent(intent);
            if (intent.getBooleanExtra("accept", false)) accept();
        }
    }

    @Override protected void onResume() {
        super.onResume(); resumed = true; active = this;
        // Reapplies the lock-screen flags on every resume, since the accepted state may have
        // changed while paused.
        if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(call != null && call.incoming && !call.accepted); }
        // Restarts the refresh loop that onPause stopped.
        ui.post(tick);
    }
    @Override protected void onPause() { resumed = false; ui.removeCallbacks(tick); super.onPause(); }
    /**
     * Renderers are released on every stop; tiles and selfPreview are then empty, so the first
     * update after resuming rebuilds them.
     */
    @Override protected void onStop() { releaseViews(); super.onStop(); }
    @Override protected void onDestroy() { ui.removeCallbacksAndMessages(null); releaseViews(); if (active == this) active = null; super.onDestroy(); }

    void update() {
        if (endButton != null && call != null)
            endButton.setText(call.incoming && !call.accepted ? "Отклонить" : "Завершить");
        // The end button text is set before this check; a closed or missing session closes the
        // screen from any refresh.
        if (call == null || call.closed) { finish(); return; }
        accept.setVisibility(call.accepted ? View.GONE : View.VISIBLE); actions.setVisibility(call.ready ? View.VISIBLE : View.GONE);
        microphone.setEnabled(call.sendAudio);
        microphone.setText(!call.sendAudio ? "Микрофон недоступен" : call.muted ? "Микрофон выкл." : "Микрофон вкл.");
        camera.setText(call.previewHidden ? "Показать себя" : "Скрыть себя");
        camera.setContentDescription(call.previewHidden
                ? "Показать своё мини-окно только на этом телефоне. Передача видео не изменится"
                : "Скрыть своё мини-окно только на этом телефоне. Передача видео не изменится");
        transmitCamera.setVisibility(call.ready ? View.VISIBLE : View.GONE);
        transmitCamera.setText(call.cameraChanging ? "Переключаем видео…"
                : call.cameraOff ? "Передавать видео" : "Не передавать видео");
        // Disabled while a camera switch or transmission change is in progress, so toggles don't
        // overlap.
        transmitCamera.setEnabled(call.sendVideo && !call.cameraChanging && !call.switchingCamera);
        // Written after the normal text so "camera unavailable" overrides it.
        if (!call.sendVideo) transmitCamera.setText("Камера недоступна");
        transmitCamera.setContentDescription(call.cameraOff
                ? "Включить передачу моей камеры всем собеседникам"
                : "Остановить передачу моей камеры всем собеседникам");
        flip.setEnabled(call.ready && !call.cameraOff && !call.cameraChanging && !call.switchingCamera);
        flip.setAlpha(1f);
        flip.setText(call.switchingCamera ? "Переключаем…" : "↻ Моя камера");
        speaker.setVisibility(call.ready ? View.VISIBLE : View.GONE);
        speaker.setText(CallAudio.isSpeaker(this) ? "Громкая связь: вкл." : "Громкая связь: выкл.");
        // connectedAt of 0 means not connected yet; otherwise elapsed seconds, e.g. 125 s gives "
        // · 2:05".
        long duration = call.connectedAt == 0 ? 0 : (SystemClock.elapsedRealtime() - call.connectedAt) / 1000;
        // The suffix appears only for a ready call that lacks audio, video or both, naming which.
        state.setText(call.state + (call.ready && (!call.sendAudio || !call.sendVideo)
                ? " · " + (!call.sendAudio && !call.sendVideo ? "Только просмотр и прослушивание"
                : !call.sendVideo ? "Без камеры" : "Без микрофона") : "")
                + (duration > 0 ? String.format(Locale.ROOT, " · %d:%02d", duration / 60, duration % 60) : ""));
        // Before the call is ready only buttons and status change; no video tiles are created.
        if (!call.ready) return;
        // invited includes the local nick (it is skipped below), so self plus two peers (3) gives
        // a two-column grid, and a one-to-one call uses a single full-area column.
        boolean group = call.invited.size() > 2;
        grid.setColumnCount(group ? 2 : 1);
        grid.setTag(group ? "video-group-grid" : "video-remote-fullscreen");
        preview();
        // The local user is shown by the floating preview, not as a grid tile.
        for (String peer : call.invited) if (!peer.equals(call.vault.nick())) {
            add(peer, call.pictures.get(peer), false);
        }
    }

    /**
     * Reuses a peer's tile if one exists; a new tile gets weight 1 for both row and column, so the
     * grid shares space evenly.
     */
    void add(String peer, ConferenceCall.Sink sink, boolean self) {
        Tile tile = tiles.get(peer);
        if (tile == null) {
            tile = new Tile(); tile.box = new LinearLayout(this); tile.box.setOrientation(LinearLayout.VERTICAL);
            tile.box.setBackgroundColor(ThemePresets.glass(ThemePresets.current(this)));
            tile.name = label(self ? "Вы" : "@" + peer, 14);
            tile.name.setTextColor(color());
            tile.box.addView(tile.name);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = 0; params.height = 0; params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f); params.setMargins(dp(3), dp(3), dp(3), dp(3));
            grid.addView(tile.box, params); tiles.put(peer, tile);
        }
        // Remote label priority: camera off, then video paused when the last frame is over 3 s
        // old, then the peer's state, defaulting to "Приглашение".
        tile.name.setText(self ? (call.cameraOff ? "Вы · камера выключена" : "Вы")
                : "@" + peer + " · " + (Boolean.TRUE.equals(call.remoteCameraOff.get(peer)) ? "Камера выключена"
                : sink != null && sink.lastFrameAt > 0
                        && SystemClock.elapsedRealtime() - sink.lastFrameAt > 3000 ? "Видео приостановлено"
                        : call.states.getOrDefault(peer, "Приглашение")));
        render(tile, sink, self);
    }

    void render(Tile tile, ConferenceCall.Sink sink, boolean self) {
        // On a new sink, the old sink's target is cleared first so it stops drawing into this
        // renderer; the renderer is created once and reused.
        if (sink != null && tile.sink != sink) {
            if (tile.sink != null) tile.sink.target = null;
            if (tile.video == null) {
                tile.video = new SurfaceViewRenderer(this);
                // Each renderer shares the session's EGL context for drawing.
                tile.video.init(call.egl.getEglBaseContext(), null);
                tile.video.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                tile.video.setEnableHardwareScaler(true); tile.video.setZOrderMediaOverlay(self);
                // Frame cap: 15 fps for the local preview, 20 in a group grid, 24 one-to-one.
                tile.video.setFpsReduction(self ? 15f : call.invited.size() > 2 ? 20f : 24f);
                tile.box.addView(tile.video, new LinearLayout.LayoutParams(-1, 0, 1));
            }
            tile.sink = sink; sink.target = tile.video;
        }
        if (tile.video != null) {
            // A remote video hides when there is no sink, it is blocked, no frame has arrived, or
            // the last frame is over 3 s old.
            boolean hidden = self ? call.cameraOff || call.previewHidden
                    : sink == null || sink.blocked || sink.lastFrameAt == 0
                    || SystemClock.elapsedRealtime() - sink.lastFrameAt > 3000;
            // Clear the last shown frame before hiding the renderer.
            if (hidden && tile.video.getVisibility() == View.VISIBLE) tile.video.clearImage();
            if (self) {
                tile.video.setMirror(call.frontCamera);
                // While hidden, the local sink gets no target, so frames aren't delivered to the
                // preview.
                if (sink != null) sink.target = hidden ? null : tile.video;
                // Drop all local frames while the preview is hidden.
                tile.video.setFpsReduction(hidden ? 0f : 15f);
            }
            // INVISIBLE rather than GONE keeps the renderer's layout space in the tile.
            tile.video.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Creates the 96×132 dp overlay once, anchored bottom-right over the grid; tapping it toggles
     * the same flag as the camera button.
     */
    void preview() {
        if (selfPreview == null) {
            selfPreview = new Tile(); selfPreview.box = new LinearLayout(this);
            selfPreview.box.setTag("video-local-preview");
            selfPreview.box.setOnClickListener(v -> toggleSelfPreview());
            selfPreview.box.setOrientation(LinearLayout.VERTICAL);
            selfPreview.box.setBackgroundColor(Color.BLACK);
            selfPreview.name = label("Вы", 10);
            selfPreview.name.setTextColor(color());
            selfPreview.box.addView(selfPreview.name);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(96), dp(132), Gravity.RIGHT | Gravity.BOTTOM);
            params.setMargins(dp(6), dp(6), dp(6), dp(6)); videoArea.addView(selfPreview.box, params);
        }
        selfPreview.box.setContentDescription(call.previewHidden
                ? "Своё мини-окно скрыто только у вас. Нажмите, чтобы показать. Передача видео не изменена"
                : "Ваше мини-окно. Нажмите, чтобы скрыть только у себя, не меняя передачу видео");
        // Hiding the preview hides its label too; the black box stays in place as a tap target.
        selfPreview.name.setVisibility(call.previewHidden ? View.INVISIBLE : View.VISIBLE);
        selfPreview.name.setText(call.cameraOff ? "Вы · видео выкл."
                : call.frontCamera ? "Вы · селфи" : "Вы · задняя");
        render(selfPreview, call.local, true);
    }

    /**
     * Sinks are detached before their renderers are released, so none keeps a target whose
     * release() has already been called.
     */
    void releaseViews() {
        if (selfPreview != null) {
            if (selfPreview.sink != null) selfPreview.sink.target = null;
            if (selfPreview.video != null) selfPreview.video.release();
            videoArea.removeView(selfPreview.box); selfPreview = null;
        }
        for (Tile tile : tiles.values()) {
            if (tile.sink != null) tile.sink.target = null;
            if (tile.video != null) tile.video.release();
        }
        // The self-preview box was removed from videoArea above; grid tiles are removed here and
        // the map emptied so add() rebuilds them.
        tiles.clear(); if (grid != null) grid.removeAllViews();
    }

    /**
     * Acts only when the active screen shows the given session; any other session leaves the
     * screen untouched.
     */
    static void detach(ConferenceCall.Session target) {
        VideoCallActivity current = active;
        if (current != null && current.call == target) { current.releaseViews(); current.finish(); }
    }

    /**
     * Per-participant view holder: container, label, bound sink and lazily created renderer.
     */
    static final class Tile { LinearLayout box; TextView name; ConferenceCall.Sink sink; SurfaceViewRenderer video; }
}
