/*
 * Carries render events to the thread the handler runs on and reacts to them there; PaintManager
 * is given this handler as its listener. onRenderEvent wraps each event code and index in a
 * message with what 1 and queues it. handleMessage dispatches on the code to report failures,
 * update progress, create the PaintManager and restore the saved position when the document opens,
 * redraw finished pages and drive a pending search. Code 3 sets renderState.initialized, and most
 * later codes are ignored until it has. release drops queued events and the state references,
 * after which onRenderEvent queues nothing and isCancelled returns false.
 */
package com.cylevex.pdf.lib.app;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.cylevex.pdf.lib.render.IntPoint;
import com.cylevex.pdf.lib.render.IntRect;
import com.cylevex.pdf.lib.render.PaintManager;
import com.cylevex.pdf.lib.render.RenderListener;

import java.util.Vector;

public final class RenderHandler extends Handler implements RenderListener
{
    private RenderState renderState;
    private RenderView view;
    /**
     * Time of the last progress-driven redraw in milliseconds; code 7 resets it to 0 so the next
     * progress event redraws at once.
     */
    private long lastUpdate;

    RenderHandler(final RenderView view, final RenderState renderState)
    {
        this.view = view;
        this.renderState = renderState;
    }
    
    @Override
    public final void handleMessage(final Message msg)
    {
        // An event sent just before release still arrives here; it is dropped like the queued ones.
        if(view == null) {
            return;
        }
        // arg2 is a page index for most codes and a progress value for code 6.
        final int idx = msg.arg2;
        
        // These events are only handled for the current page
        switch (msg.arg1)
        {
            // Code 16 is not filtered here; it is handled for any page that is visible in the
            // view.
            case 7:
            case 9:
            case 10:
            case 12:
            case 15:
            case 17:
            case 18:
                if(idx != renderState.page) {
                    return;
                } else {
                    break;
                }
            default: break;
        }

        try
        {
            if (msg.arg1 == 1)
            {
                // Marks the document failed and hides progress; idx is passed to MessageHelper
                // instead of a resource string.
                renderState.failed = true;
                view.setProgress(-1);
                MessageHelper.show(view.getContext(), idx, true);

                view.invalidate();
            }
            else if (msg.arg1 == 4)
            {
                PasswordDialog passwordDialog = new PasswordDialog(view.getContext(), view);
                passwordDialog.show();
            }
            else if (msg.arg1 == 5)
            {
                // Codes 5 and 14 differ only in the message shown.
                renderState.paintManager.reset(true);
                view.setProgress(-1);
                Context ctx = view.getContext();
                String errMsg = ResourceHelper.getString("pdflib_err_loading_page");
                MessageHelper.show(ctx, errMsg, false);

                view.invalidate();
            }
            else if (msg.arg1 == 14)
            {
                renderState.paintManager.reset(true);
                view.setProgress(-1);
                Context ctx = view.getContext();
                String errMsg = ResourceHelper.getString("pdflib_err_out_of_memory");
                MessageHelper.show(ctx, errMsg, false);

                view.invalidate();
            }
            else if (msg.arg1 == 2)
            {
                // Progress starts only for the event with index 0.
                if (idx == 0) {
                    view.setProgress(0);
                }
            }
            else if (msg.arg1 == 6)
            {
                // Progress is shown for every event, but no redraw follows in reflow mode, during
                // a search or while the paint manager's mode is 1.
                view.setProgress(msg.arg2);
                if (renderState.reflow || view.getFindManager().searching || renderState.paintManager.mode == 1) {
                    return;
                }

                // at most one update every 500 ms
                long now = System.currentTimeMillis();
                // e.g. with lastUpdate 1000, an event at 1400 is skipped (400 <= 500) and one at
                // 1600 redraws and sets lastUpdate to 1600.
                if (now - lastUpdate <= 500) return;
                lastUpdate = now;

                renderState.paintManager.reset(false);
                // Without a page image the page is rendered again; with one it is only
                // invalidated.
                if (!renderState.document.hasPageImage()) {
                    renderState.paintManager.render(null, renderState.renderParams, null, true, false);
                }
                else {
                    view.invalidate();
                }
            }
            else if (msg.arg1 == 7) {
                lastUpdate = 0;
                if (!renderState.reflow && renderState.document.hasPageImage()) {
                    renderState.paintManager.reset(false);
                    view.invalidate();
                }
            }
            else if (msg.arg1 == 3)
            {
                // restore the last viewed position of this file, if it is still valid
                RecentFiles.Entry lastPosition;
                // A saved entry is used only when restoring is enabled, a file path is known and
                // the saved page is not past the page count; its view mode is applied before the
                // paint manager is created, because the constructor takes the view mode.
                if(renderState.restorePosition && renderState.filePath != null)
                {
                    Context ctx = view.getContext();
                    lastPosition = RecentFiles.find(RecentFiles.load(ctx), renderState.filePath);
                    if (lastPosition != null) {
                        if (lastPosition.page > renderState.getPageCount()) {
                            lastPosition = null;
                        } else {
                            renderState.viewMode = lastPosition.viewMode;
                        }
                    }
                }
                else {
                    lastPosition = null;
                }

                // The paint manager is created once, on first open, sized from the display metrics
                // and then to the view's current size.
                if (renderState.paintManager == null)
                {
                    DisplayMetrics metrics = new DisplayMetrics();
                    ((Activity)view.getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    if (metrics.heightPixels == 1232) {
                        metrics.heightPixels = 1280;
                    }

                    renderState.paintManager = new PaintManager(this, renderState.document, metrics.widthPixels,
                            metrics.heightPixels, view.getScreenDPI(), view.getScrollbarWH(), renderState.viewMode,
                            renderState.marginX, renderState.marginY, view.getBackgroundColor(),
                            view.getBackgroundDrawable(), view.getColorFilter());
                    renderState.paintManager.setViewSize(view.getWidth(), view.getHeight());
                }

                renderState.initialized = true;
                // Defaults to page 1 when no page has been set.
                int page = renderState.page > 0 ? renderState.page : 1;
                IntPoint position;
                boolean useDefaultPosition;

                if (lastPosition != null)
                {
                    page = lastPosition.page;
                    if (!lastPosition.reflow) {
                        renderState.reflow = false;
                        // Zoom values 0, 1 and 2 are kept as they are; any other saved zoom is
                        // raised to at least the minimum, e.g. 40 with a minimum of 60 becomes 60.
                        if (lastPosition.zoom == 0) {
                            renderState.zoomLevel = 0;
                        } else if (lastPosition.zoom == 1) {
                            renderState.zoomLevel = 1;
                        } else if (lastPosition.zoom == 2) {
                            renderState.zoomLevel = 2;
                        } else {
                            renderState.zoomLevel = Math.max(lastPosition.zoom, renderState.paintManager.getMinZoomLevel());
                        }
                        position = new IntPoint(lastPosition.x, lastPosition.y);
                        useDefaultPosition = false;
                    }
                    else {
                        // In reflow mode the saved x and y go to the block manager as request 6,
                        // and the page opens at its default position.
                        renderState.reflow = true;
                        renderState.reflowZoom = lastPosition.zoom;
                        renderState.blockManager.request(6, new IntPoint(lastPosition.x, lastPosition.y), 0);
                        useDefaultPosition = true;
                        position = null;
                    }
                }
                else {
                    renderState.zoomLevel = view.getOrientationZoomLevel();
                    useDefaultPosition = true;
                    position = null;
                }

                view.goToPage(page, position, useDefaultPosition, true);
            }
            else if (renderState.initialized) {
                if (msg.arg1 == 10) {
                    // Code 10 means the page image is finished; the reflow view renders again,
                    // otherwise scroll ranges, page info and scrollbars are refreshed.
                    renderState.imageDone = true;
                    if(renderState.reflow) {
                        view.showReflow(true, renderState.reflowZoom, null, 0);
                        renderState.paintManager.reset(true);
                        renderState.paintManager.render(null, renderState.renderParams, view.getPageMsg(), true, false);
                    }
                    else {
                        view.updateScrollRange();
                        view.updatePageInfo();
                        view.updateScrollbars();

                        view.invalidate();
                    }

                    FindManager finder = view.getFindManager();
                    // A search waiting for this page resumes here; a search still running on
                    // another page moves on in its stored direction, 1 calling findNext and 2
                    // calling findPrevious.
                    if(finder.awaitingPage && finder.searchPage == renderState.page)
                    {
                         finder.continueSearch();
                    } else if (finder.searching && finder.searchPage != renderState.page) {
                        if (finder.searchText != null)
                        {
                            if(finder.direction == 1)
                            {
                                finder.findNext(finder.searchText);
                            }
                            else if(finder.direction == 2) {
                                finder.findPrevious(finder.searchText);
                            }
                        }
                    }

                    if (view.annotationManager != null)
                    {
                        if (view.annotationPage != renderState.page)
                        {
                            view.annotationPage = renderState.page;
                        }
                    }
                }
                else if (msg.arg1 == 15 || msg.arg1 == 9) {

                    // Code 15 marks text ready and code 9 content ready; both share the redraw
                    // below.
                    if(msg.arg1 == 15) {
                        renderState.textReady = true;
                    }

                    if(msg.arg1 == 9) {
                        renderState.contentReady = true;
                    }

                    view.setProgress(100);

                    boolean outOfMemory;

                    Vector<?> safeLines = renderState.document.getLines(renderState.page);
                    int num_lines = safeLines == null ? 0 : safeLines.size();

                    // outOfMemory is true during a search, when the page is out of memory or has
                    // failed, or once content is ready; it is passed to reset, and it or a line
                    // count above maxLines forces a render.
                    outOfMemory = view.getFindManager().searching
                            || renderState.document.isOutOfMemory(renderState.page)
                            || renderState.document.hasRenderFailed(renderState.page)
                            || renderState.contentReady;

                    if (outOfMemory || (num_lines > renderState.paintManager.maxLines)) {
                        renderState.paintManager.reset(outOfMemory);
                        renderState.paintManager.render(null, renderState.renderParams, view.getPageMsg(), true, false);
                    }
                    else {
                        // Otherwise a render happens only when the page has annotations.
                        Vector<?> annotations = view.annotationManager == null ? null : view.annotationManager.getAnnotations();
                        boolean hasAnnots = annotations != null && annotations.size() > 0;

                        if (hasAnnots) {
                            renderState.paintManager.reset(outOfMemory);
                            renderState.paintManager.render(null, renderState.renderParams, view.getPageMsg(), true, false);
                        }
                    }

                    if(msg.arg1 == 15) {
                        DisplayMetrics metrics = new DisplayMetrics();
                        ((Activity)view.getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);

                        // Only code 15 prepares the layout, using the paint manager's document and
                        // screen resolutions and the display size.
                        renderState.document.prepareLayout(renderState.page, renderState.paintManager.docResX, renderState.paintManager.docResY, renderState.paintManager.screenResX, renderState.paintManager.screenResY, metrics.widthPixels, metrics.heightPixels, renderState.reflow);
                    }

                    if (!renderState.imageDone) {
                        // Until code 10 has set imageDone, each of these events requests task 3
                        // for the current page.
                        renderState.document.requestTask(3, renderState.page, renderState.reflow);
                    }

                    return;
                }
                else if (msg.arg1 == 16) {
                    if (!renderState.reflow) {
                        boolean inInvalidRegion = false;

                        PaintManager paintManager = renderState.paintManager;

                        // Code 16 for a page other than the current one redraws only if that page
                        // overlaps the visible window along the scroll axis.
                        if(idx != paintManager.currentPage)
                        {
                            int leftPos = paintManager.scrollPosition.x;
                            int topPos = paintManager.scrollPosition.y;

                            int windowWidth = paintManager.viewWidth;
                            int windowHeight = paintManager.viewHeight;

                            IntRect invalidRegion = new IntRect(leftPos, topPos, windowWidth, windowHeight);
                            IntRect docRegion = paintManager.getPageBounds(idx, false);

                            if(paintManager.isVertical())
                            {
                                // e.g. vertical, page at y 1000 with height 800 and window at y
                                // 1500 with height 600: 1000 > 2100 and 1800 < 1500 are both
                                // false, so the page overlaps; touching edges also count as
                                // overlapping.
                                inInvalidRegion = !(docRegion.y > invalidRegion.y + invalidRegion.height || docRegion.y + docRegion.height < invalidRegion.y);
                            }
                            else {
                                inInvalidRegion = !(docRegion.x > invalidRegion.x + invalidRegion.width || docRegion.x + docRegion.width < invalidRegion.x);
                            }
                        }
                        else {
                            inInvalidRegion = true;
                        }

                        if (inInvalidRegion)
                        {
                            renderState.paintManager.reset(true);
                            view.postInvalidate();
                        }
                    }
                }
                else if (msg.arg1 == 12) {
                    view.invalidate();
                }
                else if (msg.arg1 == 17) {
                    renderState.packingDone = true;
                    view.updateScrollbars();
                }
                else if(msg.arg1 == 18) {
                    view.invalidate();
                }
            }
        }
        catch (OutOfMemoryError e)
        {
            // An OutOfMemoryError anywhere above marks the document failed and shows the
            // out-of-memory message, as code 14 does, but without resetting the paint manager.
            renderState.failed = true;
            view.setProgress(-1);
            MessageHelper.show(view.getContext(), ResourceHelper.getString("pdflib_err_out_of_memory"), false);
            view.invalidate();
        }
    }
    
    public final void release()
    {
        // Removes queued messages with what 1, the only kind onRenderEvent sends, so no queued
        // event reaches handleMessage after the references are cleared.
        removeMessages(1);
        renderState = null;
        view = null;
    }

    @Override
    public final void onRenderEvent(final int arg1, final int arg2)
    {
        // After release view is null, and events are dropped instead of queued.
        if(view != null)
        {
            final Message msg = new Message();
            msg.what = 1;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            
            sendMessage(msg);
        }
    }

    @Override
    public final boolean isCancelled()
    {
        // Reports the render state's cancel flag, or false once released.
        return (renderState == null) ? false : renderState.cancelled;
    }
}
