/*
 * The view of RenderScreen that shows the open PDF. initView and loadDoc open the document through
 * the engine, whose events RenderHandler turns into calls back here; the view draws the renderer's
 * buffer (or, in reading mode, the page's text reflowed), scrolls and flips pages by touch and
 * keys, zooms, rotates, changes layout, and on close keeps the reading position for the next open.
 */
package com.tf.thinkdroid.pdf.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.tf.thinkdroid.pdf.pdf.PageRenderConfig;
import com.tf.thinkdroid.pdf.render.PageRenderer;
import com.tf.thinkdroid.pdf.render.PageSize;

import java.io.File;
import java.io.IOException;

public class RenderView extends View
{
	final Controller controller = new Controller();
	final DisplayState displayState = new DisplayState();
	int selectedIndex;
	Context context;

	private RenderState state;
	private RenderHandler handler;
	private final FindManager findManager = new FindManager();
	private FindBar findBar;
	private ToolBar toolBar;
	private int drawMode;
	int progress = -1;
	private boolean popupShown;
	private boolean ttsActive;
	private TextToSpeech tts;
	/** The page read aloud last; -1 until the speech engine is ready. */
	private int ttsPage = -1;
	StaticLayout reflowLayout;
	private int reflowScrollY;
	private final GestureDetector gestures;
	private final Paint paint = new Paint();

