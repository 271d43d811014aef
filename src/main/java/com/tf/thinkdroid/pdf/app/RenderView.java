/*
 * The view of RenderScreen that shows the open PDF. initView and loadDoc open the document through
 * the engine, whose events RenderHandler turns into calls back here; the view draws the renderer's
 * buffer (or, in reading mode, the page's text reflowed), scrolls and flips pages by touch and
 * keys, zooms, rotates, changes layout, and on close keeps the reading position for the next open.
 */
package com.tf.thinkdroid.pdf.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.tf.thinkdroid.pdf.cpdf.Annotation;
import com.tf.thinkdroid.pdf.cpdf.TextBoxAnnotation;
import com.tf.thinkdroid.pdf.pdf.PageRenderConfig;
import com.tf.thinkdroid.pdf.render.PageRect;
import com.tf.thinkdroid.pdf.render.PageRenderer;
import com.tf.thinkdroid.pdf.render.PageSize;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Arrays;

public class RenderView extends View
{
	final Controller controller = new Controller();
	final DisplayState displayState = new DisplayState();
	int selectedIndex;
	Context context;

	private RenderState state;
	private RenderHandler handler;
	private final FindManager findManager = new FindManager(this);
	private FindBar findBar;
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
	/** The drawing or text selection tool that takes the touches, if any. */
	PageOverlay overlay;
	Annotation selectedAnnot;
	/** The selected text: its page (0 when none), and where it starts and ends in the page's text. */
	int selectionPage;
	int selectionStart;
	int selectionEnd;
	private View popupBar;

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
			FavoritesScreen.init(config, this);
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
			PageRect rect = renderer.getPageRect(info.page, false);
			info.positionX = renderer.offsetX - rect.x;
			info.positionY = renderer.offsetY - rect.y;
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

