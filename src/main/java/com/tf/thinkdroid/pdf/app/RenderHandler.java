/*
 * Receives page events from the renderer and handles them on this Handler's thread, updating
 * RenderState and the RenderView. postPageEvent packs an event code and its data into a Message.
 * handleMessage first drops page-bound events for pages other than the current one, then
 * dispatches on the code. Event 3 creates the renderer, opens the first page and marks the state
 * initialized, and most later events are acted on only after that. An OutOfMemoryError raised by
 * any branch marks the load failed and shows an error.
 */
package com.tf.thinkdroid.pdf.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.tf.thinkdroid.pdf.pdf.PageRenderConfig;
import com.tf.thinkdroid.pdf.render.Annotation;
import com.tf.thinkdroid.pdf.render.PageRect;
import com.tf.thinkdroid.pdf.render.PageRenderer;
import com.tf.thinkdroid.pdf.render.PageSize;
import com.tf.thinkdroid.pdf.render.RenderListener;

import java.util.GregorianCalendar;
import java.util.Vector;

public final class RenderHandler extends Handler implements RenderListener
{
	RenderView view;
	RenderState state;
	/**
	 * Time of the last tick event that caused a redraw. Event 7 resets it to 0 so the next tick
	 * always draws.
	 */
	private long lastTickTime;
	/**
	 * Stops the recent-file entry from being added more than once per handler.
	 */
	private boolean launcherOpened = false;

	public RenderHandler(RenderView view, RenderState state)
	{
		this.view = view;
		this.state = state;
	}

	@Override public final void postPageEvent(int eventType, int data)
	{
		if (view != null)
		{
			// what is always 1. The event code travels in arg1 and the page number or other data
			// in arg2, which is where handleMessage reads them. Nothing is sent while view is
			// null.
			Message msg = new Message();
			msg.what = 1;
			msg.arg1 = eventType;
			msg.arg2 = data;
			sendMessage(msg);
		}
	}

	@Override public final boolean isRenderReady()
	{
		if (state != null)
		{
			return state.renderReady;
		}
		return false;
	}

