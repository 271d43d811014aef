/*
 * Captures finger strokes on a RenderView, keeps them in page coordinates and draws them as
 * smoothed paths over the page. Touch events build currentStroke point by point. On release,
 * computeBounds checks the stroke, a tiny stroke is replaced by a small dot shape, and the result
 * is appended to strokes and handed to clearTask, which runs later on the Handler's thread. draw
 * renders every finished stroke plus the one in progress, converting points back to view
 * coordinates on each pass so strokes follow scrolling and zoom. clear empties all strokes and
 * cancels a pending clearTask.
 */
package com.cylevex.pdf.lib.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Handler;
import android.view.MotionEvent;

import com.cylevex.pdf.lib.render.IntPoint;
import com.cylevex.pdf.lib.render.IntRect;

import java.util.Vector;

public final class FreehandTool extends Tool
{
    /**
     * Finished strokes, each a non-empty list of page-coordinate points, in drawing order;
     * package-visible and read by clearTask.
     */
    Vector<Vector<IntPoint>> strokes;

    /**
     * Stroke being drawn; null between an ACTION_UP and the next ACTION_DOWN, and touch events
     * arriving while it is null add no points.
     */
    private Vector<IntPoint> currentStroke;
    /**
     * Reused for every stroke; drawStroke rewinds it after each draw.
     */
    private Path path;
    private Paint paint;

    private Handler handler;
    /**
     * Posted after each finished stroke and removed on ACTION_DOWN and in clear, so at most one is
     * pending.
     */
    private Runnable clearTask;

    FreehandTool(final RenderView view)
    {
        super(view);
        strokes = new Vector<Vector<IntPoint>>();
        path = new Path();
        paint = new Paint();
        handler = new Handler();
        
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(renderView.getFreehandColor());

        final RenderState renderState = renderView.getRenderState();
        // Converts the freehand width from document resolution to screen pixels, e.g. a width of 2
        // with screenResX twice docResX draws 4 pixels wide; the width is fixed when the tool is
        // built.
        paint.setStrokeWidth(renderView.getFreehandWidth() * renderState.paintManager.screenResX / renderState.paintManager.docResX);
        
        clearTask = new Runnable()
        {
            @Override
            public final void run()
            {
                RenderView target = view;
                FreehandTool freehandTool = FreehandTool.this;

                // Without an annotation manager the task stops here and the strokes are kept
                // rather than cleared.
                if (target.annotationManager == null) {
                    return;
                }

                // Only the first stroke is read; since a completed run clears all strokes, at most
                // one stroke is stored when an annotation manager is present.
                Vector<IntPoint> freehandStroke = freehandTool.strokes.elementAt(0);
                int[] ink = new int[freehandStroke.size() * 2];
                
                // Scale the stroke points to ink coordinates
                int arrayIndex = 0;
                for(final IntPoint iPoint : freehandStroke)
                {
                    ink[arrayIndex++] = iPoint.x * 7200 / 300;
                    ink[arrayIndex++] = iPoint.y * 7200 / 300;
                }
                target.annotationManager.addInk(ink);
                
                freehandTool.clear(false);
                
            }
        };
    }
        
    /**
     * Smooths a stroke by using each point as a quadratic control point and ending each curve at
     * the midpoint to the next point, then drawing a straight line to the last point. The stroke
     * must hold at least one point; with exactly one, p2 stays null and only moveTo is added.
     */
    private void drawStroke(final Canvas canvas, final Vector<IntPoint> stroke)
    {
        int size = stroke.size();

        IntPoint firstPoint = stroke.elementAt(0);
        RenderState renderState = renderView.getRenderState();
        // Points are converted from page to view coordinates at draw time, so the same stored
        // stroke lines up after scrolling or zooming.
        Point p1 = renderView.pageToView(renderState.page, firstPoint.x, firstPoint.y);
        Point p2 = null;
        
        Point mid = new Point();
        
        path.moveTo(p1.x, p1.y);

        for (int i = 1; i < size; i++) {
            IntPoint secondPoint = stroke.elementAt(i);
            p2 = renderView.pageToView(renderState.page, secondPoint.x, secondPoint.y);
            // e.g. p1 (10,20) and p2 (30,24) give mid (20,22); the curve uses p1 as its control
            // and ends at (20,22), where the next curve starts, so segments join without corners.
            mid.x = (p1.x + p2.x) / 2;
            mid.y = (p1.y + p2.y) / 2;

            path.quadTo(p1.x, p1.y, mid.x, mid.y);

            p1 = p2;
        }
        
        if(p2 != null) {
            path.lineTo(p2.x, p2.y);
        }
        
        canvas.drawPath(path, paint);
        // Resets the shared path so the next stroke does not redraw this one's segments.
        path.rewind();
    }
    
