/*
 * Draws a background for a news category: a rounded border in the category's accent colour and a
 * grid of ten rotated line-art icons, two columns by five rows. Nothing is drawn for "all" or
 * "popular". The light flag selects stronger alphas, and setAlpha scales both alphas through
 * opacity.
 */
package chat.oldy;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class NewsWallpaper extends Drawable {
    final String category; final boolean light; final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); int opacity=255;
    NewsWallpaper(String c,boolean l){category=c;light=l;}
    /**
     * Exact names are checked before prefixes, so any category starting with "women" or "men" gets
     * that colour; anything else gets the default.
     */
    static int accent(String c){
        if(c.equals("games")) return 0xff9b78eb;
        if(c.equals("auto")) return 0xffe6a35b;
        if(c.equals("health")||c.equals("food")) return 0xff61b89c;
        if(c.startsWith("women")) return 0xffda85b2;
        if(c.startsWith("men")) return 0xff71a4db;
        return 0xff62baca;
    }
    @Override public void draw(Canvas c){
        if(category.equals("all")||category.equals("popular")) return;
        float w=getBounds().width(), h=getBounds().height(); int ac=accent(category);
        // The multiplication runs before the division, so integer precision holds: for a light
        // wallpaper at opacity 128, the alpha is 90*128/255 = 45.
        paint.setColor(ac); paint.setAlpha((light?90:66)*opacity/255); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2f);
        // The 3-pixel inset keeps the 2-pixel stroke inside the bounds.
        c.drawRoundRect(3,3,w-3,h-3,28,28,paint);
        paint.setAlpha((light?35:30)*opacity/255);
        for(int row=0; row<5; row++)for(int col=0; col<2; col++){
            c.save();
            // Columns sit at 13% and 72% of the width and rows at 12%, 34%, 56%, 78% and 100% of
            // the height, so the last row is clipped; rotation alternates between -17 and 14
            // degrees by row.
            float x=(0.13f+col*0.59f)*w, y=(0.12f+row*0.22f)*h, r=(row%2==0?-17:14)*1f;
            // Icons are drawn in units of a 400-pixel-wide canvas, so a width of 800 doubles them.
            c.translate(x,y); c.rotate(r); float s=w/400f; c.scale(s,s);
            // Icons match exact names only: "men" shares the health icon, while other "men"- or
            // "women"-prefixed categories fall to the last shape.
            if(category.equals("games")){ c.drawRoundRect(-35,-22,35,22,6,6,paint); c.drawCircle(-13,0,14,paint); c.drawCircle(17,0,12,paint); for(int i=-20;i<25;i+=9)c.drawLine(i,23,i,29,paint); }
            else if(category.equals("auto")){ c.drawRoundRect(-38,-7,38,17,7,7,paint); Path p=new Path(); p.moveTo(-25,-7); p.lineTo(-14,-24); p.lineTo(17,-24); p.lineTo(28,-7); c.drawPath(p,paint); c.drawCircle(-22,18,8,paint); c.drawCircle(23,18,8,paint); }
            else if(category.equals("health")||category.equals("men")||category.equals("food")){ c.drawCircle(-24,14,17,paint); c.drawCircle(28,14,17,paint); Path p=new Path(); p.moveTo(-24,14); p.lineTo(-7,-12); p.lineTo(7,14); p.close(); p.moveTo(-7,-12); p.lineTo(18,-12); p.lineTo(28,14); p.moveTo(18,-12); p.lineTo(15,-22); c.drawPath(p,paint); c.drawCircle(34,-30,8,paint); }
            else if(category.equals("women")){ Path p=new Path(); p.moveTo(0,25); p.lineTo(-30,15); p.lineTo(-30,-24); p.lineTo(0,-14); p.lineTo(30,-24); p.lineTo(30,15); p.close(); p.moveTo(0,-14); p.lineTo(0,25); c.drawPath(p,paint); }
            else { c.drawCircle(0,0,28,paint); c.drawOval(-42,-12,42,12,paint); c.drawCircle(42,-26,4,paint); }
            // Restoring undoes this cell's translate, rotate and scale before the next cell is
            // drawn.
            c.restore();
        }
    }
    /**
     * getOpacity reports translucent because most of the bounds are left unpainted.
     */
    @Override public void setAlpha(int alpha){opacity=alpha; invalidateSelf();} @Override public void setColorFilter(ColorFilter f){paint.setColorFilter(f);} @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
}
