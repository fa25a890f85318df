package com.renvivex.yujuu.util;

import android.app.Activity;

public class ActivityUtil {
	/**
	 * A static field for the current Activity; whatever sets it owns it.
	 */
	public static Activity actual;
}
