package com.lordedor.office.hshow.editor.hshowlib.updater;

import com.lordedor.androidpc.common.control.Control;
import com.lordedor.androidpc.common.control.IControl;
import com.lordedor.androidpc.common.control.IUpdater;
import com.lordedor.office.hshow.editor.hshowlib.HShow;

/**
 * Updater of a slide editor control: by default the control is enabled while the editor allows
 * transitions to be set. Subclasses refresh the rest of the control in updateUI.
 */
public class HslIsEnabled implements IUpdater {
	@Override
	public void updateView(IControl ctrl, int msgId) {
		updateUI(ctrl);
	}

	public void updateUI(IControl control) {
		if (control instanceof Control && control.getViewContext() instanceof HShow) {
			((Control) control).setControlEnabled(((HShow) control.getViewContext()).isTransitionEnable());
		}
	}
}
