package com.velnero.iptv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * A banner whose text moves from right to left across the view, speed pixels a frame, and
 * starts again once it has left.
 */
public class ScrollTextView extends TextView {
	private float speed = 1;
	private float textLength = 0;
	private float viewWidth = 0;
	private float y = 0;
	float x = 0;
	private boolean scrolling = false;
	private String text = "";

	public ScrollTextView(Context context) {
		super(context);
	}

	public ScrollTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/* measures the text and the view; call again after the text or size changes */
	public void init(WindowManager windowManager) {
		Paint paint = getPaint();
		text = getText().toString();
		textLength = paint.measureText(text);
		viewWidth = getLayoutParams() != null && getLayoutParams().width > 0 ? getLayoutParams().width
				: windowManager.getDefaultDisplay().getWidth();
		x = viewWidth;
		y = getTextSize() + getPaddingTop();
	}

	public void speedScroll(float speed) {
		this.speed = speed;
	}

	/* colour as hex without '#', e.g. "FFFFFF" */
	public void setColor(String color) {
		setTextColor(Color.parseColor("#" + color));
	}

	public void startScroll() {
		scrolling = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		canvas.drawText(text, x, y, paint);
		if (!scrolling)
			return;
		x -= speed;
		if (x < -textLength)
			x = viewWidth;
		invalidate();
	}
}
