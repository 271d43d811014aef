/*
 * Stand-in for the PDF engine (a renderer), the viewer's engine under the library's names: the
 * viewer's PageRenderer laying out and drawing a PdfDocument, with the fields the library reads kept
 * in step with it. Page coordinates are at docResX/docResY (300 dpi) from a page's top left corner;
 * screenResX/screenResY are the pixels per inch the current zoom gives.
 */
package com.cylevex.pdf.lib.render;

import android.graphics.drawable.Drawable;

import com.cylevex.pdf.lib.pdf.PdfDocument;
import com.tf.thinkdroid.pdf.render.PageRect;
import com.tf.thinkdroid.pdf.render.PageRenderer;

import java.util.List;

public class PaintManager extends PageRenderer
{
	/** 1 while rendering is stopped. */
	public int mode;
	/** The number of annotations last drawn on the current page. */
	public int maxLines;
	public int currentPage = 1;
	public IntPoint scrollPosition = new IntPoint(0, 0);
	public int viewWidth;
	public int viewHeight;
	public float screenResX;
	public float screenResY;
	public float docResX = 300;
	public float docResY = 300;

	private final PdfDocument document;

	public PaintManager(RenderListener listener, PdfDocument document, int widthPixels, int heightPixels,
			int screenDPI, int scrollbarWH, int viewMode, int marginX, int marginY, int backgroundColor,
			Drawable background, int colorFilter)
	{
		super(listener, document.engine, widthPixels, heightPixels, screenDPI, scrollbarWH, viewMode, marginX,
				marginY, backgroundColor, background, colorFilter);
		this.document = document;
		sync();
	}

	private void sync()
	{
		currentPage = visiblePage;
		scrollPosition = new IntPoint(offsetX, offsetY);
		viewWidth = viewportWidth;
		viewHeight = viewportHeight;
		if (document.getPageCount() > 0)
		{
			screenResX = getPageRect(currentPage, false).width * 72f / document.engine.getPageWidth(currentPage);
			screenResY = screenResX;
		}
	}

	@Override
	public boolean scrollTo(int x, int y)
	{
		boolean moved = super.scrollTo(x, y);
		sync();
		return moved;
	}

	@Override
	public void gotoPage(int page, com.tf.thinkdroid.pdf.render.PageSize position)
	{
		super.gotoPage(page, position);
		sync();
	}

	@Override
	public List<Integer> draw(Object message)
	{
		List<Integer> fresh = super.draw(message);
		maxLines = drawnAnnotationCount;
		mode = cancelReason;
		return fresh;
	}

	public void reset(boolean all)
	{
		refresh(all);
		maxLines = drawnAnnotationCount;
	}

	/** The smallest zoom a saved one may have: the whole current page. */
	public int getMinZoomLevel()
	{
		return getPageFitZoom(currentPage);
	}

	public IntRect getPageBounds(int page, boolean withGap)
	{
		PageRect rect = getPageRect(page, withGap);
		return new IntRect(rect.x, rect.y, rect.width, rect.height);
	}

	public boolean isVertical()
	{
		return isVerticalLayout();
	}
}
