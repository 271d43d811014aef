/*
 * What kind of device the viewer runs on.
 */
package com.tf.thinkdroid.pdf.app;

import android.content.Context;

public final class SystemUtils
{
	/** 1 for a phone, 2 for a tablet (a smallest width of 600 dp or more). */
	public static int getDeviceType(Context context)
	{
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? 2 : 1;
	}
}
