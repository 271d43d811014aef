package com.lordedor.androidpc.common.control.util;

import android.content.Context;
import android.view.View;

public final class RTLUtils {
	private RTLUtils() {
	}

	/** Whether the context's configuration lays out right to left. */
	public static boolean isRTLLayout(Context context) {
		return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
	}
}
