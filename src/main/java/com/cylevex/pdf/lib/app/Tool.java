/*
 * A drawing tool of the library's RenderView: it takes the view's touch events while it is set and
 * draws over the pages. state is 1 while the tool holds input to draw.
 */
package com.cylevex.pdf.lib.app;

import android.graphics.Canvas;
import android.view.MotionEvent;

public class Tool
{
    final RenderView renderView;
    int state;

    Tool(RenderView renderView)
    {
        this.renderView = renderView;
    }

    public void draw(Canvas canvas)
    {
    }

    /** Forgets what the tool holds; stopInk also takes the tool off the view. */
    public void clear(boolean stopInk)
    {
        state = 0;
        if (stopInk)
        {
            renderView.setTool(null);
        }
        renderView.invalidate();
    }

    public boolean isEmpty()
    {
        return true;
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        return false;
    }
}
