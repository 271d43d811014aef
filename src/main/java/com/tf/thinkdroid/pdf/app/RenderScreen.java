/*
 * Hosts the PDF reading screen and links the render view to the thumbnail galleries, the
 * annotation tools, the menus and the child screens. onCreate requests window features, wires the
 * views and the arrow buttons, and registers three broadcast receivers. It then passes its launch
 * intent to onNewIntent, which closes any open document, maybe later through a Runnable
 * continuation, before onNewIntentContinued resolves the intent to a name and file path and calls
 * renderView.initView. onOptionsItemSelected turns menu resource ids into small integer codes that
 * performMenuAction runs, and child screens report back through onActivityResult using request
 * codes 10000 to 10005. The galleryViewsVisible flag is shared by showGalleryViews and
 * updateConfiguration, which choose the gallery and arrow buttons for the current orientation.
 */
package com.tf.thinkdroid.pdf.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tf.thinkdroid.pdf.render.PageRenderer;
import com.tf.thinkdroid.pdf.render.PageSize;
import com.tf.thinkdroid.pdf.util.MimeUtils;
import com.tf.thinkdroid.pdf.util.ShareTask;
import com.tf.thinkdroid.pdf.util.ShareScanClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class RenderScreen extends Activity {
    /**
     * Static, so every instance shares it. onCreate stores the device language here, and onDestroy
     * compares it with the current language to choose between a full doFinish and
     * doFinishOnRestart.
     */
    public static String launchKey = "";
    
    private RenderView renderView;
    /**
     * One gallery per orientation; updateConfiguration shows at most one of the two and copies the
     * expanded state between them on rotation.
     */
    GalleryView portraitGallery;
    GalleryView landscapeGallery;
    /**
     * The left and right buttons appear only in landscape and the up and down buttons only in
     * portrait; each toggles gallery expansion.
     */
    private ImageButton leftButton;
    private ImageButton rightButton;
    private ImageButton downButton;
    private ImageButton upButton;
    /**
     * All three receivers are registered in onCreate and unregistered in onDestroy, so their
     * lifetime matches the activity's.
     */
    private BroadcastReceiver navigationReceiver;
    private BroadcastReceiver privateModeReceiver;
    private BroadcastReceiver knoxReceiver;
    private AnnotTools annotTools;
    /**
     * Sent to the bookmarks screen and replaced by the value it returns; onNewIntentContinued
     * resets it to null for every new document.
     */
    private String cookie;
    /**
     * Taken from the "search-key" extra in onCreate; hasSearchKey makes startSearchWithSearchKey
     * use it only once.
     */
    private String searchKey;
    private boolean hasSearchKey;
    /**
     * Stays false here, so setTitle always uses the platform title. The value is still passed to
     * initView.
     */
    private boolean customTitleBar = false;
    /**
     * onCreate forces both flags to false before the window features are requested, so neither
     * progress feature is turned on; initView still receives them.
     */
    private boolean indeterminateProgress = true;
    private boolean progressFeature = true;
    /**
     * Set to true in onCreate and then narrowed to the writability of the opened file. It decides
     * whether the Edit and comments menu items appear and is passed to initView.
     */
    private boolean canWrite = false;
    /**
     * Always true in the shown code, so onCreate always looks up and initializes the fast-scroll
     * view.
     */
    private boolean supportsFastScroll = true;
    /**
     * Whether the galleries, action bar and annotation tools are showing. showGalleryViews changes
     * it only when the requested state differs.
     */
    private boolean galleryViewsVisible = false;
    /**
     * Mouse state shared between onKeyDown, which arms it on a mouse back key, and
     * dispatchGenericMotionEvent, which reads and resets it.
     */
    private TouchState touchState;
    /**
     * Set by the desktop-mode receiver. When true, onDestroy uses doFinishOnRestart instead of
     * fully finishing the render view.
     */
    public boolean desktopModeChanged;
    protected PdfScrollView pdfScrollView;
   
    
    /**
     * touchState is created here, before onCreate, so key and motion handlers can use it as soon
     * as events arrive.
     */
    public RenderScreen() {
        touchState = new TouchState(this);
        hasSearchKey = false;
        desktopModeChanged = false;
    }

    /**
     * Runs one action for an internal integer code. The codes come from onOptionsItemSelected, or
     * 8 from showBookmarks. The render state may be null before a document opens, so the cases
     * that need the document check it first.
     */
    private void performMenuAction(int id){
        Intent intent;
        RenderState state = renderView.getRenderState();
        
        switch (id){
        case android.R.id.home:
            // Leaves any drawing mode before closeDocWithSave, which receives no continuation
            // Runnable because nothing follows the close.
            renderView.setDrawMode(0);
            renderView.closeDocWithSave(true, null);
            break;
        case 1:
            renderView.doSave();
            break;
        case 2:
            doSendFileAction();
            break;
        case 3:
            // Read mode hides the annotation tools. When comments are shown it refreshes the
            // galleries without moving their selection, and invalidateOptionsMenu makes
            // onPrepareOptionsMenu swap the page-view and reading-view items.
            renderView.setReadMode(true);
            if (annotTools.isShown()) {
                annotTools.showTools(false);
            }
            if (PdfPrefs.areCommentsShown(this)) {
                renderView.updateSiblingViews(true);
            }
            invalidateOptionsMenu();
            break;
        case 4:
            // Page mode brings the annotation tools back if they are hidden, then refreshes the
            // same views as read mode.
            renderView.setReadMode(false);
            if (!annotTools.toolsShown) {
                annotTools.showTools(true);
            }
            if (PdfPrefs.areCommentsShown(this)) {
                renderView.updateSiblingViews(true);
            }
            invalidateOptionsMenu();
            break;
        case 5:
            renderView.performZoom(0);
            break;
        case 6:
            renderView.performZoom(1);
            break;
        case 7:
            new GoToPageDialog(this, renderView).show();
            break;
        case 8:
            // Bookmarks cannot be opened while the platform's don't-keep-activities option is on;
            // the message is shown and nothing is started.
            if(ViewUtils.isDontKeepActivitiesEnabled(getApplicationContext())){
                ViewUtils.showMessage(
                        this, 
                        ResourceHelper.getResourceId("string", "tfp_err_dont_keep_activities"), 
                        false);
                break;
            }
            if ((null != state) && (state.docOpen)) {
                // The document goes to the bookmarks screen through its static init and not
                // through the intent. The picked bookmark comes back in onActivityResult under
                // request code 10001.
                BookmarksScreen.init(state.document);
                intent = new Intent(this, BookmarksScreen.class);
                intent.setAction(Intent.ACTION_PICK);
                if (null != cookie) {
                    intent.putExtra("cookie", cookie);
                }
                startActivityForResult(intent, 10001);
            } else {
                ViewUtils.showDocNotReady(this);
            }
            break;
        case 9:
            renderView.getFindBar().show(true);
            break;
        case 10:
            // Text selection needs the extracted text. It is allowed when the annotation edit
            // tools are usable, or else when the document permits copying; otherwise a security
            // message is shown.
            if ((null != state) && (state.textReady)) {
                if (renderView.isUsableAnnotEditTools()) {
                    renderView.startSelection(6);
                } else if (state.document.canCopy()) {
                    renderView.startSelection(6);
                } else {
                    ViewUtils.showMessage(this, 
                            ResourceHelper.getResourceId("string", "tfp_security_copy"),
                            false);
                }
            } else {
                ViewUtils.showDocNotReady(this);
            }
            break;
        case 11:
            // Codes 11, 12 and 13 rotate by -90, 90 and 180 degrees respectively.
            renderView.rotate(-90);
            break;
        case 12:
            renderView.rotate(90);
            break;
        case 13:
            renderView.rotate(180);
            break;
        case 14:
            if ((null != state) && (state.docOpen)) {
                ViewUtils.showProperties(this, state);    
            } else {
                ViewUtils.showDocNotReady(this);
            }
            break;
        case 15:
            ViewUtils.showAbout(this);
            break;
        case 16:
            renderView.performZoom(1);
            break;
        case 17:
            // Codes 17 to 27 pass fixed, increasing values to performZoom. For example,
            // tfp_menu_zoom_25 maps to code 17, which calls performZoom(2500).
            renderView.performZoom(2500);
            break;
        case 18:
            renderView.performZoom(5000);
            break;
        case 19:
            renderView.performZoom(6600);
            break;
        case 20:
            renderView.performZoom(7500);
            break;
        case 21:
            renderView.performZoom(9000);
            break;
        case 22:
            renderView.performZoom(10000);
            break;
        case 23:
            renderView.performZoom(12500);
            break;
        case 24:
            renderView.performZoom(15000);
            break;
        case 25:
            renderView.performZoom(20000);
            break;
        case 26:
            renderView.performZoom(30000);
            break;
        case 27:
            renderView.performZoom(40000);
            break;
        case 28:
            if ((null != state) && (state.docOpen)) {
                ViewUtils.showDocumentDialog(this, renderView);
            } else {
                ViewUtils.showDocNotReady(this);
            }
            break;
        case 29:
            // Printing needs a document that allows printing. A null state falls into the same
            // security message as a refused print.
            if (state != null && state.document.canPrint()) {
                // The print intent action is read from a system property, with a built-in default.
                // The URI, current page, page count and password go along as extras.
                String action = System.getProperty("com.lordedor.thirddparty.android.cylevex.pdf.intent.print.action","com.thinkfree.android.intent.action.PRINT");
                intent = new Intent();
                intent.setAction(action);
                intent.setType("application/pdf");
                intent.putExtra(Intent.EXTRA_STREAM, state.uri);
                intent.putExtra("page_num", renderView.getPageNum());
                intent.putExtra("total_pages", renderView.getNumPages());
                intent.putExtra("password", state.password);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // With no activity to take the print action, the exception text itself is
                    // shown to the user.
                    ViewUtils.showMessageText(this, e.toString(), false);
                }
            } else {
                ViewUtils.showMessage(this,
                        ResourceHelper.getResourceId("string", "tfp_security_print"),
                        false);
            }
            break;
        case 30:
            showSaveAs(false, false);
            break;
        case 31:
            triggerTTS();
            break;
        case 32:
            if (ViewUtils.isDontKeepActivitiesEnabled(getApplicationContext())) {
                ViewUtils.showMessage(
                        this, 
                        ResourceHelper.getResourceId("string", "tfp_err_dont_keep_activities"), 
                        false);
                break;
            }
            showComments();
            break;
        case 33:
            renderView.selectAll();
            break;
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
            // With a null state the drawing codes do nothing. Otherwise comment permission is
            // checked first, then reflow mode is refused, and only after that is a draw mode
            // chosen.
            if( null != state ){
                if(!state.document.canComment()){
                    ViewUtils.showMessage(this, 
                            ResourceHelper.getResourceId(
                                    "string", "tfp_security_comments"),
                                    false);                    
                }else {
                    if (state.reflowMode) {
                        ViewUtils.showMessage(this, 
                                ResourceHelper.getResourceId("string", "tfp_err_create_page_comment"),
                                false);
                    } else {
                        // Maps each code to a draw mode: 34→1, 35→3, 36→4, 37→5, 38→6, 39→2, 40→7.
                        if (id == 34) {
                            renderView.setDrawMode(1);
                        } else if (id == 35) {
                            renderView.setDrawMode(3);
                        } else if (id == 36){
                            renderView.setDrawMode(4);
                        }else if( id == 37 ){
                            renderView.setDrawMode(5);
                        }else if( id == 38) {
                            renderView.setDrawMode(6);
                        }else if( id == 39) {
                            renderView.setDrawMode(2);
                        }else if( id == 40){
                            renderView.setDrawMode(7);
                        }
                    }
                }
            }
            break;
        case 41:
            // Nothing to do.
            break;
        case 42:
            // The layout preference is written before updateLayout is called; codes 42, 43 and 46
            // store "horz", "vert" and "cont".
            PdfPrefs.setLayout(this, "horz");
            renderView.updateLayout();
            break;
        case 43:
            PdfPrefs.setLayout(this, "vert");
            renderView.updateLayout();
            break;
        case 44:
            renderView.doSave();
            break;
        case 45:
            showSaveAs(false, false);
            break;
        case 46:
            PdfPrefs.setLayout(this, "cont");
            renderView.updateLayout();
            break;
        case 47:
            // Showing comments redraws the page and refreshes the galleries in place;
            // invalidateOptionsMenu swaps the show and hide items.
            PdfPrefs.setCommentsShown(this, true);
            invalidateOptionsMenu();
            renderView.postInvalidate();
            updateSiblingViews(true);
            break;
        case 48:
            PdfPrefs.setCommentsShown(this, false);
            invalidateOptionsMenu();
            // Hiding comments also clears the annotation selection before the redraw.
            renderView.resetAnnotSelection(true);
            renderView.postInvalidate();
            updateSiblingViews(true);
            break;
        case 49:
            if (ViewUtils.isDontKeepActivitiesEnabled(getApplicationContext())) {
                ViewUtils.showMessage(
                        this, 
                        ResourceHelper.getResourceId("string", "tfp_err_dont_keep_activities"), 
                        false);
                break;
            }
            showFavorites();
            break;
        case 50:
            // The favorites-on item is visible only when the most visible page is already a
            // favorite, so choosing it (code 50) removes that page, and code 51 adds it.
            FavoritesScreen.removeFavorite(renderView.getMostVisiblePage());
            invalidateOptionsMenu();
            break;
        case 51:
            FavoritesScreen.insertFavorite(renderView.getMostVisiblePage());
            invalidateOptionsMenu();
            break;
        default:
            break;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are told apart by request code: 10001 bookmarks, 10002 speech data check, 10003
        // to 10005 Save As.
        if (requestCode == 10000) {
            // We were asked to open a new PDF
            if (resultCode == RESULT_OK) {
                onNewIntent(data);
            }
        } else if (requestCode == 10001) {
            // A bookmark was picked
            if (resultCode == Activity.RESULT_OK) {
                // The returned cookie replaces the one sent, so the next bookmarks visit receives
                // it.
                this.cookie = data.getStringExtra("cookie");
                String link = data.getStringExtra("uri");
                // With no "uri" extra the bookmark is a page location. A page_num of 0 or less,
                // also the default, is ignored; otherwise the view moves there with the returned x
                // and y scroll.
                if (link == null) {
                    int page = data.getIntExtra("page_num", 0);
                    if (page > 0) {
                        int x = data.getIntExtra("x_scroll", 0);
                        int y = data.getIntExtra("y_scroll", 0);
                        renderView.gotoLocation(page, 9, new PageSize(x, y), 0, false);
                    }
                } else {
                    renderView.gotoURI(link);
                }
            }
        } else if (requestCode == 10002) {
            // If the speech data check passes, reading starts; any other result opens the platform
            // installer for speech data.
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                renderView.startTTS();
            } else {
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            }
        } else if (requestCode == 10003 ||
                   requestCode == 10004 ||
                   requestCode == 10005) {
            // On success the current file is copied to the chosen target through doSaveAs, and the
            // target is created first when it is missing. Any exception shows the operation-failed
            // message.
            if(resultCode==Activity.RESULT_OK) {
                try {
                    RenderState renderState = renderView.getRenderState();
                    File srcFile = new File(renderState.path);
                    File targetFile = new File(data.getStringExtra("selected_dir"));
                    if(!targetFile.exists()){
                        targetFile.createNewFile();
                    }
                    renderView.doSaveAs(srcFile, targetFile);
                } catch(Exception e) {
                    ViewUtils.showMessage(this, 
                            ResourceHelper.getResourceId("string", "tfp_err_operation_failed"), 
                            false);                    
                }
            }
            // These close steps sit outside the RESULT_OK check, so 10004 and 10005 close the
            // document even when Save As was cancelled; 10005 passes true to closeDoc.
            if(requestCode==10004) {
                renderView.closeDoc(false);
            } else if (requestCode==10005) {
                renderView.closeDoc(true);
            }
        }
    }

    public void showEndingCover( boolean showEndingCover )
    {
        // The ending cover is optional in the layout; without it this call does nothing.
        View endingView = findViewById( ResourceHelper.getResourceId( "id", "tfp_ending_cover" ) );
        if( endingView == null )
        {
            return;
        }
        endingView.setVisibility( showEndingCover ?  View.VISIBLE : View.GONE );
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Device type 1 selects scale mode 1, and every other type selects 2.
        ViewUtils.scaleMode = SystemUtils.getDeviceType(this) == 1 ? 1 : 2;
        RenderScreen.launchKey = ViewUtils.getDeviceLanguage();        
        // Both are forced false before the checks below, so neither requestWindowFeature call
        // inside the block runs.
        progressFeature = indeterminateProgress = false;
        canWrite = true;
        
        if (!customTitleBar) {
            if (progressFeature)
                requestWindowFeature(Window.FEATURE_PROGRESS);
            if (indeterminateProgress)
                requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        }
        // requestWindowFeature must come before setContentView; the progress features are
        // requested even before super.onCreate.
        super.onCreate(savedInstanceState);

        // Set before the first getResourceId lookup that follows, because resource ids are
        // resolved through this context.
        ResourceHelper.context = this;
    
        // The action-bar overlay is requested after super.onCreate but still before
        // setContentView, as the platform requires.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        
        // The action bar starts hidden, and showGalleryViews shows it again later.
        if(null != getActionBar()){
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().hide();
        }
        
        setContentView(ResourceHelper.getResourceId("layout", "tfp_render"));
        
        renderView = (RenderView) findViewById(ResourceHelper.getResourceId("id", "tfp_render_view"));
        
        // Remove the frame shadow on Samsung devices
        String sLibs[] = this.getPackageManager().getSystemSharedLibraryNames();
        // Looks for one particular system shared library name. On a match, the FrameLayout two
        // levels above the render view loses its foreground drawable; the loop stops at the first
        // match.
        for (int i = 0; i < sLibs.length; i++) {
            if (sLibs[i].equalsIgnoreCase("com.samsung.device")) {
                ViewParent parent = renderView.getParent();
                if (parent != null) {
                    ViewParent grandParent = parent.getParent();
                    if (grandParent != null && grandParent instanceof FrameLayout) {
                        ((FrameLayout)grandParent).setForeground(null);
                    }
                }
                break;
            }
        }
        
        portraitGallery = (GalleryView) findViewById(ResourceHelper.getResourceId("id", "tfp_gallery_port"));
        // The boolean marks the portrait gallery; both galleries take pages from the same render
        // view.
        portraitGallery.init(renderView, true);
        
        landscapeGallery = (GalleryView) findViewById(ResourceHelper.getResourceId("id", "tfp_gallery_land"));
        landscapeGallery.init(renderView, false);
        
        Context context = portraitGallery.getContext();
        
        // Each arrow button's layout params are enlarged in place before the first layout pass.
        // The left and right buttons toggle the landscape gallery and copy its expanded state to
        // the portrait one, so a rotation keeps the same state.
        leftButton = (ImageButton) findViewById(ResourceHelper.getResourceId("id", "tfp_btn_left"));
        if (null != leftButton) {
            leftButton.setScaleType(ImageView.ScaleType.FIT_XY);
            ViewGroup.LayoutParams params = leftButton.getLayoutParams();
            if (null != params) {
                params.height = (int) ViewUtils.enlargeForScale(context, params.height);
                params.width = (int) ViewUtils.enlargeForScale(context, params.width);
            }
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    landscapeGallery.toggleLayout();
                    portraitGallery.setExpanded(landscapeGallery.isExpanded());
                    // Orientation code 0 makes updateConfiguration work out the orientation from
                    // the display metrics.
                    updateConfiguration(0);
                }
            });
        }
        
        rightButton = (ImageButton) findViewById(ResourceHelper.getResourceId("id", "tfp_btn_right"));
        if (null != rightButton) {
            rightButton.setScaleType(ImageView.ScaleType.FIT_XY);
            ViewGroup.LayoutParams params = rightButton.getLayoutParams();
            if (null != params) {
                params.height = (int) ViewUtils.enlargeForScale(context, params.height);
                params.width = (int) ViewUtils.enlargeForScale(context, params.width);
            }
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    landscapeGallery.toggleLayout();
                    portraitGallery.setExpanded(landscapeGallery.isExpanded());
                    updateConfiguration(0);
                }
            });
        }
        
        upButton = (ImageButton) findViewById(ResourceHelper.getResourceId("id", "tfp_btn_up"));
        if (null != upButton) {
            upButton.setScaleType(ImageView.ScaleType.FIT_XY);
            ViewGroup.LayoutParams params = upButton.getLayoutParams();
            if (null != params) {
                params.height = (int) ViewUtils.enlargeForScale(context, params.height);
                params.width = (int) ViewUtils.enlargeForScale(context, params.width);
            }
            upButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    portraitGallery.toggleLayout();
                    landscapeGallery.setExpanded(portraitGallery.isExpanded());
                    updateConfiguration(0);
                }
            });
        }
        
        downButton = (ImageButton) findViewById(ResourceHelper.getResourceId("id", "tfp_btn_down"));
        if (null != downButton) {
            downButton.setScaleType(ImageView.ScaleType.FIT_XY);
            ViewGroup.LayoutParams params = downButton.getLayoutParams();
            if (null != params) {
                params.height = (int) ViewUtils.enlargeForScale(portraitGallery.getContext(), params.height);
                params.width = (int) ViewUtils.enlargeForScale(portraitGallery.getContext(), params.width);
            }
            downButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    portraitGallery.toggleLayout();
                    landscapeGallery.setExpanded(portraitGallery.isExpanded());
                    updateConfiguration(0);
                }
            });
        }

        // First layout pass before any document is open. The render-buffer step in
        // updateConfiguration is skipped because no renderer exists yet.
        updateConfiguration(0);

        if(supportsFastScroll)
        {
            pdfScrollView = (PdfScrollView) findViewById(ResourceHelper.getResourceId("id", "tfp_pdf_scroll_view"));
            pdfScrollView.init(renderView, false);
        }

        int findbarID = ResourceHelper.getResourceId("id", "tfp_findbar");
        // A resource id of 0 is taken to mean the layout has no find bar, and then none is
        // attached; the toolbar below follows the same rule.
        if (0 != findbarID) {
            FindBar findBar = ((FindBar) findViewById(findbarID));
            renderView.setFindBar(findBar);
        }
        
        int toolbarID = ResourceHelper.getResourceId("id", "tfp_toolbar");
        if (0 != toolbarID) {
            ToolBar toolbar = ((ToolBar) findViewById(toolbarID));
            renderView.setToolBar(toolbar);
        }
        
        //Use brightness Manager if needed
        String brightnessPolicy = System.getProperty("com.thinkfree.brightnesspolicy", "disabled");
        if (brightnessPolicy.equalsIgnoreCase("enabled")) {
            if (false == ViewUtils.hasBrightnessOverride(this)) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                float currentBrightness = settings.getFloat("tfp_brightness", -1);
                if (currentBrightness > 0) {
                    ViewUtils.setBrightness(this, currentBrightness);
                }
            }
        }

        annotTools = (AnnotTools) findViewById(ResourceHelper.getResourceId("id", "tfp_annot_tools"));
        // The tools get a direct reference to the render view instead of finding it themselves.
        annotTools.renderView = renderView;
        
        IntentFilter navIntentFilter = new IntentFilter("com.tf.intent.action.ACTION_NAVIGATION_RECEIVED");
        
        navigationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // "direction" takes precedence over "scroll". Page moves stay within 1 and
                // getNumPages, so "prev" on page 1 or "next" on the last page does nothing.
                if (intent.hasExtra("direction")) {
                    String dir = intent.getStringExtra("direction");
                    int pageNum = renderView.getPageNum();
                    if (dir.equalsIgnoreCase("prev")) {
                        if (pageNum > 1) {
                            renderView.gotoPage(pageNum - 1, null, true, true);
                        }
                    }
                    else if (dir.equalsIgnoreCase("next")) {
                        if (pageNum < renderView.getNumPages()) {
                            renderView.gotoPage(pageNum + 1, null, true, true);
                        }
                    }
                } else if (intent.hasExtra("scroll")) {
                    int scroll[] = intent.getIntArrayExtra("scroll");
                    // The scroll array needs at least two entries, used as the x and y deltas;
                    // extra entries are ignored.
                    if (scroll != null && scroll.length >= 2) {
                        renderView.scrollDelta(scroll[0], scroll[1], 5);
                    }
                }
            }
        };
        registerReceiver(navigationReceiver, navIntentFilter);
        
        IntentFilter privateModeIntentFilter = new IntentFilter("com.samsung.android.intent.action.PRIVATE_MODE_OFF");
        
        // When this broadcast arrives and the open file's path starts with the private storage
        // prefix, the activity finishes. With no view, no state or an empty path nothing happens.
        privateModeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (renderView == null) {
                    return;
                }
                
                RenderState state = renderView.getRenderState();
                
                if (state == null) {
                    return;
                }
                
                String path = state.path;
                
                if ((path != null) && (!path.isEmpty())){
                    if (path.startsWith("/storage/Private/")) {
                        Log.d("Hpdf", "action: com.samsung.android.intent.action.PRIVATE_MODE_OFF");
                        finish();
                    }
                }
            }
        };
    
        registerReceiver(privateModeReceiver, privateModeIntentFilter);
        
        // One receiver handles both the enter and exit desktop-mode actions.
        IntentFilter desktopModeFilters = new IntentFilter();
        desktopModeFilters.addAction("android.app.action.ENTER_KNOX_DESKTOP_MODE");
        desktopModeFilters.addAction("android.app.action.EXIT_KNOX_DESKTOP_MODE");
        
        this.desktopModeChanged = false;

        knoxReceiver = new BroadcastReceiver(){
          @Override
          public void onReceive(Context context, Intent intent){
            // The flag is set before saving, so onDestroy will take the restart path even if the
            // save below fails.
            RenderScreen.this.desktopModeChanged = true;
            if ((RenderScreen.this.renderView != null) && RenderScreen.this.renderView.canSave(true)){
              try{
                // Modified annotations are written to the document's own path, but only when
                // canSave(true) allows it; any exception shows the operation-failed message.
                RenderScreen.this.renderView.saveModifiedAnnots(RenderScreen.this.renderView.getRenderState().path, true, true);
              }catch (Exception e){
                ViewUtils.showMessage(RenderScreen.this, ResourceHelper.getResourceId("string", "tfp_err_operation_failed"), false);
              }
            }
          }
        };
        // The receiver is registered with a copy of the filter built above.
        registerReceiver(knoxReceiver, new IntentFilter(desktopModeFilters));

        // The search key is only stored here; startSearchWithSearchKey runs the search later.
        if( intent.hasExtra( "search-key" ) )
        {
            searchKey = intent.getStringExtra( "search-key" );
            hasSearchKey = true;
        }
        
        // The first open uses the same path as later intents; no document is open yet, so
        // onNewIntent continues at once.
        onNewIntent(intent);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only inflates the menu; onPrepareOptionsMenu decides visibility each time the menu is
        // shown.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(ResourceHelper.getResourceId("menu", "tfp_menu"), menu);
        return true;
    }
    
    @Override
    protected void onDestroy() {
        if (renderView != null) {
             // The view is fully finished and dropped only when the language matches the one seen
             // at launch and desktop mode did not change; otherwise doFinishOnRestart is used.
             boolean bKeepLocale = (launchKey.compareTo(ViewUtils.getDeviceLanguage())==0);
             if(bKeepLocale && !this.desktopModeChanged){
               renderView.doFinish(false);
               renderView = null;
             }else{
               renderView.doFinishOnRestart();
             }
        }
        // All three receivers are unregistered whatever branch ran above.
        unregisterReceiver(navigationReceiver);
        unregisterReceiver(privateModeReceiver);
        unregisterReceiver(knoxReceiver);
        super.onDestroy();
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        // Test for a mouse right click.
        touchState.inGenericMotion = true;
        if (touchState.mouseActive) {
            int btnState = ev.getButtonState();
            // Equality with BUTTON_SECONDARY means a secondary press combined with any other
            // button does not count.
            if (btnState == MotionEvent.BUTTON_SECONDARY) {
                touchState.rightClick = true;
                // Takes the pointer index from the action bits: an action whose index field holds
                // 1 yields pointer 1.
                final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final float x = ev.getX(pointerIndex);
                final float y = ev.getY(pointerIndex);
                touchState.setPosition((int) x, (int) y);
                if (renderView != null) {
                    // When touchState confirms the right click, the document is closed without the
                    // save prompt flag.
                    if (touchState.isRightClick()) {    // This is a confirmed right click.
                        // Try to close the document.
                        renderView.doFinish(false);
                    }
                }
            }
        }
        // Reset after every generic motion event, so the mouse state never carries over to the
        // next event.
        touchState.reset();

        return super.dispatchGenericMotionEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A back key from a mouse is consumed here and only arms the touch state; the
            // right-click handling in dispatchGenericMotionEvent acts on it.
            if (isBackKey(keyCode, event)) {    // Back key sent by a mouse.
                touchState.reset();
                touchState.mouseActive = true;
                return true;
            }
            if (renderView != null) {
                // An open popup bar takes the back key first, so the first press only dismisses
                // it.
                if (renderView.checkShowingPopupBar()) {
                    renderView.hidePopupBar();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Cancelled key-ups are consumed without any action.
        if (event.isCanceled()) {
            // Ignore canceled key events
            return true;
        }
        
        // renderView is dereferenced without a check, so this handler relies on it being set.
        RenderState state = renderView.getRenderState();
        
        // Only handle keys once the document has been opened
        if ((state == null) || (!state.docOpen)) {
            return super.onKeyUp(keyCode, event);
        }
        
        // A non-mouse back key closes the document through doFinish and returns its result. This
        // comes before the speech check, so Back still works while reading aloud.
        if (keyCode == KeyEvent.KEYCODE_BACK && !isBackKey(keyCode, event)) {
            return renderView.doFinish(true);
        }

        else if(renderView.isTTSActive(false))
            return true;
        
        else if (renderView.getFindManager().active) {
            return super.onKeyUp(keyCode, event);
        }
        
        // Ctrl+F opens the search
        if (event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_F) {
            showSearch(null);
            return true;
        } 
        
        // Pass the event to the RenderView
        if (renderView.controller.isKeyEnabled()) {
            if (renderView.onKeyUp(keyCode, event)) {
                return true;
            }
        }
        
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        
        // An open document must be closed before another intent is shown; without an open
        // document, docOpen stays false and loading continues at once.
        RenderState renderState = renderView.getRenderState();
        boolean docOpen = false;
        boolean onNewIntentContinued = true;
        
        if(null != renderState){
            docOpen = renderView.getRenderState().docOpen;
            if( docOpen ){
                // Close an open search
                FindBar findBar = renderView.getFindBar(); 
                // A visible find bar is closed and its results reset, so no stale matches stay on
                // the new document.
                if ((null != findBar) && (findBar.getVisibility() == View.VISIBLE)) {
                    findBar.show(false);
                    renderView.getFindManager().reset();
                }
                
                // A false return means the close is deferred, and the Runnable later calls
                // onNewIntentContinued with docOpen true. A true return continues right below.
                onNewIntentContinued = renderView.closeDocWithSave(false,
                    new Runnable() {
                        @Override
                        public void run() {
                            onNewIntentContinued(intent, true);
                        }
                    });
            }
        }
        
        if (onNewIntentContinued) {
            onNewIntentContinued( intent, docOpen );
        }
    }

    protected void onNewIntentContinued(Intent intent, boolean docOpen) {
        // setIntent comes first, so the getIntent call below and later menu checks read this
        // intent's extras.
        setIntent(intent);
        
        cookie = null;
        Uri uri = intent.getData();
        String path = null;
        String name = null;
        String fileSource = getIntent().getStringExtra("local_path_chromebook");
        File tempFile = null;
        
        // When this local-path extra is present, its file replaces the intent data, so getScheme
        // below sees "file". A failed conversion stores null as the data.
        boolean isChromeBook = (fileSource != null);
        
        if (isChromeBook) {
            try {
                uri = Uri.fromFile(new File(fileSource));
            } catch (Exception e) {
                uri = null;
            } finally {
                intent.setData(uri);
            }
        }
        
        if (null != uri) {
            
            String scheme = intent.getScheme();
            // For content URIs the last path segment is tried first, then the provider's path,
            // then a copy of the stream.
            name = uri.getLastPathSegment();
            
            if (scheme != null && scheme.equalsIgnoreCase("content")) {
                if (name != null) {
                    String schemeToCheck = name.toLowerCase(Locale.US);
                    if( schemeToCheck.startsWith( "file://" )) {
                        path = name.substring( 7 );
                        name = path.substring( path.lastIndexOf( '/' ) + 1);
                    } else if ( schemeToCheck.
                            endsWith( ".pdf" ) ) {
                        path = name;
                        File file = new File( path );
                        if ( file.exists() ) {
                            name = path.substring( path.lastIndexOf( '/' ) + 1);
                        } else {
                            name = null;
                            path = null;
                        }
                    } else {
                        name = null;
                        path = null;
                    }
                }
                // The provider's path is used only when it ends in ".pdf", ignoring case;
                // otherwise the copy below is made.
                if (name == null) {
                    path = UriUtils.getPath( this, uri );
                    if (path != null && path.toLowerCase(Locale.US).endsWith( ".pdf" ) ) {
                        name = path.substring( path.lastIndexOf( '/' ) + 1);
                    }
                }
                if (name == null) {
                    // The display name names a file copied from the stream. The copy becomes both
                    // the path and the tempFile given to initView.
                    name = UriUtils.getDisplayName( this, uri );
                    try {
                        tempFile = copyToFile(uri, name, false, false);
                        path = tempFile.getAbsolutePath();
                    } catch (Exception e) {
                        // When the copy fails an error is shown and the method returns, so
                        // initView is never called for this intent.
                        ViewUtils.showMessage(
                            this, 
                            ResourceHelper.getResourceId("string", "tfp_err_open_file"), 
                            true);
                        return;
                    }
                }
            } else if (scheme != null && scheme.equalsIgnoreCase("file")) {
                // File URIs give their path directly; name stays the last path segment from above.
                path = uri.getPath();
            } else {
                name = null;
                path = null;
            }
        }
        
        String appName = getResources().getString( ResourceHelper.getResourceId("string", "tfp_app_name"));
        // The file name becomes the title, falling back to the app name when none was found.
        setTitle((name != null) ? name : appName);
        
        int render_type = renderTypeOf(PdfPrefs.getLayout(this));

        // Writability is checked only while canWrite is still true and a path exists.
        if (this.canWrite && (path != null)) {
            this.canWrite = new File(path).canWrite();
        }
        
        // Allow a password passed with the intent
        String password = intent.getStringExtra("password");
        
        // The resolved URI, name, path, password and any copied file go to the view together with
        // the window-feature and write flags.
        renderView.initView(
                uri, 
                name, 
                path,
                password,
                tempFile, 
                0, 
                render_type,
                customTitleBar,
                indeterminateProgress,
                progressFeature,
                true,
                true,
                canWrite);
        // When a document was replaced, the view is redrawn for the new one.
        if (docOpen) {
            renderView.invalidate();
        }
    }

    /** The render type a layout preference stands for. */
    static int renderTypeOf(String layout) {
        int render_type;
        // Each layout preference maps to a fixed render type, ignoring case: "HORZ" gives 65538,
        // and any value other than "cont" or "horz" gives the same result as "vert".
        if (layout.equalsIgnoreCase("cont")) {
            render_type = 131073;
        } else if (layout.equalsIgnoreCase("horz")) {
            render_type = 65538;
        } else {
            render_type = 131074;
        }
        return render_type;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // If we are in the Find Bar - then hide all of the menu items
        SearchManager.getInstance();
        // Outside a search, every item is made visible first and then narrowed below. During a
        // search the loop at the end hides everything and overrides all of this.
        boolean searching = SearchManager.isSearchActive(this);
        if (!searching) {
            // Start with every item visible
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(true);
            }
        }
        
        // Show the matching favorites item for the most visible page.
        MenuItem favorites_on = menu.findItem(ResourceHelper.getResourceId("id", "tfp_menu_favorites_on"));
        if (null != favorites_on) {
            if( FavoritesScreen.isFavorites( renderView.getMostVisiblePage()) )
                favorites_on.setVisible(true);
            else
                favorites_on.setVisible(false);
        }
        
        MenuItem favorites_off = menu.findItem(ResourceHelper.getResourceId("id", "tfp_menu_favorites_off"));
        if (null != favorites_off) {
            if( FavoritesScreen.isFavorites( renderView.getMostVisiblePage()) )
                favorites_off.setVisible(false);
            else
                favorites_off.setVisible(true);
        }
        
        // Hide the drawing options.
        MenuItem colorPicker = menu.findItem(ResourceHelper.getResourceId("id", "tfp_menu_color"));
        if (null != colorPicker) colorPicker.setVisible(false);
        
        MenuItem thickness = menu.findItem(ResourceHelper.getResourceId("id", "tfp_menu_thickness"));
        if (null != thickness) thickness.setVisible(false);
        
        MenuItem cancel = menu.findItem(ResourceHelper.getResourceId("id", "tfp_menu_cancel"));
        if (null != cancel) cancel.setVisible(false);
        
        // Hide the MenuItem if the User Can't Edit.
        MenuItem edit = menu.findItem(ResourceHelper.getResourceId("id", "tfp_menu_edit"));
        if (null != edit) {
            // With write access, Edit is enabled only when the annotation edit tools are usable.
            // Without it, both Edit and the comments item are hidden.
            if (this.canWrite) {
                edit.setEnabled(renderView.isUsableAnnotEditTools());
            } else {
                edit.setVisible(false);
                // Hide comments
                MenuItem comments = menu.findItem(ResourceHelper.getResourceId("id", "tfp_menu_comments"));
                comments.setVisible(false);
            }
        }
        
        Intent i = getIntent();
        // This extra splits saving in two: local files get Save and Save As, and online files get
        // the online-save and local-folder items.
        boolean isOnlineFile = i.getBooleanExtra( "isOnlineFile", false );
        
        MenuItem save = menu.findItem(ResourceHelper.getResourceId("id", "tfp_menu_save"));
        if (save != null) {
        	String savePolicyEnabled = System.getProperty("com.thinkfree.savepolicy", "enabled");
	        // Save appears only when its policy property is "enabled", ignoring case, and the file
	        // is local; it is enabled only when canSave(true) allows.
	        if (savePolicyEnabled.equalsIgnoreCase("enabled") && ! isOnlineFile) {
	        		save.setVisible(true);        	
	        		save.setEnabled(renderView.canSave(true));
	        } else {
	                save.setVisible(false);
	        }
        }
        
        MenuItem saveAs = menu.findItem(ResourceHelper.getResourceId("id", "tfp_menu_save_as"));
        if (saveAs != null) {
        	String saveAsPolicyEnabled = System.getProperty("com.thinkfree.saveaspolicy", "enabled");
	        if (saveAsPolicyEnabled.equalsIgnoreCase("enabled") && ! isOnlineFile) {
	        	saveAs.setVisible(true);
	        }
	        else
	        {
	        	saveAs.setVisible(false);
	        }
        }
        
        MenuItem saveToThinkfreeOnline = menu.findItem(ResourceHelper.getResourceId("id", "tfp_menu_save_to_thinkfree_online"));
        if (saveToThinkfreeOnline != null) {
            if (isOnlineFile) {
                saveToThinkfreeOnline.setVisible(true);
                saveToThinkfreeOnline.setEnabled(renderView.canSave(true));
            } else {
                saveToThinkfreeOnline.setVisible(false);
            }
        }
        
        MenuItem saveToLocalFolder = menu.findItem(ResourceHelper.getResourceId("id", "tfp_menu_save_to_local_folder"));
        if (saveToLocalFolder != null) {
            if (isOnlineFile) {
                saveToLocalFolder.setVisible(true);
            } else {
                saveToLocalFolder.setVisible(false);
            }
        }

        MenuItem send = menu.findItem(ResourceHelper.getResourceId("id", "tfp_menu_send"));
        if (send != null) {
        	String sendPolicyEnabled = System.getProperty("com.thinkfree.sendpolicy", "enabled");
	        if (sendPolicyEnabled.equalsIgnoreCase("enabled")) {
	                send.setVisible(true);
	        } else {
	                send.setVisible(false);
	        }
        }
        
        // Disable zooming in reading mode when the page has no text.
        MenuItem zoom = menu.findItem(ResourceHelper.getResourceId("id", "tfp_menu_zoom"));
        if ((zoom != null) && (renderView != null)) {
            RenderState state = renderView.getRenderState();
            // In reflow mode, zoom is disabled when the current page has no text.
            if ((state != null) && (state.reflowMode) && (renderView.checkHasText(state.currentPage) == false)) {
                zoom.setEnabled(false);
            }
        }
    
        // Disable fit zoom in reading mode.
        zoom = menu.findItem(ResourceHelper.getResourceId("id", "tfp_menu_zoom_fit"));
        if ((zoom != null) && (renderView != null)) {
            RenderState state = renderView.getRenderState();
            if ((state != null) && (state.reflowMode)) {
                zoom.setEnabled(false);
            }
        }
        
        MenuItem showComments = menu.findItem(ResourceHelper.getResourceId("id", "tfp_menu_show_comments"));
        if (showComments != null) {
            // Show and hide comments are opposite in visibility, and both are disabled in read
            // mode.
            showComments.setVisible(!PdfPrefs.areCommentsShown(this));
            if ((renderView != null) && (renderView.getReadMode())) {
                showComments.setEnabled(false);
            }
        }
        
        MenuItem hideComments = menu.findItem(ResourceHelper.getResourceId("id", "tfp_menu_hide_comments"));
        if (hideComments != null) {
            hideComments.setVisible(PdfPrefs.areCommentsShown(this));
            if ((renderView != null) && (renderView.getReadMode())) {
                hideComments.setEnabled(false);
            }
        }
        
        MenuItem view = menu.findItem(ResourceHelper.getResourceId("id", "tfp_menu_layout"));
        if (view != null) {
            // The layout item's title names the current layout, and a policy property decides
            // whether it appears.
            if (PdfPrefs.getLayout(this).equalsIgnoreCase("cont")) {
                view.setTitle(ResourceHelper.getResourceId("string", "tfp_menu_continuous_view"));
            } else if (PdfPrefs.getLayout(this).equalsIgnoreCase("horz")) {
                view.setTitle(ResourceHelper.getResourceId("string", "tfp_menu_horz_page_scrolling"));
            } else {
                view.setTitle(ResourceHelper.getResourceId("string", "tfp_menu_vert_page_scrolling"));            
            }
            
            String layoutPolicyEnabled = System.getProperty("com.thinkfree.layoutpolicy", "enabled");
            if (layoutPolicyEnabled.equalsIgnoreCase("enabled")) {
                view.setVisible(true);
            } else {
                view.setVisible(false);
            }
        }
        
        MenuItem pageReading = menu.findItem(ResourceHelper.getResourceId("id", "tfp_menu_page_view"));
        if ((pageReading != null) && (renderView != null)) {
            RenderState state = renderView.getRenderState(); 
            if (state != null) {
                // Page view is offered only in reflow mode and reading view only outside it, so
                // exactly one appears once a state exists.
                pageReading.setVisible(state.reflowMode);
            }
        }
        
        MenuItem readingPage = menu.findItem(ResourceHelper.getResourceId("id", "tfp_menu_reading_view"));
        if ((readingPage != null) && (renderView != null)) {
            RenderState state = renderView.getRenderState();
            if (state != null) {
                readingPage.setVisible(!state.reflowMode);
            }
        }
        
        MenuItem bookmarks = menu.findItem(ResourceHelper.getResourceId("id", "tfp_menu_bookmarks"));
        if (bookmarks != null) {
            // Bookmarks is enabled only when the document has an outline; any missing link in the
            // chain disables it.
            boolean exists = ((renderView != null) && (renderView.getRenderState() != null) 
                    && (renderView.getRenderState().document != null)
                    && (renderView.getRenderState().document.getOutline() != null));
            if (exists) {
                bookmarks.setEnabled(true);
            } else {
                bookmarks.setEnabled(false);
            }
        }
        
        MenuItem favoritesList = menu.findItem(ResourceHelper.getResourceId("id", "tfp_menu_favoritesList"));
        if( null != favoritesList ) {
            if ( System.getProperty("com.thinkfree.favorites", "enabled").equalsIgnoreCase("enabled") )
                favoritesList.setVisible( true );
            else
                favoritesList.setVisible( false );
        }
        
        MenuItem print = menu.findItem(ResourceHelper.getResourceId("id", "tfp_menu_print"));
        if (print != null) {
        	// Print appears when PrintGate reports it available or the print policy property is
        	// "2"; ViewUtils.isPrintDisabled decides only whether it is enabled.
        	boolean isPrintEnabled = PrintGate.isPrintAvailable(this) || (System.getProperty("com.thinkfree.printpolicy", "0").equalsIgnoreCase("2")); 
        	print.setVisible(isPrintEnabled);
        	
            if (ViewUtils.isPrintDisabled(this)) {
                print.setEnabled(false);
            } else {
                print.setEnabled(true);
            }        	
        }
        
        MenuItem about = menu.findItem(ResourceHelper.getResourceId("id", "tfp_menu_about"));
        if( null != about )
        {
        	// Unlike the other policies, About is hidden only when its property is "disabled", and
        	// any other value shows it.
        	about.setVisible( !System.getProperty("com.thinkfree.aboutpolicy", "enabled").equalsIgnoreCase("disabled"));
        }

        if( searching )
        {
        	for( int iter=0; iter < menu.size(); iter++ )
        	{
        		menu.getItem( iter ).setVisible( false );
        	}
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {    
        // Menu ids are resolved at runtime through getResourceId, so an if-else chain maps them to
        // the codes performMenuAction understands.
        int id = item.getItemId();
        // The platform home id needs no mapping because performMenuAction handles
        // android.R.id.home directly.
        if(id==android.R.id.home){
        }
        else if (id==ResourceHelper.getResourceId("id", "tfp_menu_draw_rectangle")) {
            id=35;
        } else if(id==ResourceHelper.getResourceId("id", "tfp_menu_draw_oval")) {
            id=36;
        } else if(id==ResourceHelper.getResourceId("id", "tfp_menu_draw_line")) {
            id=37;
        } else if( id == ResourceHelper.getResourceId("id", "tfp_menu_draw_arrow")) {
            id=38;
        } else if( id == ResourceHelper.getResourceId("id", "tfp_menu_draw_freehand")) {
            id=39;
        }else if( id == ResourceHelper.getResourceId("id", "tfp_menu_draw_textbox")) {
            id=40;
        } 
        
        else if (id==ResourceHelper.getResourceId("id", "tfp_menu_color")) {
            // Color, thickness, cancel and search act at once and return, without going through
            // performMenuAction.
            renderView.showColorPicker(0);
            return true;
        } else if( id == ResourceHelper.getResourceId("id", "tfp_menu_thickness")) {
            renderView.showThicknessPicker();
            return true;
        } else if( id == ResourceHelper.getResourceId("id", "tfp_menu_cancel")) {
            renderView.setDrawMode(0);
            return true;
        }

        else if(id==ResourceHelper.getResourceId("id", "tfp_menu_comments")){
            id=32;
        } else if(id==ResourceHelper.getResourceId("id", "tfp_menu_search")){
            showSearch(null);
            return true;
        } else if(id==ResourceHelper.getResourceId("id", "tfp_menu_select_text")){
            id = 10;
        } else if(id==ResourceHelper.getResourceId("id", "tfp_menu_select_all")){
            id = 33;
        } else if(id==ResourceHelper.getResourceId("id", "tfp_menu_rotate_left")){
            id = 11;
        } else if(id==ResourceHelper.getResourceId("id", "tfp_menu_rotate_right")){
            id = 12;
        } else if(id==ResourceHelper.getResourceId("id", "tfp_menu_rotate_180")){
            id = 13;
        } else if(id==ResourceHelper.getResourceId("id", "tfp_menu_read_aloud")){
            id = 31;
        }
        
        else if(id==ResourceHelper.getResourceId("id", "tfp_menu_save")){
            id=1;
        }  else if(id==ResourceHelper.getResourceId("id", "tfp_menu_save_as")){
            id=30;
        
        } else if(id==ResourceHelper.getResourceId("id", "tfp_menu_save_to_thinkfree_online")){
	          id=44;
	        
	        } else if(id==ResourceHelper.getResourceId("id", "tfp_menu_save_to_local_folder")){
	          id=45;
	        
	        
        }  else if(id==ResourceHelper.getResourceId("id", "tfp_menu_send")){
            id=2;
        }  else if(id==ResourceHelper.getResourceId("id", "tfp_menu_properties")){
            id=14;
        }
        
        
        else if(id==ResourceHelper.getResourceId("id", "tfp_menu_zoom_fit")){
            id = 16;
        } else if( id == ResourceHelper.getResourceId( "id", "tfp_menu_zoom_25")) {
            id = 17;
        } else if(id==ResourceHelper.getResourceId("id", "tfp_menu_zoom_50")){
            id = 18;
        }  else if(id==ResourceHelper.getResourceId("id", "tfp_menu_zoom_75")){
            // tfp_menu_zoom_75 maps to code 20 and tfp_menu_zoom_100 to code 22, which give
            // performZoom 7500 and 10000.
            id = 20;
        }  else if(id==ResourceHelper.getResourceId("id", "tfp_menu_zoom_100")){
            id = 22;
        }  else if(id==ResourceHelper.getResourceId("id", "tfp_menu_zoom_200")){
            id = 25;
        } else if( id == ResourceHelper.getResourceId( "id", "tfp_menu_zoom_400" ) ) {
        	id = 27;
        	
        }  else if(id==ResourceHelper.getResourceId("id", "tfp_menu_show_comments")){
            id = 47;
        }  else if(id==ResourceHelper.getResourceId("id", "tfp_menu_hide_comments")){
            id = 48;
        } 
        
        else if( id == ResourceHelper.getResourceId( "id", "tfp_menu_continuous_view" )){
        	id = 46;
        } else if( id == ResourceHelper.getResourceId( "id", "tfp_menu_horz_page_scrolling")) {
        	id = 42;
        } else if( id == ResourceHelper.getResourceId( "id", "tfp_menu_vert_page_scrolling")) {
        	id = 43;
        }
            
        else if(id==ResourceHelper.getResourceId("id", "tfp_menu_page_view")){
            id = 4;
        }  else if(id==ResourceHelper.getResourceId("id", "tfp_menu_reading_view")){
            id = 3;
        }
        
        else if(id==ResourceHelper.getResourceId("id", "tfp_menu_go_to_page")){
            id = 7;
        }  else if( id == ResourceHelper.getResourceId( "id", "tfp_menu_bookmarks")){
            id = 8;
        }  else if( id == ResourceHelper.getResourceId( "id", "tfp_menu_favoritesList")){
            id = 49;
        }
        
        else if( id == ResourceHelper.getResourceId( "id", "tfp_menu_favorites_on")) {
            id = 50;
        }  else if( id == ResourceHelper.getResourceId( "id", "tfp_menu_favorites_off")){
            id = 51;
        }
        
        else if(id==ResourceHelper.getResourceId("id", "tfp_menu_print")){
            id=29;
        }  else if(id==ResourceHelper.getResourceId("id", "tfp_menu_about")){
            id = 15;
        } else {
            // Unrecognized items are still reported as handled, so they reach neither the
            // superclass nor performMenuAction.
            return true;
        }
        
        performMenuAction(id);
        return true;
    }

    @Override
    public void setTitle(CharSequence title) {
        // customTitleBar is false here, so the platform title is always used.
        if (customTitleBar) {
            ((TextView) findViewById(ResourceHelper.getResourceId("id", "tfp_title"))).setText(title);
        } else {
            super.setTitle(title);
        }
    }
    
    public void showGalleryViews(boolean show) {
        
        // Showing needs a render view whose context exists, and either no active search or a
        // search panel that is not docked; otherwise the call returns without change.
        if (show && (!galleryViewsVisible) ) {
            boolean found = false;
            
            if (renderView != null) {
                Context context = renderView.getContext();
                if( context != null ) {
                    SearchManager.getInstance();
                    Activity activity = (Activity) context;
                    if( !SearchManager.isSearchActive(activity) || !ViewUtils.isSearchPanelDocked(activity) ) {
                        found = true;
                    }
                }
            }
            
            if( found == false ) {
                return;
            }
            
            // Showing brings back the action bar and annotation tools and expands both galleries;
            // updateConfiguration then picks the one for the current orientation.
            if (null != getActionBar()) {
                getActionBar().show();
            }
            if (!annotTools.toolsShown) {
                annotTools.showTools(true);
            }
            
            galleryViewsVisible = true;
            portraitGallery.setExpanded(true);
            landscapeGallery.setExpanded(true);
            updateConfiguration(0);
            return;
        }
        else if(!show && galleryViewsVisible){
            if (null != getActionBar()) {
                getActionBar().hide();
            }
            
            annotTools.showTools(false);
            galleryViewsVisible = false;
            updateConfiguration(0);
        }
    }
    
    public void showSaveAs(boolean isCloseReq, boolean isSaveReq) {
        Intent intent = new Intent(this,SaveAs.class);
        RenderState rendererState = renderView.getRenderState();
        String path = rendererState.path;
        
        if( path != null && path.length() > 0 ) {
            // Splits the path at the last separator: "/sdcard/docs/a.pdf" gives init_dir
            // "/sdcard/docs" and init_name "a.pdf". A separator at index 0 sends the whole path as
            // the name.
            int index = path.lastIndexOf( File.separatorChar );
            if( index > 0 ) {
                intent.putExtra("init_dir",path.substring(0,index));
                intent.putExtra("init_name",path.substring(index+1));
            } else {
                intent.putExtra("init_name",path);
            }
        }
        String title = getResources().getString( ResourceHelper.getResourceId("string", "tfp_menu_save_as"));
        intent.putExtra("title",title);
        intent.putExtra("is_select_format",false);
        intent.putExtra("extension","pdf");
        intent.putExtra("dir_tag","local");
        intent.putExtra("office_type",6);

        // Request code 10003 is a plain Save As, 10004 closes afterward, and 10005 closes with
        // saving. isSaveReq only counts together with isCloseReq.
        int RESULT_CODE = 10003;
        if(isCloseReq) {
            RESULT_CODE=10004;
            if(isSaveReq) {
                RESULT_CODE=10005;
            }
        }

        try {
            File f = new File(path);
            // Save As starts only when the source file exists; otherwise the file-not-exist
            // message is shown.
            if (!f.exists()) {
                throw new FileNotFoundException();
            }

            startActivityForResult(intent, RESULT_CODE);
        } catch (android.content.ActivityNotFoundException e) {
            ViewUtils.showMessageText(
                    this, 
                    e.toString(), 
                    false);
        }
        catch (FileNotFoundException e) {
            ViewUtils.showMessage(
                    this, 
                    ResourceHelper.getResourceId("string", "tfp_err_file_not_exist"), 
                    false);
        }
    }
    
    public void doSendFileAction() {
        RenderState rendererState = renderView.getRenderState();
        
        if (rendererState != null) {
            String path = rendererState.path;
            Uri uri = Uri.fromFile(new File(path));
            // A non-null workFile means edits are held apart from the original. The original is
            // then copied to a temp file with the annotations written into it, and the copy is
            // shared.
            boolean isDirty = rendererState.workFile!=null;
            if (isDirty) {
                // The temp copy needs mounted external storage; otherwise a storage message is
                // shown and nothing is shared.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    try {
                        File temp = copyToTempFile(uri, rendererState.fileName);
                        renderView.saveModifiedAnnots(temp.getPath(), true, false);
                        uri = Uri.fromFile(temp);
                    } catch (Exception e) {
                        ViewUtils.showMessage(
                                this, 
                                ResourceHelper.getResourceId("string", "tfp_err_operation_failed"), 
                                false);                    
                        uri = null;
                    }
                } else {
                    ViewUtils.showMessage(
                            this, 
                            ResourceHelper.getResourceId("string", "tfp_err_send_storage"), 
                            false);
                    uri = null;
                }
            } else {
                // With no workFile but modified annotations, the user is asked to save first and
                // nothing is shared.
                if (rendererState.document.annots.isModified()) { 
                    ViewUtils.showMessage( 
                            this, 
                            ResourceHelper.getResourceId("string", "tfp_save_to_continue"), false );
                    uri = null;
                }
            }
            
            if (uri != null) {
                ShareTask shareTask = new ShareTask( this );
                String sharePath = uri.getPath();
                // A non-cancellable progress dialog is shown before the media scan starts.
                shareTask.progressDialog = new ProgressDialog(shareTask.context);
                String message = shareTask.context.getResources().getString(ResourceHelper.getResourceId("string", "tfp_msg_in_progress"));
                shareTask.progressDialog.setMessage(message);
                shareTask.progressDialog.setCancelable(false);
                shareTask.progressDialog.setCanceledOnTouchOutside(false);
                shareTask.progressDialog.show();
                if (shareTask.scannerConnection == null) {
                    shareTask.scannerClient = new ShareScanClient(shareTask);
                    shareTask.scannerConnection = new MediaScannerConnection(shareTask.context, shareTask.scannerClient);
                }
                shareTask.path = sharePath;
                shareTask.fileName = new File(sharePath).getName();
                String extension = null;
                if (sharePath != null) {
                    String lastSegment = sharePath.substring(sharePath.lastIndexOf('/') + 1);
                    if (lastSegment != null) {
                        int dotIndex = lastSegment.lastIndexOf('.');
                        // Extension is the text after the last dot of the file name: "a.pdf" gives
                        // "pdf", while ".hidden" (dot at index 0) or "a" gives "".
                        extension = dotIndex > 0 ? lastSegment.substring(dotIndex + 1) : "";
                    }
                }
                shareTask.extension = extension;
                shareTask.mimeType = MimeUtils.getMimeType(shareTask.extension);
                Context shareContext = shareTask.context;
                String scanPath = shareTask.path;
                // The file is added to the external MediaStore before connect() starts the
                // scanner, with scannerClient as the connection's callback.
                ShareTask.updateMediaStore(shareContext, MediaStore.Files.getContentUri("external"), scanPath);
                shareTask.scannerConnection.connect();
            }
         }
     }
    
    public void updateConfiguration(final int orientation) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        int newOrientation = orientation;
        // Orientation 0 means work it out from the display: wider than tall is landscape, and a
        // square or taller display is portrait.
        if (orientation == 0) {
            if (dm.widthPixels > dm.heightPixels) {
                newOrientation = Configuration.ORIENTATION_LANDSCAPE;
            } else {
                newOrientation = Configuration.ORIENTATION_PORTRAIT;
            }
        }

        if (renderView != null) {
            RenderState state = renderView.getRenderState();
            if ((state != null) && (state.renderer != null)) {
                PageRenderer pageRenderer = state.renderer;
                // The render buffer is kept square at the larger display side, so one bitmap
                // covers either orientation. For example, 1080×1920 gives a 1920×1920 RGB_565
                // bitmap.
                int size = Math.max(dm.widthPixels, dm.heightPixels);
                // Grow the render buffer so that it covers the display in any orientation
                if (pageRenderer.buffer != null
                        && (pageRenderer.buffer.getWidth() < size || pageRenderer.buffer.getHeight() < size)) {
                    // Rendering stops before the old bitmap is recycled, so the renderer does not
                    // draw into a recycled bitmap; the canvas is then pointed at the new one.
                    pageRenderer.stopRendering(true);
                    pageRenderer.buffer.recycle();
                    pageRenderer.buffer = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
                    pageRenderer.canvas.setBitmap(pageRenderer.buffer);
                }
            }
        }
        
        if ((null != portraitGallery) && (null != landscapeGallery)) {
            
            if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                portraitGallery.setVisibility(View.GONE);
                // The expanded state is copied from the gallery being hidden, so a rotation keeps
                // it. The left button shows when expanded and the right when collapsed; in
                // portrait the down and up buttons work the same way.
                landscapeGallery.setVisibility(galleryViewsVisible ? View.VISIBLE : View.GONE);
                landscapeGallery.setExpanded(portraitGallery.isExpanded());
                leftButton.setVisibility((galleryViewsVisible && landscapeGallery.isExpanded()) ? View.VISIBLE : View.GONE);
                rightButton.setVisibility((galleryViewsVisible && !landscapeGallery.isExpanded()) ? View.VISIBLE : View.GONE);
                downButton.setVisibility(View.GONE);
                upButton.setVisibility(View.GONE);
            }
            else if (newOrientation == Configuration.ORIENTATION_PORTRAIT){
                landscapeGallery.setVisibility(View.GONE);
                portraitGallery.setVisibility(galleryViewsVisible ? View.VISIBLE : View.GONE);
                portraitGallery.setExpanded(landscapeGallery.isExpanded());
                leftButton.setVisibility(View.GONE);
                rightButton.setVisibility(View.GONE);
                downButton.setVisibility((galleryViewsVisible && portraitGallery.isExpanded()) ? View.VISIBLE : View.GONE);
                upButton.setVisibility((galleryViewsVisible && !portraitGallery.isExpanded()) ? View.VISIBLE : View.GONE);
            }
            
            // false lets the galleries move their selection to the current page.
            updateSiblingViews(false);
        }
        
        ViewUtils.refreshSearchLayout();
        
        SearchManager searchManager = SearchManager.getInstance();
        if (SearchManager.isSearchActive(this)) {
            Activity activity = this;
            String searchText = null;
            boolean caseSensitive = searchManager.isCaseSensitive();
            boolean hasOrientationChanged = true;
            
            // An active search is refreshed and restarted with null text and the
            // orientation-changed flag, then its toolbar is laid out again using the action bar
            // height.
            searchManager.refresh(activity, hasOrientationChanged);
            searchManager.startSearch(activity, searchText, caseSensitive, hasOrientationChanged);
            searchManager.updateToolbar(activity, galleryViewsVisible, newOrientation, getActionBarHeight());
        }
    }
    
    private File copyToTempFile(Uri src, String name) throws IOException {
        // Only the last path segment is kept, so a name containing directories cannot place the
        // copy elsewhere.
        name = fileNameOnly(name);
        InputStream fis = this.getContentResolver().openInputStream(src);
        File newFile = TempFileUtils.createTempFile(this, name);
        FileOutputStream fos = new FileOutputStream(newFile);
        
        // Copies in 16 KB chunks until read returns -1. The output is closed before the input in
        // the finally block, on success or failure.
        byte[] buffer = new byte[16 * 1024];
        int count = 0;
        
        try {
            while ((count = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, count);
            }
        } finally {
            fos.close();
            fis.close();
        }

        return newFile;
    }
    
    private File copyToFile(Uri src, String name, boolean inTempDir, boolean makeUnique) throws IOException {
        name = fileNameOnly(name);
        InputStream fis = this.getContentResolver().openInputStream(src);

        // Creates the target through TempFileUtils.createFile and copies the stream the same way
        // copyToTempFile does.
        File newFile = TempFileUtils.createFile( this, name, false, false);
        FileOutputStream fos = new FileOutputStream(newFile);
        
        byte[] buffer = new byte[16 * 1024];
        int count = 0;
        
        try {
            while ((count = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, count);
            }
        } finally {
            fos.close();
            fis.close();
        }

        return newFile;
    }
    
    // Keeps only the last path segment of a file name
    private static String fileNameOnly(String name) throws IOException {
        // null passes through. "../x/a.pdf" gives "a.pdf", and a bare "." or ".." throws, which
        // onNewIntentContinued reports as an open error.
        if (name == null) {
            return null;
        }
        String base = new File(name).getName();
        if (base.equals(".") || base.equals("..")) {
            throw new IOException("Invalid file name");
        }
        return base;
    }
    
    // True for a back key that was sent by a mouse
    private static boolean isBackKey(int keyCode, KeyEvent event) {
        // True only when the key is Back and the event source equals SOURCE_MOUSE exactly; a Back
        // from a keyboard or touch source gives false.
        if (keyCode != KeyEvent.KEYCODE_BACK) return false;
        return event.getSource() == InputDevice.SOURCE_MOUSE;
    }
    
    public boolean areGalleryViewsVisible() {
        return galleryViewsVisible;
    }

    public boolean areSupportsFastScroll()
    {
        return supportsFastScroll;
    }
    
    public int getActionBarHeight() {

        // Uses the action bar's measured height when it is showing. Otherwise the theme's
        // actionBarSize is converted to pixels, and 0 is returned when neither is available.
        int abHeight = 0;
        ActionBar actionBar = getActionBar();
        if ((actionBar != null) && (actionBar.isShowing())) {
            abHeight = actionBar.getHeight();
        }
        
        if (abHeight == 0) {
            TypedValue tv = new TypedValue();
            if( getTheme() != null ) {
                if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                        abHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                }
            }
        }
        return abHeight;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new orientation is passed on, so updateConfiguration does not measure the display
        // again.
        updateConfiguration(newConfig.orientation);
        
        renderView.controller.onConfigurationChanged(newConfig);
        
        // Force a redraw
        annotTools.postDelayed(new Runnable() {
            @Override
            public void run() {
                annotTools.refreshLayout();
            }
        }, 100);
        renderView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (renderView == null) {
                    return;
                }
                renderView.refreshView();
            }
        }, 500);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Opening the menu shows the galleries, action bar and tools if they are hidden.
        if ((menu != null) && (!areGalleryViewsVisible())) {
            showGalleryViews(!areGalleryViewsVisible());
        }
        
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    protected void onPause() {
        // Shutdown text-to-speech if active
        if(renderView != null) {
            // Speech is cancelled whenever the activity pauses, so reading aloud does not continue
            // behind another screen.
            renderView.cancelTTS();
        }
        
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Losing window focus dismisses the popup bar; gaining focus changes nothing.
        if (!hasFocus) {
            if( renderView != null ) {
                renderView.hidePopupBar();
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }

    public void showBookmarks()
    {
        // Goes through code 8, so the don't-keep-activities and open-document checks apply.
        performMenuAction( 8 );
    }
    
    public void showComments()
    {
        // As with bookmarks, the document and view are given to the comments screen through its
        // static init before it starts.
        CommentsScreen.init( renderView.getRenderState().document, renderView );
        Intent intent = new Intent( this, CommentsScreen.class );
        startActivity( intent );
    }
    
    public void showFavorites()
    {
        // Same static handoff as comments, but for the favorites screen.
        FavoritesScreen.init( renderView.getRenderState().document, renderView );
        Intent intent = new Intent( this, FavoritesScreen.class );
        startActivity( intent );
    }
    
    public void showSearch(String text) {
        // Galleries are hidden first, which also hides the action bar and tools. The search then
        // starts with the given text, null for none, and without case sensitivity.
        showGalleryViews(false);
        SearchManager.getInstance().startSearch(this, text, false, false);
        
        if (annotTools.isShown()) {
            annotTools.showTools(false);
        }
    }
    
    public void startSearchWithSearchKey() {
        // Runs at most once per stored key because hasSearchKey is cleared first; the
        // pending-search flag is then cleared.
        if( hasSearchKey ) 
        {    
            hasSearchKey = false;
            showSearch(this.searchKey);
            SearchManager.getInstance().setPendingSearch(false);
        }
    }
    
    public void triggerTTS() {
        // Check if the TTS data is installed.
        Intent checkIntent = new Intent();
        // The platform's speech data check reports back in onActivityResult under request code
        // 10002.
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        startActivityForResult(checkIntent, 10002);            
    }

    public void updateSiblingViews( boolean supressPositionChange )
    {
        // Does nothing until a document is open.
        if( renderView != null &&
            renderView.getRenderState() != null && 
            renderView.getRenderState().docOpen  )
        {
            if (portraitGallery != null) {
                if( supressPositionChange == false )
                {
                    // Pages are 1-based and gallery positions 0-based, so page 5 selects position
                    // 4. Passing true only redraws the galleries.
                    portraitGallery.setSelection(renderView.getPageNum() - 1);
                }
                portraitGallery.postInvalidate();
            }
            
            if (landscapeGallery != null) {
                if( supressPositionChange == false )
                {
                    landscapeGallery.setSelection(renderView.getPageNum() - 1);
                }
                landscapeGallery.postInvalidate();
            }
        }
    }

}
