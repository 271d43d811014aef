/*
 * Stand-in for the PDF engine (a renderer): lays the pages of a PageRenderConfig out (continuous,
 * horizontal or vertical page by page), keeps the zoom and the view's offset into the content, and
 * draws the visible pages, rasterized by PDFBox, into its buffer bitmap, posting the page events
 * listed in RenderListener.
 * Start modes: the high half is the axis (1 horizontal, 2 vertical), the low half 1 for
 * continuous, 2 for page by page. Zoom levels: 0 fit width, 1 fit page, 2 fit height, else
 * percent x 100 (10000 is 100 %, a point to a density-independent pixel).
 */
package com.tf.thinkdroid.pdf.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.tf.thinkdroid.pdf.pdf.PageRenderConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PageRenderer
{
	public Bitmap buffer;
	public Canvas canvas;
	/** 1 while rendering is stopped. */
	public int cancelReason;
	public int drawnAnnotationCount;
	public int offsetX;
	public int offsetY;
	public int contentWidth;
	public int contentHeight;
	public int visiblePage = 1;
	public PagePoint viewportOrigin = new PagePoint(0, 0);
	public int viewportWidth;
	public int viewportHeight;

	private final RenderListener listener;
	private final PageRenderConfig config;
	private final int dpi;
	private final int horizontalGap;
	private final int verticalGap;
	private final int backgroundColor;
	private final Drawable background;
	private int mode;
	private int zoomLevel;
	private float scale = 1f;
	private PageRect[] rects = new PageRect[0];
	private final Map<Integer, Bitmap> images = new LinkedHashMap<Integer, Bitmap>(8, 0.75f, true);
	private String imageKey = "";
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PageRenderer(RenderListener listener, PageRenderConfig config, int widthPixels, int heightPixels,
			int dpi, int scrollbarWH, int startMode, int horizontalGap, int verticalGap, int backgroundColor,
			Drawable background, int colorFilter)
	{
		this.listener = listener;
		this.config = config;
		this.dpi = dpi;
		this.mode = startMode;
		this.horizontalGap = horizontalGap;
		this.verticalGap = verticalGap;
		this.backgroundColor = backgroundColor;
		this.background = background;
		int size = Math.max(1, Math.max(widthPixels, heightPixels));
		buffer = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(buffer);
		viewportWidth = widthPixels;
		viewportHeight = heightPixels;
		layout();
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
		layout();
	}

	public boolean isContinuous()
	{
		return (mode & 0xffff) == 1;
	}

	public boolean isVerticalLayout()
	{
		return (mode >> 16) != 1;
	}

	public void setViewSize(int width, int height)
	{
		if (width <= 0 || height <= 0)
		{
			return;
		}
		PageSize position = getPositionInPage();
		viewportWidth = width;
		viewportHeight = height;
		layout();
		scrollTo(rects[visiblePage - 1].x + position.x, rects[visiblePage - 1].y + position.y);
	}

	private float density()
	{
		return dpi / 160f;
	}

	/** The pixels per point a zoom level gives on a page. */
	public float resolveScale(int zoom, int page)
	{
		float width = Math.max(1, viewportWidth - 2 * horizontalGap) / config.getPageWidth(page);
		float height = Math.max(1, viewportHeight - 2 * verticalGap) / config.getPageHeight(page);
		switch (zoom)
		{
		case 0:
			return width;
		case 1:
			return Math.min(width, height);
		case 2:
			return height;
		default:
			return zoom / 10000f * density();
		}
	}

	public int getPageFitZoom(int page)
	{
		return Math.round(resolveScale(1, page) / density() * 10000);
	}

	public int getDefaultFitZoom()
	{
		return getPageFitZoom(visiblePage);
	}

	/** The zoom shown, in percent. */
	public int getZoomPercent()
	{
		return Math.round(scale / density() * 100);
	}

	/**
	 * Sets the zoom level, keeping the top left of the view on the same spot of its page; a top left
	 * before the page's corner keeps at most the gap before it.
	 */
	public void setZoom(int zoomLevel)
	{
		PageSize position = getPositionInPage();
		float old = scale;
		this.zoomLevel = zoomLevel;
		layout();
		float ratio = scale / old;
		PageRect rect = rects[visiblePage - 1];
		scrollTo(rect.x + (position.x < 0 ? Math.max(position.x, -horizontalGap) : Math.round(position.x * ratio)),
				rect.y + (position.y < 0 ? Math.max(position.y, -verticalGap) : Math.round(position.y * ratio)));
	}

	/** The view's offset from the visible page's corner. */
	public PageSize getPositionInPage()
	{
		if (rects.length == 0)
		{
			return new PageSize(0, 0);
		}
		PageRect rect = rects[visiblePage - 1];
		return new PageSize(offsetX - rect.x, offsetY - rect.y);
	}

	private void layout()
	{
		int count = config.getPageCount();
		scale = resolveScale(zoomLevel, Math.max(1, Math.min(visiblePage, count)));
		rects = new PageRect[count];
		int maxW = 0;
		int maxH = 0;
		for (int i = 0; i < count; i++)
		{
			rects[i] = new PageRect(0, 0, Math.round(config.getPageWidth(i + 1) * scale),
					Math.round(config.getPageHeight(i + 1) * scale));
			maxW = Math.max(maxW, rects[i].width);
			maxH = Math.max(maxH, rects[i].height);
		}
		int x = horizontalGap;
		int y = verticalGap;
		for (PageRect rect : rects)
		{
			if (isVerticalLayout())
			{
				rect.x = horizontalGap + (maxW - rect.width) / 2;
				rect.y = y;
				y += rect.height + verticalGap;
			}
			else
			{
				rect.x = x;
				rect.y = verticalGap + (maxH - rect.height) / 2;
				x += rect.width + horizontalGap;
			}
		}
		contentWidth = isVerticalLayout() ? maxW + 2 * horizontalGap : x;
		contentHeight = isVerticalLayout() ? y : maxH + 2 * verticalGap;
		for (int i = 0; i < count; i++)
		{
			config.setPageOrigin(i + 1, rects[i].x, rects[i].y);
		}
	}

	public PageRect getPageRect(int page, boolean withGap)
	{
		PageRect rect = rects[page - 1];
		if (!withGap)
		{
			return rect;
		}
		return new PageRect(rect.x - horizontalGap, rect.y - verticalGap, rect.width + 2 * horizontalGap,
				rect.height + 2 * verticalGap);
	}

	private static int clamp(int value, int low, int high, int view)
	{
		if (high - low <= view)
		{
			return (low + high - view) / 2;
		}
		return Math.max(low, Math.min(value, high - view));
	}

	/**
	 * Moves the view to an offset into the content, kept inside the content, or inside the visible
	 * page when the layout goes page by page. Returns true when another page became the most
	 * visible one.
	 */
	public boolean scrollTo(int x, int y)
	{
		if (rects.length == 0)
		{
			return false;
		}
		int lowX = 0;
		int highX = contentWidth;
		int lowY = 0;
		int highY = contentHeight;
		if (!isContinuous())
		{
			PageRect page = getPageRect(visiblePage, true);
			if (isVerticalLayout())
			{
				lowY = page.y;
				highY = page.y + page.height;
			}
			else
			{
				lowX = page.x;
				highX = page.x + page.width;
			}
		}
		offsetX = clamp(x, lowX, highX, viewportWidth);
		offsetY = clamp(y, lowY, highY, viewportHeight);
		viewportOrigin = new PagePoint(offsetX, offsetY);
		int old = visiblePage;
		if (isContinuous())
		{
			visiblePage = mostVisiblePage();
		}
		return old != visiblePage;
	}

	public boolean scrollBy(int dx, int dy)
	{
		return scrollTo(offsetX + dx, offsetY + dy);
	}

	/** The page that covers most of the view. */
	public int mostVisiblePage()
	{
		PageRect view = new PageRect(offsetX, offsetY, viewportWidth, viewportHeight);
		int best = visiblePage;
		long bestArea = 0;
		for (int i = 0; i < rects.length; i++)
		{
			PageRect r = rects[i];
			long w = Math.min(r.x + r.width, view.x + view.width) - Math.max(r.x, view.x);
			long h = Math.min(r.y + r.height, view.y + view.height) - Math.max(r.y, view.y);
			if (w > 0 && h > 0 && w * h > bestArea)
			{
				bestArea = w * h;
				best = i + 1;
			}
		}
		return best;
	}

	/**
	 * Shows a page: at position (an offset from its corner) when given, else from its top left corner
	 * with the gap. Posts the page's events 15 (layout ready), 7 (complete) and 9 (finish).
	 */
	public void gotoPage(int page, PageSize position)
	{
		if (rects.length == 0)
		{
			return;
		}
		visiblePage = Math.max(1, Math.min(page, rects.length));
		layout();
		PageRect rect = rects[visiblePage - 1];
		if (position != null)
		{
			scrollTo(rect.x + position.x, rect.y + position.y);
		}
		else
		{
			scrollTo(rect.x - horizontalGap, rect.y - verticalGap);
		}
		visiblePage = Math.max(1, Math.min(page, rects.length));
		publish(visiblePage);
	}

	/** Posts the events of a page that has become the current one. */
	public void publish(int page)
	{
		listener.postPageEvent(6, 50);
		listener.postPageEvent(15, page);
		listener.postPageEvent(7, page);
		listener.postPageEvent(9, page);
	}

	public void refresh(boolean all)
	{
		if (all)
		{
			drawnAnnotationCount = 0;
		}
	}

	/** Drops a page's kept image, so that the next draw rasterizes it anew (its annotations changed). */
	public void forgetPage(int page)
	{
		images.remove(page);
	}

	public void stopRendering(boolean stop)
	{
		cancelReason = stop ? 1 : 0;
	}

	/** Draws the visible pages into the buffer, then posts 16 for each page rasterized anew. */
	public void render(Object target, Object area, Object message, boolean full, boolean quick)
	{
		for (int page : draw(message))
		{
			listener.postPageEvent(16, page);
		}
	}

	/** Draws the visible pages, and the message (a page label) at the bottom, into the buffer. */
	public List<Integer> draw(Object message)
	{
		List<Integer> fresh = new ArrayList<Integer>();
		cancelReason = 0;
		if (background != null)
		{
			background.setBounds(0, 0, buffer.getWidth(), buffer.getHeight());
			background.draw(canvas);
		}
		else
		{
			canvas.drawColor(backgroundColor);
		}
		String key = scale + "/" + config.getRotation() + "/" + config.areAnnotationsShown() + "/" + config.annots.getRevision();
		if (!key.equals(imageKey))
		{
			images.clear();
			imageKey = key;
		}
		PageRect view = new PageRect(offsetX, offsetY, viewportWidth, viewportHeight);
		for (int i = 0; i < rects.length; i++)
		{
			if (!rects[i].intersects(view))
			{
				continue;
			}
			Bitmap image = images.get(i + 1);
			if (image == null)
			{
				try
				{
					image = config.renderPage(i + 1, scale);
				}
				catch (IOException | RuntimeException e)
				{
					listener.postPageEvent(5, i + 1);
					continue;
				}
				images.put(i + 1, image);
				fresh.add(i + 1);
				trimImages();
			}
			canvas.drawBitmap(image, rects[i].x - offsetX, rects[i].y - offsetY, null);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.GRAY);
			canvas.drawRect(rects[i].x - offsetX, rects[i].y - offsetY, rects[i].x - offsetX + rects[i].width,
					rects[i].y - offsetY + rects[i].height, paint);
		}
		if (message != null)
		{
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(12 * density());
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setColor(Color.DKGRAY);
			canvas.drawText(message.toString(), viewportWidth / 2f, viewportHeight - 8 * density(), paint);
		}
		if (rects.length > 0)
		{
			drawnAnnotationCount = config.getAnnotations(visiblePage).size();
		}
		return fresh;
	}

	private void trimImages()
	{
		Iterator<Bitmap> it = images.values().iterator();
		while (images.size() > 6 && it.hasNext())
		{
			it.next();
			it.remove();
		}
	}
}
