/*
 * Builds the portrait video-call lobby as a 1024×1650 artboard: the signed-in user sits in the
 * centre, up to four chosen contacts sit around an orbit, and a horizontal rail lists contacts
 * that can be added. render rebuilds all child views from the people and selected maps, and place
 * records each child's artboard rectangle in rects in the same order as addView. onMeasure turns
 * the view size into a scale, a horizontal offset and extra height, and onLayout and onDraw use
 * those values to position children and paint the orbit backdrop. In wide mode
 * WideVideoLobby.populate builds the layout instead, and only wideContent is measured and laid
 * out. An animator running while the view is attached rotates the ring by updating ringPhase.
 */
package chat.oldy;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Wide mode is decided from DeviceUi.wide on each render, and onMeasure re-renders when that
 * answer changes, so rotating the device switches layouts without recreating the view.
 */
final class ReferenceVideoLobby extends FrameLayout {
    final MainActivity a;
    final Vault owner;
    final LinkedHashMap<String, JSONObject> people;
    final JSONObject self;
    /**
     * Insertion order decides which orbit slot each contact gets. toggle keeps the map at four
     * entries at most, which matches the four positions in render's orbit array.
     */
    final LinkedHashMap<String, JSONObject> selected = new LinkedHashMap<>();
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Each entry is {x, y, w, h} in artboard units. Index i describes child i, so every child must
     * be added through place, or onMeasure and onLayout will read the wrong rectangle.
     */
    final ArrayList<float[]> rects = new ArrayList<>();
    /**
     * Artboard-to-pixel scale, plus the centring offset and the artboard units of height beyond
     * 1650. All three are set in onMeasure and read by onLayout, onDraw and yy.
     */
    float s;
    float originX;
    float extra;
    float ringPhase;
    ValueAnimator ambience;
    TextView callButton;
    View wideContent;
    View wideOrbit;
    View addOrb;
    boolean landscape;

    ReferenceVideoLobby(MainActivity activity, Vault owner, LinkedHashMap<String, JSONObject> people,
                        JSONObject self) {
        super(activity);
        this.a = activity;
        this.owner = owner;
        this.people = people;
        this.self = self;
        ReferenceDesign.init(activity);
        // FrameLayout skips onDraw by default, and the orbit backdrop is painted there.
        setWillNotDraw(false);
        setTag("video-call-orbit");
        render();
    }

    void place(View view, float x, float y, float w, float h) {
        addView(view);
        rects.add(new float[]{x, y, w, h});
    }

