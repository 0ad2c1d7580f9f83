/*
 * Draws one of a fixed set of cartoon faces with Canvas primitives, either live in a View or into
 * a 256x256 bitmap. Both paths wrap the expression index with floorMod over the length of NAMES
 * and then call drawFace, which paints in a 200x200 coordinate space. The view centres a square
 * the size of its smaller side and scales it, while the bitmap scales by 256/200. drawFace mutates
 * one shared Paint step by step, so each step relies on or overrides the style, colour and width
 * left by the steps before it.
 */
package chat.oldy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

final class RetroSmile extends View {
	/**
	 * Position in this array defines each expression index, and drawFace tests indices up to 23
	 * directly, so reordering or inserting labels changes which drawing each label describes.
	 */
	static final String[] NAMES = {
			"Улыбка",
			"Смех",
			"Подмигивает",
			"Показывает язык",
			"Грустит",
			"Плачет",
			"Удивляется",
			"Крутой",
			"Сердитый",
			"Влюблён",
			"Сонный",
			"Приболел",
			"Смущается",
			"Поцелуй",
			"Без слов",
			"Задумался",
			"Во весь рот",
			"Праздник",
			"Чертёнок",
			"Ангел",
			"Привет",
			"Класс!",
			"Обнимает",
			"Ой!"
	};
	/**
	 * Always within 0 to NAMES.length - 1 once the constructor has run.
	 */
	final int expression;

	RetroSmile(Context context, int expression) {
		super(context);
		// floorMod keeps negative input in range: -1 becomes 23 and 25 becomes 1.
		this.expression = Math.floorMod(expression, NAMES.length);
		setContentDescription(I18n.t(NAMES[this.expression]));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		// For a 300x200 view, size is 200, the canvas shifts by (50, 0) and the scale is 1.
		float size = Math.min(getWidth(), getHeight());
		canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
		// Faces are drawn in a 200x200 coordinate space
		float scale = size / 200f;
		canvas.scale(scale, scale);
		drawFace(canvas, expression);
		canvas.restore();
	}

	static Bitmap bitmap(int expression) {
		// The bitmap is square, so unlike onDraw it needs no centring translate.
		Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.scale(256f / 200f, 256f / 200f);
		drawFace(canvas, Math.floorMod(expression, NAMES.length));
		return bitmap;
	}

	static void line(Canvas canvas, Paint paint, float x1, float y1, float x2, float y2) {
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawLine(x1, y1, x2, y2, paint);
	}

