/*
 * Builds an Android screen that turns a picked photo, a chat photo or a text description into an
 * animated sticker made by a server, then saves it to the user's personal collection. Decoding and
 * network calls run off the main thread on one worker, and their results come back through
 * runOnUiThread. A photo is scaled onto a 512×512 white square held by the nested Cutout view.
 * Creating checks the server config, submits a job under a random id, then polls until a verified
 * animation arrives. That id is kept in `pending` and in per-account preferences, so reopening the
 * screen resumes polling instead of starting again. Changing the picture or the action drops the
 * id and any result through invalidateAnimation.
 */
package chat.oldy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StickerEditorActivity extends Activity {
    /**
     * One worker thread runs every decode, quota, submit, poll and save task in order, so a
     * resumed poll waits behind any task already running. onDestroy calls shutdownNow, which
     * interrupts the running task.
     */
    final ExecutorService work = Executors.newSingleThreadExecutor();
    final Handler ui = new Handler(Looper.getMainLooper());
    Vault owner;
    Api api;
    String account;
    LinearLayout body;
    TextView status;
    FrameLayout stage;
    Cutout canvas;
    StickerImageView animatedPreview;
    ProgressBar progress;
    Bitmap cartoon;
    Bitmap referencePhoto;
    /**
     * Bytes of the verified animation. Null means no result is shown. It is volatile because
     * worker tasks and UI callbacks both read it.
     */
    volatile byte[] animation;
    boolean textMode;
    boolean packMode;
    String target;
    /**
     * "preserve" keeps the original pose with no added reaction. onCreate switches it to
     * "emotions" in pack mode, and the action buttons replace it with a StickerMoves key.
     */
    String action = "preserve";
    /**
     * Server job id, mirrored in preferences under "sticker_pending_" plus the account. An empty
     * string means no job. Poll loops stop as soon as this value no longer equals the id they were
     * given.
     */
    volatile String pending = "";
    /**
     * Set on the UI thread before a worker task starts and cleared on the UI thread when the task
     * ends. It blocks overlapping create, pick, save and action taps, and Cutout reads it to
     * ignore touches.
     */
    volatile boolean busy;
    EditText description;
    TextView createKey;
    TextView saveKey;
    TextView saveOnly;
    EditText title;
    AlertDialog photoConsentDialog;
    AlertDialog saveDialog;
    final List<TextView> actionKeys = new ArrayList<>();
    TextView quotaLabel;

    /**
     * Returns the English text only when I18n reports exactly "en". Every other language,
     * including an unset one, gets the Russian text.
     */
    static String tr(String ru, String en) {
        return I18n.language().equals("en") ? en : ru;
    }

    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        I18n.init(this);
        try {
            owner = ChatService.vault(this);
            // Without a session token the screen closes before any view is built. Any exception
            // while reading the vault or building Api also closes it.
            if (owner.token().isEmpty()) { finish(); return; }
            account = owner.nick();
            api = new Api(this);
            textMode = getIntent().getBooleanExtra("text_mode", false);
        } catch (Exception e) { finish(); return; }
        packMode = getIntent().getBooleanExtra("pack_mode", false);
        if (packMode) action = "emotions";
        target = getIntent().getStringExtra("target");
        if (target == null) target = "";
        ThemeLayout root = new ThemeLayout(this);
        body = root;
        setContentView(root);
        // From API 30 the window draws behind the system bars, so the listener adds each bar inset
        // to the base 14/10 dp padding. Returning the insets unchanged lets children see them too.
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        root.setPadding(dp(14), dp(10), dp(14), dp(10));
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(dp(14) + insets.getSystemWindowInsetLeft(), dp(10) + insets.getSystemWindowInsetTop(), dp(14) + insets.getSystemWindowInsetRight(), dp(10) + insets.getSystemWindowInsetBottom());
            return insets;
        });

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(key("‹", this::finish), new LinearLayout.LayoutParams(dp(46), dp(46)));
        TextView heading = new TextView(this);
        heading.setText(tr("Мультяшный стикер", "Cartoon sticker"));
        heading.setTextSize(22);
        heading.setTextColor(light() ? 0xff24324a : 0xffffffff);
        heading.setPadding(dp(12), 0, 0, 0);
        top.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        panel(top, 14);
        root.addView(top, new LinearLayout.LayoutParams(-1, -2));

        status = new TextView(this);
        status.setTextSize(13);
        status.setTextColor(light() ? 0xff526079 : 0xffc1d4e5);
        status.setPadding(0, dp(10), 0, dp(10));
        status.setText(tr(
                textMode ? "Опишите человека или животное для стикера" : "Выберите фото. Реакция — по желанию.",
                textMode ? "Describe a person or animal for your sticker" : "Choose a photo. Actions are optional."));
        panel(status, 12);
        status.setTag("sticker-generation-status");
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2);
        statusParams.topMargin = dp(8);
        root.addView(status, statusParams);
        quotaLabel = new TextView(this);
        quotaLabel.setTextSize(12);
        quotaLabel.setTextColor(light() ? 0xff526079 : 0xffc1d4e5);
        quotaLabel.setText(tr("Проверяем остаток на сегодня…", "Checking today’s remaining creations…"));
        panel(quotaLabel, 10);
        quotaLabel.setTag("sticker-generation-quota");
        LinearLayout.LayoutParams quotaParams = new LinearLayout.LayoutParams(-1, -2);
        quotaParams.topMargin = dp(6);
        quotaParams.bottomMargin = dp(8);
        root.addView(quotaLabel, quotaParams);
        // The quota request starts here, before the rest of the layout exists. That works because
        // it only updates quotaLabel, which is already created.
        refreshQuota();

        stage = new FrameLayout(this);
        stage.setMinimumHeight(dp(160));
        canvas = new Cutout(this);
        canvas.mode = Cutout.PAN;
        canvas.outline = false;
        // Every Cutout refresh (a new image, a cut or a fill) calls invalidateAnimation. A result
        // or pending job made for the earlier picture is then dropped.
        canvas.changed = this::invalidateAnimation;
        stage.addView(canvas, new FrameLayout.LayoutParams(-1, -1));
        // The preview sits in the same FrameLayout as the canvas. display and invalidateAnimation
        // show exactly one of the two.
        animatedPreview = new StickerImageView(this);
        animatedPreview.setVisibility(View.GONE);
        stage.addView(animatedPreview, new FrameLayout.LayoutParams(-1, -1));
        // Zero height with weight 1 gives the stage all the height the other rows leave over.
        root.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1));

        progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        root.addView(progress, new LinearLayout.LayoutParams(-1, dp(30)));

        if (!textMode) root.addView(key(tr("Выбрать фото", "Choose photo"), this::pick), new LinearLayout.LayoutParams(-1, dp(48)));

        description = new EditText(this);
        description.setTextSize(16);
        description.setTextColor(light() ? 0xff24324a : 0xffffffff);
        description.setHintTextColor(light() ? 0xff526079 : 0xffc1d4e5);
        description.setHint(tr("Например: рыжий кот в синей толстовке машет лапой", "For example: a ginger cat in a blue hoodie waving"));
        description.setMinLines(2);
        description.setMaxLines(3);
        description.setFilters(new InputFilter[]{new InputFilter.LengthFilter(600)});
        panel(description, 12);
        if (textMode) root.addView(description, new LinearLayout.LayoutParams(-1, -2));

        HorizontalScrollView moveScroll = new HorizontalScrollView(this);
        moveScroll.setContentDescription(tr("Действия стикера · прокрутите вправо", "Sticker actions · scroll horizontally"));
        moveScroll.setHorizontalScrollBarEnabled(true);
        LinearLayout moveRow = new LinearLayout(this);
        moveScroll.addView(moveRow);
        // Action buttons go two per column, and the row scrolls sideways. With i stepping by 2 and
        // the inner bound at min(i + 2, length), five keys would give columns of 2, 2 and 1.
        for (int i = 0; i < StickerMoves.KEYS.length; i += 2) {
            LinearLayout column = new LinearLayout(this);
            column.setOrientation(LinearLayout.VERTICAL);
            for (int row = i; row < Math.min(i + 2, StickerMoves.KEYS.length); row++) {
                final int index = row;
                TextView move = key(StickerMoves.label(index), () -> {
                    if (busy) return;
                    // While a job id is pending and no result has arrived, a tap resumes polling
                    // instead of changing the action. Otherwise the earlier job would be thrown
                    // away.
                    if (!pending.isEmpty() && animation == null) { resume(); return; }
                    boolean same = action.equals(StickerMoves.KEYS[index]);
                    // Tapping the action that is already chosen toggles back to "preserve", and
                    // selectAction(-1) then clears every highlight.
                    action = same ? "preserve" : StickerMoves.KEYS[index];
                    // A new action needs a new job, so the pending id and any shown result are
                    // discarded here.
                    invalidateAnimation();
                    selectAction(same ? -1 : index);
                    status.setText(same
                            ? tr("Исходная поза · без дополнительной реакции", "Original pose · no added reaction")
                            : tr("Действие: ", "Action: ") + StickerMoves.label(index));
                });
                move.setTextSize(13);
                move.setTag("sticker-action-" + StickerMoves.KEYS[row]);
                actionKeys.add(move);
                LinearLayout.LayoutParams moveParams = new LinearLayout.LayoutParams(dp(128), -2);
                moveParams.bottomMargin = dp(5);
                moveParams.rightMargin = dp(6);
                move.setMinHeight(dp(46));
                column.addView(move, moveParams);
            }
            moveRow.addView(column);
        }
        // In pack mode the buttons are still built but never added, so the action stays
        // "emotions".
        if (!packMode) root.addView(moveScroll, new LinearLayout.LayoutParams(-1, -2));
        // Nothing is highlighted at first, which matches the default "preserve" action.
        selectAction(-1);

        title = new EditText(this);
        title.setTextSize(14);
        title.setTextColor(light() ? 0xff24324a : 0xffffffff);
        title.setHintTextColor(light() ? 0xff526079 : 0xffc1d4e5);
        title.setHint(packMode ? "Название вашего набора" : tr("Название стикера (необязательно)", "Sticker name (optional)"));
        title.setSingleLine(true);
        title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        panel(title, 12);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, dp(48));
        titleParams.topMargin = dp(6);
        titleParams.bottomMargin = dp(8);
        root.addView(title, titleParams);

        createKey = key(packMode ? "✨ Создать 6 эмоций" : tr("✨ Создать стикер", "✨ Create sticker"), this::create);
        root.addView(createKey, new LinearLayout.LayoutParams(-1, dp(52)));
        // Both save buttons start bound to save(false). display later rebinds saveKey so it also
        // sends when a target chat is given.
        saveKey = key(tr("Сохранить стикер", "Save sticker"), () -> save(false));
        saveKey.setVisibility(View.GONE);
        root.addView(saveKey, new LinearLayout.LayoutParams(-1, dp(52)));
        saveOnly = key(tr("Только сохранить", "Save only"), () -> save(false));
        saveOnly.setVisibility(View.GONE);
        root.addView(saveOnly, new LinearLayout.LayoutParams(-1, dp(44)));
        // An unfinished job for this account takes priority and is resumed. Otherwise a chat photo
        // or the picker is opened. Those two are posted so they run after onCreate returns, and
        // onDestroy removes them if they have not run yet.
        pending = Notices.prefs(this).getString("sticker_pending_" + account, "");
        if (!pending.isEmpty()) {
            resume();
        } else if (getIntent().hasExtra("source_mid")) {
            ui.post(() -> fromMessage(getIntent().getStringExtra("source_mid")));
        } else if (getIntent().getBooleanExtra("pick_photo", false)) {
            ui.post(this::pick);
        }
    }

    void panel(View view, int padding) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(light() ? 0xfff2f6f8 : 0xff182c3b);
        background.setCornerRadius(dp(16));
        background.setStroke(dp(1), light() ? 0xffc3d5dd : 0xff45606f);
        view.setBackground(background);
        view.setPadding(dp(padding), dp(padding), dp(padding), dp(padding));
    }

    /**
     * Fetches the generation config on the worker only to show the remaining count. Failures are
     * swallowed and leave the label as it was.
     */
    void refreshQuota() {
        work.execute(() -> {
            try {
                JSONObject response = MediaService.call(StickerEditorActivity.this,
                        "/stickers/generation/config", null, owner.token());
                showQuota(response);
            } catch (Exception ignored) {
                // Quota is a read-only helper. The actual creation path reports its own errors.
            }
        });
    }

    /**
     * Worker threads call this. Responses without "remaining_today" are ignored, and the label is
     * only updated on the UI thread while the activity is alive.
     */
    void showQuota(JSONObject response) {
        if (!response.has("remaining_today")) return;
        runOnUiThread(() -> {
            if (isDestroyed()) return;
            int remaining = response.optInt("remaining_today");
            String quota;
            // The unlimited flag is checked before the zero count, so an unlimited account never
            // sees the limit message.
            if (response.optBoolean("unlimited")) {
                quota = tr("Создание стикеров без дневного лимита", "Unlimited daily sticker creation");
            } else if (remaining == 0) {
                quota = errorText("STICKER_DAILY_LIMIT");
            } else {
                // Example: remaining 3, no daily_limit, monthly_limit 30, remaining_month 20 gives
                // "Remaining today: 3 / 5 · this month: 20 / 30 · resets…". The daily limit
                // defaults to 5, and the month part appears only when monthly_limit is above 0.
                quota = tr("Осталось сегодня: ", "Remaining today: ") + remaining
                        + " / " + response.optInt("daily_limit", 5)
                        + (response.optInt("monthly_limit", -1) > 0
                            ? tr(" · в этом месяце: ", " · this month: ")
                                + response.optInt("remaining_month") + " / "
                                + response.optInt("monthly_limit") : "")
                        + tr(" · обновление в 00:00 МСК", " · resets at 00:00 Moscow");
            }
            quotaLabel.setText(quota);
        });
    }

    /**
     * Opens a chat image as the source photo. It downloads the image first when no local copy
     * exists, then re-reads the message to get the "local" path.
     */
    void fromMessage(String messageId) {
        busy = true;
        status.setText("Открываем фото из чата…");
        work.execute(() -> {
            try {
                // The request must come from the account now signed in. A missing extra compares
                // as unequal and fails the same way.
                if (!account.equals(getIntent().getStringExtra("source_account"))) throw new IOException();
                JSONObject message = owner.message(messageId);
                if (message == null || !message.optString("mime").startsWith("image/")) throw new IOException();
                if (!message.has("local")) {
                    CloudMedia.download(StickerEditorActivity.this, owner, message);
                    message = owner.message(messageId);
                }
                byte[] encoded = MediaFiles.bytes(StickerEditorActivity.this, message.getString("local"));
                // Two-pass decode. The first pass reads only the size, so empty images and images
                // over 150 million pixels are rejected before any pixels are allocated.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(encoded, 0, encoded.length, bounds);
                if (bounds.outWidth < 1 || bounds.outHeight < 1
                        || (long) bounds.outWidth * bounds.outHeight > 150_000_000L) throw new IOException();
                // The sample size is the longer side divided by 768, rounded down, with a minimum
                // of 1. For a 4000×3000 photo that is 5, and for 700 px it is 1.
                bounds.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 768);
                bounds.inJustDecodeBounds = false;
                Bitmap raw = BitmapFactory.decodeByteArray(encoded, 0, encoded.length, bounds);
                if (raw == null) throw new IOException();
                // The bitmap is handed over on the UI thread. If the screen was destroyed
                // meanwhile, the bitmap is recycled instead of being attached.
                runOnUiThread(() -> {
                    busy = false;
                    if (isDestroyed()) { raw.recycle(); return; }
                    setReference(raw);
                    status.setText(tr("Фото готово. Сохраним всех персонажей и исходную позу. Реакция — по желанию.", "Photo ready. All subjects and the original pose will be preserved. Actions are optional."));
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    busy = false;
                    status.setText("Не удалось открыть фото из сообщения. Сначала загрузите его в чате.");
                });
            }
        });
    }

    /**
     * The theme preference defaults to "dark". Only the exact value "light" selects the light
     * colours.
     */
    boolean light() {
        return Notices.prefs(this).getString("theme", "dark").equals("light");
    }

    /**
     * Request code 1 is the only one onActivityResult accepts. As with actions, an unfinished job
     * is resumed instead of opening the picker.
     */
    void pick() {
        if (busy) return;
        if (!pending.isEmpty() && animation == null) { resume(); return; }
        authorizePhoto(() -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), 1));
    }

    void authorizePhoto(Runnable accepted) {
        // No extra consent step: the action runs right away.
        accepted.run();
    }

    /**
     * Under 60 seconds the status invites the user to come back later. From 60 seconds it says
     * creation is still running. resume and generate pass 0, while poll passes the elapsed time.
     */
    static String creationStatus(long seconds) {
        return tr(seconds < 60
                        ? "Создаём стикер. Можно вернуться позже — результат будет ждать здесь."
                        : "Создание продолжается…",
                seconds < 60
                        ? "Creating your sticker. You can return later to check the result."
                        : "Creation is still in progress…");
    }

    /**
     * Decides whether a failure means the server refused the job before creating it, so the
     * pending id can be dropped. Any 4xx except 408 counts, as does 503 with the not-configured
     * code. Example: 429 gives true, while 408, 500 or a plain IOException gives false and the id
     * is kept for "Check progress".
     */
    static boolean rejectedBeforeCreation(Exception e) {
        if (!(e instanceof Api.Failure)) return false;
        Api.Failure failure = (Api.Failure) e;
        return (failure.status >= 400 && failure.status < 500 && failure.status != 408)
                || (failure.status == 503 && "STICKER_GENERATOR_NOT_CONFIGURED".equals(failure.getMessage()));
    }

    /**
     * Shows at most one dialog, and only while a result exists and no task runs. Choosing Yes
     * saves without sending.
     */
    void confirmSave() {
        if (busy || animation == null || isFinishing() || isDestroyed()) return;
        if (saveDialog != null && saveDialog.isShowing()) return;
        saveDialog = new AlertDialog.Builder(this)
                .setTitle(tr("Добавить в личные стикеры?", "Add to personal stickers?"))
                .setPositiveButton(tr("Да", "Yes"), (dialog, index) -> save(false))
                .setNegativeButton(tr("Нет", "No"), null).create();
        saveDialog.show();
    }

    /**
     * Converts dp to pixels and rounds. At density 2.75, dp(14) is 38.5, which rounds to 39.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Flat rounded button with a ripple. Its label is also its accessibility description, and each
     * tap runs the given action.
     */
    TextView key(String text, Runnable action) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(15);
        view.setTextColor(0xff173849);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(8), dp(8), dp(8), dp(8));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xffb9e5eb);
        shape.setCornerRadius(dp(14));
        view.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x5545baca), shape, null));
        view.setContentDescription(text);
        view.setOnClickListener(x -> action.run());
        return view;
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores results for other request codes, cancellations and intents without a content
        // URI.
        if (request != 1 || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        busy = true;
        status.setText(I18n.t("Открываем фото…"));
        work.execute(() -> {
            try {
                final Bitmap raw;
                // From API 28 ImageDecoder is used, which applies EXIF orientation itself. The
                // header listener checks the size and sets a target size before any pixels are
                // decoded.
                if (Build.VERSION.SDK_INT >= 28) {
                    ImageDecoder.Source source = ImageDecoder.createSource(getContentResolver(), uri);
                    raw = ImageDecoder.decodeBitmap(source, (decoder, info, image) -> {
                        int width = info.getSize().getWidth();
                        int height = info.getSize().getHeight();
                        // Throwing from the listener aborts the decode. The catch below then shows
                        // the "could not open" status.
                        if (width <= 0 || height <= 0 || (long) width * height > 150_000_000L)
                            throw new IllegalArgumentException();
                        // The long side is capped at 1024 and smaller images are not enlarged. A
                        // 3000×2000 image has scale about 0.341 and becomes 1024×682.
                        float scale = Math.min(1f, 1024f / Math.max(width, height));
                        decoder.setTargetSize(Math.max(1, (int) (width * scale)),
                                Math.max(1, (int) (height * scale)));
                        // A software bitmap can later be copied, drawn into a software Canvas and
                        // compressed. A hardware bitmap cannot be drawn into a software Canvas.
                        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                    });
                } else {
                    final Bitmap original;
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    // Each decode consumes its stream, so the URI is opened once for the size,
                    // once for the pixels and once for the EXIF tags.
                    try (InputStream in = getContentResolver().openInputStream(uri)) {
                        BitmapFactory.decodeStream(in, null, bounds);
                    }
                    if (bounds.outWidth < 1 || bounds.outHeight < 1
                            || (long) bounds.outWidth * bounds.outHeight > 150_000_000L)
                        throw new IOException();
                    // Same sampling rule as the chat path. The longer side divided by 768 gives,
                    // for example, 3 for 2400 px.
                    bounds.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 768);
                    bounds.inJustDecodeBounds = false;
                    try (InputStream in = getContentResolver().openInputStream(uri)) {
                        original = BitmapFactory.decodeStream(in, null, bounds);
                    }
                    // This decoder path applies the EXIF orientation by hand.
                    int rotation;
                    try (InputStream metadata = getContentResolver().openInputStream(uri)) {
                        rotation = new ExifInterface(metadata).getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);
                    } catch (Exception ignored) {
                        rotation = ExifInterface.ORIENTATION_NORMAL;
                    }
                    Matrix matrix = new Matrix();
                    // Maps the EXIF tag to a matrix. ROTATE_270 uses -90, which is the same turn,
                    // and the transpose and transverse cases rotate then mirror horizontally. Any
                    // other value leaves the identity matrix.
                    switch (rotation) {
                        case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
                        case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
                        case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break;
                        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
                        case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
                        case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
                        case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
                    }
                    // When the decode failed or no transform is needed, the decoded bitmap is used
                    // as is. Otherwise a filtered, transformed copy is made.
                    raw = original == null || matrix.isIdentity()
                            ? original
                            : Bitmap.createBitmap(original, 0, 0, original.getWidth(),
                            original.getHeight(), matrix, true);
                    // The original is recycled only when a new bitmap replaced it. If the decode
                    // returned null, raw is null as well, so nothing is recycled and the null
                    // check below throws.
                    if (raw != original) original.recycle();
                }
                if (raw == null) throw new IOException();
                runOnUiThread(() -> {
                    busy = false;
                    if (isDestroyed()) { raw.recycle(); return; }
                    setReference(raw);
                    animation = null;
                    animatedPreview.setVisibility(View.GONE);
                    saveKey.setVisibility(View.GONE);
                    status.setText(tr("Фото готово. Сохраним исходную позу. Реакция — по желанию.", "Photo ready. The original pose will be preserved. Actions are optional."));
                    createKey.setEnabled(true);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    busy = false;
                    status.setText(I18n.t("Не удалось открыть фото"));
                });
            }
        });
    }

    /**
     * Clears the job id both in memory and in preferences, so neither this screen nor a reopened
     * one resumes it.
     */
    void clearPending() {
        pending = "";
        Notices.prefs(this).edit().remove("sticker_pending_" + account).apply();
    }

    /**
     * Restores the create button after failure had turned it into "Check progress".
     */
    void resetCreate() {
        createKey.setText(tr("✨ Создать стикер", "✨ Create sticker"));
        createKey.setOnClickListener(x -> create());
        createKey.setEnabled(true);
    }

    // Tries lower JPEG qualities until the photo fits in 900 000 bytes.
    static byte[] referenceBytes(Bitmap bitmap) throws IOException {
        // Each quality gets a fresh stream. If quality 92 gives 1 100 000 bytes, 86 is tried next.
        // If 78 is still too big, PHOTO_SIZE is thrown, and errorText shows its default text for
        // that code.
        for (int quality : new int[]{92, 86, 78}) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
            if (jpeg.size() <= 900_000) return jpeg.toByteArray();
        }
        throw new IOException("PHOTO_SIZE");
    }

    /**
     * Takes ownership of raw. It keeps a copy with the long side at most 1024 as the upload photo
     * and sends a 512×512 white square with the photo centred to the canvas.
     */
    void setReference(Bitmap raw) {
        if (referencePhoto != null) referencePhoto.recycle();
        float scale = Math.min(1f, 1024f / Math.max(raw.getWidth(), raw.getHeight()));
        referencePhoto = Bitmap.createScaledBitmap(raw,
                Math.max(1, Math.round(raw.getWidth() * scale)),
                Math.max(1, Math.round(raw.getHeight() * scale)), true);
        // The raw bitmap is recycled only when scaling produced a new one, because
        // createScaledBitmap can return its input when the size is unchanged.
        if (referencePhoto != raw) raw.recycle();
        Bitmap square = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        Canvas drawing = new Canvas(square);
        drawing.drawColor(Color.WHITE);
        // The long side is fitted to 480, leaving a 16-pixel margin. A 1024×768 photo becomes
        // 480×360 drawn at (16, 76) to (496, 436).
        float fit = 480f / Math.max(referencePhoto.getWidth(), referencePhoto.getHeight());
        float width = referencePhoto.getWidth() * fit, height = referencePhoto.getHeight() * fit;
        drawing.drawBitmap(referencePhoto, null,
                new RectF((512 - width) / 2f, (512 - height) / 2f, (512 + width) / 2f, (512 + height) / 2f),
                new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // The canvas takes ownership of the square. Its refresh runs invalidateAnimation, so a
        // stored job for an earlier photo is dropped.
        canvas.setImage(square);
    }

    /**
     * Rebuilds the background of every button so only the selected index is bold and outlined.
     * Passing -1 highlights none.
     */
    void selectAction(int selected) {
        for (int i = 0; i < actionKeys.size(); i++) {
            TextView move = actionKeys.get(i);
            boolean active = i == selected;
            move.setSelected(active);
            move.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(active ? 0xff80d7e3 : 0xffcce7ed);
            shape.setCornerRadius(dp(14));
            shape.setStroke(dp(active ? 2 : 1), active ? 0xff24798d : 0xffb0d3da);
            move.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(0x5545baca), shape, null));
        }
    }

    /**
     * Restarts polling for the stored id. It does nothing while a task runs or when no id is
     * stored.
     */
    void resume() {
        if (busy || pending.isEmpty()) return;
        busy = true;
        createKey.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        status.setText(creationStatus(0));
        String id = pending;
        // The id is captured so the loop stops if pending changes, for example after
        // invalidateAnimation.
        work.execute(() -> poll(id));
    }

    /**
     * Drops the pending job and any result and brings the editor canvas back. The null checks let
     * it run whatever views exist when Cutout's callback fires.
     */
    void invalidateAnimation() {
        clearPending();
        if (createKey != null) resetCreate();
        animation = null;
        if (animatedPreview != null) animatedPreview.setVisibility(View.GONE);
        if (canvas != null) canvas.setVisibility(View.VISIBLE);
        if (saveKey != null) saveKey.setVisibility(View.GONE);
        if (saveOnly != null) saveOnly.setVisibility(View.GONE);
        if (createKey != null) createKey.setVisibility(View.VISIBLE);
    }

    /**
     * The checks run in order. A pending job is resumed, a missing photo opens the picker, and an
     * empty description shows a field error. Only then is a new job generated.
     */
    void create() {
        if (busy) return;
        if (!pending.isEmpty() && animation == null) { resume(); return; }
        if (!textMode && canvas.image == null) { pick(); return; }
        if (textMode && description.getText().toString().trim().isEmpty()) {
            description.setError(tr("Добавьте описание", "Add a description"));
            return;
        }
        generate();
    }

    /**
     * The new id is written to preferences before any network call. If the process dies
     * mid-request, the next launch still polls that id.
     */
    void generate() {
        if (busy || (!textMode && canvas.image == null)) return;
        if (!pending.isEmpty()) { resume(); return; }
        busy = true;
        createKey.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        pending = UUID.randomUUID().toString();
        Notices.prefs(this).edit().putString("sticker_pending_" + account, pending).apply();
        String requestId = pending, moveKey = action;
        String promptText = description.getText().toString().trim();
        // The pixels are copied on the UI thread so the worker owns its own bitmap even if the
        // canvas later recycles its source. The copy is recycled in finally. The scaled upload
        // photo is preferred, and the canvas square is the fallback.
        final Bitmap referencePixels = textMode ? null :
                (referencePhoto != null ? referencePhoto : canvas.source)
                        .copy(Bitmap.Config.ARGB_8888, false);
        status.setText(creationStatus(0));
        work.execute(() -> {
            boolean submitted = false;
            try {
                // The config is fetched fresh on every create. The daily limit, monthly limit,
                // enabled flag, revision 4 for photo jobs and action support are checked in that
                // order. Each check throws before submitted is set, so the failure also clears the
                // pending id.
                JSONObject support = MediaService.call(StickerEditorActivity.this,
                        "/stickers/generation/config", null, owner.token());
                showQuota(support);
                if (support.has("remaining_today") && support.optInt("remaining_today") == 0)
                    throw new Api.Failure(429, "STICKER_DAILY_LIMIT");
                if (support.has("remaining_month") && support.optInt("remaining_month") == 0)
                    throw new Api.Failure(429, "STICKER_MONTHLY_LIMIT");
                if (!support.optBoolean("enabled"))
                    throw new Api.Failure(503, "STICKER_GENERATOR_NOT_CONFIGURED");
                if (referencePixels != null
                        && support.optInt("generation_revision", 0) < 4)
                    throw new Api.Failure(409, "STICKER_SERVER_UPDATE_REQUIRED");
                if (!StickerMoves.supported(support, moveKey))
                    throw new Api.Failure(400, "STICKER_ACTION_UNSUPPORTED");
                // The request carries the client id that poll and save later use, the chosen
                // action and consent version 1.
                JSONObject body = new JSONObject().put("id", requestId).put("action", moveKey)
                        .put("consent_version", 1);
                if (referencePixels == null) body.put("description", promptText);
                else body.put("image", Crypto.b64(referenceBytes(referencePixels)));
                // From here on the request may reach the server. A later failure keeps the id
                // unless rejectedBeforeCreation shows the job was refused.
                submitted = true;
                submit(body);
                poll(requestId);
            } catch (Exception e) {
                // Once the request may have reached the server, keep the pending id so progress can be checked.
                failure(e, !submitted || rejectedBeforeCreation(e));
            } finally {
                // Runs on both success and failure, so the worker's pixel copy is freed once the
                // upload and polling end.
                if (referencePixels != null) referencePixels.recycle();
            }
        });
    }

    /**
     * Makes at most three attempts for IOExceptions, sleeping 1 s and then 2 s between them.
     * SSLException and every other exception type propagate on the first attempt.
     */
    void submit(JSONObject body) throws Exception {
        for (int retry = 0; ; retry++) {
            try {
                JSONObject response = MediaService.call(StickerEditorActivity.this,
                        "/stickers/generate", body, owner.token());
                showQuota(response);
                break;
            } catch (IOException e) {
                if (retry >= 2 || e instanceof SSLException) throw e;
                Thread.sleep((retry + 1) * 1000L);
            }
        }
    }

    /**
     * Polls every 2 s while the activity lives, the id is still pending and less than 420 000 ms
     * (7 minutes) have passed.
     */
    void poll(String id) {
        long started = SystemClock.elapsedRealtime();
        while (!isDestroyed() && id.equals(pending)
                && SystemClock.elapsedRealtime() - started < 420_000) {
            try {
                JSONObject response = MediaService.call(StickerEditorActivity.this,
                        "/stickers/generation/" + id, null, owner.token());
                showQuota(response);
                String state = response.optString("state");
                if (state.equals("ready")) {
                    // The result is accepted only if it is at most 350 000 bytes, the codec sees
                    // animation, and its SHA-256 hex matches the server's "sha256" ignoring case.
                    // Otherwise STICKER_CHECKSUM is thrown.
                    byte[] animationBytes = Crypto.un64(response.getString("image"));
                    if (animationBytes.length > 350_000
                            || !AnimatedStickerCodec.animated(animationBytes)
                            || !Crypto.hex(MessageDigest.getInstance("SHA-256")
                            .digest(animationBytes))
                            .equalsIgnoreCase(response.getString("sha256")))
                        throw new IOException("STICKER_CHECKSUM");
                    // The first frame is decoded as a still, and it must be at most 512 pixels on
                    // each side.
                    Bitmap still = BitmapFactory.decodeByteArray(animationBytes, 0,
                            animationBytes.length);
                    if (still == null || still.getWidth() > 512 || still.getHeight() > 512) {
                        throw new IOException("STICKER_FORMAT");
                    }
                    final Drawable animationDrawable;
                    try {
                        // The animation drawable is decoded on the worker. If decoding fails, the
                        // still is recycled before the error propagates.
                        animationDrawable = StickerImageView.decode(getResources(), animationBytes);
                    } catch (Exception e) {
                        still.recycle();
                        throw e;
                    }
                    runOnUiThread(() -> {
                        // By the time this runs on the UI thread the job may have been replaced.
                        // Then the still is recycled instead of shown.
                        if (id.equals(pending)) display(animationBytes, still, animationDrawable);
                        else still.recycle();
                    });
                    return;
                }
                if (state.equals("failed") || state.equals("expired")) {
                    // failed and expired become status 400, which the catch below treats as final,
                    // so the pending id is cleared.
                    throw new Api.Failure(400, state.equals("expired")
                            ? "STICKER_EXPIRED" : response.optString("error", "GENERATION_FAILED"));
                }
                String stage = response.optString("stage");
                // The server's elapsed seconds are preferred. The local clock since polling
                // started is the fallback.
                long elapsed = response.optLong("elapsed_seconds",
                        (SystemClock.elapsedRealtime() - started) / 1000);
                runOnUiThread(() -> {
                    if (!isDestroyed() && id.equals(pending)) status.setText(
                            stage.equals("checking")
                                    ? tr("Проверяем сходство, позу и детали…", "Checking likeness, pose and details…")
                                    : stage.equals("encoding")
                                    ? tr("Собираем анимацию…", "Assembling animation…")
                                    : creationStatus(elapsed));
                });
                Thread.sleep(2000);
            } catch (Exception e) {
                // Only 400 and 404 clear the pending id. Network errors and other statuses keep it
                // so "Check progress" can resume. An interrupt from shutdownNow reaches failure,
                // which ignores it.
                failure(e, e instanceof Api.Failure
                        && (((Api.Failure) e).status == 400 || ((Api.Failure) e).status == 404));
                return;
            }
        }
        // A timeout keeps the id. STILL_PROCESSING falls through to the default "Check progress"
        // text.
        if (!isDestroyed()) failure(new IOException("STILL_PROCESSING"), false);
    }

    /**
     * Runs on the UI thread and takes ownership of the preview bitmap. If the signed-in account
     * changed, the result is dropped and the screen closes.
     */
    void display(byte[] animation, Bitmap preview, Drawable frame) {
        if (isDestroyed()) { preview.recycle(); return; }
        try {
            if (!ChatService.vault(this).nick().equals(account)) {
                preview.recycle();
                finish();
                return;
            }
            animatedPreview.decoded(frame);
            // The previous still is recycled before being replaced, so only one result bitmap is
            // held.
            if (cartoon != null) cartoon.recycle();
            cartoon = preview;
            StickerEditorActivity.this.animation = animation;
            busy = false;
            progress.setVisibility(View.GONE);
            canvas.setVisibility(View.GONE);
            animatedPreview.setVisibility(View.VISIBLE);
            saveKey.setVisibility(View.VISIBLE);
            // Pack mode uses the pack label. Otherwise a non-empty target turns the main button
            // into save and send.
            saveKey.setText(packMode ? "Сохранить набор · 6 стикеров" : (target.isEmpty() ? tr("Сохранить стикер", "Save sticker") : tr("Сохранить и отправить", "Save and send")));
            // Sending is requested only for a single sticker with a target chat. saveOnly, shown
            // only when there is a target, saves without sending.
            saveKey.setOnClickListener(x -> save(!packMode && !target.isEmpty()));
            saveOnly.setVisibility(target.isEmpty() ? View.GONE : View.VISIBLE);
            createKey.setVisibility(View.GONE);
            createKey.setEnabled(true);
            status.setText(tr("Стикер готов!", "Your sticker is ready!"));
        } catch (Exception e) {
            preview.recycle();
            // A failure while showing the result clears the job id, because the result cannot be
            // used.
            failure(e, true);
        }
    }

    /**
     * Can run on the worker or the UI thread. It returns silently when the screen is destroyed or
     * the thread was interrupted, so shutdown shows no error. cleanup drops the id and refreshes
     * the quota.
     */
    void failure(Exception e, boolean cleanup) {
        if (isDestroyed() || e instanceof InterruptedException
                || Thread.currentThread().isInterrupted()) return;
        if (cleanup) {
            clearPending();
            refreshQuota();
        }
        // The message comes from Api.Failure's code or, for other exceptions, from their message.
        // A null message gives the generic text.
        String message = errorText(e instanceof Api.Failure ? ((Api.Failure) e).code : e.getMessage());
        runOnUiThread(() -> {
            if (isDestroyed()) return;
            busy = false;
            progress.setVisibility(View.GONE);
            createKey.setEnabled(true);
            if (saveKey != null) saveKey.setEnabled(true);
            if (saveOnly != null) saveOnly.setEnabled(true);
            status.setText(message);
            // If the id survived, the create button becomes "Check progress" and resumes polling.
            // Otherwise it goes back to creating.
            if (!pending.isEmpty()) {
                createKey.setText(tr("Проверить готовность", "Check progress"));
                createKey.setOnClickListener(x -> resume());
            } else resetCreate();
        });
    }

    /**
     * Maps server or client codes to user text, and order matters. The daily and monthly codes are
     * tested before the broader contains("LIMIT"), and QUALITY_CARTOON_STYLE before the QUALITY_
     * prefix. A code such as "X_RATE_LIMIT" would get the busy text, and any unmatched code gets
     * the "Check progress" text.
     */
    static String errorText(String code) {
        if (code == null) return tr("Не удалось создать стикер. Попробуйте позже.", "Could not create the sticker. Try later.");
        if (code.equals("BODY_INVALID")) return tr("Фото не загрузилось полностью. Нажмите «Создать стикер» ещё раз.", "The photo upload was incomplete. Tap Create sticker again.");
        if (code.equals("AUTH_REQUIRED")
                || code.equals("ACCOUNT_REQUIRED")) return tr("Не удалось подтвердить аккаунт. Проверьте подключение и повторите.", "Could not verify your account. Check the connection and retry.");
        if (code.equals("STICKER_GENERATOR_NOT_CONFIGURED")) return tr("Создание стикеров пока недоступно. Попробуйте позже.", "The generator is not connected yet. Contact Oldi support.");
        if (code.equals("STICKER_SERVER_UPDATE_REQUIRED")) return tr("Генератор на сервере ещё не обновлён для сохранения всех персонажей и позы. Фото не отправлено, создание не оплачено.", "The server generator needs the cast/pose update. No photo was sent and no generation was charged.");
        if (code.equals("STICKER_ACTION_UNSUPPORTED")) return tr("Это действие пока недоступно. Выберите другое, например «Машет рукой». Создание не запускалось.", "This action is not available yet. Choose another, such as Waves. Creation has not started.");
        if (code.equals("PROVIDER_CREDENTIALS") || code.equals("PROVIDER_ACCESS")
                || code.equals("PROVIDER_VERIFICATION") || code.equals("PROVIDER_MODEL")
                || code.equals("PROVIDER_REGION") || code.equals("PROVIDER_SCOPE"))
            return tr("Создание стикеров сейчас недоступно. Обратитесь в поддержку Oldi.", "Sticker creation is currently unavailable. Contact Oldi support.");
        if (code.equals("PROVIDER_BILLING")) return tr("Создание стикеров временно приостановлено. Попробуйте позже.", "Sticker creation is temporarily paused. Try later.");
        if (code.equals("STICKER_QUEUE_FULL")) return tr("Сейчас большая очередь. Попробуйте чуть позже.", "The queue is busy. Try again shortly.");
        if (code.equals("STICKER_MONTHLY_LIMIT")) return tr("Месячный лимит исчерпан. Он обновится первого числа следующего месяца.", "Monthly limit reached. It resets on the first day of next month.");
        if (code.equals("STICKER_DAILY_LIMIT")) return tr("Дневной лимит исчерпан. Попробуйте завтра, когда обновится лимит. Платные услуги будут активированы позже.", "Daily limit reached. Try tomorrow when the limit resets. Paid services will be activated later.");
        if (code.contains("LIMIT")) return tr("Генератор занят. Попробуйте позже.", "The generator is busy. Try later.");
        if (code.equals("PROVIDER_REJECTED")) return tr("Не удалось создать этот стикер. Попробуйте другое фото или описание.", "Could not create this sticker. Try another photo or description.");
        if (code.equals("QUALITY_CARTOON_STYLE")) return tr("Стикер получился недостаточно мультяшным. Попытка возвращена. Попробуйте снова.", "The sticker was not sufficiently cartoon-like. Your attempt was returned. Please try again.");
        if (code.startsWith("QUALITY_")) return tr("Стикер не прошёл проверку сходства и деталей. Попытка возвращена. Попробуйте снова или выберите более чёткое фото.", "The sticker did not pass likeness and detail checks. Your attempt was returned. Try again or choose a clearer photo.");
        if (code.startsWith("ANIMATION_")) return tr("Не удалось собрать анимацию. Попробуйте другое фото или описание.", "Could not assemble the animation. Try another photo or description.");
        if (code.equals("GENERATION_TIMEOUT")) return tr("Создание заняло слишком много времени. Попытка возвращена; можно повторить.", "Creation timed out. Your attempt was returned; you can retry.");
        if (code.equals("SERVER_RESTARTED") || code.equals("STICKER_EXPIRED")
                || code.equals("STICKER_JOB_NOT_FOUND")) return tr("Незавершённое создание недоступно. Попробуйте создать стикер снова.", "The unfinished creation is unavailable. Try creating the sticker again.");
        return tr("Не удалось получить результат. Нажмите «Проверить готовность».", "Could not retrieve the result. Tap Check progress.");
    }

    /**
     * Saves the finished job by its pending id with a title, which defaults to "My sticker". If a
     * destination pack is given, each returned sticker is moved there. Each sticker is then
     * restored into the local store, and the first id is returned to the caller as the result URI.
     */
    void save(boolean send) {
        if (busy || animation == null) return;
        busy = true;
        saveKey.setEnabled(false);
        saveOnly.setEnabled(false);
        status.setText(tr("Сохраняем стикер…", "Saving sticker…"));
        String name = title.getText().toString().trim();
        String safeName = name.isEmpty() ? tr("Мой стикер", "My sticker") : name;
        work.execute(() -> {
            try {
                // Refuses to save if the signed-in account changed or lost its token since the
                // screen opened.
                if (!ChatService.vault(StickerEditorActivity.this).nick().equals(account)
                        || owner.token().isEmpty()) {
                    throw new IOException("ACCOUNT_CHANGED");
                }
                JSONObject response = MediaService.call(StickerEditorActivity.this, "/stickers/collection/save",
                        new JSONObject().put("id", pending).put("title", safeName), owner.token());
                String destinationPack = getIntent().getStringExtra("destination_pack");
                if (destinationPack != null && !destinationPack.isEmpty()) {
                    // A pack save returns a "stickers" array. Each element is replaced by its
                    // move-pack response, so the store below sees the moved records.
                    JSONArray movedItems = response.optJSONArray("stickers");
                    if (movedItems != null) {
                        for (int i = 0; i < movedItems.length(); i++) {
                            movedItems.put(i, MediaService.call(StickerEditorActivity.this,
                                    "/stickers/collection/move-pack", new JSONObject()
                                            .put("id", movedItems.getJSONObject(i).getString("id"))
                                            .put("pack_id", destinationPack), owner.token()));
                        }
                    } else {
                        response = MediaService.call(StickerEditorActivity.this, "/stickers/collection/move-pack",
                                new JSONObject().put("id", response.getString("id"))
                                        .put("pack_id", destinationPack), owner.token());
                    }
                }
                PersonalStickerStore store = new PersonalStickerStore(StickerEditorActivity.this, account);
                JSONArray pack = response.optJSONArray("stickers");
                String stickerId;
                if (pack != null) {
                    for (int i = 0; i < pack.length(); i++) store.restore(pack.getJSONObject(i));
                    // In pack mode the result URI points at the first sticker in the array.
                    stickerId = pack.getJSONObject(0).getString("id");
                } else {
                    stickerId = response.getString("id");
                    store.restore(response);
                }
                // Only the stored id is removed here. The activity finishes right after, so the
                // in-memory field is not needed.
                Notices.prefs(StickerEditorActivity.this).edit().remove("sticker_pending_" + account).apply();
                runOnUiThread(() -> { setResult(RESULT_OK, new Intent()
                        .setData(Uri.parse("oldy://sticker/" + stickerId))
                        .putExtra("send_now", send && pack == null)
                        .putExtra("target", target)); finish(); });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    busy = false;
                    saveKey.setEnabled(true);
                    saveOnly.setEnabled(true);
                    status.setText(tr("Не удалось сохранить стикер. Проверьте подключение и нажмите «Сохранить стикер» снова.", "Could not save your sticker. Check your connection and tap Save sticker again."));
                });
            }
        });
    }

    /**
     * Dismisses dialogs, drops posted callbacks and interrupts the worker before freeing bitmaps.
     * Worker code checks isDestroyed before using views or bitmaps.
     */
    @Override protected void onDestroy() {
        if (photoConsentDialog != null) photoConsentDialog.dismiss();
        if (saveDialog != null) saveDialog.dismiss();
        ui.removeCallbacksAndMessages(null);
        work.shutdownNow();
        if (canvas != null) canvas.release();
        if (cartoon != null) cartoon.recycle();
        if (referencePhoto != null) referencePhoto.recycle();
        super.onDestroy();
    }

    /** Touch editor for magic wand selection and freehand outlines; PAN ignores touches. */
    static final class Cutout extends View {
        /**
         * In PAN mode touches fall through to the parent, which is the only mode this screen sets.
         * BRUSH cuts along a freehand outline and MAGIC erases a colour region.
         */
        static final int PAN = 0;
        static final int BRUSH = 1;
        static final int MAGIC = 2;
        /**
         * image is the editable 512×512 copy, source the untouched square, and preview the cached
         * output. contour is kept in 512-pixel image coordinates.
         */
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); Bitmap image, source, preview; final Path contour = new Path(); RectF rect = new RectF(); boolean outline = true, drawing; int mode = BRUSH; Runnable changed;
        Cutout(Context context) { super(context); setLayerType(LAYER_TYPE_SOFTWARE, null); }
        /**
         * Restores the editable image from the untouched source and clears any outline.
         */
        void reset() { if (source != null) { image.recycle(); image = source.copy(Bitmap.Config.ARGB_8888, true); contour.reset(); refresh(); } }
        /**
         * Takes ownership of a 512×512 bitmap. Touch mapping, flood fill and output all assume
         * that size.
         */
        void setImage(Bitmap fullSquareImage) {
            if (image != null) image.recycle();
            if (source != null) source.recycle();
            source = fullSquareImage;
            image = source.copy(Bitmap.Config.ARGB_8888, true);
            contour.reset();
            refresh();
        }
        /**
         * Runs the change callback first, then drops the cached preview so the next draw rebuilds
         * it.
         */
        void refresh() { if (changed != null) changed.run(); if (preview != null) { preview.recycle(); preview = null; } invalidate(); }
        void release() { if (image != null) image.recycle(); if (source != null) source.recycle(); if (preview != null) preview.recycle(); preview = null; source = null; image = null; }
        @Override protected void onDraw(Canvas c) {
            // A square, 8 pixels inside the shorter side, holds both the checkerboard and the
            // image.
            float size = Math.min(getWidth(), getHeight()) - 16;
            rect.set((getWidth() - size) / 2, (getHeight() - size) / 2,
                    (getWidth() + size) / 2, (getHeight() + size) / 2);
            // Checkerboard behind the edit canvas.
            for (int x = 0; x < 12; x++) for (int y = 0; y < 12; y++) {
                p.setColor((x + y) % 2 == 0 ? 0xff243444 : 0xff304556); c.drawRect(
                        rect.left + x * size / 12, rect.top + y * size / 12,
                        rect.left + (x + 1) * size / 12, rect.top + (y + 1) * size / 12, p);
            }
            // The output is built lazily, once per refresh, instead of on every frame.
            if (image != null) { p.setColor(Color.WHITE); p.setStyle(Paint.Style.FILL); if (preview == null) preview = output(); c.drawBitmap(preview, null, rect, p); }
            // The outline is drawn in image coordinates, scaled from 512 to the on-screen square.
            if (drawing) { c.save(); c.translate(rect.left, rect.top); float scale = size / 512; c.scale(scale, scale); p.setColor(0xff63fff0); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(4); c.drawPath(contour, p); p.setStyle(Paint.Style.FILL); c.restore(); }
        }
        @Override public boolean onTouchEvent(MotionEvent e) {
            // Returning false in PAN mode, without an image, or while the host activity is busy
            // lets the parent handle the gesture.
            if (mode == PAN || image == null || getContext() instanceof StickerEditorActivity && ((StickerEditorActivity) getContext()).busy) return false;
            // Maps the touch into image space and clamps it to 0..511. In a 500-pixel square at
            // left 10, a touch at x 260 maps to 250 × 512 / 500 = 256.
            float x = Math.max(0, Math.min(511, (e.getX() - rect.left) * 512 / rect.width()));
            float y = Math.max(0, Math.min(511, (e.getY() - rect.top) * 512 / rect.height()));
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Stops the parent from taking over the gesture while the user is cutting.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (mode == MAGIC) { flood((int) x, (int) y); refresh(); return true; }
                drawing = true; contour.reset(); contour.moveTo(x, y); return true;
            }
            if (e.getActionMasked() == MotionEvent.ACTION_MOVE && drawing) { contour.lineTo(x, y); invalidate(); return true; }
            if (e.getActionMasked() == MotionEvent.ACTION_UP && drawing) {
                contour.close(); RectF bounds = new RectF(); contour.computeBounds(bounds, true);
                // Outlines no wider or taller than 20 image pixels are dropped, so a tap does not
                // erase the picture.
                if (bounds.width() > 20 && bounds.height() > 20) {
                    Bitmap cut = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888); Canvas c = new Canvas(cut); Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                    // SRC_IN keeps image pixels only where the filled outline is drawn, and
                    // everything else becomes transparent.
                    paint.setColor(Color.WHITE); c.drawPath(contour, paint); paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); c.drawBitmap(image, 0, 0, paint); image.recycle(); image = cut; refresh();
                }
                drawing = false; contour.reset(); invalidate(); getParent().requestDisallowInterceptTouchEvent(false); return true;
            }
            if (e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                drawing = false; contour.reset(); getParent().requestDisallowInterceptTouchEvent(false); invalidate();
            }
            return true;
        }
        /**
         * Breadth-first fill from the touched pixel that makes every connected pixel whose summed
         * RGB distance from the seed is at most 75 transparent. For seed (200,200,200), pixel
         * (230,210,180) scores 60 and is cleared. Alpha is ignored.
         */
        void flood(int sx, int sy) {
            int[] pixels = new int[512 * 512]; image.getPixels(pixels, 0, 512, 0, 0, 512, 512); int target = sy * 512 + sx, color = pixels[target];
            boolean[] visited = new boolean[pixels.length]; int[] queue = new int[pixels.length]; int read = 0, write = 0; queue[write++] = target; visited[target] = true;
            while (read < write) {
                int index = queue[read++]; int c = pixels[index];
                int diff = Math.abs(Color.red(c) - Color.red(color)) + Math.abs(Color.green(c) - Color.green(color)) + Math.abs(Color.blue(c) - Color.blue(color));
                // Left and right neighbours are skipped at the row edges so the fill does not
                // wrap. Up and down are bounds-checked. Only cleared pixels queue neighbours, and
                // visited keeps each index queued at most once.
                if (diff <= 75) { pixels[index] = 0; int x = index % 512; for (int next : new int[]{x > 0 ? index - 1 : -1, x < 511 ? index + 1 : -1, index - 512, index + 512}) if (next >= 0 && next < pixels.length && !visited[next]) { visited[next] = true; queue[write++] = next; } }
            }
            image.setPixels(pixels, 0, 512, 0, 0, 512, 512);
        }
        /**
         * Builds the displayed bitmap. With outline on, a white silhouette is stamped 20 times in
         * a 4-pixel circle to form a border, then the image is drawn on top.
         */
        Bitmap output() {
            Bitmap cut = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888); Canvas c = new Canvas(cut); Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            if (outline) {
                Bitmap shape = image.extractAlpha(); paint.setColor(Color.WHITE);
                for (int i = 0; i < 20; i++) { double angle = Math.PI * 2 * i / 20; c.drawBitmap(shape, (float) Math.cos(angle) * 4, (float) Math.sin(angle) * 4, paint); }
                shape.recycle();
            }
            paint.setColor(Color.WHITE); c.drawBitmap(image, 0, 0, paint); return cut;
        }
    }
}
