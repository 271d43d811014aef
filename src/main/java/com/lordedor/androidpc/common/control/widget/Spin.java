/*
 * A number with a minus and a plus button. Each press moves the value by one step within the
 * range and tells the control listener.
 */
package com.lordedor.androidpc.common.control.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordedor.androidpc.common.control.Control;
import com.lordedor.androidpc.common.control.skin.ISkin;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Spin extends Control {
	/**
	 * Current value. change keeps it within min..max, but setCur takes any value as given.
	 */
	private double cur;
	private double min = 0;
	private double max = 100;
	private double step = 1;
	private TextView value;
	private Button minus;
	private Button plus;

	public Spin(Context context, ISkin skin, String command) {
		super(context, skin, command);
	}

	@Override
	public LinearLayout getNativeWidget() {
		if (nativeWidget == null) {
			LinearLayout row = new LinearLayout(getViewContext());
			row.setGravity(Gravity.CENTER_VERTICAL);
			minus = new Button(getViewContext(), skin, null);
			minus.setCaption("-");
			minus.getNativeWidget().setOnClickListener(v -> change(-step));
			value = new TextView(getViewContext());
			value.setGravity(Gravity.CENTER);
			value.setMinEms(4);
			plus = new Button(getViewContext(), skin, null);
			plus.setCaption("+");
			plus.getNativeWidget().setOnClickListener(v -> change(step));
			row.addView(minus.getNativeWidget());
			row.addView(value);
			row.addView(plus.getNativeWidget());
			nativeWidget = row;
			// nativeWidget is assigned first, so the getNativeWidget call inside setCur returns at
			// once instead of building again. The value set before the widget existed is shown
			// here.
			setCur(cur);
		}
		return (LinearLayout) nativeWidget;
	}

	private void change(double delta) {
		// Clamps to the range. With min 0, max 100, cur 99.5 and step 1, plus gives 100; a second
		// press gives 100 again, so nothing fires.
		double next = Math.max(min, Math.min(max, cur + delta));
		if (next != cur) {
			setCur(next);
			fireAction();
		}
	}

	/**
	 * Does not clamp cur again; the new range applies from the next press.
	 */
	public void setRange(double min, double max, double step) {
		this.min = min;
		this.max = max;
		this.step = step;
	}

	public void setCur(double cur) {
		this.cur = cur;
		getNativeWidget();
		// Rounds half up to three decimals, drops trailing zeros and avoids exponent form: 2.50049
		// shows as 2.5, 3.0 as 3, and 100 as 100 rather than 1E+2.
		value.setText(BigDecimal.valueOf(cur).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
	}

	public double getCur() {
		return cur;
	}

	@Override
	public void setControlEnabled(boolean enabled) {
		super.setControlEnabled(enabled);
		minus.setControlEnabled(enabled);
		plus.setControlEnabled(enabled);
		value.setEnabled(enabled);
	}
}
