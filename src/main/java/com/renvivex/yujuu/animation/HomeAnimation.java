package com.renvivex.yujuu.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Takes the view's layout width from what it is when built to the given width.
 */
public class HomeAnimation extends Animation {

	View view;
	int anchoInicial, anchoFinal;

	public HomeAnimation(View view, int ancho) {
		this.view = view;
		// The start width is read when the animation is built, so build it just before starting
		// it.
		this.anchoInicial = view.getLayoutParams().width;
		this.anchoFinal = ancho;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Linear in interpolatedTime. For example, from 100 to 300 at 0.25 the width is 150.
		view.getLayoutParams().width = (int) (anchoInicial + (anchoFinal - anchoInicial) * interpolatedTime);
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
