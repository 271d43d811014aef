/*
 * A panel whose controls lie one over the other; the last one added is on top.
 */
package com.lordedor.androidpc.common.control.panel;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lordedor.androidpc.common.control.container.Container;
import com.lordedor.androidpc.common.control.skin.ISkin;

public class FramePanel extends Container {
	public FramePanel(Context context, ISkin skin) {
		super(context, skin);
	}

	@Override
	public ViewGroup getNativeWidget() {
		if (nativeWidget == null) {
			nativeWidget = new FrameLayout(getViewContext());
		}
		return (ViewGroup) nativeWidget;
	}
}
