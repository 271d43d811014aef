/*
 * A control of the toolkit: a wrapper that owns one Android view (its native widget), knows the
 * context it lives in and the command it stands for.
 */
package com.lordedor.androidpc.common.control;

import android.content.Context;
import android.view.View;

public interface IControl {
	Context getViewContext();
	/** Name of the command the control runs when the user changes it; null when it runs none. */
	String getCommand();
	View getNativeWidget();
}
