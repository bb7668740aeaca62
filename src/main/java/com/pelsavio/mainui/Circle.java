/*
 * Draws a circular progress indicator. A background bitmap is drawn first, and a ring bitmap goes
 * on top of it. Only a clockwise sector of the ring is kept, starting at twelve o'clock and
 * `angle` degrees wide. The view always sizes itself to the background bitmap, whatever the
 * parent's measure specs are.
 */
package com.pelsavio.mainui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.R;

public class Circle extends View {
	private Bitmap back;
	private Bitmap ring;
	private RectF oval;
	private Paint arcPaint;
	private float angle;
	private int _width;
	private int _height;

	public Circle(Context context) {
		this(context, null);
	}

	public Circle(Context context, AttributeSet attrs) {
		super(context, attrs);

		Resources res = getResources();
		if(Utils.isTablet(context)) {
			back = BitmapFactory.decodeResource(res, R.drawable.btn_spin_off_p);
		} else {
			back = BitmapFactory.decodeResource(res, R.drawable.btn_spin_off);
		}

		if(Utils.isTablet(context)) {
			ring = BitmapFactory.decodeResource(res, R.drawable.btn_spin_on_loading_p);
		} else {
			ring = BitmapFactory.decodeResource(res, R.drawable.btn_spin_on_loading);
		}

		arcPaint = new Paint();
		arcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		// The oval extends one pixel past the bitmap on each side, so the erased wedge also covers
		// the ring's edge pixels.
		oval = new RectF(-1, -1, 1 + back.getWidth(), 1 + back.getHeight());
		angle = 0;
		_width = back.getWidth();
		_height = back.getHeight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(_width, _height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(back, 0, 0, null);
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The ring and its cut go into a separate layer, so the CLEAR arc erases only ring
			// pixels and leaves the background visible.
			canvas.saveLayer(oval, null);
		} else{
			canvas.saveLayer(oval, null, Canvas.ALL_SAVE_FLAG);
		}
		canvas.drawBitmap(ring, 0, 0, null);
		// Erases from angle-90 round to twelve o'clock. For example, angle 90 starts at three
		// o'clock and sweeps 270, which leaves the top-right quarter of the ring; angle 0 erases
		// the whole ring.
		canvas.drawArc(oval, angle - 90, 360 - angle, true, arcPaint);
		canvas.restore();
	}

	public float getAngle() {
		return angle;
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}
}
