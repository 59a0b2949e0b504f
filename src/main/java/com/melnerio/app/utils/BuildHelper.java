package com.melnerio.app.utils;

import android.os.Build;

/**
 * Tells which platform features the device has.
 */
public class BuildHelper
{
	public static final boolean HAS_HONEY_COMB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	public static final boolean HAS_HONEY_COMB_MR1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
}