	/**
	 * Leaves the paint in STROKE style with the outline colour, so a caller that fills afterwards
	 * must reset both.
	 */
	static void ellipse(Canvas canvas, Paint paint, RectF rect, int fill) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(fill);
		canvas.drawOval(rect, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFF483810);
		canvas.drawOval(rect, paint);
	}

	/**
	 * Starts at the bottom point and draws two cubic lobes that meet at the centre; leaves the
	 * paint in FILL with pink and draws no outline.
	 */
	static void heart(Canvas canvas, Paint paint, float centerX, float centerY, float radius) {
		Path path = new Path();
		path.moveTo(centerX, centerY + radius);
		path.cubicTo(centerX - radius * 2f, centerY, centerX - radius, centerY - radius, centerX, centerY);
		path.cubicTo(centerX + radius, centerY - radius, centerX + radius * 2f, centerY, centerX, centerY + radius);
		paint.setColor(0xFFEF5573);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, paint);
	}

	static void drawFace(Canvas canvas, int expression) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(3.3f);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		// Only 18 and 11 get their own three gradient colours; every other index uses the yellow
		// set.
		int face = expression == 18 ? 0xFFFFA05A : expression == 11 ? 0xFFDDFA91 : 0xFFFFEF79;
		int mid = expression == 18 ? 0xFFF87844 : expression == 11 ? 0xFFB8E66B : 0xFFFFD83D;
		int edge = expression == 18 ? 0xFFE44C31 : expression == 11 ? 0xFF88C347 : 0xFFEEB91C;
		// The gradient centre sits up and left of the face centre (100, 103); its farthest face
		// point is about 44.7 + 66 = 110.7 away, inside the radius of 120.
		paint.setShader(new RadialGradient(75f, 66f, 120f, new int[]{face, mid, edge}, new float[]{0f, .56f, 1f}, Shader.TileMode.CLAMP));
		canvas.drawCircle(100f, 103f, 66f, paint);
		// Without clearing the shader, the outline and every later stroke would be painted with
		// the gradient.
		paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFF483810);
		canvas.drawCircle(100f, 103f, 66f, paint);
		// 18 and 19 skip this tuft because they draw their own shapes above the head.
		if (expression != 18 && expression != 19) {
			paint.setColor(0xFFA37B2F);
			Path bang = new Path();
			bang.moveTo(99f, 37f);
			bang.quadTo(94f, 22f, 80f, 21f);
			bang.moveTo(100f, 35f);
			bang.quadTo(100f, 15f, 112f, 14f);
			bang.moveTo(101f, 37f);
			bang.quadTo(111f, 24f, 125f, 26f);
			canvas.drawPath(bang, paint);
		}
		if (expression == 18) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xFFAE3027);
			Path hair = new Path();
			hair.moveTo(47f, 64f);
			hair.lineTo(49f, 24f);
			hair.lineTo(76f, 44f);
			hair.close();
			hair.moveTo(153f, 64f);
			hair.lineTo(151f, 24f);
			hair.lineTo(124f, 44f);
			hair.close();
			canvas.drawPath(hair, paint);
		}
		if (expression == 19) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0xFFE8B62D);
			paint.setStrokeWidth(6f);
			canvas.drawOval(60f, 17f, 140f, 32f, paint);
			paint.setColor(0xFFFFEE97);
			paint.setStrokeWidth(2f);
			canvas.drawOval(60f, 15f, 140f, 28f, paint);
			// Later strokes assume the base width of 3.3.
			paint.setStrokeWidth(3.3f);
		}
		// These indices draw both eyes as curves; 2 closes only the right eye (eye 1, x = 116).
		boolean closed = expression == 1 || expression == 10 || expression == 16;
		for (int eye = 0; eye < 2; eye++) {
			float x = eye == 0 ? 84f : 116f;
			if (expression == 9) {
				heart(canvas, paint, x, 76f, 14f);
			} else if (closed || (expression == 2 && eye == 1)) {
				paint.setColor(0xFF483810);
				paint.setStyle(Paint.Style.STROKE);
				// A sweep from 190 to 350 degrees covers the top of the oval, giving an
				// upward-bowed line.
				canvas.drawArc(x - 13f, 69f, x + 13f, 91f, 190f, 160f, false, paint);
			} else {
				ellipse(canvas, paint, new RectF(x - 17f, 58f, x + 17f, 97f), 0xFFFFFFFF);
				paint.setColor(0xFF231E12);
				paint.setStyle(Paint.Style.FILL);
				// Shifts the pupil and its highlight left for 15 and right for 13.
				float pupilX = expression == 15 ? -4f : expression == 13 ? 3f : 0f;
				canvas.drawOval(x - 9f + pupilX, 72f, x + 6f + pupilX, 94f, paint);
				paint.setColor(0xFFFFFFFF);
				canvas.drawCircle(x + pupilX, 77f, 3f, paint);
			}
		}
		// The dark lenses are painted over the eyes already drawn.
		if (expression == 7) {
			paint.setColor(0xFF24221C);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRoundRect(61f, 65f, 98f, 95f, 8f, 8f, paint);
			canvas.drawRoundRect(102f, 65f, 139f, 95f, 8f, 8f, paint);
			paint.setStrokeWidth(5f);
			line(canvas, paint, 52f, 68f, 148f, 68f);
			paint.setColor(0xFFDEDFC6);
			paint.setStrokeWidth(2f);
			line(canvas, paint, 67f, 70f, 79f, 70f);
			line(canvas, paint, 108f, 70f, 120f, 70f);
			paint.setStrokeWidth(3.3f);
		}
		// Earlier branches leave different colours and styles, so the outline state is restored
		// before the brows and mouth.
		paint.setColor(0xFF483810);
		paint.setStyle(Paint.Style.STROKE);
		if (expression == 8 || expression == 18) {
			line(canvas, paint, 66f, 55f, 96f, 66f);
			line(canvas, paint, 104f, 66f, 134f, 55f);
		}
		// Only the 1 and 16 branch uses this value.
		float mouthY = 113f;
		if (expression == 4 || expression == 5 || expression == 11) {
			// A sweep from 195 to 345 degrees covers the top of a low box, giving a downturned
			// mouth.
			canvas.drawArc(70f, 123f, 130f, 156f, 195f, 150f, false, paint);
		} else if (expression == 6 || expression == 10 || expression == 23) {
			ellipse(canvas, paint, new RectF(88f, 114f, 112f, 145f), 0xFF543325);
		} else if (expression == 14) {
			line(canvas, paint, 85f, 133f, 115f, 133f);
		} else if (expression == 15) {
			canvas.drawArc(87f, 126f, 133f, 145f, 180f, 125f, false, paint);
		} else if (expression == 13) {
			Path smirk = new Path();
			smirk.moveTo(94f, 121f);
			smirk.lineTo(107f, 128f);
			smirk.lineTo(94f, 134f);
			smirk.lineTo(106f, 140f);
			canvas.drawPath(smirk, paint);
			// 13 also adds a small heart beside the right cheek.
			heart(canvas, paint, 150f, 108f, 10f);
		} else if (expression == 1 || expression == 16) {
			Path tongue = new Path();
			tongue.moveTo(62f, mouthY);
			tongue.lineTo(138f, mouthY);
			// The curve returns to its starting point, closing the open-mouth shape under the
			// straight top edge.
			tongue.cubicTo(138f, 168f, 62f, 168f, 62f, mouthY);
			paint.setColor(0xFFFFFFFF);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawPath(tongue, paint);
			paint.setColor(0xFF483810);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(tongue, paint);
			line(canvas, paint, 88f, 115f, 88f, 151f);
			line(canvas, paint, 113f, 115f, 113f, 150f);
		} else {
			// The default smile sweeps the lower arc from 5 to 169 degrees.
			canvas.drawArc(65f, 96f, 137f, 148f, 5f, 164f, false, paint);
		}
		if (expression == 3) {
			ellipse(canvas, paint, new RectF(95f, 137f, 119f, 158f), 0xFFF45D74);
			paint.setColor(0xFFAD314D);
			line(canvas, paint, 107f, 141f, 107f, 150f);
		}
		if (expression == 5) {
			paint.setColor(0xFF6DC7FC);
			paint.setStyle(Paint.Style.FILL);
			Path tear = new Path();
			tear.moveTo(60f, 90f);
			tear.cubicTo(44f, 112f, 43f, 125f, 57f, 129f);
			tear.cubicTo(74f, 129f, 72f, 115f, 60f, 90f);
			canvas.drawPath(tear, paint);
		}
		if (expression == 12 || expression == 22) {
			// The 0x99 alpha keeps the blush translucent over the face.
			paint.setColor(0x99EF7971);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawOval(47f, 102f, 75f, 117f, paint);
			canvas.drawOval(126f, 102f, 154f, 117f, paint);
		}
		if (expression == 17) {
			paint.setColor(0xFF8479DC);
			paint.setStyle(Paint.Style.FILL);
			Path cap = new Path();
			cap.moveTo(61f, 51f);
			cap.lineTo(91f, 2f);
			cap.lineTo(123f, 39f);
			cap.close();
			canvas.drawPath(cap, paint);
			paint.setColor(0xFFFFEEA5);
			canvas.drawCircle(86f, 30f, 4f, paint);
			canvas.drawCircle(94f, 15f, 3f, paint);
		}
		// 20 to 23 add an outlined round shape with three short lines, beside the right cheek at
		// (166, 113) or, for 23, nearer the face at (131, 90).
		if (expression == 20 || expression == 21 || expression == 22 || expression == 23) {
			float x = expression == 23 ? 131f : 166f;
			float y = expression == 23 ? 90f : 113f;
			ellipse(canvas, paint, new RectF(x - 15f, y - 17f, x + 10f, y + 14f), 0xFFFFDC48);
			for (int lash = 0; lash < 3; lash++) {
				paint.setColor(0xFF483810);
				// The three lines fall at x - 8, x - 2 and x + 4.
				float lx = x - 8f + lash * 6;
				line(canvas, paint, lx, y - 14f, lx, y - 3f);
			}
			if (expression == 20) {
				paint.setColor(0xFFA37B2F);
				line(canvas, paint, 179f, 80f, 185f, 72f);
				line(canvas, paint, 184f, 96f, 195f, 93f);
			}
			if (expression == 21) {
				ellipse(canvas, paint, new RectF(156f, 77f, 167f, 110f), 0xFFFFDC48);
			}
			if (expression == 22) {
				ellipse(canvas, paint, new RectF(18f, 96f, 46f, 126f), 0xFFFFDC48);
			}
		}
	}
}
