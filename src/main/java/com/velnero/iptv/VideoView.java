package com.velnero.iptv;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The players' video view. With setSurface(true) the picture fills the box its LayoutParams
 * give, instead of keeping the video's aspect.
 */
public class VideoView extends android.widget.VideoView {
	private boolean fill = false;

	public VideoView(Context context) {
		super(context);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setSurface(boolean fill) {
		this.fill = fill;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (fill)
			setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
					getDefaultSize(0, heightMeasureSpec));
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
