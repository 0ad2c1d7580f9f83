/*
 * Builds the wide-screen video lobby: populate attaches a column with a header row on top and a
 * body row that splits into an Orbit on the left and a contact panel on the right. The Orbit
 * places the user's own portrait and the selected people at fractional positions, and paints guide
 * rings and a glow around the self portrait. The panel lists every entry of lobby.people and marks
 * those already in lobby.selected. Tapping a selected portrait or a candidate row calls
 * lobby.toggle with that nick. Selection state is read when the views are built, while the ring
 * angle is read on each draw.
 */
package chat.oldy;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/** Wide layout for the video-call lobby. */
final class WideVideoLobby {

  /**
   * Expects lobby.people and lobby.selected to be filled already: the counter text, the candidate
   * tick marks and the Orbit's slots are all taken from them at this moment, and nothing here
   * refreshes them later.
   */
  static void populate(ReferenceVideoLobby lobby) {
    MainActivity activity = lobby.a;
    LinearLayout content = activity.col();
    content.setTag("wide-video-lobby");
    lobby.wideContent = content;
    lobby.addView(content);

    LinearLayout header = activity.row();
    header.setPadding(activity.dp(8), activity.dp(5), activity.dp(8), activity.dp(5));
    header.setBackground(ReadableSurface.panel(activity, 20f));
    View back = activity.iconButton("back", "Главная", activity::chats);
    back.setTag("video-back");
    ReadableSurface.icon(back);
    header.addView(back, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
    header.addView(new BrandMark(activity, activity.light), new LinearLayout.LayoutParams(activity.dp(200), activity.dp(62)));
    TextView title = activity.label("Видеосвязь", 25, 0xfff5fbff);
    title.setTypeface(null, Typeface.BOLD);
    // Width 0 with weight 1 gives the title whatever the two 48dp buttons and the 200dp brand mark
    // leave, so the title shrinks first on narrow screens.
    header.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
    View add = activity.iconButton("contacts", "Добавить из чатов", lobby::all);
    ReadableSurface.icon(add);
    add.setTag("video-add");
    header.addView(add, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
    content.addView(header);
    activity.space(content, 8);

    LinearLayout body = activity.row();
    body.setGravity(Gravity.TOP);
    // Weights of 1.15 for the orbit and 1 for the panel share the width that is left after the
    // panel's 14dp margin; at 2x density a 1000px row leaves 972px, which splits into about 520px
    // and 452px.
    body.addView(lobby.wideOrbit = new Orbit(lobby), new LinearLayout.LayoutParams(0, -1, 1.15f));

    LinearLayout side = activity.col();
    side.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(10));
    side.setBackground(ReadableSurface.panel(activity, 24f));
    TextView contactsTitle = activity.label("Добавить из чатов", 21, 0xfff5fbff);
    contactsTitle.setTag("video-contacts-title");
    contactsTitle.setTypeface(null, Typeface.BOLD);
    side.addView(contactsTitle);
    // The count is the size of lobby.selected at build time, shown against a limit of four, which
    // equals the number of orbit positions.
    side.addView(activity.label("Выбрано: " + lobby.selected.size() + " из 4", 14, 0xffc6dded));
    activity.space(side, 8);

    ScrollView rail = new ScrollView(activity);
    rail.setTag("video-contact-rail");
    LinearLayout list = activity.col();
    list.setPadding(activity.dp(3), activity.dp(3), activity.dp(3), activity.dp(3));
    rail.addView(list);
    for (Map.Entry<String, JSONObject> entry : lobby.people.entrySet()) {
      String nick = entry.getKey();
      JSONObject contact = entry.getValue();
      LinearLayout candidate = activity.row();
      candidate.setTag("video-candidate-" + nick);
      // Selection is looked up in lobby.selected by nick, and the same flag chooses the
      // description verb and the trailing tick or plus sign below.
      candidate.setSelected(lobby.selected.containsKey(nick));
      candidate.setContentDescription(
          (candidate.isSelected() ? "Убрать " : "Добавить ") + contact.optString("name", nick));
      candidate.setBackground(ReadableSurface.panel(activity, 18f));
      candidate.setPadding(activity.dp(8), activity.dp(6), activity.dp(8), activity.dp(6));
      // A contact with no avatar field falls back to preset:0, and a missing name falls back to
      // the nick here and in the description.
      candidate.addView(new Art(activity, contact.optString("avatar", "preset:0")),
          new LinearLayout.LayoutParams(activity.dp(46), activity.dp(46)));
      LinearLayout text = activity.col();
      text.setPadding(activity.dp(10), 0, activity.dp(6), 0);
      TextView name = activity.label(contact.optString("name", nick), 17, 0xfff5fbff);
      name.setSingleLine(true);
      name.setEllipsize(TextUtils.TruncateAt.END);
      text.addView(name);
      text.addView(activity.label("@" + nick, 13, 0xffc6dded));
      candidate.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));
      candidate.addView(activity.label(candidate.isSelected() ? "\u2713" : "+", 24, 0xff9ceaff));
      PressPulse.attach(candidate);
      // The click goes through PressPulse.activate with lobby.toggle(nick) as its action; the nick
      // is captured on each pass of the loop, so each row toggles its own entry.
      candidate.setOnClickListener(v -> PressPulse.activate(candidate, () -> lobby.toggle(nick)));
      list.addView(candidate, new LinearLayout.LayoutParams(-1, -2));
      activity.space(list, 7);
    }
    // The list shows this placeholder paragraph instead of rows only when lobby.people has no
    // entries.
    if (lobby.people.isEmpty())
      activity.paragraph(list, "Здесь появятся люди из вашей личной переписки");
    // Height 0 with weight 1 gives the scroll rail the panel height left after the title, the
    // counter and the 48dp button, so a long list scrolls instead of pushing the button off
    // screen.
    side.addView(rail, new LinearLayout.LayoutParams(-1, 0, 1f));
    TextView showAll = activity.button("Показать все · поиск по нику", false, lobby::all);
    showAll.setTag("video-show-all");
    side.addView(showAll, new LinearLayout.LayoutParams(-1, activity.dp(48)));
    LinearLayout.LayoutParams sideParams = new LinearLayout.LayoutParams(0, -1, 1f);
    sideParams.leftMargin = activity.dp(14);
    body.addView(side, sideParams);
    content.addView(body, new LinearLayout.LayoutParams(-1, 0, 1f));
  }

  // Self in the centre, selected people placed at fixed fractions around it.
  static final class Orbit extends FrameLayout {
    final ReferenceVideoLobby lobby;

    final MainActivity activity;

    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * Each slot holds a horizontal fraction, a vertical fraction and a role: role 1 marks the self
     * portrait and role 0 a selected person.
     */
    final ArrayList<float[]> slots = new ArrayList<>();

    Orbit(ReferenceVideoLobby owner) {
      super(owner.a);
      lobby = owner;
      activity = owner.a;
      setWillNotDraw(false);
      setTag("wide-video-orbit");
      setClipChildren(false);
      // The self portrait sits at the horizontal centre; its vertical fraction is not used,
      // because onLayout centres role 1 at 48% of the height.
      addPerson(activity.vault.nick(), lobby.self, true, .5f, .50f);
      // Selected people take these positions in the iteration order of lobby.selected: top centre,
      // left and right at 40% of the way down, then near the top right.
      float[][] times = {{.50f, .02f}, {.15f, .4f}, {.85f, .4f}, {.83f, .02f}};
      int index = 0;
      for (java.util.Map.Entry<String, JSONObject> entry : lobby.selected.entrySet()) {
        float[] position = times[index++];
        addPerson(entry.getKey(), entry.getValue(), false, position[0], position[1]);
      }
    }

    /**
     * keyframe and seconds are stored as the slot's horizontal and vertical fractions. The
     * portrait tap calls toggle only for a selected person, so the self portrait cannot be
     * removed; the 82dp and 52dp sizes given here are replaced in onMeasure.
     */
    void addPerson(String nick, JSONObject contact, boolean reference, float keyframe, float seconds) {
      LinearLayout person = activity.col();
      person.setGravity(Gravity.CENTER);
      person.addView(
          lobby.portrait(nick, contact, 1f, reference, () -> {
            if (!reference) lobby.toggle(nick);
          }), new LinearLayout.LayoutParams(activity.dp(reference ? 82 : 52), activity.dp(reference ? 82 : 52)));
      TextView name = activity.label(reference ? "Вы" : contact.optString("name", nick), reference ? 17 : 14, 0xfff5fbff);
      ReadableSurface.chip(name);
      name.setSingleLine(true);
      name.setEllipsize(TextUtils.TruncateAt.END);
      name.setGravity(Gravity.CENTER);
      person.addView(name, new LinearLayout.LayoutParams(-1, -2));
      addView(person);
      slots.add(new float[] {keyframe, seconds, reference ? 1f : 0f});
    }

    @Override protected void onMeasure(int ws, int hs) {
      int w = MeasureSpec.getSize(ws), h = MeasureSpec.getSize(hs);
      setMeasuredDimension(w, h);
      for (int i = 0; i < getChildCount(); i++) {
        float role = slots.get(i)[2];
        // The self cell gets the smaller of 160dp and a third of the height, and the others the
        // smaller of 90dp and a quarter of it; at 2x density and a height of 900px, the self cell
        // is min(320, 300) = 300px.
        int size = role == 2 ? activity.dp(52) : role == 1 ? Math.min(activity.dp(160), h / 3) : Math.min(activity.dp(90), h / 4);
        View child = getChildAt(i);
        if(child instanceof LinearLayout&&role!=2) {
           View face = ((LinearLayout)child).getChildAt(0);
           // The avatar fills the cell minus 26dp for the name chip, capped at 132dp for self or
           // 52dp for others and never below 32dp; in the example above, self gets max(64,
           // min(264, 300 − 52)) = 248px.
           int avatar=Math.max(activity.dp(32),Math.min(activity.dp(role==1?132:52),size-activity.dp(26)));
           // The face's layout params are changed in place before its column is measured, so the
           // column measures the avatar at the new size in this same pass.
           face.getLayoutParams().width=face.getLayoutParams().height=avatar;
        }
        child.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(role == 2 ? activity.dp(48) : size, MeasureSpec.EXACTLY));
      }
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      for (int i = 0; i < getChildCount(); i++) {
        View child = getChildAt(i);
        float[] slot = slots.get(i);
        // x centres the child on its horizontal fraction; a 180px child at .15 of a 1000px orbit
        // starts at 150 − 90 = 60px.
        int x = Math.round(getWidth() * slot[0] - child.getMeasuredWidth() / 2f);
        // Others are placed by scaling the free height by their vertical fraction, which keeps 0
        // flush with the top and 1 flush with the bottom; with a height of 900px and a 180px child
        // at .4, y = 720 × .4 = 288.
        int y = slot[2] == 1 ? Math.round(getHeight() * .48f - child.getMeasuredHeight() / 2f) : Math.round((getHeight() - child.getMeasuredHeight()) * slot[1]);
        child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
      }
    }

    @Override protected void onDraw(Canvas canvas) {
      // The guide circles are centred at 44% of the height, and their radius is limited by both
      // dimensions, so they stay inside the view whichever side is shorter.
      float cx = getWidth() / 2f, cy = getHeight() * .44f, r = Math.min(getWidth() * .37f, getHeight() * .36f);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(activity.dp(1));
      paint.setColor(0x705289b4);
      canvas.drawCircle(cx, cy, r, paint);
      canvas.drawCircle(cx, cy, r * .7f, paint);
      // Child 0 is the self column; the face centre is converted to orbit coordinates by adding
      // the column's offset to the face's offset inside it.
      ViewGroup column = (ViewGroup) getChildAt(0);
      View face = column.getChildAt(0);
      // Glow behind the self portrait, plus a rotating gradient ring around it.
      float faceCx = column.getLeft() + face.getLeft() + face.getWidth() / 2f;
      float faceCy = column.getTop() + face.getTop() + face.getHeight() / 2f;
      float faceR = face.getWidth() / 2f + activity.dp(5);
      paint.setStyle(Paint.Style.FILL);
      // The glow reaches 1.4 times the ring radius and fades to fully transparent at its edge.
      paint.setShader(new android.graphics.RadialGradient(faceCx, faceCy, faceR * 1.4f,
          new int[] {0x404b54ff, 0x5039caff, 0x0039caff},
          new float[] {0f, .65f, 1f}, android.graphics.Shader.TileMode.CLAMP));
      canvas.drawCircle(faceCx, faceCy, faceR * 1.4f, paint);
      paint.setShader(null);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(activity.dp(2));
      paint.setColor(0xff648bff);
      canvas.drawCircle(faceCx, faceCy, faceR, paint);
      // The sweep is transparent for the first 70% of the turn and brightest near 94–98%, so only
      // a short arc of the ring shows.
      paint.setShader(new android.graphics.SweepGradient(faceCx, faceCy,
          new int[] {0x00549cff, 0x00549cff, 0xff5adbff, 0xffffffff, 0x00549cff},
          new float[] {0f, .7f, .94f, .98f, 1f}));
      canvas.save();
      // Rotating the canvas by lobby.ringPhase degrees about the face centre moves that bright
      // arc; save and restore keep the rotation away from anything drawn later.
      canvas.rotate(lobby.ringPhase, faceCx, faceCy);
      paint.setStrokeWidth(activity.dp(4));
      canvas.drawCircle(faceCx, faceCy, faceR, paint);
      canvas.restore();
      // The shader is cleared so that the guide circles in the next onDraw are drawn with their
      // plain colour.
      paint.setShader(null);
    }
  }

}
