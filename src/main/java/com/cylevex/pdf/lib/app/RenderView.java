/*
 * The library's view of a PDF document. openDocument opens it through the engine, whose events
 * RenderHandler turns into calls back here (progress, the first page or the saved position, page
 * images done, errors, the password dialog). The view draws the engine's buffer (or, in the reading
 * view, the page's text), its scrollbar and progress; a drag scrolls, a tap on an internal link
 * goes to its destination, and while freehand drawing is on, strokes become ink on the page.
 */
package com.cylevex.pdf.lib.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.cylevex.pdf.lib.pdf.Link;
import com.cylevex.pdf.lib.pdf.PdfDocument;
import com.cylevex.pdf.lib.render.IntPoint;
import com.cylevex.pdf.lib.render.IntRect;
import com.cylevex.pdf.lib.render.PaintManager;

public class RenderView extends View
{
    /** Hundredths of a point in an inch: the engine's lengths. */
    private static final int ENGINE_RES = 7200;

    /** Puts the tools' drawings into the document; null unless the open document takes comments. */
    AnnotationManager annotationManager;
    /** The page the annotation manager adds to: the first, then the current page once its image is done. */
    int annotationPage;

    private RenderState renderState;
    private RenderHandler handler;
    private final FindManager findManager = new FindManager(this);
    private Tool tool;
    int progress = -1;
    private int scrollRangeX;
    private int scrollRangeY;
    private final Rect scrollbar = new Rect();
    private StaticLayout reflowLayout;
    private int reflowScrollY;
    private final int freehandColor = Color.BLUE;
    /** At the engine's document resolution (300 dpi). */
    private final float freehandWidth = 6;
    private final GestureDetector gestures;
    private final Paint paint = new Paint();