    /**
     * The size is in artboard pixels. onMeasure stores it once per TextView and multiplies it by s
     * on each pass, so repeated measures do not compound the scaling.
     */
    TextView label(String text, int height, int color) {
        TextView label = new TextView(a);
        label.setText(text);
        label.setTextColor(color);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, height);
        label.setGravity(Gravity.CENTER);
        label.setTypeface(null, Typeface.BOLD);
        label.setIncludeFontPadding(false);
        label.setMaxLines(1);
        label.setEllipsize(TextUtils.TruncateAt.END);
        return label;
    }

    /**
     * The parameter p shadows the Paint field. Clicks route through PressPulse before running
     * remove. The user's own portrait gets a stronger glow and does not float, and its remove
     * action is empty.
     */
    View portrait(String key, JSONObject p, float size, boolean you, Runnable remove) {
        FrameLayout avatar = new FrameLayout(a) {
            protected void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);
                ReferenceDesign.glow(canvas, new RectF(3, 3, getWidth() - 3, getHeight() - 3),
                        getWidth() / 2f, 0xff85dfff, you ? 1f : .7f);
            }
        };
        Art art = new Art(a, p.optString("avatar", "preset:0"));
        art.setFocusable(false);
        avatar.addView(art, new FrameLayout.LayoutParams(-1, -1));
        avatar.setContentDescription((you ? "Вы · " : "Убрать ") + p.optString("name", key));
        PressPulse.attach(avatar);
        avatar.setOnClickListener(ignored -> PressPulse.activate(avatar, remove));
        if (!you) {
            // Math.abs of hashCode modulo 12 gives 0 to 11, so each contact keeps a stable value
            // from its key.
            FloatingUi.attach(avatar, .025f, .014f, Math.abs(key.hashCode() % 12));
        }
        return avatar;
    }

    /**
     * Removes the key if it is selected. Otherwise it adds the key unless four are already chosen,
     * in which case it shows an error and skips the re-render. Each change rebuilds the whole
     * view.
     */
    void toggle(String key) {
        if (selected.containsKey(key)) {
            selected.remove(key);
        } else if (selected.size() >= 4) {
            a.error("Можно выбрать до 4 собеседников");
            return;
        } else {
            selected.put(key, people.get(key));
        }
        render();
    }

    void render() {
        // The focus tag is captured before removeAllViews and restored after rebuilding, so
        // keyboard or remote focus survives each toggle.
        Object focus = DeviceUi.focusTag(this);
        removeAllViews();
        rects.clear();
        // References from the previous mode are cleared so the animator does not invalidate views
        // that are no longer attached.
        addOrb = null;
        wideContent = null;
        wideOrbit = null;
        landscape = DeviceUi.wide(a);
        prepareCallButton();
        if (landscape) {
            WideVideoLobby.populate(this);
            requestLayout();
            DeviceUi.restoreFocus(this, focus);
            return;
        }
        View back = a.iconButton("back", "Главная", a::chats);
        back.setContentDescription("Главная");
        back.setOnClickListener(ignored -> a.chats());
        ReadableSurface.icon(back);
        back.setTag("video-back");
        place(back, 40, 77, 115, 115);
        place(new BrandMark(a, a.light), 280, 56, 464, 154);
        TextView add = label("＋", 58, 0xff91edff);
        add.setContentDescription("Добавить из чатов");
        PressPulse.attach(add);
        add.setOnClickListener(ignored -> PressPulse.activate(add, this::all));
        add.setBackground(ReadableSurface.panel(a, 16));
        add.setTag("video-add");
        place(add, 870, 77, 115, 115);
        View heading = new View(a);
        heading.setTag("video-heading-backing");
        heading.setBackground(ReadableSurface.panel(a, 20));
        place(heading, 152, 206, 720, 130);
        place(label("Видеосвязь", 58, 0xfff5fbff), 190, 207, 644, 74);
        place(label(selected.isEmpty() ? "Выбери до 4 собеседников" : "Выбрано: " + selected.size() + " из 4", 32,
                        0xff96aed9), 180, 284, 664, 48);
        View roomBacking = new View(a);
        roomBacking.setTag("video-owner-backing");
        roomBacking.setBackground(ReadableSurface.panel(a, 16));
        place(roomBacking, 324, 890, 376, 111);
        place(portrait(owner.nick(), self, 244, true, () -> {
        }), 390, 618, 244, 244);
        place(label(self.optString("name", owner.nick()), 31, Color.WHITE), 340, 908, 344, 42);
        place(label("@" + owner.nick(), 25, 0xff8bc8ee), 340, 951, 344, 37);
        // A static five-bar level meter. Bar x positions are width × (i+1)/6, and each bar's
        // half-length is height × heights[i] / 2.
        place(new View(a) {
            protected void onDraw(Canvas canvas) {
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                p.setColor(0xff70efff);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeWidth(getWidth() / 12f);
                float[] heights = {.3f, .65f, .94f, .7f, .43f};
                for (int i = 0; i < 5; i++) {
                    float x = getWidth() * (i + 1) / 6f;
                    float y = getHeight() / 2f;
                    float h = getHeight() * heights[i] / 2f;
                    canvas.drawLine(x, y - h, x, y + h, p);
                }
            }
        }, 437, 995, 150, 50);
        // Top-left corners for the first through fourth selected contacts, in artboard units.
        float[][] orbit = {{420, 344}, {92, 552}, {774, 552}, {720, 842}};
        int slot = 0;
        for (Map.Entry<String, JSONObject> item : selected.entrySet()) {
            String key = item.getKey();
            float x = orbit[slot][0], y = orbit[slot][1];
            slot++;
            place(portrait(key, item.getValue(), 184, false, () -> toggle(key)), x, y, 184, 184);
            TextView remove = label("×", 47, Color.WHITE);
            remove.setContentDescription("Убрать @" + key);
            remove.setBackground(ReadableSurface.panel(a, 16));
            remove.setTag("video-remove-" + key);
            remove.setOnClickListener(ignored -> toggle(key));
            // The × badge overlaps the portrait's top-right corner: it sits 146 units right of the
            // portrait's left edge and 5 units above it.
            place(remove, x + 146, y - 5, 54, 54);
            View label = new View(a);
            label.setBackground(ReadableSurface.panel(a, 10));
            place(label, x - 28, y + 184, 240, 80);
            place(label(item.getValue().optString("name", key), 27, Color.WHITE), x - 23, y + 186, 230, 36);
            place(label("@" + key, 23, 0xff93caef), x - 23, y + 222, 230, 35);
        }
        TextView tray = label("Добавить из чатов", 33, Color.WHITE);
        tray.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        tray.setTag("video-contacts-title");
        // Rows at y ≥ 1320 (this title, the "show all" link and the rail) scale horizontally with
        // the full view width rather than s and ignore originX, so they span the screen edge to
        // edge.
        place(tray, 103, 1325, 540, 65);
        TextView all = label("Показать все ›", 25, 0xffb1bbf5);
        all.setTag("video-show-all");
        all.setOnClickListener(ignored -> all());
        place(all, 713, 1330, 270, 58);
        HorizontalScrollView scroll = new HorizontalScrollView(a);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = a.row();
        scroll.addView(row);
        int count = 0;
        for (Map.Entry<String, JSONObject> item : people.entrySet()) {
            String key = item.getKey();
            // Before measuring, the avatar is sized to min(42dp, 60% of the available height), and
            // its weight is set to zero so it stops sharing height by weight. For example, with
            // 210 px of height the cap is 126 px, so 42dp applies on most densities.
            LinearLayout tile = new LinearLayout(a) {
                @Override
                protected void onMeasure(int widthSpec, int heightSpec) {
                    if (getChildCount() > 0) {
                        int size = Math.min(a.dp(42),
                                Math.round(View.MeasureSpec.getSize(heightSpec) * .60f));
                        LinearLayout.LayoutParams portrait = (LinearLayout.LayoutParams) getChildAt(0).getLayoutParams();
                        portrait.width = size;
                        portrait.height = size;
                        portrait.weight = 0f;
                    }
                    super.onMeasure(widthSpec, heightSpec);
                }
            };
            tile.setOrientation(LinearLayout.VERTICAL);
            tile.setGravity(Gravity.CENTER);
            FrameLayout avatar = new FrameLayout(a);
            avatar.addView(new Art(a, item.getValue().optString("avatar", "preset:0")),
                    new FrameLayout.LayoutParams(-1, -1));
            // Shows ✓ for contacts already selected and + for the rest. The mark is rebuilt on
            // every toggle because render recreates every tile.
            TextView mark = label(selected.containsKey(key) ? "✓" : "+", a.dp(19), 0xff062638);
            mark.setBackground(a.shape(0xff7de5fa, 20));
            avatar.addView(mark, new FrameLayout.LayoutParams(a.dp(22), a.dp(22), Gravity.BOTTOM | Gravity.RIGHT));
            tile.addView(avatar, new LinearLayout.LayoutParams(a.dp(42), 0, .66f));
            TextView name = a.label(item.getValue().optString("name", key), 11, 0xfff5fbff);
            name.setSingleLine(true);
            name.setGravity(Gravity.CENTER);
            name.setIncludeFontPadding(false);
            name.setAutoSizeTextTypeUniformWithConfiguration(7, 11, 1, 2);
            tile.addView(name, new LinearLayout.LayoutParams(-1, 0, .18f));
            TextView usernameLabel = a.label("@" + key, 9, 0xffc6dded);
            usernameLabel.setSingleLine(true);
            usernameLabel.setGravity(Gravity.CENTER);
            usernameLabel.setIncludeFontPadding(false);
            usernameLabel.setAutoSizeTextTypeUniformWithConfiguration(6, 9, 1, 2);
            tile.addView(usernameLabel, new LinearLayout.LayoutParams(-1, 0, .16f));
            tile.setTag("video-candidate-" + key);
            tile.setSelected(selected.containsKey(key));
            tile.setContentDescription("Добавить " + item.getValue().optString("name", key));
            PressPulse.attach(tile);
            tile.setOnClickListener(ignored -> PressPulse.activate(tile, () -> toggle(key)));
            row.addView(tile, new LinearLayout.LayoutParams(a.dp(60), ViewGroup.LayoutParams.MATCH_PARENT));
            count++;
        }
        // With no contacts in people, the rail shows a hint text instead of staying empty.
        if (count == 0) {
            row.addView(a.label("Здесь появятся люди из вашей личной переписки", 12, 0xffa0b7e2));
        }
        scroll.setTag("video-contact-rail");
        place(scroll, 62, 1420, 900, 210);
        requestLayout();
        DeviceUi.restoreFocus(this, focus);
    }

    /**
     * One TextView is reused across renders, so the styling applied in show persists. Only the
     * text, the tag and the click listener are refreshed. The button is not a child of this view.
     */
    void prepareCallButton() {
        TextView button = callButton;
        if (button == null) {
            button = label("", 42, Color.WHITE);
            callButton = button;
        }
        button.setText(ConferenceCall.current != null ? "Вернуться к звонку" : "Начать видеозвонок");
        button.setTag("video-start-call");
        button.setOnClickListener(ignored -> {
            // While a conference is active, the button reopens the call screen instead of dialling
            // again.
            if (ConferenceCall.current != null) {
                a.startActivity(new Intent(a, VideoCallActivity.class));
                return;
            }
            if (selected.isEmpty()) {
                a.error("Выберите хотя бы одного собеседника");
            } else if (a.vault == owner) {
                try {
                    ConferenceCall.dial(a, new ArrayList<>(selected.keySet()));
                } catch (Exception e) {
                    a.error(Api.message(e));
                }
            }
        });
        requestLayout();
    }

    void all() {
        ParticipantPicker.show(this);
    }

    /**
     * Spreads extra height over the layout: rows at 1177 or below get all of it, rows between 340
     * and 1177 get 52% of it, and the header stays put. For example, with extra = 350, yy(1400) =
     * 1750, yy(618) = 800, and yy(100) = 100.
     */
    float yy(float y) {
        if (y >= 1177) return y + extra;
        if (y >= 340) return y + extra * .52f;
        return y;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Orientation can change without a new render call, so the layout is rebuilt here before
        // measuring.
        if (landscape != DeviceUi.wide(a)) {
            render();
        }
        boolean wide = landscape;
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (wide) {
            // A height spec of 0 falls back to 390dp in wide mode.
            if (height == 0) height = a.dp(390);
            setMeasuredDimension(width, height);
            wideContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            return;
        }
        // s fits the artboard to the width and, when a height is given, also to the height. For
        // example, width 2048 and height 1650 give s = min(2, 1) = 1, originX = 512, and extra =
        // 0. When the height spec is 0, the height becomes the scaled artboard height and extra is
        // 0.
        s = width / 1024f;
        if (height > 0) s = Math.min(s, height / 1650f);
        int artboardHeight = Math.round(1650f * s);
        if (height <= 0) height = artboardHeight;
        originX = (width - 1024f * s) / 2f;
        extra = height / s - 1650f;
        setMeasuredDimension(width, height);
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            float[] r = rects.get(index);
            if (child instanceof TextView) {
                TextView text = (TextView) child;
                // view tag holding the unscaled text size
                Object base = text.getTag(2130903041);
                if (base == null) {
                    base = text.getTextSize();
                    text.setTag(2130903041, base);
                }
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        (float) base * s);
            }
            // At 2048 px wide and s = 1, the rail at y = 1420 is measured 900 × 2 = 1800 px wide
            // but only 210 px tall, because height always uses s.
            child.measure(MeasureSpec.makeMeasureSpec(Math.round(r[2] * (r[1] >= 1320 ? width / 1024f : s)),
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.round(r[3] * s), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (landscape) {
            wideContent.layout(0, 0, getWidth(), getHeight());
            return;
        }
        for (int index = 0; index < getChildCount(); index++) {
            float[] r = rects.get(index);
            View child = getChildAt(index);
            // The same horizontal rule as in measuring: rows at y ≥ 1320 scale x by width/1024
            // from the left edge, and all other rows are centred using originX.
            int x = Math.round(r[1] >= 1320 ? r[0] * getWidth() / 1024f : originX + r[0] * s);
            int y = Math.round(yy(r[1]) * s);
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Wide mode paints nothing here and leaves drawing to the views from WideVideoLobby.
        if (landscape) return;
        canvas.save();
        canvas.translate(originX, 0);
        canvas.scale(s, s);
        // The orbit centre follows the same yy shift as the portraits, so the rings stay around
        // the avatars when extra height is added.
        float cy = yy(740);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2);
        p.setColor(0x284984a5);
        for (int ring = 0; ring < 3; ring++) canvas.drawCircle(512, cy, 205 + ring * 100, p);
        p.setStrokeWidth(3);
        p.setColor(0xbb567fff);
        p.setPathEffect(new DashPathEffect(new float[]{5, 10}, 0));
        canvas.drawCircle(512, cy, 424, p);
        p.setPathEffect(null);
        // Ten dots are placed 36° apart on the dashed ring, starting at −78°. Each dot is four
        // stacked circles with radii 28, 21, 14 and 7. The outer three are faint, and the
        // innermost is nearly opaque.
        for (int dot = 0; dot < 10; dot++) {
            double angle = Math.toRadians(-78 + dot * 36);
            float x = 512 + (float) Math.cos(angle) * 424;
            float y = cy + (float) Math.sin(angle) * 424;
            for (int glow = 4; glow > 0; glow--) {
                p.setStyle(Paint.Style.FILL);
                int alpha = glow == 1 ? 245 : 12;
                p.setColor(alpha << 24 | 0x4fb9ff);
                canvas.drawCircle(x, y, glow * 7f, p);
            }
        }
        p.setStyle(Paint.Style.FILL);
        p.setShader(new RadialGradient(512, cy, 210,
                new int[]{0x553d42ff, 0x352f8eff, 0x004888ff}, null, Shader.TileMode.CLAMP));
        canvas.drawCircle(512, cy, 210, p);
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        // Twenty strokes, 20 px down to 1 px wide, build a soft halo. The three narrowest strokes
        // are bright, so the core line is sharp.
        for (int width = 20; width > 0; width--) {
            p.setStrokeWidth(width);
            int alpha = width < 4 ? 210 : 18;
            p.setColor(alpha << 24 | 0x59bfff);
            canvas.drawCircle(512, cy, 150, p);
        }
        p.setStrokeWidth(4);
        p.setColor(0xffabffff);
        canvas.drawCircle(512, cy, 148, p);
        p.setStrokeWidth(2);
        p.setColor(0xff586fff);
        canvas.drawCircle(512, cy, 163, p);
        SweepGradient spinner = new SweepGradient(512, cy,
                new int[]{0x0065ddff, 0x0065ddff, 0x405365ff, 0xff69eaff, 0xffffffff, 0x0065ddff},
                new float[]{0f, .69f, .83f, .955f, .978f, 1f});
        // Rotating the sweep shader by ringPhase makes the bright arc travel around the ring as
        // the animator advances.
        Matrix matrix = new Matrix();
        matrix.setRotate(ringPhase, 512, cy);
        spinner.setLocalMatrix(matrix);
        p.setShader(spinner);
        p.setStrokeWidth(8);
        canvas.drawCircle(512, cy, 153, p);
        p.setShader(null);
        p.setStyle(Paint.Style.FILL);
        p.setShader(new LinearGradient(596, cy - 145, 660, cy - 95, 0xff02c5ff, 0xff943dff, Shader.TileMode.CLAMP));
        canvas.drawCircle(638, cy - 128, 39, p);
        p.setShader(null);
        p.setColor(Color.WHITE);
        Path plus = new Path();
        plus.moveTo(616, cy - 140);
        plus.lineTo(625, cy - 121);
        plus.lineTo(638, cy - 145);
        plus.lineTo(651, cy - 121);
        plus.lineTo(660, cy - 140);
        plus.lineTo(655, cy - 111);
        plus.lineTo(621, cy - 111);
        plus.close();
        canvas.drawPath(plus, p);
        p.setColor(0xff122b40);
        // Converts the full-width 42 and 982 edges back into artboard space so the tray lines up
        // with the rail, which ignores originX. With width 2048, s = 1 and originX = 512, the left
        // edge is (84 − 512) / 1 = −428, which lands at 84 px after the translate.
        canvas.drawRoundRect((42 * getWidth() / 1024f - originX) / s, yy(1315),
                (982 * getWidth() / 1024f - originX) / s, yy(1646), 40, 40, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2);
        p.setColor(0x806996c1);
        canvas.drawRoundRect((42 * getWidth() / 1024f - originX) / s, yy(1315),
                (982 * getWidth() / 1024f - originX) / s, yy(1646), 40, 40, p);
        canvas.restore();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // No animator is created when FloatingUi disallows motion, so ringPhase stays where it is.
        if (!FloatingUi.allowed(a)) return;
        ambience = ValueAnimator.ofFloat(0, 360);
        ambience.setDuration(11_000);
        ambience.setRepeatCount(ValueAnimator.INFINITE);
        ambience.setInterpolator(new LinearInterpolator());
        // If motion becomes disallowed mid-run, the animator cancels itself and resets the phase
        // to 0. It redraws once more so the ring and any wide-mode or add-orb views show the still
        // frame.
        ambience.addUpdateListener(animator -> {
            if (!FloatingUi.allowed(a)) {
                ambience.cancel();
                ringPhase = 0;
                invalidate();
                if (wideOrbit != null) wideOrbit.invalidate();
                if (addOrb != null) addOrb.invalidate();
                return;
            }
            ringPhase = (float) animator.getAnimatedValue();
            invalidate();
            if (wideOrbit != null) wideOrbit.invalidate();
            if (addOrb != null) addOrb.invalidate();
        });
        ambience.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling and clearing the animator on detach stops updates to a removed view. A later
        // attach creates a new animator.
        if (ambience != null) {
            ambience.cancel();
            ambience = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Draws a pill-shaped button background that scales with the bounds height, with 68 as the
     * reference height. Eight bloom strokes, 15 down to 1, surround a horizontal gradient fill and
     * a thin light outline. Only the two narrowest strokes, 3 and 1, use the stronger alpha. Alpha
     * and colour filter requests are ignored.
     */
    static Drawable callSurface() {
        return new Drawable() {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            @Override
            public void draw(Canvas canvas) {
                Rect b = getBounds();
                float scale = b.height() / 68f;
                // The 6- and 5-unit insets leave room for the widest bloom stroke inside the
                // bounds.
                RectF r = new RectF(b.left + 6 * scale, b.top + 5 * scale,
                        b.right - 6 * scale, b.bottom - 5 * scale);
                p.setStyle(Paint.Style.STROKE);
                for (int bloom = 15; bloom > 0; bloom -= 2) {
                    p.setStrokeWidth(bloom * scale);
                    p.setColor((bloom < 5 ? 60 : 12) << 24 | 0x7453ff);
                    canvas.drawRoundRect(r, r.height() / 2, r.height() / 2, p);
                }
                p.setStyle(Paint.Style.FILL);
                p.setAlpha(255);
                p.setShader(new LinearGradient(r.left, 0, r.right, 0, new int[]{
                        0xff00bffa, 0xff386cff, 0xff6f36ff, 0xffcb35f5}, null, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(r, r.height() / 2, r.height() / 2, p);
                p.setShader(null);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(1.1f * scale);
                p.setColor(0xffaffbff);
                canvas.drawRoundRect(r, r.height() / 2, r.height() / 2, p);
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter c) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
    }

    /**
     * The lobby is placed in a ScrollView that fills the remaining height by weight. The call
     * button is added below the scroll view as a separate 64dp row, so it stays visible while the
     * lobby scrolls. This must run after construction because render's call to prepareCallButton
     * creates callButton.
     */
    static void show(MainActivity activity, Vault vault, LinkedHashMap<String, JSONObject> people, JSONObject self) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        ReferenceVideoLobby lobby = new ReferenceVideoLobby(activity, vault, people, self);
        scroll.addView(lobby);
        activity.root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // The button text uses sp units and is auto-sized from 10 to 17 sp. Because this view is
        // not a child of the lobby, onMeasure never rescales its text.
        lobby.callButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        lobby.callButton.setTextColor(Color.WHITE);
        lobby.callButton.setAutoSizeTextTypeUniformWithConfiguration(10, 17, 1, TypedValue.COMPLEX_UNIT_SP);
        lobby.callButton.setCompoundDrawablesWithIntrinsicBounds(new VideoGlyph(activity), null, null, null);
        lobby.callButton.setCompoundDrawablePadding(activity.dp(8));
        lobby.callButton.setPadding(activity.dp(38), 0, activity.dp(30), 0);
        lobby.callButton.setBackground(callSurface());
        activity.root.addView(lobby.callButton, new LinearLayout.LayoutParams(-1, activity.dp(64)));
        SideNavigation.navigation(activity, 3);
    }
}
