/*
 * The text selection tool: a drag over a page selects its text from the character nearest the
 * start to the one nearest the finger; on release the view offers to copy it.
 */
package com.tf.thinkdroid.pdf.app;

import android.view.MotionEvent;

final class TextSelectTool extends PageOverlay
{
	private int page;
	private int anchor = -1;

	TextSelectTool(RenderView view)
	{
		super(view);
	}

	private int indexAt(float x, float y)
	{
		float[] shown = view.viewToShown(page, x, y);
		float[] spot = view.getRenderState().renderConfig.fromShown(page, shown[0], shown[1]);
		return view.getRenderState().renderConfig.getTextLayer(page).indexAt(spot[0], spot[1]);
	}

	@Override
	public boolean onTouch(MotionEvent event)
	{
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			page = view.pageAt(event.getX(), event.getY());
			anchor = page == 0 ? -1 : indexAt(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (anchor < 0)
			{
				break;
			}
			int index = indexAt(event.getX(), event.getY());
			view.setSelection(page, Math.min(anchor, index), Math.max(anchor, index) + 1);
			if (event.getActionMasked() == MotionEvent.ACTION_UP)
			{
				view.showPopupBar(false);
			}
			break;
		}
		return true;
	}
}
