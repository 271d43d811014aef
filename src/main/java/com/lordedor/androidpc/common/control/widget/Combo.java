/*
 * A drop-down list of strings. Choosing another item tells the control listener; selecting one
 * from the code does not.
 */
package com.lordedor.androidpc.common.control.widget;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.lordedor.androidpc.common.control.Control;
import com.lordedor.androidpc.common.control.skin.ISkin;

public class Combo extends Control {
	private ArrayAdapter<String> items;
	/**
	 * Last known position, -1 when none. It is stored before the spinner reports a selection, so
	 * the listener can tell a choice made by the user from one made in code.
	 */
	private int selectedIndex = -1;

	public Combo(Context context, ISkin skin, String command) {
		super(context, skin, command);
	}

	@Override
	public Spinner getNativeWidget() {
		// Built once, on first use. Every item method calls this first, so items is not null when
		// they touch it.
		if (nativeWidget == null) {
			Spinner spinner = new Spinner(getViewContext(), Spinner.MODE_DROPDOWN);
			items = new ArrayAdapter<>(getViewContext(), android.R.layout.simple_spinner_item);
			items.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(items);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Fires only on a change. A report for the position already stored, as after
					// setSelectedIndex, is ignored.
					if (position != selectedIndex) {
						selectedIndex = position;
						fireAction();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			nativeWidget = spinner;
		}
		return (Spinner) nativeWidget;
	}

	public boolean isEmpty() {
		getNativeWidget();
		return items.isEmpty();
	}

	public int getCount() {
		getNativeWidget();
		return items.getCount();
	}

	public String getItem(int index) {
		getNativeWidget();
		return items.getItem(index);
	}

	public void removeAllItems() {
		getNativeWidget();
		items.clear();
		// Reset so that the next reported position, even 0, counts as a change and is fired.
		selectedIndex = -1;
	}

	public void addItem(String item) {
		getNativeWidget();
		items.add(item);
	}

	public void setSelectedIndex(int index) {
		// Stored before setSelection, so the listener then sees the same position and does not
		// fire.
		selectedIndex = index;
		getNativeWidget().setSelection(index);
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}
}
