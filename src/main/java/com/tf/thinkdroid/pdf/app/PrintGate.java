/*
 * Reports whether printing is offered. As a render listener, it wakes a thread waiting on this
 * object when certain page events arrive.
 */
package com.tf.thinkdroid.pdf.app;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tf.thinkdroid.pdf.render.RenderListener;

public final class PrintGate implements RenderListener
{
	private boolean pending;
	
	public static boolean isPrintAvailable(Context context)
	{
		String printAllowed = System.getProperty("com.thinkfree.printpolicy", "0");
		if (printAllowed.equalsIgnoreCase("1") == false && printAllowed.equalsIgnoreCase("enabled") == false) {
			return false;
		}
		// Printing also requires the print package named here to be installed; if it is missing,
		// the method returns false.
		try {
			context.getPackageManager().getPackageInfo("com.sec.android.app.mobileprint", 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}
	
	@Override
	public final boolean isRenderReady()
	{
		return false;
	}
	
	@Override
	public final void postPageEvent(int eventType, int data)
	{
		if (eventType == 15 ||
				eventType == 5 ||
				eventType == 14)
		{
			// Events 15, 5 and 14 clear pending and notify one waiter on this object's monitor.
			synchronized (this)
			{
				pending = false;
				notify();
			}
		}
	}
}
