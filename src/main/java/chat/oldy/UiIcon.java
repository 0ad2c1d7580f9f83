/*
 * Draws simple line icons picked by a string key onto a view, with each glyph laid out in a 24 by
 * 24 unit space. The view keeps the key, a colour and a theme value read once at construction. On
 * each draw it fits a centred square sized from the smaller side of the view, scales the canvas so
 * 24 units fill that square, and hands off to the static drawGlyph. drawGlyph can also be called
 * directly with any canvas and paint that are already scaled to that space. Any key without a case
 * falls through to a rounded-square placeholder.
 */
package chat.oldy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class UiIcon extends View {
    /**
     * The one paint is reused for every draw; drawGlyph resets its style, width, caps, joins and
     * colour at the start of each call, so settings left by an earlier glyph do not carry over.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    String symbol;
    int color;
    /**
     * This is read only in the constructor, so a later theme change does not reach an existing
     * view.
     */
    final int theme;
    /**
     * The share of the smaller side the glyph square takes: a 96x64 view gives a 32-unit square.
     */
    float scale = .5f;
    UiIcon(Context context, String symbol, int color){
        super(context); theme = ThemePresets.current(context); this.symbol=symbol; this.color=color; setFocusable(true);
    }
    /**
     * invalidate schedules a redraw so the new key shows; assigning the color field directly does
     * not.
     */
    void symbol(String value){ symbol=value; invalidate(); }
    @Override protected void onDraw(Canvas c){
        // Worked example: 96x64 at scale .5 gives size 32, translation (32,16) and s = 32/24 ≈
        // 1.33, so the 24-unit grid lands exactly in the centred square.
        super.onDraw(c); float size=Math.min(getWidth(),getHeight())*scale; c.save();
        // glyphs are defined on a 24x24 grid, centred in the view
        c.translate((getWidth()-size)/2f,(getHeight()-size)/2f); float s=size/24f; c.scale(s,s);
        // restore pairs with the save above and undoes the translate and scale, so later drawing
        // on the canvas is not affected.
        drawGlyph(c,paint,symbol,color,theme); c.restore();
    }

    /**
     * Mutates the paint it is given. A null symbol makes the string switch throw
     * NullPointerException.
     */
    static void drawGlyph(Canvas c, Paint p, String symbol, int color, int theme){
        p.setStyle(Paint.Style.STROKE);
        // The width is in grid units, so it scales with the view; theme%4 adds .18 per step, e.g.
        // theme 3 gives 1.65+.54 = 2.19. A negative theme gives a negative remainder and so a
        // thinner line.
        p.setStrokeWidth(1.65f+(theme%4)*.18f);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setColor(color);
        // A single path serves each case: extra moveTo calls add separate strokes to it, and reset
        // clears it before an unrelated shape so earlier segments are not drawn twice.
        Path path=new Path();
        switch(symbol){
            case "sticker":
                path.moveTo(6,2); path.lineTo(18,2); path.quadTo(22,2,22,6); path.lineTo(22,14); path.lineTo(14,22); path.lineTo(6,22);
                path.quadTo(2,22,2,18); path.lineTo(2,6); path.quadTo(2,2,6,2); c.drawPath(path,p);
                // Traces the folded corner cut from the lower right of the outline above.
                path.reset(); path.moveTo(14,22); path.lineTo(14,16); path.quadTo(14,14,16,14); path.lineTo(22,14); c.drawPath(path,p);
                // With round caps a point draws as a dot as wide as the stroke. The arc starts 15
                // degrees clockwise from three o'clock and sweeps 150 degrees through the bottom,
                // which forms a smile.
                c.drawPoint(8,8,p); c.drawPoint(15,8,p); c.drawArc(7,9,16,15,15,150,false,p); break;
            case "home":
                path.moveTo(2,11); path.lineTo(12,2); path.lineTo(22,11);
                path.moveTo(5,9); path.lineTo(5,22); path.lineTo(19,22); path.lineTo(19,9);
                path.moveTo(10,22); path.lineTo(10,15); path.lineTo(14,15); path.lineTo(14,22);
                c.drawPath(path,p); break;
            case "tv":
                c.drawRoundRect(2,4,22,18,3,3,p); c.drawLine(12,18,12,22,p); c.drawLine(7,22,17,22,p); break;
            case "chat":
                path.moveTo(5,3); path.lineTo(19,3); path.quadTo(22,3,22,6); path.lineTo(22,15); path.quadTo(22,18,19,18);
                path.lineTo(9,18); path.lineTo(3,22); path.lineTo(3,6); path.quadTo(3,3,5,3); c.drawPath(path,p);
                c.drawLine(8,8,17,8,p); c.drawLine(8,12,14,12,p); break;
            case "call":
                path.moveTo(5,3); path.lineTo(8,3); path.lineTo(10,8); path.lineTo(7,10); path.cubicTo(8,14,10,16,14,17);
                path.lineTo(16,14); path.lineTo(21,16); path.lineTo(21,19); path.cubicTo(20,24,2,18,3,5); path.close(); c.drawPath(path,p); break;
            case "contacts":
                c.drawCircle(8,7,3,p); c.drawCircle(17,8,2.5f,p); path.moveTo(1,21); path.cubicTo(1,12,15,12,15,21);
                path.moveTo(17,14); path.cubicTo(21,14,23,17,23,21); c.drawPath(path,p); break;
            case "menu":
                // Lines sit at y = 5, 12 and 19.
                for(int i=0;i<3;i++){ float y=5+i*7; c.drawLine(3,y,21,y,p);} break;
            case "more":
                // Fill makes solid dots, centred at x = 5, 12 and 19. The next call sets stroke
                // style again.
                p.setStyle(Paint.Style.FILL); for(int i=0;i<3;i++) c.drawCircle(5+i*7,12,1.6f,p); break;
            case "send":
                path.moveTo(3,5); path.lineTo(21,12); path.lineTo(3,19); path.lineTo(7,12); path.close(); c.drawPath(path,p);
                c.drawLine(7,12,15,12,p); break;
            case "reply":
                path.moveTo(10,5); path.lineTo(3,11); path.lineTo(10,17); c.drawPath(path,p);
                path.reset(); path.moveTo(4,11); path.lineTo(13,11); path.quadTo(21,11,21,20); c.drawPath(path,p); break;
            case "close":
                c.drawLine(6,6,18,18,p); c.drawLine(18,6,6,18,p); break;
            case "back":
                c.drawLine(20,12,4,12,p); path.moveTo(11,5); path.lineTo(4,12); path.lineTo(11,19); c.drawPath(path,p); break;
            case "delete":
                c.drawLine(3,6,21,6,p); path.moveTo(8,5); path.lineTo(8,2); path.lineTo(16,2); path.lineTo(16,5); c.drawPath(path,p);
                path.reset(); path.moveTo(5,7); path.lineTo(7,22); path.lineTo(17,22); path.lineTo(19,7); c.drawPath(path,p);
                c.drawLine(10,10,10,18,p); c.drawLine(14,10,14,18,p); break;
            case "copy":
                c.drawRoundRect(7,6,21,22,2,2,p); path.moveTo(16,3); path.lineTo(3,3); path.lineTo(3,17); c.drawPath(path,p); break;
            case "block":
                c.drawCircle(12,12,9,p); c.drawLine(6,6,18,18,p); break;
            case "file":
                path.moveTo(5,2); path.lineTo(14,2); path.lineTo(20,8); path.lineTo(20,22); path.lineTo(5,22); path.close(); c.drawPath(path,p);
                c.drawLine(14,2,14,8,p); c.drawLine(14,8,20,8,p); c.drawLine(9,13,16,13,p); c.drawLine(9,17,14,17,p); break;
            case "photo":
                c.drawRoundRect(2,3,22,21,3,3,p); c.drawCircle(8,9,2,p); path.moveTo(3,18); path.lineTo(10,12); path.lineTo(14,16); path.lineTo(18,11); path.lineTo(22,16); c.drawPath(path,p); break;
            case "language":
                c.drawCircle(12,12,10,p); c.drawOval(7,2,17,22,p); c.drawLine(2,12,22,12,p); break;
            case "profile":
                c.drawCircle(12,7,4,p); path.moveTo(3,22); path.cubicTo(3,12,21,12,21,22); c.drawPath(path,p); break;
            case "shield":
                path.moveTo(12,2); path.lineTo(21,6); path.lineTo(20,14); path.quadTo(18,20,12,23); path.quadTo(6,20,4,14); path.lineTo(3,6); path.close(); c.drawPath(path,p);
                path.reset(); path.moveTo(8,12); path.lineTo(11,15); path.lineTo(16,9); c.drawPath(path,p); break;
            case "bell": case "muted":
                path.moveTo(5,17); path.lineTo(7,14); path.lineTo(7,9); path.cubicTo(7,2,17,2,17,9); path.lineTo(17,14); path.lineTo(19,17); path.close(); c.drawPath(path,p);
                // Both keys share the bell outline and clapper arc; only muted adds the
                // corner-to-corner slash.
                c.drawArc(9,17,15,22,0,180,false,p); if(symbol.equals("muted")) c.drawLine(3,3,21,21,p); break;
            case "mic":
                c.drawRoundRect(8,2,16,15,4,4,p); c.drawArc(4,5,20,20,0,180,false,p); c.drawLine(12,20,12,23,p); break;
            case "network":
                // The arcs shrink inward, from (2,3,22,23) down to (8,11,16,19). Each starts at
                // 210 degrees and sweeps 120, so all are centred on 270, the top.
                for(int i=0;i<3;i++) c.drawArc(2+i*3,3+i*4,22-i*3,23-i*2,210,120,false,p); c.drawPoint(12,20,p); break;
            case "sparkles":
                path.moveTo(12,2); path.lineTo(15,9); path.lineTo(22,12); path.lineTo(15,15); path.lineTo(12,22); path.lineTo(9,15); path.lineTo(2,12); path.lineTo(9,9); path.close(); c.drawPath(path,p); break;
            case "text":
                path.moveTo(3,21); path.lineTo(10,3); path.lineTo(17,21); path.moveTo(6,14); path.lineTo(14,14); c.drawPath(path,p); c.drawLine(19,9,23,9,p); c.drawLine(21,9,21,21,p); break;
            case "settings":
                // Eight spokes, one every 45 degrees, run from the ring at radius 6 out to radius
                // 9.
                c.drawCircle(12,12,6,p); c.drawCircle(12,12,2,p); for(int i=0;i<8;i++){ double a=i*Math.PI/4; c.drawLine(12+6*(float)Math.cos(a),12+6*(float)Math.sin(a),12+9*(float)Math.cos(a),12+9*(float)Math.sin(a),p);} break;
            case "devices":
                c.drawRoundRect(1,3,16,15,2,2,p); c.drawLine(8,15,8,20,p); c.drawLine(3,20,13,20,p); c.drawRoundRect(16,9,23,23,1,1,p); break;
            case "add-contact":
                c.drawCircle(9,7,4,p); path.moveTo(1,22); path.cubicTo(1,12,17,12,17,22); c.drawPath(path,p); c.drawLine(19,5,19,13,p); c.drawLine(15,9,23,9,p); break;
            case "clock":
                c.drawCircle(12,12,10,p); c.drawLine(12,5,12,12,p); c.drawLine(12,12,17,15,p); break;
            case "round":
                c.drawCircle(12,12,10,p); path.moveTo(10,7); path.lineTo(17,12); path.lineTo(10,17); path.close(); c.drawPath(path,p); break;
            case "play":
                // Unlike the other triangles this one is filled. The style change lasts only until
                // the next drawGlyph call.
                path.moveTo(8,4); path.lineTo(20,12); path.lineTo(8,20); path.close(); p.setStyle(Paint.Style.FILL); c.drawPath(path,p); break;
            case "pause":
                c.drawLine(8,5,8,19,p); c.drawLine(16,5,16,19,p); break;
            case "flip":
                // Two 145-degree arcs on opposite sides of one circle, each given an arrowhead
                // below.
                c.drawArc(3,3,21,21,210,145,false,p); c.drawArc(3,3,21,21,30,145,false,p);
                path.moveTo(17,5); path.lineTo(21,11); path.lineTo(23,5); c.drawPath(path,p);
                path.reset(); path.moveTo(7,19); path.lineTo(3,13); path.lineTo(1,19); c.drawPath(path,p); break;
            case "share":
                path.moveTo(8,14); path.lineTo(17,5); path.moveTo(10,5); path.lineTo(17,5); path.lineTo(17,12); c.drawPath(path,p);
                path.reset(); path.moveTo(5,9); path.lineTo(3,9); path.lineTo(3,21); path.lineTo(16,21); path.lineTo(16,17); c.drawPath(path,p); break;
            case "info":
                c.drawCircle(12,12,10,p); c.drawPoint(12,7,p); c.drawLine(12,11,12,18,p); break;
            case "music":
                path.moveTo(9,17); path.lineTo(9,5); path.lineTo(20,2); path.lineTo(20,15); path.moveTo(9,9); path.lineTo(20,6); c.drawPath(path,p);
                c.drawOval(3,16,9,21,p); c.drawOval(14,14,20,19,p); break;
            case "video":
                c.drawRoundRect(2,5,16,19,3,3,p); path.moveTo(17,9); path.lineTo(23,5); path.lineTo(23,19); path.lineTo(17,15); c.drawPath(path,p); break;
            case "news":
                c.drawRoundRect(3,2,21,22,2,2,p); c.drawLine(7,7,17,7,p); c.drawLine(7,12,17,12,p); c.drawLine(7,17,14,17,p); break;
            case "games":
                c.drawRoundRect(1,5,23,20,5,5,p); c.drawLine(5,12,11,12,p); c.drawLine(8,9,8,15,p); c.drawPoint(16,10,p); c.drawPoint(19,14,p); break;
            case "sport":
                // Pentagon corners lie at radius 4, every 72 degrees, starting at -90 so the first
                // is at the top, (12,8). Each corner also gets a spoke out to the outer circle at
                // radius 10; close joins the last corner back to the first.
                c.drawCircle(12,12,10,p); for(int i=0;i<5;i++){ double a=(i*72-90)*Math.PI/180.0; float x=12+4*(float)Math.cos(a), y=12+4*(float)Math.sin(a); if(i==0) path.moveTo(x,y); else path.lineTo(x,y); c.drawLine(x,y,12+10*(float)Math.cos(a),12+10*(float)Math.sin(a),p);} path.close(); c.drawPath(path,p); break;
            case "cinema":
                c.drawRoundRect(2,7,22,22,2,2,p); c.drawLine(2,12,22,12,p); c.drawLine(4,7,7,12,p); c.drawLine(11,7,14,12,p); c.drawLine(18,7,21,12,p); c.drawLine(2,4,20,1,p); break;
            default:
                // Used for any key not matched above, so a misspelt key still shows a visible
                // shape.
                c.drawRoundRect(3,3,21,21,5,5,p); c.drawLine(7,9,17,9,p); c.drawLine(7,15,14,15,p); break;
        }
    }
}
