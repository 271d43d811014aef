/*
 * The classic skin: light workspace, a grey navigation page with a blue line under its header,
 * buttons that are grey, blue when pressed, light blue when selected and pale when disabled.
 * The phone layout is chosen by the screen's smallest width.
 */
package com.lordedor.androidpc.common.control.skin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;

import com.lordedor.androidpc.common.control.data.Attribute;
import com.lordedor.androidpc.common.control.panel.LinearPanel;
import com.lordedor.androidpc.common.control.widget.Button;

/**
 * Density and screen configuration are read from the context's resources on every call rather than
 * cached, so the values follow that context's current configuration.
 */
public class DefaultSkin implements ISkin {
	private final Context context;
	/**
	 * One paint for the header line, coloured once in the constructor and reused by every
	 * drawWorkspaceNavigationHeadPanel call.
	 */
	private final Paint linePaint = new Paint();

	public DefaultSkin(Context context) {
		this.context = context;
		linePaint.setColor(0xFF1E6FD9);
	}

	/**
	 * Rounds to the nearest whole pixel: 2 dp at density 1.5 gives 3 px, and at density 2.625 it
	 * gives 5.25, which rounds to 5 px.
	 */
	private int dp(float dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public int getWorkspaceBackgroundColor() {
		return 0xFFF4F4F4;
	}

	@Override
	public int getWorkspaceNavigateBackgroundColor() {
		return 0xFFE2E2E2;
	}

	@Override
	public void drawWorkspaceNavigationHeadPanel(LinearPanel panel, Canvas canvas) {
		// Fills a strip as thick as the border along the panel's bottom edge, across its full
		// width: with a height of 120 and a 3 px border it covers y 117 to 120.
		int height = panel.getNativeWidget().getHeight();
		canvas.drawRect(0, height - getSize(SizeInfo.Type.WorkspaceBorderThickness), panel.getNativeWidget().getWidth(), height, linePaint);
	}

	@Override
	public int getSize(SizeInfo.Type type) {
		// A null type makes the switch throw NullPointerException, and any type without a case
		// gets 0.
		switch (type) {
		case WorkspaceBorderThickness:
			return dp(2);
		case BackgroundListItemFontSize:
			// Returned as it is, with no density scaling, unlike the border thickness.
			return 11;
		default:
			return 0;
		}
	}

	@Override
	public void setButtonRects(Button button) {
		// The navigation back button gets start-aligned, vertically centred content with its own
		// padding, and every other button is centred. The padding is relative, so start and end
		// swap under right-to-left layout.
		if (button.getContainerType() == Attribute.ContainerType.WorkspaceNavigateBackButton) {
			button.getNativeWidget().setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			button.getNativeWidget().setPaddingRelative(dp(8), dp(10), dp(8), dp(10));
		} else {
			button.getNativeWidget().setGravity(Gravity.CENTER);
			button.getNativeWidget().setPaddingRelative(dp(12), dp(8), dp(12), dp(8));
		}
		// This is the gap between the picture and the caption.
		button.getNativeWidget().setCompoundDrawablePadding(dp(8));
	}

	@Override
	public boolean isPhoneUI() {
		// A smallest width of 411 dp counts as phone, and 800 dp does not.
		return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
	}

	@Override
	public boolean isTabletNewUI() {
		return false;
	}

	@Override
	public int getControlColor(boolean enabled, boolean pressed, boolean selected) {
		// Disabled wins over pressed and selected, and pressed wins over selected: (true, true,
		// true) gives the pressed colour, and (false, true, true) gives the disabled one.
		if (!enabled) {
			return 0xFFEEEEEE;
		}
		return pressed ? 0xFF1E6FD9 : selected ? 0xFFBBD6FA : Color.WHITE;
	}
}
