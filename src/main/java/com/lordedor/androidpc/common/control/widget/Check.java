/*
 * A check box. Its checked state is 1 (checked) or 2 (unchecked); a tap tells the control listener.
 */
package com.lordedor.androidpc.common.control.widget;

import android.content.Context;
import android.widget.CheckBox;

import com.lordedor.androidpc.common.control.Control;
import com.lordedor.androidpc.common.control.skin.ISkin;

public class Check extends Control {
	/**
	 * setControlChecked checks the box only for CHECKED, so any other value, not only UNCHECKED,
	 * clears it.
	 */
	public static final int CHECKED = 1;
	public static final int UNCHECKED = 2;

	public Check(Context context, ISkin skin, String command) {
		super(context, skin, command);
	}

	@Override
	public CheckBox getNativeWidget() {
		if (nativeWidget == null) {
			CheckBox box = new CheckBox(getViewContext());
			// A CheckBox toggles before its click listener runs, so the listener reads the new
			// state through getControlChecked.
			box.setOnClickListener(v -> fireAction());
			nativeWidget = box;
		}
		return (CheckBox) nativeWidget;
	}

	public void setCaption(String caption) {
		getNativeWidget().setText(caption);
	}

	public void setControlChecked(int checked) {
		getNativeWidget().setChecked(checked == CHECKED);
	}

	public int getControlChecked() {
		// Read from the native widget each time, so the value reflects taps as well as
		// setControlChecked.
		return getNativeWidget().isChecked() ? CHECKED : UNCHECKED;
	}
}
