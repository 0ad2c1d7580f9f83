/*
 * Draws a small decorative illustration in a 100-unit design square and builds the destination
 * card rows that show it. card() takes its colours from palette(kind), lays out a gradient
 * background with a title column, and then adds either this vector view (for "impulse" and
 * "retro") or a bitmap DestinationPicture. onDraw paints a halo, a tilted tile, then either the
 * monogram text or a per-kind line drawing, and last two small marks. All shapes share one Paint,
 * so each one first resets it through fill() or stroke().
 */
package chat.oldy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Small custom vector artwork used by the destination cards. */
final class DestinationArt extends View {
    /**
     * Shared by every shape; fill() and stroke() clear the shader and set style and colour, so a
     * shape drawn without one of them inherits the previous gradient or style.
     */
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * The monogram starts empty, so the kind icon is drawn until bind() supplies text; a null
     * monogram would throw at isEmpty() in onDraw.
     */
    String kind; int tint; String monogram = "";

    DestinationArt(Context c, String kind, int tint) {
        super(c); this.kind = kind; this.tint = tint;
        // The art is decorative; card() puts the spoken description on the parent row instead.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        setFocusable(false);
    }
    /**
     * Replaces all three values together and invalidates, so the same view can be re-pointed at
     * another destination.
     */
    void bind(String kind, int tint, String monogram) {
        this.kind = kind; this.tint = tint; this.monogram = monogram; invalidate();
    }

    /**
     * Any key not listed, "tv" included, gets the default colour; a null key throws in the string
     * switch.
     */
    static int color(String k) {
        switch (k) {
            case "news": return 0xFF84AFFF;
            case "games": return 0xFFA780FF;
            case "music": return 0xFFFF71B5;
            case "sport": return 0xFF79DFA2;
            case "cinema": return 0xFFFFB658;
            case "guide": return 0xFF6CE7F4;
            default: return 0xFF58CFFF;
        }
    }

