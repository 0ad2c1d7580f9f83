/*
 * Records a short square video clip from the camera behind a circular, mirrored preview and hands
 * the finished file back to the calling screen. onCreate builds the whole UI in code, and once
 * camera and microphone permissions are granted, initCamera starts WebRTC capture. Each captured
 * frame goes to the EGL preview renderer and, while a recording runs, to the current RoundEncoder.
 * begin creates the encoder and a quarter-second tick that stops recording at 60 seconds; stop
 * finishes the encoder on a single background thread and posts the outcome back to the main
 * thread. After a saved clip, the record button opens a review screen and send returns the file's
 * URI with RESULT_OK.
 */
package chat.oldy;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.graphics.Outline;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import livekit.org.webrtc.Camera1Enumerator;
import livekit.org.webrtc.Camera2Enumerator;
import livekit.org.webrtc.CameraEnumerator;
import livekit.org.webrtc.CameraVideoCapturer;
import livekit.org.webrtc.CapturerObserver;
import livekit.org.webrtc.EglBase;
import livekit.org.webrtc.EglRenderer;
import livekit.org.webrtc.GlRectDrawer;
import livekit.org.webrtc.PeerConnectionFactory;
import livekit.org.webrtc.SurfaceTextureHelper;
import livekit.org.webrtc.ThreadUtils;
import livekit.org.webrtc.VideoFrame;

public class RoundActivity extends Activity {
    /**
     * Main-thread handler; camera, switch and encoder callbacks arrive on other threads and post
     * every UI change through it.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread keeps tasks in submission order, so the delete queued in onDestroy runs
     * after any encoder finish queued before it.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * One EGL context shared by the renderer, the texture helper and the encoder, so camera
     * textures can be drawn by each of them.
     */
    EglBase egl;

    SurfaceTextureHelper texture;
    CameraVideoCapturer camera;

    EglRenderer renderer;

    TextureView preview;
    TextView status;
    TextView record;
    TextView send;
    TextView swap;

    /**
     * Output clip in the cache directory; it is cleared once handed to the caller, so onDestroy no
     * longer deletes it.
     */
    File file;
    /**
     * Set by begin and cleared by stop; volatile because the capture thread reads it for every
     * frame.
     */
    volatile RoundEncoder encoder;

    /**
     * Set once a clip has been finished and saved; from then on record no longer starts a new
     * recording, and camera switching is refused.
     */
    volatile boolean ready;
    /**
     * True from stop until the encoder's finish result is posted back; it blocks begin, a second
     * stop and camera switching.
     */
    boolean finishing;
    boolean switching;
    boolean front = true;

    /**
     * Incremented on the capture thread; begin refuses to record while it is still zero, that is,
     * before the camera has delivered a frame.
     */
    volatile int frames;
    volatile int switches;
    
