/*
 * Draws a focusable play button: a soft cyan glow ring, a dark disc with a thin outline, and a
 * white triangle pointing right, all sized from the view's smaller half-dimension.
 */
package chat.oldy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

final class NeonPlay extends View {
    final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); final Path tri=new Path();
    NeonPlay(Context c){super(c); setContentDescription(I18n.t("Воспроизвести видео")); setFocusable(true);}
    @Override protected void onDraw(Canvas c){
        // r is 72% of half the smaller side, so a 100×80 view gives centre (50,40) and r 28.8.
        float x=getWidth()/2f,y=getHeight()/2f,r=Math.min(x,y)*.72f; p.setStyle(Paint.Style.FILL);
        p.setShader(new RadialGradient(x,y,r*1.38f,new int[]{0x0069F8EF,0x4D69F8EF,0x0069F8EF},new float[]{0f,.68f,1f},Shader.TileMode.CLAMP));
        c.drawCircle(x,y,r*1.38f,p); p.setShader(null); p.setColor(0xC2152939); c.drawCircle(x,y,r,p);
        // The outline is 1.2 dp but never thinner than 1 px.
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Math.max(1f,getResources().getDisplayMetrics().density*1.2f)); p.setColor(0xCC9EFCF1); c.drawCircle(x,y,r,p);
        p.setStyle(Paint.Style.FILL); p.setColor(0xFFFFFFFF); tri.reset(); tri.moveTo(x-r*.22f,y-r*.38f); tri.lineTo(x+r*.42f,y); tri.lineTo(x-r*.22f,y+r*.38f); tri.close(); c.drawPath(tri,p);
    }
}
