/*
 * The look of the controls: colours, sizes, the navigation header and the layout of a button's
 * parts, and which kind of screen the controls are shown on.
 */
package com.lordedor.androidpc.common.control.skin;

import android.graphics.Canvas;

import com.lordedor.androidpc.common.control.panel.LinearPanel;
import com.lordedor.androidpc.common.control.widget.Button;

public interface ISkin {
	int getWorkspaceBackgroundColor();
	int getWorkspaceNavigateBackgroundColor();
	void drawWorkspaceNavigationHeadPanel(LinearPanel panel, Canvas canvas);
	int getSize(SizeInfo.Type type);
	/** Places the button's picture and caption by its container type. */
	void setButtonRects(Button button);
	boolean isPhoneUI();
	boolean isTabletNewUI();
	/** Background of a control in a state: normal, pressed or selected, and disabled. */
	int getControlColor(boolean enabled, boolean pressed, boolean selected);
}
