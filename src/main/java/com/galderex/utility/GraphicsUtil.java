package com.galderex.utility;

import android.graphics.Canvas;
import android.graphics.Paint;

public class GraphicsUtil {

	/**
	 * The touch ripple: a ring of the given radius and colour, faded by alpha.
	 */
	public static void paintRunningTimer(Canvas canvas, int x, int y, int radius, int alpha, int color) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(3);
		p.setColor(color);
		p.setAlpha(alpha);
		canvas.drawCircle(x, y, radius, p);
	}
}
