/*
 * Builds a bottom-sheet dialog where the user picks video-call participants from the lobby's
 * people map, with a search field that filters the list as the user types. The constructor builds
 * the header, search field, scrolling list and done button, takes the activity's single sheet
 * slot, and calls fill once before showing. fill rebuilds every row from lobby.people and
 * lobby.selected, so the lobby owns the selection and the picker only draws it. Each keystroke and
 * each row tap, which calls lobby.toggle, leads to another full fill that keeps the scroll offset
 * and focus.
 */
package chat.oldy;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

final class ParticipantPicker {
    final ReferenceVideoLobby lobby;
    final MainActivity a;
    final Dialog dialog;
    final EditText query;
    final ScrollView scroll;
    final LinearLayout rows;
    final TextView count, done;

    /**
     * Building the picker is enough to display it, so the instance is not returned; the dialog and
     * its listeners keep it reachable.
     */
    static void show(ReferenceVideoLobby lobby) { new ParticipantPicker(lobby); }

    /**
     * Static so the same search styling can be applied to any EditText; the search glyph sits in
     * the left compound drawable slot.
     */
    static void searchField(MainActivity a, EditText query) {
        query.setSingleLine(true);
        query.setTextSize(15);
        query.setTextColor(a.TEXT);
        query.setHintTextColor(a.MUTED);
        query.setPadding(a.dp(14), a.dp(10), a.dp(12), a.dp(10));
        query.setCompoundDrawablesWithIntrinsicBounds(
                new SearchGlyph(a, a.MUTED), null, null, null);
        query.setCompoundDrawablePadding(a.dp(9));
        query.setBackground(ReferenceDesign.surface(a.CARD, ThemePresets.frameEdge(ThemePresets.current(a)),
                a.dp(16), true));
        query.setMinimumHeight(a.dp(48));
    }

