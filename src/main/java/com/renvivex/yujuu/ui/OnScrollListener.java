/*
 * Callbacks from CustomHorizontalScrollView for step changes, a pull-to-load release and reaching
 * the end.
 */
package com.renvivex.yujuu.ui;

public interface OnScrollListener {
	public void onScroll(CustomHorizontalScrollView scrollView, int x, int oldx);
	public void onScrollStart(CustomHorizontalScrollView scrollView);
	public void onScrollEnd(CustomHorizontalScrollView scrollView);
}