	public RenderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		setFocusable(true);
		gestures = new GestureDetector(context, new Gestures());
	}

	public RenderState getRenderState()
	{
		return state;
	}

	private int stringId(String name)
	{
		return ResourceHelper.getResourceId("string", name);
	}

	/** The render type (start mode) a layout preference stands for. */
	static int renderTypeOf(String layout)
	{
		if (layout.equalsIgnoreCase("cont"))
			return 131073;
		if (layout.equalsIgnoreCase("horz"))
			return 65538;
		return 131074;
	}

	public void initView(Uri uri, String name, String path, String password, File tempFile, int page,
			int renderType, boolean customTitleBar, boolean indeterminateProgress, boolean progressFeature,
			boolean restorePosition, boolean showProgress, boolean canWrite)
	{
		state = new RenderState();
		state.uri = uri;
		state.fileName = name;
		state.path = path;
		state.filePath = path;
		state.tempFile = tempFile;
		// A document that came as a content URI is edited in its copy, which sending writes out.
		state.workFile = tempFile;
		state.startMode = renderType;
		state.currentPage = page;
		state.restorePosition = restorePosition;
		state.canWrite = canWrite;
		state.renderArea.set(0, 0, getWidth(), getHeight());
		handler = new RenderHandler(this, state);
		if (path == null)
		{
			handler.postPageEvent(1, stringId("tfp_err_open_file"));
			return;
		}
		loadDoc(path, password);
	}

	/** Opens (or, after a password request, reopens) the document; the engine posts the outcome. */
	public void loadDoc(String path, String password)
	{
		state.password = password;
		state.loadFailed = false;
		PageRenderConfig config = new PageRenderConfig(path, state.tempFile != null);
		if (config.open(handler, password, stringId("tfp_err_open_file")))
		{
			config.setAnnotationsShown(PdfPrefs.areCommentsShown(context));
			state.document = config;
			state.renderConfig = config;
			state.docOpen = true;
			state.renderReady = true;
		}
	}

	/** Closes the document, keeping the reading position; finish also ends the activity. */
	public void closeDoc(boolean finish)
	{
		if (state != null && state.docOpen)
		{
			savePosition();
			handler.removeMessages(1);
			state.docOpen = false;
			state.renderReady = false;
			state.renderConfig.close();
			if (state.tempFile != null)
			{
				state.tempFile.delete();
			}
			state.renderer = null;
			state.initialized = false;
			reflowLayout = null;
			invalidate();
		}
		if (finish)
		{
			((Activity) getContext()).finish();
		}
	}

	/**
	 * Closes the document, first asking whether to save when its annotations changed. Returns true
	 * when it closed at once; false when it asks, and then runs next after the answer.
	 */
	public boolean closeDocWithSave(final boolean finish, final Runnable next)
	{
		if (state == null || !state.docOpen || !state.document.annots.isModified())
		{
			closeDoc(finish);
			return true;
		}
		DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (which == DialogInterface.BUTTON_NEUTRAL)
				{
					return;
				}
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					doSave();
				}
				closeDoc(finish);
				if (next != null)
				{
					next.run();
				}
			}
		};
		new AlertDialog.Builder(getContext()).setMessage(stringId("tfp_msg_save_changes"))
				.setPositiveButton(stringId("tfp_misc_yes"), answer).setNegativeButton(stringId("tfp_misc_no"), answer)
				.setNeutralButton(stringId("tfp_misc_cancel"), answer).show();
		return false;
	}

	/** Ends the viewing: with ask, through the save prompt (back key); else at once. */
	public boolean doFinish(boolean ask)
	{
		if (ask)
		{
			closeDocWithSave(true, null);
		}
		else
		{
			closeDoc(true);
		}
		return true;
	}

	/** Closes the document when the activity restarts (a locale or desktop mode change). */
	public void doFinishOnRestart()
	{
		closeDoc(false);
	}

	private void savePosition()
	{
		PageRenderer renderer = state.renderer;
		if (renderer == null || state.filePath == null || state.tempFile != null)
		{
			return;
		}
		LinkResolver.LinkInfo info = new LinkResolver.LinkInfo();
		info.page = state.currentPage;
		info.viewMode = renderer.getMode();
		info.reflow = state.reflowMode;
		if (state.reflowMode)
		{
			info.zoom = state.reflowZoom;
			info.positionY = reflowScrollY;
		}
		else
		{
			info.zoom = state.zoomLevel;
			PageSize position = renderer.getPositionInPage();
			info.positionX = position.x;
			info.positionY = position.y;
		}
		LinkResolver.save(context, state.filePath, info);
	}

	// Engine callbacks (RenderHandler)

	public void updateProgress(int value)
	{
		progress = (value < 0 || value >= 100) ? -1 : value;
		invalidate();
	}

	public Bitmap getFirstLoadedPageThumbnailBitmap()
	{
		try
		{
			return state.renderConfig.getThumbnail(Math.max(1, state.currentPage), 128);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public int getScreenDPI()
	{
		return getResources().getDisplayMetrics().densityDpi;
	}

	public int getScrollbarWH()
	{
		return Math.round(24 * getResources().getDisplayMetrics().density);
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
		return ViewUtils.isLandscape(context) ? 0 : 1;
	}

	/** Shows a page; position is an offset from its corner, used unless resetView. */
	public void gotoPage(int page, PageSize position, boolean resetView, boolean notify)
	{
		if (state == null || state.renderer == null)
		{
			return;
		}
		page = Math.max(1, Math.min(page, getNumPages()));
		if (page != state.currentPage)
		{
			reflowScrollY = 0;
		}
		state.currentPage = page;
		state.dataReady = false;
		state.renderer.setZoom(state.zoomLevel);
		state.renderer.gotoPage(page, resetView ? null : position);
		invalidate();
	}

	public void gotoLocation(int page, int kind, PageSize position, int flags, boolean notify)
	{
		gotoPage(page, position, false, true);
	}

	public void gotoURI(String uri)
	{
		try
		{
			getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		}
		catch (RuntimeException e)
		{
			ViewUtils.showMessageText(context, e.toString(), false);
		}
	}

	/** Scrolls by dx, dy pixels; the page that then covers most of the view becomes current. */
	public void scrollDelta(int dx, int dy, int steps)
	{
		if (state == null || state.renderer == null)
		{
			return;
		}
		if (state.reflowMode)
		{
			int max = reflowLayout == null ? 0 : Math.max(0, reflowLayout.getHeight() - getHeight() + 32);
			reflowScrollY = Math.max(0, Math.min(reflowScrollY + dy, max));
		}
		else if (state.renderer.scrollBy(dx, dy))
		{
			state.currentPage = state.renderer.visiblePage;
			state.dataReady = false;
			state.renderer.publish(state.currentPage);
			updateSiblingViews(false);
		}
		invalidate();
	}

	public void scrollToLocation()
	{
		postInvalidate();
	}

	public void calcLinks()
	{
		state.textReady = true;
	}

	/** Lays the current page's text out for the reading view at zoom (percent x 100). */
	public void calcView(boolean reset, int zoom, Object area, int flags)
	{
		float density = getResources().getDisplayMetrics().density;
		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(16 * density * (zoom > 2 ? zoom : 10000) / 10000f);
		String text = state.renderConfig.getPageText(state.currentPage);
		int width = Math.max(1, getWidth() - Math.round(32 * density));
		reflowLayout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, width)
				.setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
		if (state.actionBlocker.action == 6)
		{
			reflowScrollY = state.actionBlocker.position.y;
			state.actionBlocker.action = 0;
		}
		else if (reset)
		{
			reflowScrollY = Math.min(reflowScrollY, reflowLayout.getHeight());
		}
		invalidate();
	}

	public Object getPageMsg()
	{
		return state.currentPage + " / " + getNumPages();
	}

	public boolean areAnnotationsVisible(int page)
	{
		return PdfPrefs.areCommentsShown(context) && !state.renderConfig.getAnnotations(page).isEmpty();
	}

	public void updateSiblingViews(boolean suppressPositionChange)
	{
		if (getContext() instanceof RenderScreen)
		{
			RenderScreen screen = (RenderScreen) getContext();
			screen.updateSiblingViews(suppressPositionChange);
			if (screen.pdfScrollView != null)
			{
				screen.pdfScrollView.postInvalidate();
			}
		}
	}

	public FindManager getFindManager()
	{
		return findManager;
	}

	public FindBar getFindBar()
	{
		return findBar;
	}

	public void setFindBar(FindBar findBar)
	{
		this.findBar = findBar;
	}

	public void setToolBar(ToolBar toolBar)
	{
		this.toolBar = toolBar;
	}

	// Navigation, zoom, layout, reading mode

	public int getPageNum()
	{
		return state == null ? 0 : state.currentPage;
	}

	public int getNumPages()
	{
		return state == null ? 0 : state.getPageCount();
	}

	public int getMostVisiblePage()
	{
		if (state == null || state.renderer == null)
		{
			return getPageNum();
		}
		return state.renderer.mostVisiblePage();
	}

	/** Zooms: 0 fit width, 1 fit page, 2 fit height, else percent x 100; in reading view the text. */
	public void performZoom(int zoom)
	{
		if (state == null || state.renderer == null)
		{
			return;
		}
		if (state.reflowMode)
		{
			state.reflowZoom = zoom > 2 ? zoom : 10000;
			calcView(true, state.reflowZoom, null, 0);
			return;
		}
		state.zoomLevel = zoom;
		state.renderer.setZoom(zoom);
		invalidate();
		updateSiblingViews(true);
	}

	public void rotate(int degrees)
	{
		if (state == null || state.renderer == null)
		{
			return;
		}
		state.renderConfig.rotate(degrees);
		gotoPage(state.currentPage, null, true, true);
	}

	/** Lays the pages out again in the layout the preferences now hold. */
	public void updateLayout()
	{
		if (state == null || state.renderer == null)
		{
			return;
		}
		state.startMode = renderTypeOf(PdfPrefs.getLayout(context));
		state.renderer.setMode(state.startMode);
		gotoPage(state.currentPage, null, true, true);
	}

	public void setReadMode(boolean on)
	{
		if (state == null || state.renderer == null)
		{
			return;
		}
		state.reflowMode = on;
		if (on)
		{
			reflowScrollY = 0;
			calcView(true, state.reflowZoom, null, 0);
		}
		else
		{
			gotoPage(state.currentPage, null, true, true);
		}
	}

	public boolean getReadMode()
	{
		return state != null && state.reflowMode;
	}

	public boolean checkHasText(int page)
	{
		return state != null && state.docOpen && state.renderConfig.getPageText(page).trim().length() > 0;
	}

	public void refreshView()
	{
		if (state != null && state.renderer != null)
		{
			state.renderer.setViewSize(getWidth(), getHeight());
			state.renderer.refresh(true);
		}
		invalidate();
	}

	// Annotations, selection, saving and speech, which the editing and saving parts build on

	public void setDrawMode(int mode)
	{
		drawMode = mode;
	}

	public boolean isUsableAnnotEditTools()
	{
		return state != null && state.docOpen && state.canWrite && state.document.canComment() && !state.reflowMode;
	}

	public void startSelection(int mode)
	{
	}

	public void selectAll()
	{
	}

	public void resetAnnotSelection(boolean redraw)
	{
		if (redraw)
		{
			redrawAnnotations();
		}
	}

	public void redrawAnnotations()
	{
		if (state != null && state.renderer != null)
		{
			state.renderer.refresh(true);
		}
		postInvalidate();
	}

	public void closeMenu()
	{
		popupShown = false;
	}

	public void showColorPicker(int mode)
	{
	}

	public void showThicknessPicker()
	{
	}

	/** Keeps a stroke colour as the default of its annotation type. */
	static void setAnnotationValue(RenderView view, int annotType, int color)
	{
		if (annotType == 7)
			PdfPrefs.setTextBoxTextColor(view.getContext(), color);
		else if (annotType == 18)
			PdfPrefs.setFreehandColor(view.getContext(), color);
		else
			PdfPrefs.setDrawingColor(view.getContext(), color);
	}

	public boolean canSave(boolean checkModified)
	{
		return state != null && state.docOpen && state.canWrite
				&& (!checkModified || state.document.annots.isModified());
	}

	public void doSave()
	{
		try
		{
			saveModifiedAnnots(state.path, true, true);
			redrawAnnotations();
		}
		catch (IOException e)
		{
			ViewUtils.showMessage(context, stringId("tfp_err_operation_failed"), false);
		}
	}

	/**
	 * Writes the document with its edited annotations (its callers always want them) to path;
	 * own: path is the document's own file, whose changes are then saved.
	 */
	public void saveModifiedAnnots(String path, boolean withAnnotations, boolean own) throws IOException
	{
		state.renderConfig.save(new File(path), own);
	}

	/** Writes a copy with the edited annotations to target; onto the document's own file, it saves. */
	public void doSaveAs(File source, File target) throws IOException
	{
		state.renderConfig.save(target, target.getCanonicalFile().equals(new File(state.path).getCanonicalFile()));
		redrawAnnotations();
	}

	/** Reads the current page aloud, then each next page (continueTTS), until the last or cancelTTS. */
	public void startTTS()
	{
		cancelTTS();
		ttsActive = true;
		tts = new TextToSpeech(context, new TextToSpeech.OnInitListener()
		{
			@Override
			public void onInit(int status)
			{
				if (status != TextToSpeech.SUCCESS)
				{
					cancelTTS();
					return;
				}
				ttsPage = 0;
				continueTTS();
			}
		});
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener()
		{
			@Override
			public void onStart(String utteranceId)
			{
			}

			@Override
			public void onDone(final String utteranceId)
			{
				post(new Runnable()
				{
					@Override
					public void run()
					{
						if (ttsActive && utteranceId.equals("tfp_tts_" + ttsPage))
						{
							nextTTSPage();
						}
					}
				});
			}

			@Override
			public void onError(String utteranceId)
			{
				post(new Runnable()
				{
					@Override
					public void run()
					{
						cancelTTS();
					}
				});
			}
		});
	}

	public void cancelTTS()
	{
		ttsActive = false;
		ttsPage = -1;
		if (tts != null)
		{
			tts.stop();
			tts.shutdown();
			tts = null;
		}
	}

	/** Reads the current page when reading is on, the speech engine ready and the page not yet read. */
	public void continueTTS()
	{
		if (!ttsActive || ttsPage < 0 || state == null || !state.docOpen || state.currentPage == ttsPage)
		{
			return;
		}
		ttsPage = state.currentPage;
		String text = state.renderConfig.getPageText(ttsPage).trim();
		if (text.isEmpty())
		{
			nextTTSPage();
			return;
		}
		int max = TextToSpeech.getMaxSpeechInputLength();
		for (int start = 0; start < text.length(); start += max)
		{
			int end = Math.min(text.length(), start + max);
			tts.speak(text.substring(start, end), start == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null,
					end == text.length() ? "tfp_tts_" + ttsPage : null);
		}
	}

	private void nextTTSPage()
	{
		if (ttsPage >= getNumPages())
		{
			cancelTTS();
			return;
		}
		gotoPage(ttsPage + 1, null, true, true);
		updateSiblingViews(false);
		continueTTS();
	}

	/** Whether a reading is under way; with stop, it also ends it. */
	public boolean isTTSActive(boolean stop)
	{
		boolean active = ttsActive;
		if (stop)
		{
			cancelTTS();
		}
		return active;
	}

	public boolean checkShowingPopupBar()
	{
		return popupShown;
	}

	public void hidePopupBar()
	{
		popupShown = false;
	}

	// Drawing, touch and keys

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (state == null)
		{
			return;
		}
		state.renderArea.set(0, 0, w, h);
		if (state.renderer != null)
		{
			state.renderer.setViewSize(w, h);
			if (state.reflowMode)
			{
				calcView(true, state.reflowZoom, null, 0);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (state != null && state.renderer != null && state.docOpen)
		{
			if (state.reflowMode && reflowLayout != null)
			{
				canvas.drawColor(Color.WHITE);
				canvas.save();
				float margin = 16 * getResources().getDisplayMetrics().density;
				canvas.translate(margin, margin - reflowScrollY);
				reflowLayout.draw(canvas);
				canvas.restore();
			}
			else
			{
				state.renderConfig.setAnnotationsShown(PdfPrefs.areCommentsShown(context));
				state.renderer.draw(getPageMsg());
				canvas.drawBitmap(state.renderer.buffer, 0, 0, null);
			}
		}
		else
		{
			canvas.drawColor(getBackgroundColor());
		}
		if (progress >= 0)
		{
			paint.setColor(Color.rgb(0x21, 0x96, 0xf3));
			canvas.drawRect(0, 0, getWidth() * Math.max(progress, 5) / 100f, 4 * getResources().getDisplayMetrics().density, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return gestures.onTouchEvent(event) || super.onTouchEvent(event);
	}

	/** Arrow, page and space keys move through pages; home and end go to the first and last. */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		int page = getPageNum();
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_PAGE_DOWN:
		case KeyEvent.KEYCODE_SPACE:
			page++;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_PAGE_UP:
			page--;
			break;
		case KeyEvent.KEYCODE_MOVE_HOME:
			page = 1;
			break;
		case KeyEvent.KEYCODE_MOVE_END:
			page = getNumPages();
			break;
		default:
			return super.onKeyUp(keyCode, event);
		}
		if (page >= 1 && page <= getNumPages())
		{
			gotoPage(page, null, true, true);
			updateSiblingViews(false);
		}
		return true;
	}

	/** Keys and configuration changes for the open document. */
	final class Controller
	{
		boolean isKeyEnabled()
		{
			return state != null && state.docOpen && drawMode == 0;
		}

		void onConfigurationChanged(Configuration configuration)
		{
			refreshView();
		}
	}

	/** Whether the shown annotation properties changed since the last look. */
	static final class DisplayState
	{
		private boolean changed;

		void update()
		{
			changed = true;
		}

		boolean isChanged()
		{
			boolean was = changed;
			changed = false;
			return was;
		}
	}

	/** Drags scroll, a fling flips the page in the page-by-page layouts, a tap shows the gallery. */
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
			scrollDelta(Math.round(dx), Math.round(dy), 0);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy)
		{
			if (state == null || state.renderer == null || state.renderer.isContinuous() || state.reflowMode)
			{
				return false;
			}
			float v = state.renderer.isVerticalLayout() ? vy : vx;
			int page = getPageNum() + (v < 0 ? 1 : -1);
			if (page >= 1 && page <= getNumPages())
			{
				gotoPage(page, null, true, true);
				updateSiblingViews(false);
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			if (getContext() instanceof RenderScreen)
			{
				RenderScreen screen = (RenderScreen) getContext();
				screen.showGalleryViews(!screen.areGalleryViewsVisible());
			}
			return true;
		}
	}
}