	/** Shows a spot of a page, given in points from its top left. */
	public void gotoLocation(int page, int kind, PageSize position, int flags, boolean notify)
	{
		if (state == null || state.renderer == null)
		{
			return;
		}
		float scale = pageScale(Math.max(1, Math.min(page, getNumPages())));
		gotoPage(page, new PageSize(Math.round(position.x * scale), Math.round(position.y * scale)), false, true);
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
		if (getContext() instanceof RenderScreen)
		{
			((RenderScreen) getContext()).startSearchWithSearchKey();
		}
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
		state.startMode = RenderScreen.renderTypeOf(PdfPrefs.getLayout(context));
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

	/** 0 ends drawing; 1 note, 2 freehand, 3 rectangle, 4 oval, 5 line, 6 arrow, 7 text box: the next touches draw it. */
	public void setDrawMode(int mode)
	{
		drawMode = mode;
		hidePopupBar();
		overlay = mode == 0 ? null : new DrawTool(this, mode);
	}

	public boolean isUsableAnnotEditTools()
	{
		return state != null && state.docOpen && state.canWrite && state.document.canComment() && !state.reflowMode;
	}

	/** The next drag selects text of a page. */
	public void startSelection(int mode)
	{
		hidePopupBar();
		overlay = new TextSelectTool(this);
	}

	/** Selects the text of the current page, unless the document forbids copying. */
	public void selectAll()
	{
		if (state == null || !state.docOpen)
		{
			return;
		}
		if (!state.document.canCopy())
		{
			ViewUtils.showMessage(context, stringId("tfp_security_copy"), false);
			return;
		}
		hidePopupBar();
		setSelection(state.currentPage, 0, state.renderConfig.getTextLayer(state.currentPage).text.length());
		showPopupBar(false);
	}

	void setSelection(int page, int start, int end)
	{
		selectionPage = page;
		selectionStart = Math.min(start, end);
		selectionEnd = Math.max(start, end);
		invalidate();
	}

	/** Puts the selected text on the clipboard, unless the document forbids copying. */
	void copySelection()
	{
		if (!state.document.canCopy())
		{
			ViewUtils.showMessage(context, stringId("tfp_security_copy"), false);
			return;
		}
		String text = state.renderConfig.getTextLayer(selectionPage).text.substring(selectionStart, selectionEnd);
		((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(state.fileName, text));
		Toast.makeText(context, stringId("tfp_msg_copied"), Toast.LENGTH_SHORT).show();
		hidePopupBar();
	}

	public void resetAnnotSelection(boolean redraw)
	{
		selectedAnnot = null;
		closeMenu();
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

	/** Hides the bar of commands for the selection. */
	public void closeMenu()
	{
		popupShown = false;
		if (popupBar != null)
		{
			popupBar.setVisibility(View.GONE);
		}
	}

	/** Selects an annotation and shows the commands that change it. */
	void selectAnnotation(Annotation annotation)
	{
		hidePopupBar();
		selectedAnnot = annotation;
		showPopupBar(true);
	}

	void showPopupBar(boolean forAnnotation)
	{
		if (popupBar == null)
		{
			popupBar = LayoutInflater.from(getContext()).inflate(ResourceHelper.getResourceId("layout", "tfp_popup_bar"),
					(ViewGroup) getParent(), false);
			((ViewGroup) getParent()).addView(popupBar);
			View.OnClickListener commands = new View.OnClickListener()
			{
				@Override
				public void onClick(View button)
				{
					String name = getResources().getResourceEntryName(button.getId());
					if (name.equals("tfp_btn_annot_color"))
						showColorPicker(1);
					else if (name.equals("tfp_btn_annot_fill"))
						showColorPicker(2);
					else if (name.equals("tfp_btn_annot_font_size"))
						showFontSizePicker();
					else if (name.equals("tfp_btn_annot_line_width"))
						showThicknessPicker();
					else if (name.equals("tfp_btn_annot_text"))
						editAnnotationText(selectedAnnot);
					else if (name.equals("tfp_btn_copy"))
						copySelection();
					else if (name.equals("tfp_btn_select_all"))
						selectAll();
				}
			};
			ViewGroup bar = (ViewGroup) popupBar;
			for (int i = 0; i < bar.getChildCount(); i++)
			{
				bar.getChildAt(i).setOnClickListener(commands);
			}
		}
		int type = forAnnotation ? selectedAnnot.getType() : -1;
		showButton("tfp_btn_annot_color", forAnnotation);
		showButton("tfp_btn_annot_fill", type == 3 || type == 4 || type == 7);
		showButton("tfp_btn_annot_font_size", type == 7);
		showButton("tfp_btn_annot_line_width", forAnnotation && type != 1);
		showButton("tfp_btn_annot_text", type == 1 || type == 7);
		showButton("tfp_btn_copy", !forAnnotation);
		showButton("tfp_btn_select_all", !forAnnotation);
		popupBar.setVisibility(View.VISIBLE);
		popupShown = true;
		invalidate();
	}

	private void showButton(String id, boolean show)
	{
		popupBar.findViewById(ResourceHelper.getResourceId("id", id)).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/** Creates an annotation that a draw tool traced (x, y pairs in the view) with its type's defaults. */
	void createAnnotation(int mode, int page, float[] points)
	{
		float[] shown = new float[points.length];
		for (int i = 0; i + 1 < points.length; i += 2)
		{
			float[] spot = viewToShown(page, points[i], points[i + 1]);
			shown[i] = spot[0];
			shown[i + 1] = spot[1];
		}
		Annotation annotation = state.renderConfig.addAnnotation(page, mode == 2 ? 18 : mode, shown);
		if (annotation == null)
		{
			return;
		}
		if (annotation instanceof TextBoxAnnotation)
		{
			annotation.setColor(PdfPrefs.getTextBoxTextColor(context));
			annotation.setFillColor(PdfPrefs.getTextBoxFillColor(context));
			annotation.setLineWidth(PdfPrefs.getTextBoxBorderWidth(context));
			((TextBoxAnnotation) annotation).setFontSize(PreferenceManager.getDefaultSharedPreferences(context).getFloat("tfp_text_box_font_size", 12));
		}
		else if (annotation.getType() == 18)
		{
			annotation.setColor(PdfPrefs.getFreehandColor(context));
			annotation.setLineWidth(PdfPrefs.getFreehandWidth(context));
		}
		else
		{
			annotation.setColor(PdfPrefs.getDrawingColor(context));
			annotation.setLineWidth(PdfPrefs.getDrawingWidth(context));
		}
		setDrawMode(0);
		selectAnnotation(annotation);
		redrawAnnotations();
		if (mode == 1 || mode == 7)
		{
			editAnnotationText(annotation);
		}
	}

	/** Edits the text of a note or text box in a NoteDialog. */
	void editAnnotationText(final Annotation annotation)
	{
		new NoteDialog(getContext(), annotation.getContents(), false, new NoteDialog.NoteSaveListener()
		{
			@Override
			public void onSave(String text)
			{
				annotation.setContents(text);
				displayState.update();
				redrawAnnotations();
			}
		}).show();
	}

	/** Chooses the selected annotation's colour: 1 (or 0) its line or text colour, 2 its fill. */
	public void showColorPicker(int mode)
	{
		if (selectedAnnot == null)
		{
			return;
		}
		int which = mode == 2 ? 2 : 1;
		ColorPicker picker = new ColorPicker(getContext(), which == 2,
				which == 2 ? selectedAnnot.getFillColor() : selectedAnnot.getColor(), new AnnotationColorListener(this, which, selectedAnnot));
		picker.setOnDismissListener(new MenuClosingDismissListener(this));
		picker.show();
	}

	/** Chooses the selected text box's font size, typed or picked from a list. */
	void showFontSizePicker()
	{
		if (!(selectedAnnot instanceof TextBoxAnnotation))
		{
			return;
		}
		NumberFormat format = NumberFormat.getInstance();
		AutoCompleteTextView input = new AutoCompleteTextView(getContext());
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		input.setSingleLine(true);
		String[] sizes = getResources().getStringArray(ResourceHelper.getResourceId("array", "tfp_font_sizes"));
		input.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, sizes));
		input.setThreshold(1);
		String size = format.format(((TextBoxAnnotation) selectedAnnot).getFontSize());
		input.setText(size, false);
		selectedIndex = Math.max(0, Arrays.asList(sizes).indexOf(size));
		input.setOnItemClickListener(new FontSizeItemListener(this));
		input.setOnClickListener(new FontSizeListOpener(this, input));
		AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle(stringId("tfp_annot_font_size")).setView(input)
				.setPositiveButton(stringId("tfp_misc_ok"), new FontSizeConfirmListener(this, format, input, selectedAnnot))
				.setNegativeButton(stringId("tfp_misc_cancel"), new NoActionListener(this)).create();
		dialog.setOnDismissListener(new RefreshingDismissListener(this));
		input.setOnKeyListener(new EnterKeyConfirmListener(this, dialog));
		dialog.show();
	}

	/** Chooses the selected annotation's line width (a text box's border may have none). */
	public void showThicknessPicker()
	{
		if (selectedAnnot == null)
		{
			return;
		}
		String[] widths = getResources().getStringArray(ResourceHelper.getResourceId("array",
				selectedAnnot.getType() == 7 ? "tfp_line_widths_text_box" : "tfp_line_widths"));
		new AlertDialog.Builder(getContext()).setTitle(stringId("tfp_annot_line_width"))
				.setItems(widths, new LineWidthListener(this, selectedAnnot)).setOnCancelListener(new MenuClosingCancelListener(this)).show();
	}

	// Where things lie: view pixels, a page as shown (points from its top left), the unturned page

	/** The pixels per point the layout shows a page at. */
	float pageScale(int page)
	{
		return state.renderer.getPageRect(page, false).width / state.renderConfig.getPageWidth(page);
	}

	/** The page under a point of the view, or 0. */
	int pageAt(float x, float y)
	{
		for (int page = 1; page <= getNumPages(); page++)
		{
			PageRect rect = state.renderer.getPageRect(page, false);
			float cx = x + state.renderer.offsetX;
			float cy = y + state.renderer.offsetY;
			if (cx >= rect.x && cx < rect.x + rect.width && cy >= rect.y && cy < rect.y + rect.height)
			{
				return page;
			}
		}
		return 0;
	}

	float[] viewToShown(int page, float x, float y)
	{
		PageRect rect = state.renderer.getPageRect(page, false);
		float scale = pageScale(page);
		return new float[] { (x + state.renderer.offsetX - rect.x) / scale, (y + state.renderer.offsetY - rect.y) / scale };
	}

	/** A box of a page as shown (left, top, right, bottom) in the view. */
	RectF shownToView(int page, float[] box)
	{
		PageRect rect = state.renderer.getPageRect(page, false);
		float scale = pageScale(page);
		float x = rect.x - state.renderer.offsetX;
		float y = rect.y - state.renderer.offsetY;
		return new RectF(x + box[0] * scale, y + box[1] * scale, x + box[2] * scale, y + box[3] * scale);
	}

	/** A box of the unturned page (left, top, right, bottom) in the view. */
	RectF pageBoxToView(int page, float[] box)
	{
		float[] a = state.renderConfig.toShown(page, box[0], box[1]);
		float[] b = state.renderConfig.toShown(page, box[2], box[3]);
		return shownToView(page, new float[] { Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[0], b[0]), Math.max(a[1], b[1]) });
	}

	/** Scrolls to the search's match. */
	void showMatch()
	{
		int page = findManager.matchPage;
		java.util.List<float[]> boxes = state.renderConfig.getTextLayer(page).lineBoxes(findManager.matchStart, findManager.matchEnd);
		if (state.reflowMode || boxes.isEmpty())
		{
			gotoPage(page, null, true, true);
			return;
		}
		float[] spot = state.renderConfig.toShown(page, boxes.get(0)[0], boxes.get(0)[1]);
		float scale = pageScale(page);
		int margin = getHeight() / 3;
		gotoPage(page, new PageSize(Math.max(0, Math.round(spot[0] * scale) - getWidth() / 2),
				Math.max(0, Math.round(spot[1] * scale) - margin)), false, true);
		updateSiblingViews(false);
	}

	/** Draws the search's match, the selected text, the selected annotation's frame and the tool's trace. */
	private void drawMarks(Canvas canvas)
	{
		Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (findManager.matchPage > 0)
		{
			mark.setColor(0x99ffd600);
			for (float[] box : state.renderConfig.getTextLayer(findManager.matchPage).lineBoxes(findManager.matchStart, findManager.matchEnd))
			{
				canvas.drawRect(pageBoxToView(findManager.matchPage, box), mark);
			}
		}
		if (selectionPage > 0)
		{
			mark.setColor(0x552196f3);
			for (float[] box : state.renderConfig.getTextLayer(selectionPage).lineBoxes(selectionStart, selectionEnd))
			{
				canvas.drawRect(pageBoxToView(selectionPage, box), mark);
			}
		}
		if (selectedAnnot != null)
		{
			mark.setColor(0xff2196f3);
			mark.setStyle(Paint.Style.STROKE);
			mark.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
			mark.setPathEffect(new DashPathEffect(new float[] { 12, 8 }, 0));
			RectF frame = shownToView(selectedAnnot.page, state.renderConfig.getShownBounds(selectedAnnot));
			frame.inset(-6, -6);
			canvas.drawRect(frame, mark);
		}
		if (overlay != null)
		{
			overlay.onDrawOverlay(canvas);
		}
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

	/** Hides the bar of the selection, and ends the selection. */
	public void hidePopupBar()
	{
		selectionPage = 0;
		if (overlay instanceof TextSelectTool)
		{
			overlay = null;
		}
		resetAnnotSelection(false);
		invalidate();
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
				drawMarks(canvas);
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
		if (overlay != null && state != null && state.renderer != null && !state.reflowMode && overlay.onTouch(event))
		{
			return true;
		}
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
			int page = state == null || state.renderer == null || state.reflowMode ? 0 : pageAt(e.getX(), e.getY());
			if (page > 0 && PdfPrefs.areCommentsShown(context))
			{
				float[] spot = viewToShown(page, e.getX(), e.getY());
				Annotation hit = state.renderConfig.annotationAt(page, spot[0], spot[1]);
				if (hit != null)
				{
					selectAnnotation(hit);
					return true;
				}
			}
			if (selectedAnnot != null || selectionPage > 0)
			{
				hidePopupBar();
				return true;
			}
			if (getContext() instanceof RenderScreen)
			{
				RenderScreen screen = (RenderScreen) getContext();
				screen.showGalleryViews(!screen.areGalleryViewsVisible());
			}
			return true;
		}
	}
}
