/*
 * A panel that lines its controls up in a row, or in a column after setVert(true). Its widget
 * draws through the panel's draw(Canvas), so a subclass can paint the panel itself.
 */
package com.lordedor.androidpc.common.control.panel;

import android.content.Context;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lordedor.androidpc.common.control.container.Container;
import com.lordedor.androidpc.common.control.skin.ISkin;

public class LinearPanel extends Container {
	public LinearPanel(Context context, ISkin skin) {
		super(context, skin);
	}

	/** The native widget of a LinearPanel. */
	public static class LinearPanelImpl extends LinearLayout {
		private final LinearPanel panel;

		public LinearPanelImpl(Context context, LinearPanel panel) {
			super(context);
			this.panel = panel;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			panel.draw(canvas);
		}
	}

	@Override
	public ViewGroup getNativeWidget() {
		if (nativeWidget == null) {
			nativeWidget = new LinearPanelImpl(getViewContext(), this);
		}
		return (ViewGroup) nativeWidget;
	}

	/** Paints the panel under its controls once setWillNotDraw(false) is set; nothing by default. */
	public void draw(Canvas canvas) {
	}

	public void setWillNotDraw(boolean willNotDraw) {
		getNativeWidget().setWillNotDraw(willNotDraw);
	}

	public void setVert(boolean vertical) {
		((LinearLayout) getNativeWidget()).setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
	}
}
