/*
 * A panel that scrolls its column of controls vertically. With setTransmitTouchEvent(false) it
 * keeps every touch for itself; otherwise the touches it does not use go on to the views beneath.
 */
package com.lordedor.androidpc.common.control.panel;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.lordedor.androidpc.common.control.container.Container;
import com.lordedor.androidpc.common.control.skin.ISkin;

public class VertScrollPanel extends Container {
	private boolean transmitTouchEvent = true;
	private LinearLayout column;

	public VertScrollPanel(Context context, ISkin skin) {
		super(context, skin);
	}

	@Override
	public ViewGroup getNativeWidget() {
		if (nativeWidget == null) {
			ScrollView scroll = new ScrollView(getViewContext()) {
				@Override
				public boolean onTouchEvent(MotionEvent event) {
					boolean used = super.onTouchEvent(event);
					return transmitTouchEvent ? used : true;
				}
			};
			column = new LinearLayout(getViewContext());
			column.setOrientation(LinearLayout.VERTICAL);
			scroll.addView(column, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			nativeWidget = scroll;
		}
		return (ViewGroup) nativeWidget;
	}

	@Override
	protected ViewGroup host() {
		getNativeWidget();
		return column;
	}

	public void setTransmitTouchEvent(boolean transmit) {
		transmitTouchEvent = transmit;
	}
}
