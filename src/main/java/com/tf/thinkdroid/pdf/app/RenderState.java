/*
 * What the viewer knows of its open document: the file, the engine objects, the current page, the
 * zoom and mode, and the flags the render events set.
 */
package com.tf.thinkdroid.pdf.app;

import android.graphics.Rect;
import android.net.Uri;

import com.tf.thinkdroid.pdf.pdf.PageRenderConfig;
import com.tf.thinkdroid.pdf.render.PageRenderer;
import com.tf.thinkdroid.pdf.render.PageSize;

import java.io.File;

public class RenderState
{
	public Uri uri;
	public String fileName;
	/** The document's path as opened. */
	public String path;
	/** The path the engine loads, the same file. */
	public String filePath;
	public String password;
	/** A copy made for a content URI, deleted on close. */
	public File tempFile;
	/** The copy being edited, when the document is one (the temporary copy of a content URI). */
	public File workFile;
	public boolean canWrite;

	public PageRenderConfig document;
	public PageRenderConfig renderConfig;
	public PageRenderer renderer;
	public Rect renderArea = new Rect();
	public final ActionBlocker actionBlocker = new ActionBlocker();

	public boolean docOpen;
	public boolean loadFailed;
	public boolean renderReady;
	public boolean initialized;
	public boolean dataReady;
	public boolean textReady;
	public boolean layoutReceived;
	public boolean finishReceived;
	public boolean linksReady;
	public boolean restorePosition = true;

	public int currentPage;
	public int startMode;
	public int horizontalGap = 8;
	public int verticalGap = 8;
	public int zoomLevel;
	public boolean reflowMode;
	public int reflowZoom = 10000;

	public int getPageCount()
	{
		return renderConfig == null ? 0 : renderConfig.getPageCount();
	}

	/** Holds an action to do once the page's data is ready; 6 scrolls the reading view to a position. */
	public static final class ActionBlocker
	{
		public int action;
		public PageSize position;

		public void dispatch(int action, PageSize position, int flags)
		{
			this.action = action;
			this.position = position;
		}
	}
}
