/*
 * A push button with a picture and a caption. Its state is 1 (normal) or 2 (pressed); a release
 * inside it tells the control listener. The skin places its parts (setButtonRects) before each
 * measure and gives the colour of each state.
 */
package com.lordedor.androidpc.common.control.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.widget.TextView;

import com.lordedor.androidpc.common.control.Control;
import com.lordedor.androidpc.common.control.data.Attribute;
import com.lordedor.androidpc.common.control.skin.ISkin;

public class Button extends Control {
	/**
	 * Only STATE_PRESSED changes the look in applyLook, so any other value draws like
	 * STATE_NORMAL.
	 */
	public static final int STATE_NORMAL = 1;
	public static final int STATE_PRESSED = 2;

	private int state = STATE_NORMAL;
	/**
	 * This is passed to the skin as the selected flag when the background colour is chosen.
	 */
	private boolean focus;
	private boolean visibleBorder = true;
	private Bitmap bitmap;
	private Attribute.ContainerType containerType = Attribute.ContainerType.Normal;
	/**
	 * Stored so that a configuration change relayouts the button only when the density really
	 * differs.
	 */
	private int densityDpi;
	/**
	 * Saved by measureWidth so measureHeight measures the text at the same width and wraps it the
	 * same way.
	 */
	private int lastWidthSpec;

	public Button(Context context, ISkin skin, String command) {
		super(context, skin, command);
		densityDpi = context.getResources().getConfiguration().densityDpi;
		// applyLook calls getNativeWidget, so the widget is built here. It needs skin, which the
		// super constructor has already set.
		applyLook();
	}

	private class ButtonImpl extends TextView {
		ButtonImpl(Context context) {
			super(context);
			setClickable(true);
			// fireAction does nothing while the control is disabled or has no listener.
			setOnClickListener(v -> fireAction());
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Measuring is routed through the Button, so overriding its onMeasure, measureWidth or
			// measureHeight changes how the widget is sized.
			Button.this.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		/**
		 * Gives Button access to TextView's own measuring, which the override above hides.
		 */
		void measureText(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		void setMeasured(int width, int height) {
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			Button.this.onConfigurationChanged(newConfig);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// The pressed look is set on a down touch only while enabled, and up or cancel always
			// restores normal. The event then goes on to TextView, which turns a release inside
			// into a click.
			if (isEnabled() && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				setState(STATE_PRESSED);
			} else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
				setState(STATE_NORMAL);
			}
			return super.onTouchEvent(event);
		}
	}

	@Override
	public TextView getNativeWidget() {
		if (nativeWidget == null) {
			nativeWidget = new ButtonImpl(getViewContext());
		}
		return (TextView) nativeWidget;
	}

	private void applyLook() {
		GradientDrawable background = new GradientDrawable();
		background.setColor(skin.getControlColor(isControlEnabled(), state == STATE_PRESSED, focus));
		if (visibleBorder) {
			background.setStroke(2, Color.GRAY);
		}
		getNativeWidget().setBackground(background);
		getNativeWidget().setTextColor(!isControlEnabled() ? Color.GRAY : state == STATE_PRESSED ? Color.WHITE : Color.BLACK);
	}

	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The skin sets the gravity and padding first, so the measured size already includes them.
		skin.setButtonRects(this);
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	public int measureWidth(int widthMeasureSpec) {
		lastWidthSpec = widthMeasureSpec;
		((ButtonImpl) getNativeWidget()).measureText(widthMeasureSpec, 0);
		return getNativeWidget().getMeasuredWidth();
	}

	public int measureHeight(int heightMeasureSpec) {
		((ButtonImpl) getNativeWidget()).measureText(lastWidthSpec, heightMeasureSpec);
		return getNativeWidget().getMeasuredHeight();
	}

	public void setMeasuredDimension(int width, int height) {
		((ButtonImpl) getNativeWidget()).setMeasured(width, height);
	}

	/** Tells onChangedDensity when the screen density changes. */
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.densityDpi != densityDpi) {
			densityDpi = newConfig.densityDpi;
			onChangedDensity();
		}
	}

	public void onChangedDensity() {
		getNativeWidget().requestLayout();
	}

	public void setState(int state) {
		// applyLook builds a new background drawable on every state change.
		this.state = state;
		applyLook();
	}

	public void setFocus(boolean focus) {
		this.focus = focus;
		applyLook();
	}

	@Override
	public void setControlEnabled(boolean enabled) {
		super.setControlEnabled(enabled);
		applyLook();
	}

	public void setVisibleBorder(boolean visible) {
		visibleBorder = visible;
		applyLook();
	}

	public void setContainerType(Attribute.ContainerType type) {
		containerType = type;
	}

	public Attribute.ContainerType getContainerType() {
		return containerType;
	}

	public void setCaption(String caption) {
		getNativeWidget().setText(caption);
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		// The picture goes on the start side at its intrinsic size, and null removes it.
		getNativeWidget().setCompoundDrawablesRelativeWithIntrinsicBounds(
				bitmap == null ? null : new BitmapDrawable(getViewContext().getResources(), bitmap), null, null, null);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