    /**
     * Returns the bounding box of currentStroke as origin plus extent, with extent being max minus
     * min, so a single point gives width and height 0; returns null only for an empty stroke.
     */
    private IntRect computeBounds()
    {
        if(!currentStroke.isEmpty())
        {
            int minX = Integer.MAX_VALUE, minY = minX;
            int maxX = Integer.MIN_VALUE, maxY = maxX;
            
            for(IntPoint point : currentStroke)
            {
                minX = minX > point.x ? point.x : minX;
                minY = minY > point.y ? point.y : minY;
                
                maxX = maxX < point.x ? point.x : maxX;
                maxY = maxY < point.y ? point.y : maxY;
            }
            
            return new IntRect(minX, minY, maxX - minX, maxY - minY);
        }
        return null;
    }
    
    @Override
    public final void draw(final Canvas canvas)
    {
        if(!strokes.isEmpty() || currentStroke != null)
        {
            for(Vector<IntPoint> stroke : strokes)
            {
                drawStroke(canvas, stroke);
            }
            // The stroke in progress is drawn last so it appears over finished ones.
            if(currentStroke != null) {
                drawStroke(canvas, currentStroke);
            }
        }
    }

    @Override
    public final void clear(final boolean stopInk)
    {
        strokes.clear();
        currentStroke = null;
        
        // Cancelling here keeps a queued clearTask from clearing strokes drawn after this call.
        handler.removeCallbacks(clearTask);
        super.clear(stopInk);
    }

    @Override
    public final boolean isEmpty()
    {
        // An in-progress stroke counts as content even before it is finished.
        return (currentStroke == null && strokes.isEmpty());
    }

    @Override
    public final boolean onTouchEvent(final MotionEvent event)
    {
        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // A stroke starts only on ACTION_DOWN; the pending clearTask is cancelled because its
            // clear would also discard the stroke now being drawn.
            currentStroke = new Vector<IntPoint>();
            handler.removeCallbacks(clearTask);
            state = 1;
        }
        
        if(currentStroke != null)
        {
            // Every event from DOWN through UP, the DOWN included, adds its current position, so
            // currentStroke always holds at least one point when drawn.
            Point point = renderView.viewToPage(renderView.getRenderState().page, event);
            IntPoint iPoint = new IntPoint(point.x, point.y);

            currentStroke.addElement(iPoint);

            if(event.getAction() == MotionEvent.ACTION_UP)
            {
                state = 1;
                
                IntRect bounds = computeBounds();

                if(bounds != null)
                {
                    // A stroke too small to form a line is replaced by a dot
                    if (bounds.width < 9 && bounds.height < 9) {
                        currentStroke.clear();
                        
                        int centerX = bounds.x + bounds.width/2;
                        int centerY = bounds.y + bounds.height/2;
                        
                        // Replaces the points with a ring of half-size 3 around the centre, traced
                        // once and then partly again, then steps in to the centre, so the
                        // round-capped path fills a dot. e.g. bounds (100,200,4,6) give centre
                        // (102,203), and the ring starts at (102,206).
                        currentStroke.addElement(new IntPoint(centerX, centerY + 3));
                        currentStroke.addElement(new IntPoint(centerX + 3, centerY + 3));
                        currentStroke.addElement(new IntPoint(centerX + 3, centerY));
                        currentStroke.addElement(new IntPoint(centerX + 3, centerY - 3));
                        currentStroke.addElement(new IntPoint(centerX, centerY - 3));
                        currentStroke.addElement(new IntPoint(centerX - 3, centerY - 3));
                        currentStroke.addElement(new IntPoint(centerX - 3, centerY));
                        currentStroke.addElement(new IntPoint(centerX - 3, centerY + 3));
                        currentStroke.addElement(new IntPoint(centerX, centerY + 3));
                        
                        currentStroke.addElement(new IntPoint(centerX + 3, centerY + 3));
                        currentStroke.addElement(new IntPoint(centerX + 3, centerY));
                        currentStroke.addElement(new IntPoint(centerX + 3, centerY - 3));
                        currentStroke.addElement(new IntPoint(centerX, centerY - 3));
                        
                        currentStroke.addElement(new IntPoint(centerX - 1, centerY - 1));
                        currentStroke.addElement(new IntPoint(centerX - 1, centerY));
                        currentStroke.addElement(new IntPoint(centerX, centerY));
                    }
                    
                    // The finished stroke moves to strokes and currentStroke becomes null, so
                    // later MOVE events are ignored until the next ACTION_DOWN; clearTask is
                    // queued with no delay and runs after this event returns.
                    strokes.addElement(currentStroke);
                    currentStroke = null;
                    
                    handler.postDelayed(clearTask, 0);
                }
            }
            
            renderView.invalidate();
        }
        
        // Every event is consumed, even ones ignored because no stroke is active.
        return true;
    }
}
