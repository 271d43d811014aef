/*
 * Example of the PDF view library: shows the PDF file its intent names (a file URI; the extra
 * "password" opens a protected one) in the library's RenderView, under a button that turns freehand
 * drawing on and off. Closing keeps the position for the next open.
 */
package com.cylevex.pdf.lib.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.cylevex.pdf.lib.app.RenderView;
import com.lordedor.androidpc.common.R;

public class PdfViewExample extends Activity
{
	RenderView renderView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.pdflib_example_title);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		ToggleButton draw = new ToggleButton(this);
		draw.setTextOn(getString(R.string.pdflib_draw_on));
		draw.setTextOff(getString(R.string.pdflib_draw_off));
		draw.setChecked(false);
		draw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked)
			{
				renderView.setFreehand(checked);
			}
		});
		layout.addView(draw);
		renderView = new RenderView(this, null);
		layout.addView(renderView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);
		String path = getIntent().getData() == null ? null : getIntent().getData().getPath();
		renderView.openDocument(path, getIntent().getStringExtra("password"));
	}

	@Override
	protected void onDestroy()
	{
		renderView.closeDocument(false);
		super.onDestroy();
	}
}