    /**
     * Converts dp to pixels, rounding to nearest: 18 dp at density 2.75 is 49.5, which rounds to
     * 50.
     */
    int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout root = new ThemeLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(18), dp(12), dp(18), dp(12));
        
        // Android 15+: отступы от системных панелей
        if (Build.VERSION.SDK_INT >= 35) {
            // Padding is rebuilt from the fixed base plus the current bar insets on every
            // dispatch, so repeated inset passes never stack up.
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                v.setPadding(dp(18) + bars.left, dp(12) + bars.top,
                        dp(18) + bars.right, dp(12) + bars.bottom);
                return insets;
            });
        }

        TextView head = text(I18n.t("Видеокружок"), 23);
        head.setTypeface(null, android.graphics.Typeface.BOLD);
        root.addView(head, new LinearLayout.LayoutParams(-1, dp(42)));

        status = text(I18n.t("Селфи-камера · до 60 секунд"), 13);
        root.addView(status, new LinearLayout.LayoutParams(-1, dp(40)));

        // Forces the preview into a centred square: the side is the smaller box dimension minus 12
        // dp, but never below 80 dp. At density 1, a 360x500 box gives 348, placed at (6, 76).
        FrameLayout preview_box = new FrameLayout(this) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                // super.onLayout is not called, so only the preview is positioned by this box.
                if (preview == null) return;
                int size = preview.getMeasuredWidth();
                int px = (getWidth() - size) / 2;
                int py = (getHeight() - size) / 2;
                preview.layout(px, py, px + size, py + size);
            }

            @Override
            protected void onMeasure(int width_spec, int height_spec) {
                // The preview is first measured as MATCH_PARENT here and then re-measured below
                // with the exact square size.
                super.onMeasure(width_spec, height_spec);
                int size = Math.min(getMeasuredWidth(), getMeasuredHeight()) - dp(12);
                size = Math.max(dp(80), size);
                if (preview != null) {
                    preview.measure(
                            View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
                }
            }
        };
        preview = new TextureView(this);
        preview_box.addView(preview, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        // Zero height with weight 1 lets the preview box take whatever vertical space the other
        // rows leave.
        root.addView(preview_box, new LinearLayout.LayoutParams(-1, 0, 1));
        // The oval outline together with clipToOutline crops the square preview into a circle.
        preview.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        preview.setClipToOutline(true);

        LinearLayout actions = new LinearLayout(this);

        record = text(I18n.t("● Записать"), 16);
        style(record, 0xff3879b1);
        // While a finish is pending, encoder is null and ready is false, so begin is called but
        // returns at once because finishing is set. After a saved clip, stop replaces this
        // listener with one that opens the review screen.
        record.setOnClickListener(v -> {
            if (encoder == null && !ready) begin();
            else if (encoder != null) stop(true);
        });
        LinearLayout.LayoutParams rec = new LinearLayout.LayoutParams(0, dp(58), 1);
        rec.setMargins(0, dp(8), dp(6), dp(8));
        actions.addView(record, rec);

        swap = text(I18n.t("⇄ Сменить камеру"), 15);
        swap.setContentDescription(I18n.t("Сменить камеру"));
        style(swap, 0xff2e4869);
        swap.setOnClickListener(v -> switchCamera());
        LinearLayout.LayoutParams swap_params = new LinearLayout.LayoutParams(0, dp(58), 1);
        swap_params.setMargins(dp(6), dp(8), 0, dp(8));
        actions.addView(swap, swap_params);
        root.addView(actions, new LinearLayout.LayoutParams(-1, -2));

        send = text(I18n.t("Отправить кружок →"), 17);
        style(send, 0xff2b7a9c);
        send.setVisibility(View.GONE);
        send.setOnClickListener(v -> {
            // Clearing file before finish stops onDestroy from deleting the clip just returned to
            // the caller.
            if (ready) {
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
                file = null;
                finish();
            }
        });
        root.addView(send, new LinearLayout.LayoutParams(-1, dp(52)));

        TextView cancel = text(I18n.t("Отмена"), 15);
        cancel.setOnClickListener(v -> finish());
        root.addView(cancel, new LinearLayout.LayoutParams(-1, dp(48)));
        setContentView(root);

        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            initCamera();
        else requestPermissions(new String[]{Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO}, 61);
    }

    void style(TextView view, int color) {
        GradientDrawable back = new GradientDrawable();
        back.setColor(color);
        back.setCornerRadius(dp(18));
        back.setStroke(dp(1), 0xff5582a4);
        view.setBackground(back);
    }

    TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        // Text colour follows the stored theme preference, which defaults to dark, so only an
        // explicit "light" value gives the dark text.
        int saved = Notices.prefs(this).getString("theme", "dark").equals("light")
                ? 0xff20354b : 0xffe5f2ff;
        view.setTextColor(saved);
        view.setTextSize(size);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(6), dp(4), dp(6), dp(4));
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        // Both permissions are checked again rather than reading the results array, so a partial
        // grant still disables recording.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            initCamera();
        else {
            status.setText(I18n.t("Для кружка нужны камера и микрофон"));
            record.setEnabled(false);
        }
    }

    void initCamera() {
        try {
            // Order matters: the factory is initialised before any EGL or capturer object is
            // built, and the renderer exists before frames can reach it. Any exception disables
            // record, and an IOException's message (no front camera) is shown as is.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                    .builder(this).createInitializationOptions());
            egl = EglBase.create();
            renderer = new EglRenderer("oldy-round-preview");
            renderer.init(egl.getEglBaseContext(), EglBase.CONFIG_PLAIN, new GlRectDrawer());
            // Starts mirrored because capture begins on the front camera; the switch handler
            // updates this for each camera.
            renderer.setMirror(true);
            // A 1:1 layout ratio makes the renderer crop the 640x480 frames to a square that fills
            // the circle.
            renderer.setLayoutAspectRatio(1f);
            preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override public void onSurfaceTextureAvailable(SurfaceTexture value, int width, int height) {
                    renderer.createEglSurface(value);
                }
                @Override public void onSurfaceTextureSizeChanged(SurfaceTexture value, int width, int height) {}
                // Blocks until the renderer has released its EGL surface, so GL stops drawing
                // before the TextureView frees the texture after this returns true.
                @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture value) {
                    if (renderer != null) {
                        CountDownLatch done = new CountDownLatch(1);
                        renderer.releaseEglSurface(done::countDown);
                        ThreadUtils.awaitUninterruptibly(done);
                    }
                    return true;
                }
                @Override public void onSurfaceTextureUpdated(SurfaceTexture value) {}
            });
            // If the texture already exists, the available callback will not fire for it, so the
            // surface is created here instead.
            if (preview.isAvailable()) renderer.createEglSurface(preview.getSurfaceTexture());

            CameraEnumerator cameras = Camera2Enumerator.isSupported(this)
                    ? new Camera2Enumerator(this)
                    : new Camera1Enumerator(true);
            // Picks the first front-facing device in enumeration order; with none, capture is
            // never set up.
            String front_name = null;
            for (String name : cameras.getDeviceNames())
                if (cameras.isFrontFacing(name)) { front_name = name; break; }
            if (front_name == null)
                throw new IOException(I18n.t("Селфи-камера недоступна"));

            camera = cameras.createCapturer(front_name, new CameraVideoCapturer.CameraEventsHandler() {
                @Override public void onCameraError(String value) {
                    // Camera events arrive off the main thread, so the status change is posted.
                    ui.post(() -> status.setText(I18n.t("Не удалось включить камеру")));
                }
                @Override public void onCameraFreezed(String value) {
                    ui.post(() -> status.setText(I18n.t("Камера остановилась. Повтори запись.")));
                }
                @Override public void onCameraDisconnected() {}
                @Override public void onCameraClosed() {}
                @Override public void onCameraOpening(String value) {}
                @Override public void onFirstFrameAvailable() {}
            });
            texture = SurfaceTextureHelper.create("oldy-round-camera", egl.getEglBaseContext());
            camera.initialize(texture, this, new CapturerObserver() {
                @Override public void onCapturerStarted(boolean value) {}
                @Override public void onCapturerStopped() {}
                // Runs on the texture helper's thread. encoder is read once into a local, so a
                // concurrent stop that clears the field cannot cause a null call between the check
                // and the use.
                @Override public void onFrameCaptured(VideoFrame frame) {
                    frames++;
                    if (renderer != null) renderer.onFrame(frame);
                    RoundEncoder active = encoder;
                    if (active != null) active.frame(frame);
                }
            });
            camera.startCapture(640, 480, 30);
        } catch (Exception e) {
            status.setText(e instanceof IOException ? e.getMessage() :
                    I18n.t("Не удалось включить камеру. Проверь разрешение в настройках Android."));
            record.setEnabled(false);
        }
    }

    /**
     * Silently does nothing until the camera has produced a frame, or while a previous finish is
     * pending. The file name carries the current time in milliseconds.
     */
    void begin() {
        if (camera == null || frames == 0 || finishing) return;
        try {
            file = new File(getCacheDir(), "round-" + System.currentTimeMillis() + ".mp4");
            encoder = new RoundEncoder(file, egl.getEglBaseContext());
            record.setText(I18n.t("■ Завершить"));
            tick();
        } catch (Exception e) {
            status.setText(I18n.t("Не удалось начать запись. Проверь доступ к камере и микрофону."));
        }
    }

    void tick() {
        RoundEncoder active = encoder;
        if (active == null) return;
        // Whole seconds, truncated: 59.9 s shows 59. Because tick runs every 250 ms, recording
        // stops at most about a quarter second after reaching 60.
        long seconds = (System.nanoTime() - active.started) / 1_000_000_000L;
        status.setText("● " + seconds + I18n.t(" / 60 с · камеру можно переключать"));
        if (seconds >= 60) stop(true);
        else ui.postDelayed(this::tick, 250);
    }

    /**
     * The switch callbacks come off the main thread: front, switches and the mirror are updated
     * there directly, and button and status changes are posted.
     */
    void switchCamera() {
        if (camera == null || switching || ready || finishing) return;
        switching = true;
        swap.setEnabled(false);
        camera.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override public void onCameraSwitchDone(boolean facing_front) {
                front = facing_front;
                switches++;
                // Only the front camera is mirrored, so the back camera's preview is not flipped.
                if (renderer != null) renderer.setMirror(facing_front);
                ui.post(() -> {
                    switching = false;
                    swap.setEnabled(true);
                    swap.setText("⇄ " + I18n.t(front ? "Селфи" : "Основная"));
                    // During a recording tick owns the status text, so the camera name is shown
                    // only when idle.
                    if (encoder == null)
                        status.setText(I18n.t(front ? "Селфи-камера" : "Основная камера") +
                                I18n.t(" · до 60 секунд"));
                });
            }

            @Override public void onCameraSwitchError(String value) {
                ui.post(() -> {
                    switching = false;
                    swap.setEnabled(true);
                    status.setText(I18n.t("Эта камера сейчас недоступна"));
                });
            }
        });
    }

    /**
     * Clearing encoder first stops the capture thread feeding frames before finish runs on io;
     * finishing then rejects a second stop until the result comes back.
     */
    void stop(boolean save) {
        RoundEncoder active = encoder;
        if (active == null || finishing) return;
        encoder = null;
        finishing = true;
        record.setEnabled(false);
        swap.setEnabled(false);
        status.setText(I18n.t("Сохраняем кружок…"));
        io.execute(() -> {
            try {
                active.finish();
                ui.post(() -> {
                    finishing = false;
                    // A discarded recording, or one whose activity is already closing, has its
                    // file deleted. The UI is restored only if the screen is still alive.
                    if (!save || isFinishing() || isDestroyed()) {
                        if (file != null) file.delete();
                        if (!isFinishing() && !isDestroyed()) {
                            record.setEnabled(true);
                            swap.setEnabled(true);
                            record.setText(I18n.t("● Записать"));
                            status.setText(I18n.t("Запись отменена"));
                        }
                        return;
                    }
                    ready = true;
                    status.setText(I18n.t("Кружок готов · камера и звук записаны"));
                    record.setText(I18n.t("▶ Посмотреть"));
                    record.setEnabled(true);
                    // From here the record button opens the review screen with the saved file's
                    // path instead of recording.
                    record.setOnClickListener(v -> startActivity(new Intent(
                            this, RoundReviewActivity.class).putExtra(
                            "path", file.getAbsolutePath())));
                    send.setVisibility(View.VISIBLE);
                });
            } catch (Exception e) {
                // On failure, the buttons and label are reset, so another recording can be
                // started.
                ui.post(() -> {
                    finishing = false;
                    record.setEnabled(true);
                    swap.setEnabled(true);
                    record.setText(I18n.t("● Записать"));
                    status.setText(I18n.t("Не удалось сохранить кружок. Попробуй записать ещё раз."));
                });
            }
        });
    }

    @Override protected void onPause() {
        super.onPause();
        // Leaving the screen mid-recording discards the clip, because stop is called with save set
        // to false.
        if (encoder != null) stop(false);
    }

    @Override protected void onDestroy() {
        // stop(false) queues the encoder finish on io before the delete queued below. Its later
        // posted result sees isDestroyed and only deletes the file.
        if (encoder != null) stop(false);
        if (camera != null) {
            try { camera.stopCapture(); } catch (Exception ignored) {}
            camera.dispose();
            camera = null;
        }
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
        if (texture != null) texture.dispose();
        if (egl != null) egl.release();
        // Drops any pending tick and posted UI updates, so none of them touch released views or
        // camera objects.
        ui.removeCallbacksAndMessages(null);
        // The delete is queued behind any pending stop, so it runs after the encoder has closed the file.
        File left = file;
        if (left != null) io.execute(left::delete);
        // shutdown still runs the already queued finish and delete tasks, but accepts no new ones.
        io.shutdown();
        super.onDestroy();
    }
}
