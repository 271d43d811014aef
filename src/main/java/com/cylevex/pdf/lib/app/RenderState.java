/*
 * What the library's RenderView knows of its open document: the file, the engine objects, the
 * current page, the zoom and layout, and the flags the render events set.
 */
package com.cylevex.pdf.lib.app;

import android.graphics.Rect;

import com.cylevex.pdf.lib.pdf.PdfDocument;
import com.cylevex.pdf.lib.render.IntPoint;
import com.cylevex.pdf.lib.render.PaintManager;

public class RenderState
{
    public String filePath;
    public PdfDocument document;
    public PaintManager paintManager;
    /** The view's area, where the pages are drawn. */
    public final Rect renderParams = new Rect();
    public final BlockManager blockManager = new BlockManager();

    public boolean restorePosition = true;
    public boolean initialized;
    public boolean failed;
    public boolean cancelled;
    public boolean imageDone;
    public boolean textReady;
    public boolean contentReady;
    public boolean packingDone;

    public int page;
    /** The layout: 131073 continuous vertical, 131074 vertical and 65538 horizontal page by page. */
    public int viewMode = 131073;
    public int marginX = 8;
    public int marginY = 8;
    /** 0 fit width, 1 fit page, 2 fit height, else percent x 100. */
    public int zoomLevel;
    public boolean reflow;
    /** The reading view's text zoom, percent x 100. */
    public int reflowZoom = 10000;

    public int getPageCount()
    {
        return document == null ? 0 : document.getPageCount();
    }

    /** Holds a request to carry out once the page's text is laid out; 6 scrolls the reading view to a position. */
    public static final class BlockManager
    {
        int request;
        IntPoint position;

        public void request(int request, IntPoint position, int flags)
        {
            this.request = request;
            this.position = position;
        }
    }
}
