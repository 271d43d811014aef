/*
 * A colour choice for annotations: a dialog of colour swatches (for a fill, also "none"); the
 * listener hears the chosen colour and the dialog closes.
 */
package com.tf.thinkdroid.pdf.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;

public class ColorPicker extends AlertDialog
{
	public interface ValueChangeListener
	{
		void onValueChanged(int value);
	}

	/** The swatches. */
	final GridLayout grid;

	static final int[] COLORS = { Color.BLACK, Color.DKGRAY, Color.GRAY, Color.WHITE, Color.RED, 0xffff9800, Color.YELLOW,
			Color.GREEN, 0xff009688, Color.BLUE, 0xff3f51b5, Color.MAGENTA };

	/** withNone adds a swatch for no colour (transparent); the current colour's swatch is framed. */
	public ColorPicker(Context context, boolean withNone, int current, final ValueChangeListener listener)
	{
		super(context);
		setTitle(ResourceHelper.getResourceId("string", withNone ? "tfp_annot_fill" : "tfp_annot_color"));
		grid = new GridLayout(context);
		grid.setColumnCount(4);
		float density = context.getResources().getDisplayMetrics().density;
		int size = Math.round(48 * density);
		for (int i = 0; i < COLORS.length + (withNone ? 1 : 0); i++)
		{
			final int color = i < COLORS.length ? COLORS[i] : Color.TRANSPARENT;
			Button swatch = new Button(context);
			GradientDrawable shape = new GradientDrawable();
			shape.setColor(color);
			shape.setStroke(Math.round((color == current ? 4 : 1) * density), color == current ? 0xff2196f3 : Color.GRAY);
			swatch.setBackground(shape);
			if (color == Color.TRANSPARENT)
			{
				swatch.setText(ResourceHelper.getResourceId("string", "tfp_color_none"));
			}
			swatch.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					listener.onValueChanged(color);
					dismiss();
				}
			});
			GridLayout.LayoutParams params = new GridLayout.LayoutParams();
			params.width = size;
			params.height = size;
			params.setMargins(size / 8, size / 8, size / 8, size / 8);
			grid.addView(swatch, params);
		}
		setView(grid);
	}
}
