/*
 * Base class for layers that draw on and take touches over a RenderView; every hook here is a
 * no-op or a permissive default for subclasses to override. The flags field carries pending work
 * as bits, tested by isPendingLayout (bit 1) and isRedrawPending (bit 4). getPageCorner maps the
 * current page's origin into view coordinates.
 */
package com.tf.thinkdroid.pdf.app;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;

import com.tf.thinkdroid.pdf.pdf.PageRenderConfig;
import com.tf.thinkdroid.pdf.render.PagePoint;

public class PageOverlay {
    protected int flags;
    /**
     * Movement threshold in pixels used by isMovedBeyondSlop.
     */
    protected int touchSlop = 5;
    protected RenderView view;

    PageOverlay(RenderView renderview) {
        flags = 0;
        view = renderview;
    }

    protected static boolean isMultiTouch(MotionEvent motionevent)
    {
        if(motionevent.getPointerCount() > 1)
            return true;
        else
            return false;
    }

    public int getPageCount()
    {
        return 0;
    }

    protected void onConfigurationChanged(Configuration configuration)
    {
    }

    public void onDraw(Canvas canvas)
    {
    }

    public void requestRedraw(boolean flag)
    {
        // This is an assignment, not an OR, so a pending-layout bit is cleared. Invalidation is
        // posted only when flag is true.
        flags = 4;
        if(flag)
            view.postInvalidate();
    }

    protected final boolean isMovedBeyondSlop(float x0, float y0, float x1, float y1)
    {
        // Either axis alone is enough: from (0,0) to (3,6) returns true because 6 > 5.
        if(Math.abs(x1 - x0) > touchSlop || Math.abs(y1 - y0) > touchSlop)
            return true;
        else
            return false;
    }

    public boolean onTouch(MotionEvent motionevent)
    {
        return false;
    }

    public int getPageGap()
    {
        return 0;
    }

    public void onDrawOverlay(Canvas canvas)
    {
    }

    public boolean allowsScroll()
    {
        return true;
    }

    public boolean isModal()
    {
        return false;
    }

    public boolean allowsZoom()
    {
        return true;
    }

    public void reset()
    {
    }

    public final boolean isPendingLayout()
    {
        return (flags & 1) != 0;
    }

    public final boolean isRedrawPending()
    {
        return (flags & 4) != 0;
    }

    protected final Point getPageCorner()
    {
        PageRenderConfig pagerenderconfig = view.getRenderState().renderConfig;
        RenderState renderstate = view.getRenderState();
        PagePoint pagepoint = pagerenderconfig.pageToView(renderstate.currentPage, renderstate.renderer.offsetX, renderstate.renderer.offsetY);
        // The returned corner sits one pixel up and one pixel left of the mapped page origin.
        return new Point(pagepoint.x - 1, pagepoint.y - 1);
    }

}
