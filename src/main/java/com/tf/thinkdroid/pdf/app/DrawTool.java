/*
 * The draw tool of a draw mode (1 note, 2 freehand, 3 rectangle, 4 oval, 5 line, 6 arrow, 7 text
 * box): it takes the touches over the page, shows the trace while the finger moves, and on release
 * has the view create the annotation on the page where the trace began.
 */
package com.tf.thinkdroid.pdf.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;

final class DrawTool extends PageOverlay
{
	private final int mode;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** The trace: x, y pairs in the view. */
	private float[] points = new float[0];
	private int page;

	DrawTool(RenderView view, int mode)
	{
		super(view);
		this.mode = mode;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * view.getResources().getDisplayMetrics().density);
		paint.setColor(mode == 2 ? PdfPrefs.getFreehandColor(view.getContext())
				: mode == 7 ? PdfPrefs.getTextBoxTextColor(view.getContext()) : PdfPrefs.getDrawingColor(view.getContext()));
	}

	@Override
	public boolean onTouch(MotionEvent event)
	{
		if (isMultiTouch(event))
		{
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			page = view.pageAt(x, y);
			points = new float[] { x, y };
			break;
		case MotionEvent.ACTION_MOVE:
			if (page == 0)
			{
				break;
			}
			int at = mode == 2 ? points.length : 2;
			points = java.util.Arrays.copyOf(points, at + 2);
			points[at] = x;
			points[at + 1] = y;
			requestRedraw(true);
			break;
		case MotionEvent.ACTION_UP:
			boolean drawn = mode == 1 || (points.length >= 4 && isMovedBeyondSlop(points[0], points[1], x, y));
			if (page > 0 && drawn)
			{
				view.createAnnotation(mode, page, points);
			}
			reset();
			view.invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
			reset();
			break;
		}
		return true;
	}

	@Override
	public void reset()
	{
		points = new float[0];
		page = 0;
	}

	@Override
	public void onDrawOverlay(Canvas canvas)
	{
		if (points.length < 4)
		{
			return;
		}
		float x0 = points[0];
		float y0 = points[1];
		float x1 = points[points.length - 2];
		float y1 = points[points.length - 1];
		RectF box = new RectF(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1));
		if (mode == 3 || mode == 7)
		{
			canvas.drawRect(box, paint);
		}
		else if (mode == 4)
		{
			canvas.drawOval(box, paint);
		}
		else if (mode == 5 || mode == 6)
		{
			canvas.drawLine(x0, y0, x1, y1, paint);
		}
		else if (mode == 2)
		{
			Path path = new Path();
			path.moveTo(x0, y0);
			for (int i = 2; i + 1 < points.length; i += 2)
			{
				path.lineTo(points[i], points[i + 1]);
			}
			canvas.drawPath(path, paint);
		}
	}
}
