package com.galderex.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

/**
 * A bitmap with a position and a visibility, drawn on the pad's canvas.
 */
public class Drawing {

	Bitmap		bitmap		=	null;
	float		x			=	0;
	float		y			=	0;
	boolean		visible		=	true;
	Paint		paint		=	new Paint();

	/**
	 * drawableId -1 starts with no bitmap; filter smooths the bitmap when it is drawn.
	 */
	public Drawing(Context context, int drawableId, boolean filter) {
		if (drawableId != -1)
			bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
		paint.setFilterBitmap(filter);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * A blank bitmap of w by h.
	 */
	public void generateBitmap(int w, int h) {
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	}

	public void setPoints(Point p) {
		setPoints(p.x, p.y);
	}

	public void setPoints(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void drawBitmap(Canvas canvas) {
		if (visible && bitmap != null)
			canvas.drawBitmap(bitmap, x, y, paint);
	}
}
