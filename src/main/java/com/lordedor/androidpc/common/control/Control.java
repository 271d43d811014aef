/*
 * Base of the toolkit's controls. Each control builds its native widget lazily in getNativeWidget
 * and keeps it in nativeWidget; the setters here act on that widget. Size and margins go into the
 * widget's layout parameters, which the parent panel converts to its own kind when it adds it.
 */
package com.lordedor.androidpc.common.control;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.lordedor.androidpc.common.control.skin.ISkin;

public abstract class Control implements IControl {
	private Context context;
	protected ISkin skin;
	private String command;
	protected View nativeWidget;
	private IFrameListener frameListener;
	private IControlListener controlListener;
	private boolean enabled = true;

	protected Control(Context context, ISkin skin, String command) {
		this.context = context;
		this.skin = skin;
		this.command = command;
	}

	@Override
	public Context getViewContext() {
		return context;
	}

	@Override
	public String getCommand() {
		return command;
	}

	public ISkin getSkin() {
		return skin;
	}

	public void setFrameListener(IFrameListener frame) {
		frameListener = frame;
	}

	public IFrameListener getFrameListener() {
		return frameListener;
	}

	public void setControlListener(IControlListener listener) {
		controlListener = listener;
	}

	/** Tells the control listener that the user acted on this control. */
	protected void fireAction() {
		if (controlListener != null && enabled) {
			controlListener.doActor(command, this);
		}
	}

	private ViewGroup.MarginLayoutParams params() {
		View view = getNativeWidget();
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (!(lp instanceof ViewGroup.MarginLayoutParams)) {
			lp = lp == null ? new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
					: new ViewGroup.MarginLayoutParams(lp);
			view.setLayoutParams(lp);
		}
		return (ViewGroup.MarginLayoutParams) lp;
	}

	public void setControlWidth(int width) {
		params().width = width;
		getNativeWidget().requestLayout();
	}

	public void setControlHeight(int height) {
		params().height = height;
		getNativeWidget().requestLayout();
	}

	public void setControlMargin(int left, int top, int right, int bottom) {
		params().setMargins(left, top, right, bottom);
		getNativeWidget().requestLayout();
	}

	public int getControlMarginTop() {
		return params().topMargin;
	}

	public void setControlPadding(int left, int top, int right, int bottom) {
		getNativeWidget().setPaddingRelative(left, top, right, bottom);
	}

	public void setBackgroundColor(int color) {
		getNativeWidget().setBackgroundColor(color);
	}

	public void setControlVisible(int visibility) {
		getNativeWidget().setVisibility(visibility);
	}

	public void setControlEnabled(boolean enabled) {
		this.enabled = enabled;
		getNativeWidget().setEnabled(enabled);
	}

	public boolean isControlEnabled() {
		return enabled;
	}

	public int getMeasuredWidth() {
		return getNativeWidget().getMeasuredWidth();
	}

	public void startAnimation(Animation animation) {
		getNativeWidget().startAnimation(animation);
	}

	public void invalidate() {
		getNativeWidget().invalidate();
	}

	/** Lays the control out again for the given orientation (0 keeps the current one). */
	public void updateView(int orientation) {
		getNativeWidget().requestLayout();
	}

	/** Drops the listeners; a destroyed control is no longer told of anything. */
	public void destroy() {
		frameListener = null;
		controlListener = null;
	}
}
