package com.lordedor.androidpc.common.control.widget;

import android.content.Context;

import com.lordedor.androidpc.common.control.IControl;
import com.lordedor.androidpc.common.control.panel.LinearPanel;
import com.lordedor.androidpc.common.control.skin.ISkin;

/** A column that holds a list and maybe other controls beside it. */
public class ListContainer extends LinearPanel {
	public ListContainer(Context context, ISkin skin) {
		super(context, skin);
		setVert(true);
	}

	/** Whether it holds any control that is not a List. */
	public boolean getHasOtherControl() {
		for (int i = 0; i < getCount(); i++) {
			IControl control = getAt(i);
			if (!(control instanceof List)) {
				return true;
			}
		}
		return false;
	}
}
