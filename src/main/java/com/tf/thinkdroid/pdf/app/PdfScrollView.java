/*
 * The fast-scroll thumb at the view's edge: it stands where the current page is in the document,
 * and dragging it goes to the page at that point.
 */
package com.tf.thinkdroid.pdf.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a 48 dp thumb along the view's width (horizontal) or height, placed in proportion to the
 * current page, and maps touches on the track back to a page. init must supply the render view
 * before it can draw or take touches. With fewer than two pages it draws nothing and ignores
 * touches.
 */
public class PdfScrollView extends View
{
	private RenderView renderView;
	private boolean horizontal;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PdfScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void init(RenderView renderView, boolean horizontal)
	{
		this.renderView = renderView;
		this.horizontal = horizontal;
	}

	private float thumbLength()
	{
		return 48 * getResources().getDisplayMetrics().density;
	}

	private int length()
	{
		return horizontal ? getWidth() : getHeight();
	}

	/** The page at a point along the track. */
	int pageAt(float position)
	{
		int pages = renderView.getNumPages();
		// The thumb's centre runs from half a thumb in at one end to half a thumb in at the other;
		// max(1, ...) avoids dividing by zero when the view is no longer than the thumb.
		float track = Math.max(1, length() - thumbLength());
		float fraction = Math.max(0, Math.min(1, (position - thumbLength() / 2) / track));
		// For example, with 11 pages, a 448 pixel view and a 48 pixel thumb, position 224 gives
		// (224 - 24) / 400 = 0.5 and page 1 + round(5) = 6.
		return 1 + Math.round(fraction * (pages - 1));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int pages = renderView == null ? 0 : renderView.getNumPages();
		RenderState state = renderView == null ? null : renderView.getRenderState();
		if (pages < 2 || state == null || !state.docOpen)
		{
			return;
		}
		// This is the inverse of pageAt: page 6 of 11 puts the thumb's start at 5/10 of the free
		// length.
		float start = (renderView.getPageNum() - 1) / (float) (pages - 1) * (length() - thumbLength());
		paint.setColor(Color.argb(0xaa, 0x42, 0x42, 0x42));
		if (horizontal)
			canvas.drawRoundRect(start, 0, start + thumbLength(), getHeight(), 8, 8, paint);
		else
			canvas.drawRoundRect(0, start, getWidth(), start + thumbLength(), 8, 8, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (renderView == null || renderView.getNumPages() < 2)
		{
			return false;
		}
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)
		{
			int page = pageAt(horizontal ? event.getX() : event.getY());
			// gotoPage is called only when the page changes, so dragging within one page's span
			// does not reload it; the thumb is still redrawn.
			if (page != renderView.getPageNum())
			{
				renderView.gotoPage(page, null, true, true);
				renderView.updateSiblingViews(false);
			}
			invalidate();
		}
		return true;
	}
}