    ParticipantPicker(ReferenceVideoLobby lobby) {
        this.lobby = lobby;
        a = lobby.a;
        dialog = new Dialog(a);
        if (a.activeSheet != null) a.activeSheet.dismiss();
        a.activeSheet = dialog;
        LinearLayout panel = a.col();
        panel.setTag("video-participant-picker");
        panel.setPadding(a.dp(16), a.dp(10), a.dp(16), a.dp(14));
        panel.setBackground(background(a));
        panel.setClipChildren(false);
        TextView handle = a.label("━━", 15, a.MUTED);
        handle.setGravity(Gravity.CENTER);
        panel.addView(handle, new LinearLayout.LayoutParams(-1, a.dp(18)));
        LinearLayout head = a.row();
        UiIcon icon = new UiIcon(a, "contacts", 0xFFFFFFFF);
        icon.setBackground(MenuArt.badge(0xFF287CF5));
        head.addView(icon, new LinearLayout.LayoutParams(a.dp(46), a.dp(46)));
        LinearLayout titles = a.col();
        titles.setPadding(a.dp(12), 0, 0, 0);
        TextView title = a.label("Добавить из чатов", 22, a.TEXT);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setMaxLines(2);
        titles.addView(title);
        count = a.label("", 12, a.MUTED);
        titles.addView(count);
        head.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        panel.addView(head);
        a.space(panel, 14);
        query = new EditText(a);
        query.setTag("video-participant-search");
        query.setHint("Имя или @ник");
        query.setContentDescription("Поиск собеседников по имени или нику");
        searchField(a, query);
        panel.addView(query, new LinearLayout.LayoutParams(-1, a.dp(48)));
        a.space(panel, 12);
        scroll = new ScrollView(a);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        rows = a.col();
        rows.setPadding(a.dp(3), a.dp(3), a.dp(3), a.dp(3));
        rows.setClipChildren(false);
        scroll.addView(rows);
        // Height 0 with weight 1 makes the list fill whatever height is left between the search
        // field and the done button.
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        a.space(panel, 12);
        done = a.button("Готово", true, () -> dialog.dismiss());
        done.setTag("video-picker-done");
        done.setTextColor(0xFFFFFFFF);
        done.setBackground(ReferenceVideoLobby.callSurface());
        panel.addView(done, new LinearLayout.LayoutParams(-1, a.dp(52)));
        // Every text change triggers a full rebuild through fill rather than filtering existing
        // rows.
        query.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s,int i,int c,int after){}
            @Override public void onTextChanged(CharSequence s,int i,int b,int c){ fill(); }
            @Override public void afterTextChanged(Editable s){}
        });
        // fill reads query, count, done and rows, so it must run after all four are assigned;
        // running it before show means the first frame already has rows.
        fill();
        dialog.setContentView(panel);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.BOTTOM);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.38f);
            // ADJUST_RESIZE shrinks the sheet when the keyboard opens; ALWAYS_HIDDEN keeps the
            // keyboard closed until the user taps the search field.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        dialog.setOnDismissListener(d -> {
            if (a.activeSheet == dialog) a.activeSheet = null;
        });
        dialog.show();
        if (window != null) {
            int h = a.root.getHeight()
                    - a.root.getPaddingTop()
                    - a.root.getPaddingBottom()
                    - a.dp(12);
            DeviceUi.dialog(a, dialog, true);
        }
    }

    void fill() {
        // The offset is read before removeAllViews, because removing the content would lose the
        // current scroll position.
        final int keepScroll = scroll.getScrollY();
        Object focusTag = DeviceUi.focusTag(rows);
        rows.removeAllViews();
        // The query is trimmed and lowercased, and one leading @ is dropped, so "  @An " becomes
        // "an" and matches a username that starts with "an". An empty query matches every person,
        // since contains("") is true.
        String needle = query.getText().toString().trim().toLowerCase(java.util.Locale.ROOT);
        if (needle.startsWith("@")) needle = needle.substring(1);
        // The "из 4" limit is only displayed here; this method does not enforce it.
        count.setText("Выбрано: " + lobby.selected.size() + " из 4");
        done.setText(lobby.selected.isEmpty() ? "Готово" : "Готово · " + lobby.selected.size());
        int shown = 0;
        for (java.util.Map.Entry<String, JSONObject> e : lobby.people.entrySet()) {
            String un = e.getKey();
            JSONObject user = e.getValue();
            // The username and name are joined with a space, so for username "bob" and name
            // "Smith" the query "bob smith" matches. A missing name adds an empty string.
            String hay = (un + " " + user.optString("name")).toLowerCase(java.util.Locale.ROOT);
            if (!hay.contains(needle)) continue;
            shown++;
            boolean selected = lobby.selected.containsKey(un);
            LinearLayout row = a.row();
            row.setTag("video-picker-person-" + un);
            row.setSelected(selected);
            row.setPadding(a.dp(10), a.dp(9), a.dp(10), a.dp(9));
            row.setMinimumHeight(a.dp(72));
            // Selected rows get a 20% blend toward cyan and a cyan edge, so the selection shows
            // even without looking at the badge.
            int glass = selected ? ThemeBackdrop.mix(a.CARD, 0xFF22BCFF, 0.20f) : a.CARD;
            row.setBackground(ReferenceDesign.surface(glass,
                    selected ? 0xFF76EDFF : ThemePresets.frameEdge(ThemePresets.current(a)), a.dp(20), selected));
            // The glow is drawn after super.dispatchDraw, so the ring sits on top of the avatar
            // instead of under it.
            FrameLayout photo = new FrameLayout(a) {
                @Override protected void dispatchDraw(Canvas canvas) {
                    super.dispatchDraw(canvas);
                    ReferenceDesign.glow(canvas, new RectF(2, 2, getWidth() - 2, getHeight() - 2),
                            getWidth() / 2f, 0xFF78DEFF, 0.8f);
                }
            };
            // People without an avatar field fall back to the "preset:0" avatar.
            photo.addView(new Art(a, user.optString("avatar", "preset:0")),
                    new FrameLayout.LayoutParams(-1, -1));
            row.addView(photo, new LinearLayout.LayoutParams(a.dp(48), a.dp(48)));
            LinearLayout text = a.col();
            text.setPadding(a.dp(12), 0, a.dp(6), 0);
            TextView name = a.label(user.optString("name", un), 16, a.TEXT);
            name.setTypeface(null, android.graphics.Typeface.BOLD);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(name);
            TextView handle = a.label("@" + un, 12, a.MUTED);
            handle.setSingleLine(true);
            handle.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(handle);
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            TextView action = a.label(selected ? "✓" : "+", 25, 0xFFFFFFFF);
            action.setGravity(Gravity.CENTER);
            action.setBackground(MenuArt.badge(selected ? 0xFF238FCD : 0xFF694AD7));
            row.addView(action, new LinearLayout.LayoutParams(a.dp(36), a.dp(36)));
            row.setContentDescription((selected ? "Убрать " : "Добавить ")
                    + user.optString("name", un) + " @" + un);
            PressPulse.attach(row);
            // The toggle runs through PressPulse's callback. The full fill that follows updates
            // this row's check mark, the count and the done label together.
            row.setOnClickListener(v -> PressPulse.activate(row, () -> {
                lobby.toggle(un);
                fill();
            }));
            rows.addView(row, new LinearLayout.LayoutParams(-1, -2));
            a.space(rows, 8);
        }
        // The empty state tells apart two cases: no people at all, and people who exist but don't
        // match the query.
        if (shown == 0) {
            LinearLayout empty = a.col();
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(a.dp(15), a.dp(30), a.dp(15), a.dp(30));
            UiIcon empty_icon = new UiIcon(a, "contacts", a.GREEN);
            empty_icon.setBackground(MenuArt.badge(0xFF3366CF));
            empty.addView(empty_icon,new LinearLayout.LayoutParams(a.dp(64),a.dp(64)));
            a.space(empty, 14);
            TextView message = a.label(lobby.people.isEmpty()
                    ? "Здесь появятся люди из ваших чатов"
                    : "Никого не нашли", 16, a.TEXT);
            message.setGravity(Gravity.CENTER);
            empty.addView(message);
            rows.addView(empty);
        }
        // Posted so the saved offset is applied after the rebuilt rows have been laid out rather
        // than against empty content.
        scroll.post(() -> scroll.scrollTo(0, keepScroll));
        DeviceUi.restoreFocus(rows, focusTag);
    }

    /**
     * Sheet background: theme art and a surface tint clipped to a 28dp rounded rectangle, a faint
     * blue radial wash from the top-right corner whose radius equals the width, then an edge glow.
     */
    static Drawable background(MainActivity a) {
        return new Drawable() {
            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            final ThemeArt theme = new ThemeArt(ThemePresets.current(a));
            @Override public void draw(Canvas canvas) {
                Rect b = getBounds();
                RectF r = new RectF(b);
                float radius = a.dp(28);
                Path clip = new Path();
                clip.addRoundRect(r, radius, radius, Path.Direction.CW);
                canvas.save();
                canvas.clipPath(clip);
                theme.setBounds(b);
                theme.draw(canvas);
                p.setColor(ThemeTone.surface(a.BG, 247));
                canvas.drawRect(b, p);
                p.setShader(new RadialGradient(b.right, b.top, b.width(),
                        new int[]{0x352DABFF, 0x002DABFF}, null, Shader.TileMode.CLAMP));
                // setColor left the paint alpha at that color's alpha. Resetting it to 255 lets
                // the gradient's own alpha values apply unchanged.
                p.setAlpha(255);
                canvas.drawRect(b, p);
                p.setShader(null);
                // The clip is restored before the glow so the edge glow is not cut off by the
                // rounded clip path.
                canvas.restore();
                ReferenceDesign.glow(canvas, new RectF(b.left + 2, b.top + 2, b.right - 2, b.bottom - 2),
                        radius, ThemePresets.frameEdge(ThemePresets.current(a)), 0.70f);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter colorFilter) {}
            // Reported as translucent because the rounded corners leave transparent pixels;
            // setAlpha and setColorFilter are ignored, so these calls have no effect on drawing.
            @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        };
    }
}
