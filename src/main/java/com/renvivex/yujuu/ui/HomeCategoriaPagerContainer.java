package com.renvivex.yujuu.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Holds the categories' ViewPager, narrower than the screen, so the neighbouring pages show
 * beside the current one; a drag on them is handed on to the pager as if it were on its centre.
 */
public class HomeCategoriaPagerContainer extends FrameLayout {

	float centroX, centroY;
	float xInicial, yInicial;

	public HomeCategoriaPagerContainer(Context context) {
		super(context);
		// Lets the side pages, which lie outside the pager's bounds, still be drawn.
		setClipChildren(false);
	}

	public HomeCategoriaPagerContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClipChildren(false);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Integer division. A width of 361 gives a centre of 180.
		centroX = w / 2;
		centroY = h / 2;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			xInicial = ev.getX();
			yInicial = ev.getY();
		}
		// Every event of a gesture moves by the offset taken at its down, so a drag keeps its
		// length. For example, a down at x 40 with the centre at 180 shifts every event by +140.
		ev.offsetLocation(centroX - xInicial, centroY - yInicial);
		return getChildAt(0).dispatchTouchEvent(ev);
	}
}