	@Override public final void handleMessage(Message msg)
	{
		int event = msg.arg1;
		int pageNo = msg.arg2;
		// page events that belong to a page other than the current one are dropped
		if ((event == 10 ||
				event == 15 ||
				event == 7 ||
				event == 9 ||
				event == 12 ||
				event == 17 ||
				event == 18) &&
				pageNo != state.currentPage)
			return;
		try
		{
			if (event == 1)
			{
				state.loadFailed = true;
				// In this branch arg2 goes where the other branches pass a string resource id.
				view.updateProgress(-1);
				ViewUtils.showMessageDialog(view.getContext(), pageNo, true);
				view.invalidate();
				
			}
			else if (event == 4)
			{
				Context context = view.getContext();
				RenderView renderview = view;
				(new PasswordDialog(context, renderview)).show();
			}
			else if (event == 5)
			{
				state.renderer.refresh(true);
				view.updateProgress(-1);
				ViewUtils.showMessageDialog(view.getContext(),
					ResourceHelper.getResourceId("string", "tfp_err_loading_page"), false);
				view.invalidate();

				
			}
			else if (event == 14)
			{
				state.renderer.refresh(true);
				view.updateProgress(-1);
				ViewUtils.showMessageDialog(view.getContext(),
					ResourceHelper.getResourceId("string", "tfp_err_out_of_memory"), false);
				view.invalidate();

			}
			else if (event == 2)
			{
				// Only a data value of 0 resets progress; any other value is ignored.
				if (pageNo == 0)
				{
					view.updateProgress(0);
				}
			}
			else if (event == 6)
			{
				view.updateProgress(pageNo);
				if (!state.reflowMode)
				{
					if (view.getFindManager().searching)
					{
						return;
					}
					if ((state.renderer.cancelReason == 1 ? true : false))
						return;
					// Ticks at 1000, 1300 and 1600 ms after a draw at 0 give a draw, then a skip
					// because 300 <= 500, then a draw because 600 > 500.
					long currentTime = System.currentTimeMillis();
					// throttle intermediate redraws
					if (currentTime - lastTickTime <= 500L)
						return;
					lastTickTime = currentTime;
					state.renderer.refresh(false);
					// Non-linearized documents are re-rendered over renderArea at once; linearized
					// ones are only invalidated.
					if (!state.renderConfig.isLinearized())
					{
						state.renderer.render(null, state.renderArea, null, true, false);
						
						return;
					} else
					{
						view.invalidate();
						
					}
				}
			}
			else if (event == 7)
			{
				lastTickTime = 0L;
				if (!state.reflowMode && state.renderConfig.isLinearized())
				{
					state.renderer.refresh(false);
					view.invalidate();
				}
				// Once per handler, the document is added to the recent-file list. This happens
				// only when the launcher package named here is installed and the file is not
				// temporary. The entry holds the base name, the modification date (0 if absent)
				// and a PNG thumbnail of the first loaded page.
				if (view != null && state != null && launcherOpened == false) {
					if (ViewUtils.isPackageInstalled(view.getContext(), "com.lordedor.androidpc.viewer.launcher") == true) {
                        if (state.renderConfig != null && state.renderConfig.isTemporary() == false) {
                            String path = state.renderConfig.getFilePath();
                            String displayName = ViewUtils.getBaseName(path);
                            GregorianCalendar calendar = state.renderConfig.getInfoDate("ModDate");
                            long modifiedTime = calendar != null ? calendar.getTimeInMillis() : 0;
                            byte[] thumbNail = ViewUtils.bitmapToPng(view.getFirstLoadedPageThumbnailBitmap());
                            ViewUtils.addRecentFile(view.getContext(), displayName, path, state.renderConfig.getDocType(), modifiedTime, thumbNail);
                            launcherOpened = true;
                        }
				    }
				}
				
			}
			else if (event == 3)
			{
				LinkResolver.LinkInfo linkinfo = null;
				// A saved position is used only when restoring is on and a path is known. One past
				// the last page is discarded; otherwise its view mode becomes the start mode.
				if (state.restorePosition && state.filePath != null)
				{
					linkinfo = LinkResolver.lookup(LinkResolver.open(view.getContext()), state.filePath);
					if (linkinfo != null)
					{
						if (linkinfo.page > state.getPageCount())
							linkinfo = null;
						else
							state.startMode = linkinfo.viewMode;
					}
				}
				// The renderer is created only once, sized from the display metrics, and then
				// given the view's current size.
				if (state.renderer == null)
				{
					DisplayMetrics displaymetrics = new DisplayMetrics();
					((Activity)view.getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
					if (displaymetrics.heightPixels == 1232)
						displaymetrics.heightPixels = 1280;
					PageRenderConfig pagerenderconfig = state.renderConfig;
					int widthPixels = displaymetrics.widthPixels;
					int heightPixels = displaymetrics.heightPixels;
					int screenDpi = view.getScreenDPI();
					int scrollbarSize = view.getScrollbarWH();
					int startMode = state.startMode;
					int horizontalGap = state.horizontalGap;
					int verticalGap = state.verticalGap;
					int backgroundColor = view.getBackgroundColor();
					Drawable drawable = view.getBackgroundDrawable();
					int colorFilter = view.getColorFilter();
					state.renderer = new PageRenderer(this, pagerenderconfig, widthPixels, heightPixels, screenDpi, scrollbarSize, startMode, horizontalGap, verticalGap, backgroundColor, drawable, colorFilter);
					state.renderer.setViewSize(view.getWidth(), view.getHeight());
				}
				state.initialized = true;
				int nextPage;
				PageSize pagesize;
				boolean resetView;
				// Opens the current page if one is set, otherwise page 1; a restored position
				// overrides both.
				if (state.currentPage > 0)
					nextPage = state.currentPage;
				else
					nextPage = 1;
				if (linkinfo != null)
				{
					nextPage = linkinfo.page;
					if (!linkinfo.reflow)
					{
						state.reflowMode = false;
						// Saved zoom 0 and 2 are kept as is. Zoom 1 becomes the page fit zoom in
						// continuous mode, or the default fit zoom otherwise. Any other value is
						// used directly.
						if (linkinfo.zoom == 0)
						{
							state.zoomLevel = 0;
						} else if (linkinfo.zoom == 1)
						{
							state.zoomLevel = state.renderer.isContinuous() ? state.renderer.getPageFitZoom(nextPage) : state.renderer.getDefaultFitZoom();
						} else if (linkinfo.zoom == 2)
						{
							state.zoomLevel = 2;
						} else
						{
							state.zoomLevel = linkinfo.zoom;
						}
						pagesize = new PageSize(linkinfo.positionX, linkinfo.positionY);
						resetView = false;
					} else
					{
						state.reflowMode = true;
						state.reflowZoom = linkinfo.zoom;
						// In reflow mode the saved position goes to the action blocker instead,
						// and gotoPage gets a null size and a view reset.
						state.actionBlocker.dispatch(6, new PageSize(linkinfo.positionX, linkinfo.positionY), 0);
						resetView = true;
						pagesize = null;
					}
				} else
				{
					state.zoomLevel = view.getOrientationZoomLevel();
					resetView = true;
					pagesize = null;
				}
				view.gotoPage(nextPage, pagesize, resetView, true);
				((Activity)view.getContext()).invalidateOptionsMenu();
			}
			else if (state.initialized)
			{
				if (event == 10)
				{
					state.dataReady = true;
					if (!state.reflowMode)
					{
						view.scrollToLocation();
						view.continueTTS();
						view.calcLinks();
					}
					else
					{
						view.calcView(true, state.reflowZoom, null, 0);
						state.renderer.refresh(true);
						state.renderer.render(null, state.renderArea, view.getPageMsg(), true, false);
					}
					// A pending search on the current page resumes. An active search whose page is
					// elsewhere continues in its stored direction (1 next, 2 previous), unless its
					// text is null.
					FindManager findmanager = view.getFindManager();
					if ((findmanager.resumePending) && (findmanager.findPage == state.currentPage))
						findmanager.resume();
					else if ((findmanager.searching) && (findmanager.findPage != state.currentPage))
					{
						String s = findmanager.findText;
						if (s == null)
							return;
						if (findmanager.findDirection == 1)
							findmanager.findNext(s);
						else if (findmanager.findDirection == 2)
							findmanager.findPrevious(s);
					}
				}
				else if (event == 15 || event == 9)
				{
					if (event == 15)
						state.layoutReceived = true;
					if (event == 9)
						state.finishReceived = true;
					view.updateProgress(100);
					Vector<Annotation> vector = state.renderConfig.getAnnotations(state.currentPage);
					int annotationCount = vector != null ? vector.size() : 0;
					// A full refresh is forced while searching, when the page has form fields or
					// highlights, or once event 9 has arrived. Otherwise the page is redrawn only
					// if it has more annotations than the renderer has drawn, or if annotations
					// are visible.
					boolean redrawAll = (view.getFindManager().searching) ||
							state.renderConfig.hasFormFields(state.currentPage) || state.renderConfig.hasHighlights(state.currentPage) ||
							state.finishReceived;
					if ((redrawAll) || (annotationCount > state.renderer.drawnAnnotationCount) ||
						(view.areAnnotationsVisible(state.currentPage)))
					{
						state.renderer.refresh(redrawAll);
						state.renderer.render(null, state.renderArea, view.getPageMsg(), true, false);
					}
					if (event == 15)
					{
						DisplayMetrics displaymetrics = new DisplayMetrics();
						((Activity)view.getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
						state.renderConfig.updateLayout(state.currentPage, state.renderer.offsetX, state.renderer.offsetY, state.renderer.contentWidth, state.renderer.contentHeight, displaymetrics.widthPixels, displaymetrics.heightPixels, state.reflowMode);
					}
					// Prefetching is requested on each of these events until event 10 has set
					// dataReady.
					if (!state.dataReady)
						state.renderConfig.prefetch(3, state.currentPage, state.reflowMode);
				}
				else if (event == 16)
				{
					if (!state.reflowMode)
					{
						PageRenderer renderer = state.renderer;
						boolean visible;
						// The visible page is always redrawn. Example for another page: in a
						// vertical layout with the viewport spanning y 1000 to 1800, a page
						// starting at y 1900 is below it and is not redrawn.
						if (pageNo != renderer.visiblePage)
						{
							PageRect viewRect = new PageRect(renderer.viewportOrigin.x,
									renderer.viewportOrigin.y, renderer.viewportWidth, renderer.viewportHeight);
							PageRect pageRect = renderer.getPageRect(pageNo, false);
							// a page is visible when its extent along the layout axis overlaps the viewport
							if (renderer.isVerticalLayout() ? pageRect.y > viewRect.y + viewRect.height || pageRect.y + pageRect.height < viewRect.y
									: pageRect.x > viewRect.x + viewRect.width || pageRect.x + pageRect.width < viewRect.x)
								visible = false;
							else
								visible = true;
						}
						else
						{
							visible = true;
						}
						if (visible)
						{
							state.renderer.refresh(true);
							view.postInvalidate();
						}
					}
					// Sibling views are updated on every event 16, in reflow mode too.
					view.updateSiblingViews(true);
				}
				else if (event == 17)
				{
					state.linksReady = true;
					view.calcLinks();
				}
				else if (event == 12 || event == 18)
				{
					view.invalidate();
				}
				else if (event == 19)
				{
					view.updateSiblingViews(true);
				}
			}
		}
		catch (OutOfMemoryError outofmemoryerror)
		{
			// Treats running out of memory during any branch like a failed load, without
			// rethrowing.
			state.loadFailed = true;
			view.updateProgress(-1);
			ViewUtils.showMessageDialog(view.getContext(),
				ResourceHelper.getResourceId("string", "tfp_err_out_of_memory"), false);
			view.invalidate();
			return;
		}
	}
}
