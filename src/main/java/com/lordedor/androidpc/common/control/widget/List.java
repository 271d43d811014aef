/*
 * A grid of string items with one selected item. Touching an item selects it and tells the
 * control listener. The number of columns, the item height scale and the font size can be set.
 */
package com.lordedor.androidpc.common.control.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.lordedor.androidpc.common.control.Control;
import com.lordedor.androidpc.common.control.skin.ISkin;

public class List extends Control {
	/**
	 * Base row height in dp before scaleRate; for example, 48 × 1.5 on a screen density of 2 gives
	 * round(144) = 144 pixels.
	 */
	private static final int ITEM_HEIGHT_DP = 48;

	private ArrayAdapter<String> items;
	private int selectedIndex = -1;
	private float scaleRate = 1f;
	private int fontSizeDp = 14;

	public List(Context context, ISkin skin, String command) {
		super(context, skin, command);
	}

	@Override
	public GridView getNativeWidget() {
		if (nativeWidget == null) {
			GridView grid = new GridView(getViewContext());
			grid.setNumColumns(4);
			// Every bound item view is restyled here. A change to scaleRate, fontSizeDp,
			// selectedIndex or the enabled state therefore shows after notifyDataSetChanged alone.
			items = new ArrayAdapter<String>(getViewContext(), android.R.layout.simple_list_item_1) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					TextView item = (TextView) super.getView(position, convertView, parent);
					float density = getContext().getResources().getDisplayMetrics().density;
					item.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(ITEM_HEIGHT_DP * scaleRate * density)));
					// Clears the template's minimum height, so the computed height decides the row
					// even when the scale is below 1.
					item.setMinHeight(0);
					item.setGravity(Gravity.CENTER);
					item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeDp);
					// The item at selectedIndex gets the skin's selected color, and the others get
					// the normal color for the current enabled state.
					item.setBackgroundColor(skin.getControlColor(isControlEnabled(), false, position == selectedIndex));
					return item;
				}
			};
			grid.setAdapter(items);
			grid.setOnItemClickListener((parent, view, position, id) -> {
				// Goes through setSelectedIndex so the highlight is redrawn before the listener is
				// told. Touching the item already selected still fires.
				setSelectedIndex(position);
				fireAction();
			});
			nativeWidget = grid;
		}
		return (GridView) nativeWidget;
	}

	public void addItem(String item) {
		getNativeWidget();
		items.add(item);
	}

	public void setColNum(int columns) {
		// Replaces the 4 columns set when the grid is built.
		getNativeWidget().setNumColumns(columns);
	}

	public void setScaleRate(float rate) {
		scaleRate = rate;
		getNativeWidget();
		items.notifyDataSetChanged();
	}

	public void setFontSizeDp(int sizeDp) {
		fontSizeDp = sizeDp;
		getNativeWidget();
		items.notifyDataSetChanged();
	}

	public void setSelectedIndex(int index) {
		selectedIndex = index;
		getNativeWidget();
		items.notifyDataSetChanged();
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void scrollToIndex(int index) {
		// Only moves the grid's own selection; selectedIndex and the highlight stay as they were.
		getNativeWidget().setSelection(index);
	}

	@Override
	public void setControlEnabled(boolean enabled) {
		super.setControlEnabled(enabled);
		// Redraws so every item takes the skin's color for the new enabled state.
		items.notifyDataSetChanged();
	}
}