    public RenderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        ResourceHelper.context = context.getApplicationContext();
        gestures = new GestureDetector(context, new Gestures());
    }

    /** Opens a PDF file, with a password or null; its saved position or first page follows. */
    public void openDocument(String path, String password)
    {
        renderState = new RenderState();
        renderState.filePath = path;
        renderState.renderParams.set(0, 0, getWidth(), getHeight());
        handler = new RenderHandler(this, renderState);
        loadDoc(password);
    }

    /** Opens (after a password request, again) the document; the engine posts the outcome. */
    void loadDoc(String password)
    {
        PdfDocument document = new PdfDocument(renderState.filePath);
        if (document.open(handler, password, ResourceHelper.getStringId("pdflib_err_open_file")))
        {
            renderState.document = document;
            annotationManager = document.canComment() ? new AnnotationManager(this) : null;
            annotationPage = 1;
        }
    }

    /** Closes the document, keeping its position for the next open; finish also ends the activity. */
    public void closeDocument(boolean finish)
    {
        if (renderState != null && renderState.document != null)
        {
            savePosition();
            renderState.cancelled = true;
            handler.release();
            renderState.document.close();
            renderState = null;
            annotationManager = null;
            tool = null;
            invalidate();
        }
        if (finish)
        {
            ((Activity) getContext()).finish();
        }
    }

    private void savePosition()
    {
        PaintManager paintManager = renderState.paintManager;
        if (paintManager == null || renderState.filePath == null)
        {
            return;
        }
        RecentFiles.Entry entry = new RecentFiles.Entry();
        entry.page = renderState.page;
        entry.viewMode = paintManager.getMode();
        entry.reflow = renderState.reflow;
        entry.zoom = renderState.reflow ? renderState.reflowZoom : renderState.zoomLevel;
        entry.x = renderState.reflow ? 0 : paintManager.getPositionInPage().x;
        entry.y = renderState.reflow ? reflowScrollY : paintManager.getPositionInPage().y;
        RecentFiles.save(getContext(), renderState.filePath, entry);
    }

    /** Turns freehand drawing on or off; while on, each stroke becomes ink on the page. */
    public void setFreehand(boolean on)
    {
        if (tool != null)
        {
            tool.clear(true);
        }
        if (on && renderState != null && renderState.paintManager != null)
        {
            setTool(new FreehandTool(this));
        }
    }

    void setTool(Tool tool)
    {
        this.tool = tool;
        invalidate();
    }

    public RenderState getRenderState()
    {
        return renderState;
    }

    public FindManager getFindManager()
    {
        return findManager;
    }

    public int getFreehandColor()
    {
        return freehandColor;
    }

    public float getFreehandWidth()
    {
        return freehandWidth;
    }

    // Engine callbacks (RenderHandler)

    /** Shows progress in percent; below 0 or from 100 on, none. */
    public void setProgress(int value)
    {
        progress = (value < 0 || value >= 100) ? -1 : value;
        invalidate();
    }

    public int getScreenDPI()
    {
        return getResources().getDisplayMetrics().densityDpi;
    }

    public int getScrollbarWH()
    {
        return Math.round(4 * getResources().getDisplayMetrics().density);
    }

    public int getBackgroundColor()
    {
        return Color.rgb(0x9e, 0x9e, 0x9e);
    }

    public Drawable getBackgroundDrawable()
    {
        return getBackground();
    }

    public int getColorFilter()
    {
        return 0;
    }

    /** Fit width in landscape, the whole page in portrait. */
    public int getOrientationZoomLevel()
    {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 1;
    }

    /** Shows a page at the zoom level; position is an offset from its corner, unless useDefaultPosition. */
    public void goToPage(int page, IntPoint position, boolean useDefaultPosition, boolean notify)
    {
        PaintManager paintManager = renderState.paintManager;
        page = Math.max(1, Math.min(page, renderState.getPageCount()));
        if (page != renderState.page)
        {
            reflowScrollY = 0;
        }
        renderState.page = page;
        renderState.imageDone = false;
        paintManager.setZoom(renderState.zoomLevel);
        paintManager.gotoPage(page, useDefaultPosition ? null : position);
        updateScrollbars();
    }

    /** Lays the current page's text out for the reading view at zoom (percent x 100). */
    public void showReflow(boolean reset, int zoom, Object area, int flags)
    {
        float density = getResources().getDisplayMetrics().density;
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(16 * density * (zoom > 2 ? zoom : 10000) / 10000f);
        String text = renderState.document.getPageText(renderState.page);
        int width = Math.max(1, getWidth() - Math.round(32 * density));
        reflowLayout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, width).build();
        if (renderState.blockManager.request == 6)
        {
            reflowScrollY = renderState.blockManager.position.y;
            renderState.blockManager.request = 0;
        }
        else if (reset)
        {
            reflowScrollY = Math.min(reflowScrollY, reflowLayout.getHeight());
        }
        invalidate();
    }

    public Object getPageMsg()
    {
        return renderState.page + " / " + renderState.getPageCount();
    }

    public void updateScrollRange()
    {
        scrollRangeX = renderState.paintManager.contentWidth;
        scrollRangeY = renderState.paintManager.contentHeight;
    }

    public void updatePageInfo()
    {
        setContentDescription(String.valueOf(getPageMsg()));
    }

    /** Places the scrollbar's thumb along the layout's axis, when the content is longer than the view. */
    public void updateScrollbars()
    {
        PaintManager paintManager = renderState.paintManager;
        int thickness = getScrollbarWH();
        if (paintManager.isVertical() && scrollRangeY > paintManager.viewHeight)
        {
            int top = getHeight() * paintManager.scrollPosition.y / scrollRangeY;
            scrollbar.set(getWidth() - thickness, top, getWidth(), top + getHeight() * paintManager.viewHeight / scrollRangeY);
        }
        else if (!paintManager.isVertical() && scrollRangeX > paintManager.viewWidth)
        {
            int left = getWidth() * paintManager.scrollPosition.x / scrollRangeX;
            scrollbar.set(left, getHeight() - thickness, left + getWidth() * paintManager.viewWidth / scrollRangeX, getHeight());
        }
        else
        {
            scrollbar.setEmpty();
        }
        invalidate();
    }

    // Page coordinates (the engine's document resolution, from a page's top left corner)

    public Point pageToView(int page, int x, int y)
    {
        PaintManager paintManager = renderState.paintManager;
        IntRect rect = paintManager.getPageBounds(page, false);
        return new Point(rect.x - paintManager.scrollPosition.x + Math.round(x * paintManager.screenResX / paintManager.docResX),
                rect.y - paintManager.scrollPosition.y + Math.round(y * paintManager.screenResY / paintManager.docResY));
    }

    public Point viewToPage(int page, MotionEvent event)
    {
        PaintManager paintManager = renderState.paintManager;
        IntRect rect = paintManager.getPageBounds(page, false);
        return new Point(Math.round((event.getX() + paintManager.scrollPosition.x - rect.x) * paintManager.docResX / paintManager.screenResX),
                Math.round((event.getY() + paintManager.scrollPosition.y - rect.y) * paintManager.docResY / paintManager.screenResY));
    }

    /** Follows an internal link under a tap to its destination's page and place; false when none is there. */
    boolean followLink(MotionEvent event)
    {
        PaintManager paintManager = renderState.paintManager;
        int x = Math.round(event.getX()) + paintManager.scrollPosition.x;
        int y = Math.round(event.getY()) + paintManager.scrollPosition.y;
        for (int page = 1; page <= renderState.getPageCount(); page++)
        {
            IntRect rect = paintManager.getPageBounds(page, false);
            if (x < rect.x || x >= rect.x + rect.width || y < rect.y || y >= rect.y + rect.height)
            {
                continue;
            }
            Point point = viewToPage(page, event);
            Link link = renderState.document.findLink(page, Math.round(point.x * ENGINE_RES / paintManager.docResX),
                    Math.round(point.y * ENGINE_RES / paintManager.docResY));
            if (link == null)
            {
                return false;
            }
            PageSizeResolver resolver = new PageSizeResolver(link, renderState.document);
            int target = Math.max(1, Math.min(resolver.getPageIndex(), renderState.getPageCount()));
            // The destination's left and top (y up) as an offset from the page's corner in pixels
            IntPoint size = resolver.getSize();
            IntPoint position = new IntPoint(Math.round(size.x * paintManager.screenResX / ENGINE_RES),
                    Math.round((renderState.document.getPageHeight(target) - size.y) * paintManager.screenResY / ENGINE_RES));
            goToPage(target, position, !resolver.hasSize(), true);
            return true;
        }
        return false;
    }

    private void scrollDelta(int dx, int dy)
    {
        PaintManager paintManager = renderState.paintManager;
        if (renderState.reflow)
        {
            int max = reflowLayout == null ? 0 : Math.max(0, reflowLayout.getHeight() - getHeight() / 2);
            reflowScrollY = Math.max(0, Math.min(reflowScrollY + dy, max));
        }
        else if (paintManager.scrollBy(dx, dy))
        {
            renderState.page = paintManager.currentPage;
            renderState.imageDone = false;
            paintManager.publish(renderState.page);
        }
        updateScrollbars();
    }

    // Drawing and touch

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if (renderState == null)
        {
            return;
        }
        renderState.renderParams.set(0, 0, w, h);
        if (renderState.paintManager != null)
        {
            renderState.paintManager.setViewSize(w, h);
            if (renderState.reflow && reflowLayout != null)
            {
                showReflow(true, renderState.reflowZoom, null, 0);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        PaintManager paintManager = renderState == null ? null : renderState.paintManager;
        if (paintManager == null || renderState.failed)
        {
            canvas.drawColor(getBackgroundColor());
        }
        else if (renderState.reflow && reflowLayout != null)
        {
            float margin = 16 * getResources().getDisplayMetrics().density;
            canvas.drawColor(Color.WHITE);
            canvas.save();
            canvas.translate(margin, margin - reflowScrollY);
            reflowLayout.draw(canvas);
            canvas.restore();
        }
        else
        {
            paintManager.draw(getPageMsg());
            canvas.drawBitmap(paintManager.buffer, 0, 0, null);
            paint.setColor(Color.DKGRAY);
            canvas.drawRect(scrollbar, paint);
        }
        if (tool != null)
        {
            tool.draw(canvas);
        }
        if (progress >= 0)
        {
            paint.setColor(Color.rgb(0x21, 0x96, 0xf3));
            canvas.drawRect(0, 0, getWidth() * Math.max(progress, 5) / 100f, 4 * getResources().getDisplayMetrics().density, paint);
        }
    }

    /** While a tool is set it takes the touches; else a drag scrolls and a tap follows a link. */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (renderState == null || renderState.paintManager == null || renderState.failed)
        {
            return super.onTouchEvent(event);
        }
        if (tool != null)
        {
            return tool.onTouchEvent(event);
        }
        return gestures.onTouchEvent(event);
    }

    private final class Gestures extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy)
        {
            scrollDelta(Math.round(dx), Math.round(dy));
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            return followLink(e);
        }
    }
}