    /**
     * Only exact title matches count; any other text, including different case or spacing, falls
     * back to "tv".
     */
    static String kind(String title) {
        if (title.equals("Кино и сериалы")) return "cinema";
        if (title.equals("Музыка")) return "music";
        if (title.equals("Спорт")) return "sport";
        if (title.equals("Новости")) return "news";
        if (title.equals("Детские")) return "games";
        if (title.equals("Познавательные")) return "guide";
        return "tv";
    }
    void fill(int c) { p.setShader(null); p.setStyle(Paint.Style.FILL); p.setColor(c); }
    void stroke(int c, float w) {
        p.setShader(null); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(w); p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND); p.setColor(c);
    }
    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        c.save();
        // Fits the 100-unit design into the largest centred square. For example, a 300x200 view
        // gives s=200, ox=50, oy=0 and a scale of 2.
        float s = Math.min(getWidth(), getHeight());
        float ox = (getWidth() - s) / 2f, oy = (getHeight() - s) / 2f;
        c.translate(ox, oy); c.scale(s / 100f, s / 100f);
        fill(tint);
        // & binds tighter than |, so the gradient keeps the tint's RGB and runs from alpha 0x66 at
        // the centre to fully transparent at radius 48.
        p.setShader(new RadialGradient(48, 53, 48, new int[]{
                tint & 0x00ffffff | 0x66000000, tint & 0x00ffffff}, null, Shader.TileMode.CLAMP));
        c.drawCircle(50, 52, 48, p); p.setShader(null);
        // This second save isolates the tilt. The tile is drawn rotated by -8 degrees, then
        // rotate(8) below undoes that, so the monogram and icon come out upright before this state
        // is restored.
        c.save();
        c.rotate(-8f, 50, 50);
        // A translucent dark rounded rectangle, offset below and right of the tile, acts as its
        // shadow.
        fill(0x66000000); c.drawRoundRect(17, 22, 85, 86, 20, 20, p);
        // The tile gradient runs from near-white through the tint to the tint mixed 68% toward
        // dark navy.
        fill(tint); p.setShader(new LinearGradient(14, 12, 83, 82, new int[]{
                0xFFEDFBFF, tint, blend(tint, 0xFF172450, .68f)}, null, Shader.TileMode.CLAMP));
        c.drawRoundRect(13, 13, 83, 80, 19, 19, p); p.setShader(null);
        stroke(0x99ffffff, 1f); c.drawRoundRect(14, 14, 82, 79, 18, 18, p); c.rotate(8f, 50, 50);
        if (!monogram.isEmpty()) {
            fill(0xFFF4FCFF); p.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD)); p.setTextAlign(Paint.Align.CENTER);
            // Sizes the text by length: more than 4 characters gives 14, 3 or 4 give 19, and 1 or
            // 2 give 30 units. For example, "ABC" is drawn at 19.
            p.setTextSize(monogram.length() > 4 ? 14f : monogram.length() > 2 ? 19f : 30f);
            // With centre alignment, x=48 is the text's horizontal middle and y=57 is its
            // baseline.
            c.drawText(monogram, 48, 57, p);
        } else {
            stroke(0xFFF4FCFF, 3.5f);
            // A null kind would throw here, as in color().
            switch (kind) {
                case "cinema":
                    c.drawRoundRect(26, 34, 71, 65, 4, 4, p);
                    c.drawLine(26, 43, 71, 43, p); c.drawLine(34, 35, 40, 42, p); c.drawLine(47, 35, 53, 42, p); c.drawLine(60, 35, 66, 42, p);
                    c.save(); c.rotate(-17, 26, 34); c.drawRect(26, 24, 71, 32, p); c.restore();
                    triangle(c, 44, 49, 56, 55, 44, 61); break;
                case "tv":
                    c.drawRoundRect(25, 31, 70, 61, 6, 6, p);
                    c.drawLine(38, 70, 58, 70, p); c.drawLine(48, 62, 48, 70, p);
                    c.drawLine(41, 23, 48, 29, p); c.drawLine(57, 22, 48, 29, p);
                    triangle(c, 44, 38, 57, 47, 44, 55); break;
                case "games":
                    c.drawRoundRect(24, 33, 72, 62, 12, 12, p);
                    c.drawLine(32, 46, 44, 46, p); c.drawLine(38, 40, 38, 52, p);
                    // The two button dots switch the paint to fill after the stroked outline and
                    // cross.
                    fill(0xFFFFFFFF); c.drawCircle(58, 43, 3, p); c.drawCircle(65, 51, 3, p); break;
                case "retro":
                    // Filled screen first, then its outlines and pixels, each colour change going
                    // through fill() or stroke().
                    fill(0xFF19294A); c.drawRoundRect(22, 27, 75, 63, 5, 5, p);
                    stroke(0xFF9BFFE0, 2); c.drawRoundRect(26, 31, 66, 59, 3, 3, p);
                    c.drawLine(32, 39, 44, 39, p); c.drawLine(44, 39, 44, 50, p); c.drawLine(51, 36, 51, 47, p); c.drawLine(51, 47, 60, 47, p);
                    fill(0xFFFFC875); c.drawRect(33, 47, 38, 53, p); fill(0xFFFF83B3); c.drawRect(54, 51, 59, 55, p);
                    stroke(0xFFEFDCAB, 2); c.drawLine(37, 21, 48, 27, p); c.drawLine(57, 18, 48, 27, p); c.drawLine(30, 67, 64, 67, p);
                    break;
                case "impulse":
                    int[] balls = { 0xFF5EBCFF, 0xFFF27469, 0xFFFFDC65, 0xFFBB8AFF, 0xFFEDF8FF };
                    for (int i = 0; i < balls.length; i++) {
                        // Places five balls in a three-column grid. i%3 picks the x of 31, 48 or
                        // 65, and i/3 picks the y of 38 or 61; for example, i=4 gives (48, 61).
                        float x = 31 + i % 3 * 17, y = 38 + i / 3 * 23;
                        fill(0x55000000); c.drawOval(x - 7, y + 5, x + 10, y + 11, p);
                        // The highlight is offset up and left of the centre, with stops at 0, 0.32
                        // and 1, and the edge darkened 70% toward deep blue.
                        p.setShader(new RadialGradient(x - 3, y - 4, 14, new int[]{0xFFFFFFFF, balls[i], blend(balls[i], 0xFF10253C, .7f)}, new float[]{0f, .32f, 1f}, Shader.TileMode.CLAMP));
                        // A 130-degree arc starting at -120 degrees adds a rim highlight on the
                        // upper side of each ball.
                        c.drawCircle(x, y, 8, p); p.setShader(null); stroke(0x99ffffff, 1); c.drawArc(x - 6, y - 7, x + 6, y + 7, -120, 130, false, p);
                    }
                    break;
                case "news":
                // "news" and "guide" fall through to the same page-with-lines icon.
                case "guide": c.drawRoundRect(29, 25, 67, 68, 5, 5, p); c.drawLine(37, 36, 58, 36, p); c.drawLine(37, 45, 58, 45, p); c.drawLine(37, 54, 51, 54, p); break;
                // The stems and beams are stroked, then the paint switches to fill for the two
                // note heads.
                case "music": c.drawLine(42, 32, 42, 60, p); c.drawLine(63, 27, 63, 54, p); c.drawLine(42, 32, 63, 27, p); c.drawLine(42, 39, 63, 34, p); fill(0xFFFFFFFF); c.drawOval(30, 56, 43, 65, p); c.drawOval(51, 50, 64, 59, p); break;
                case "sport":
                    c.drawCircle(48, 47, 23, p);
                    Path star = new Path();
                    for (int i = 0; i < 5; i++) {
                        // The angles start at -90 degrees (straight up) and step by 72, so i=0 is
                        // (48, 38). The five points at radius 9 are joined in order, which forms a
                        // pentagon.
                        double a = (i * 72 - 90) * Math.PI / 180.0;
                        float rx = 48 + (float) Math.cos(a) * 9;
                        float ry = 47 + (float) Math.sin(a) * 9;
                        if (i == 0) star.moveTo(rx, ry); else star.lineTo(rx, ry);
                    }
                    star.close(); c.drawPath(star, p);
                    for (int i = 0; i < 5; i++) {
                        double a = (i * 72 - 90) * Math.PI / 180.0;
                        // Each spoke runs from the pentagon corner at radius 9 out to the circle
                        // at radius 23.
                        c.drawLine(48 + (float) Math.cos(a) * 9, 47 + (float) Math.sin(a) * 9, 48 + (float) Math.cos(a) * 23, 47 + (float) Math.sin(a) * 23, p);
                    }
                    break;
                case "shards":
                    fill(0xFF192C38); c.drawCircle(50, 48, 28, p); stroke(0xFFBDEBD7, 2);
                    c.drawLine(48, 27, 48, 66, p); c.drawLine(31, 48, 65, 48, p);
                    fill(0xFFD1C3A5); c.drawRoundRect(39, 28, 57, 43, 4, 4, p); c.drawRoundRect(35, 45, 61, 63, 3, 3, p);
                    fill(0xFF91BCAE); c.drawCircle(48, 53, 4, p);
                    stroke(0xFFD1C3A5, 5); c.drawLine(37, 66, 35, 75, p); c.drawLine(59, 66, 62, 75, p);
                    c.drawLine(31, 47, 27, 61, p); c.drawLine(68, 48, 73, 58, p);
                    break;
                default:
                    // Any other kind is passed to UiIcon.drawGlyph inside a local frame moved to
                    // (26, 25) and scaled 1.8; the frame is restored afterwards.
                    c.save(); c.translate(26, 25); c.scale(1.8f, 1.8f);
                    UiIcon.drawGlyph(c, p, kind, 0xFFF4FCFF, 0); c.restore(); break;
            }
        }
        // Restores the save made before the tilt, back to the square-scaled frame.
        c.restore();
        // These marks are drawn after the restore, so they stay unrotated in the design square.
        fill(0xFFEAFAFF); c.drawCircle(82, 22, 2.5f, p);
        stroke(tint, 1.8f); c.drawLine(16, 80, 16, 87, p); c.drawLine(12.5f, 83.5f, 19.5f, 83.5f, p);
        // Matches the first save in onDraw, so the canvas returns to its state on entry.
        c.restore();
    }
    /**
     * Always fills with near-white and leaves the paint in fill style.
     */
    void triangle(Canvas c, float ax, float ay, float bx, float by, float cx, float cy) {
        fill(0xFFEFFBFF); Path t = new Path(); t.moveTo(ax, ay); t.lineTo(bx, by); t.lineTo(cx, cy); t.close(); c.drawPath(t, p);
    }
    /**
     * Mixes each channel linearly and drops alpha, so the result is always opaque. For example, a
     * red of 255 blended toward 0 at t=0.68 gives (int)(255*0.32)=81.
     */
    static int blend(int a, int b, float t) {
        return Color.rgb((int) (Color.red(a) * (1 - t) + Color.red(b) * t),
                (int) (Color.green(a) * (1 - t) + Color.green(b) * t),
                (int) (Color.blue(a) * (1 - t) + Color.blue(b) * t));
    }
    /**
     * Returns {gradient start, gradient end, accent} as a new array on each call; unknown kinds
     * get the default blue set.
     */
    static int[] palette(String k) {
        switch (k) {
            case "sport": return new int[]{0xFF096467, 0xFF0B3039, 0xFF7CFAE0};
            case "news": return new int[]{0xFF995E26, 0xFF452710, 0xFFFFC16E};
            case "games": return new int[]{0xFF653DA0, 0xFF271646, 0xFFC8A4FF};
            case "cinema": return new int[]{0xFF963451, 0xFF36162E, 0xFFFF98AF};
            case "music": return new int[]{0xFF963773, 0xFF371640, 0xFFFF96DB};
            case "svyazi": return new int[]{0xFF101328, 0xFF242D43, 0xFFF2C38E};
            case "retro": return new int[]{0xFF864F83, 0xFF163A52, 0xFFA8FFE1};
            case "escape": return new int[]{0xFF496263, 0xFF182832, 0xFFDAB785};
            case "adventure": return new int[]{0xFF576B64, 0xFF182B34, 0xFFC6D6B0};
            case "skuf": return new int[]{0xFF8D6131, 0xFF311B15, 0xFFEFD3A0};
            case "shards": return new int[]{0xFF384E55, 0xFF111C2B, 0xFFD3C4A1};
            case "words": return new int[]{0xFF315F51, 0xFF122F36, 0xFFE6D39B};
            case "protocol": return new int[]{0xFF673859, 0xFF231C37, 0xFFD0A0EB};
            case "prism": return new int[]{0xFF246278, 0xFF282D56, 0xFFFFD99B};
            case "impulse": return new int[]{0xFF42597D, 0xFF201B39, 0xFFBDDCF7};
            default: return new int[]{0xFF186491, 0xFF102A4A, 0xFF7CDCFF};
        }
    }
    static LinearLayout card(MainActivity a, String kind, String title, String subtitle, Runnable open) {
        int[] c = palette(kind);
        LinearLayout card = a.row();
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(a.dp(15), a.dp(7), a.dp(5), a.dp(7));
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{c[0], c[1]});
        // The border uses the accent's RGB at alpha 0x90.
        g.setCornerRadius(a.dp(22)); g.setStroke(a.dp(1), (c[2] & 0x00ffffff) | 0x90000000);
        card.setBackground(g); card.setElevation(a.dp(4));
        LinearLayout texts = a.col();
        TextView h = a.label(title, 19, 0xFFF9FBFF); h.setTypeface(null, Typeface.BOLD); h.setMaxLines(2); texts.addView(h);
        a.space(texts, 5);
        TextView sub = a.label(subtitle, 12, 0xFFE2E8F3); sub.setLineSpacing(a.dp(2), 1f); texts.addView(sub);
        // Zero width with weight 1 lets the text take all the width left beside the fixed 110dp
        // art.
        card.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Only "impulse" and "retro" get vector art, tinted with the palette accent; every other
        // kind loads a bitmap.
        View art = kind.equals("impulse") || kind.equals("retro")
                ? new DestinationArt(a, kind, c[2])
                : new DestinationPicture(a, kind);
        card.addView(art, new LinearLayout.LayoutParams(a.dp(110), a.dp(110)));
        // The whole row is announced as one item made of the title and subtitle.
        card.setContentDescription(title + ". " + subtitle);
        // The click hands the row and the open callback to PressPulse.activate rather than running
        // open directly.
        card.setOnClickListener(v -> PressPulse.activate(card, open));
        PressPulse.attach(card);
        return card;
    }
}
