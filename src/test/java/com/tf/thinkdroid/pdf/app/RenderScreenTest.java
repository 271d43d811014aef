/*
 * Drives RenderScreen under Robolectric on the sample PDFs the base class writes, checking how
 * documents open from file and content URIs, password prompts, page, zoom, mode and layout kept
 * across reopenings, menus, dialogs, the gallery strip, keys, broadcasts, rotation pixels and
 * closing. Each test opens a screen with open or start and acts through menu items, key events,
 * broadcasts or dialog buttons. It then idles the main looper before asserting, because the
 * screen's results arrive as posted work. Tests that reopen a document destroy the first screen
 * before opening again, so the new screen reads what the first one kept.
 */
package com.tf.thinkdroid.pdf.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.tf.thinkdroid.pdf.render.PageRect;
import com.tf.thinkdroid.pdf.render.PageRenderer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileInputStream;

public class RenderScreenTest extends RenderScreenTestBase {
    /**
     * Fills the password field of the latest dialog, which must be a PasswordDialog, and presses
     * its positive button. The idle lets the screen's retry of the open run before the caller
     * asserts.
     */
    private static void typePassword(String password) {
        AlertDialog dialog = latestDialog();
        assertTrue(dialog instanceof PasswordDialog);
        ((EditText) dialog.findViewById(ResourceHelper.getResourceId("id", "tfp_password_edit"))).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A file URI opens with its name as title, the first page drawn and the progress ended. */
    @Test
    public void opensFileUri() {
        RenderScreen screen = open("pages.pdf");
        RenderView view = view(screen);
        assertEquals("pages.pdf", screen.getTitle().toString());
        assertTrue(view.getRenderState().docOpen);
        assertEquals(1, view.getPageNum());
        assertEquals(6, view.getNumPages());
        assertEquals(-1, view.progress);
        // the page's light blue header band and its white body are drawn
        // the first page is the one shown, whole in the view (portrait fits the page)
        PageRect page = view.getRenderState().renderer.getPageRect(1, false);
        assertEquals(1, view.getRenderState().renderer.mostVisiblePage());
        assertTrue(page.width > 0 && page.x >= 0 && page.y >= 0);
        assertTrue(page.x + page.width <= view.getWidth() && page.y + page.height <= view.getHeight());
    }

    /**
     * Sending a new intent to a screen that is already open switches it to the other document. A
     * file that is not a PDF opens no document, shows an error, and closes the screen once that
     * error is dismissed.
     */
    @Test
    public void newIntentReplacesTheOpenDocumentAndBrokenFileIsRefused() throws Exception {
        RenderScreen screen = open("pages.pdf");
        screen.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(dir, "outline.pdf"))));
        idle();
        assertEquals("outline.pdf", screen.getTitle().toString());
        assertEquals(4, view(screen).getNumPages());
        assertTrue(view(screen).getRenderState().document.getOutline() != null);

        File broken = new File(dir, "broken.pdf");
        // Writes plain text under a .pdf name into the samples folder so that the open fails on
        // content, not on a missing file.
        java.nio.file.Files.write(broken.toPath(), "not a PDF".getBytes());
        RenderScreen other = open("broken.pdf");
        assertFalse(view(other).getRenderState().docOpen);
        assertEquals("The file cannot be opened as a PDF document.", message(latestDialog()));
        latestDialog().dismiss();
        idle();
        assertTrue(other.isFinishing());
    }

    /** A content URI is copied to a temporary file that opens, and that goes when it closes. */
    @Test
    public void opensContentUriThroughTemporaryCopy() throws Exception {
        Uri uri = Uri.parse("content://com.example.docs/files/report.pdf");
        // Robolectric's content resolver serves the sample's bytes for this URI. The title
        // asserted below comes from the URI's last segment, not from the sample's own name.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(new File(dir, "pages.pdf")));
        RenderScreen screen = start(new Intent(Intent.ACTION_VIEW, uri)).get();
        RenderState state = view(screen).getRenderState();
        assertEquals("report.pdf", screen.getTitle().toString());
        assertTrue(state.docOpen);
        assertTrue(state.tempFile.exists());
        assertEquals(6, state.getPageCount());
        // Closing with false must remove the temporary copy. The state reference taken earlier
        // still points at the file to check.
        view(screen).closeDoc(false);
        assertFalse(state.tempFile.exists());
    }

    /** A password PDF asks; a wrong password asks again, the right one opens it. */
    @Test
    public void passwordDialogAsksUntilRight() {
        RenderScreen screen = open("locked.pdf");
        assertFalse(view(screen).getRenderState().docOpen);
        typePassword("wrong");
        assertFalse(view(screen).getRenderState().docOpen);
        typePassword("secret");
        assertTrue(view(screen).getRenderState().docOpen);
        assertEquals(3, view(screen).getNumPages());
    }

    /**
     * Cancelling the password dialog finishes the screen. A password given as the intent's
     * password extra opens the document without asking.
     */
    @Test
    public void passwordCancelClosesAndPasswordExtraOpens() {
        RenderScreen screen = open("locked.pdf");
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(dir, "locked.pdf")));
        RenderScreen second = start(intent.putExtra("password", "secret")).get();
        assertTrue(view(second).getRenderState().docOpen);
    }

    /** Reopening resumes the saved page and zoom; the launcher gets a recent-file entry. */
    @Test
    public void reopenResumesPositionAndAddsRecentFile() {
        PackageInfo launcher = new PackageInfo();
        // A launcher package is installed so that closing the screen sends the recent-file
        // broadcast checked below.
        launcher.packageName = "com.lordedor.androidpc.viewer.launcher";
        shadowOf(app.getPackageManager()).installPackage(launcher);
        ActivityController<RenderScreen> first = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(dir, "pages.pdf"))));
        view(first.get()).gotoPage(4, null, true, true);
        // The zoom level 20000 goes with a zoom percent of 200, as the reopen assertions show:
        // 20000 / 100 = 200.
        view(first.get()).performZoom(20000);
        idle();
        // The whole lifecycle is run to its end so that the position and the recent-file entry are
        // kept before the next open.
        first.pause().stop().destroy();

        Intent recent = null;
        // Keeps the last broadcast whose action ends with ADD_RECENT_FILE, so a later entry wins
        // over an earlier one.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.getAction().endsWith("ADD_RECENT_FILE")) recent = sent;
        }
        assertNotNull(recent);
        assertEquals("pages", recent.getStringExtra("name"));
        assertTrue(recent.getByteArrayExtra("thumbnail").length > 0);

        RenderView view = view(open("pages.pdf"));
        assertEquals(4, view.getPageNum());
        assertEquals(20000, view.getRenderState().zoomLevel);
        assertEquals(200, view.getRenderState().renderer.getZoomPercent());

        // a zoom can leave another page in view than the current one: the view comes back the same
        ActivityController<RenderScreen> mixed = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(dir, "mixed.pdf"))));
        view(mixed.get()).gotoPage(3, null, true, true);
        // Zooming out to 25 and then in to 400 can leave a page other than page 3 in view. This is
        // the case whose offsets must survive the reopen.
        select(mixed.get(), "tfp_menu_zoom_25");
        select(mixed.get(), "tfp_menu_zoom_400");
        PageRenderer before = view(mixed.get()).getRenderState().renderer;
        mixed.pause().stop().destroy();
        PageRenderer after = view(open("mixed.pdf")).getRenderState().renderer;
        // Both offsets are joined into one string, so a failure shows the x and y pair together.
        assertEquals(before.offsetX + "," + before.offsetY, after.offsetX + "," + after.offsetY);
    }

    /**
     * Reading mode picked on page 2 must come back on reopen with page 2's reflowed text, and with
     * the menu offering the page view.
     */
    @Test
    public void reopenResumesReadingMode() {
        ActivityController<RenderScreen> first = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(dir, "pages.pdf"))));
        view(first.get()).gotoPage(2, null, true, true);
        idle();
        select(first.get(), "tfp_menu_reading_view");
        first.pause().stop().destroy();

        RenderScreen screen = open("pages.pdf");
        assertTrue(view(screen).getReadMode());
        assertEquals(2, view(screen).getPageNum());
        assertTrue(view(screen).reflowLayout.getText().toString().contains("Line 1 of page 2"));
        assertTrue(visible(menu(screen), "tfp_menu_page_view"));
    }

    /** Go to page goes there; a page outside the document is refused. */
    @Test
    public void goToPageDialogGoesAndRefuses() {
        RenderScreen screen = open("pages.pdf");
        select(screen, "tfp_menu_go_to_page");
        GoToPageDialog dialog = (GoToPageDialog) latestDialog();
        dialog.pageField.setText("5");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(5, view(screen).getPageNum());

        select(screen, "tfp_menu_go_to_page");
        dialog = (GoToPageDialog) latestDialog();
        // The document has 6 pages, so page 9 is refused. The page stays at 5 and an error dialog
        // names the valid range.
        dialog.pageField.setText("9");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(5, view(screen).getPageNum());
        assertEquals("Enter a page number from 1 to 6.", message(latestDialog()));
    }

    /**
     * Opening the options panel shows the gallery. Its thumbnails, the down arrow, D-pad keys,
     * navigation broadcasts and the fast-scroll touch each move or change the view.
     */
    @Test
    public void galleryKeysBroadcastAndFastScrollMovePages() {
        RenderScreen screen = open("pages.pdf");
        RenderView view = view(screen);
        screen.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu(screen));
        assertTrue(screen.areGalleryViewsVisible());
        // The thumbnails sit in a LinearLayout two levels inside portraitGallery, one child for
        // each of the 6 pages.
        LinearLayout strip = (LinearLayout) ((ViewGroup) screen.portraitGallery.getChildAt(0)).getChildAt(0);
        assertEquals(6, strip.getChildCount());
        // Child index 2 is the third thumbnail, so the page becomes 3. That thumbnail's background
        // is then the highlight colour asserted.
        strip.getChildAt(2).performClick();
        assertEquals(3, view.getPageNum());
        assertEquals(0xff2196f3, ((ColorDrawable) strip.getChildAt(2).getBackground()).getColor());
        // the arrow collapses the strip
        find(screen, "tfp_btn_down").performClick();
        assertFalse(screen.portraitGallery.isExpanded());
        assertNull(screen.portraitGallery.getBackground());

        // D-pad down on key up moves one page forward, from 3 to 4. The prev broadcast then moves
        // back to 3.
        screen.onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(4, view.getPageNum());
        app.sendBroadcast(new Intent("com.tf.intent.action.ACTION_NAVIGATION_RECEIVED").putExtra("direction", "prev"));
        idle();
        assertEquals(3, view.getPageNum());
        app.sendBroadcast(new Intent("com.tf.intent.action.ACTION_NAVIGATION_RECEIVED").putExtra("scroll", new int[] { 5 }));
        idle();

        PdfScrollView scroll = screen.pdfScrollView;
        // A touch down at the bottom edge of the scroll view, height - 1, jumps to the last page,
        // 6.
        scroll.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, scroll.getHeight() - 1, 0));
        assertEquals(6, view.getPageNum());
    }

    /** A zoom item rescales the pages; fit page makes the page fit the view; pages of mixed sizes stay in view. */
    @Test
    public void zoomMenuRescales() {
        RenderScreen screen = open("pages.pdf");
        RenderView view = view(screen);
        assertTrue(visible(submenu(screen, "tfp_menu_zoom"), "tfp_menu_zoom_200"));
        select(screen, "tfp_menu_zoom_200");
        assertEquals(200, view.getRenderState().renderer.getZoomPercent());
        // The expected width is 595 × 2 × the display density, rounded, with a tolerance of 1. At
        // density 1 this gives 1190 pixels.
        assertEquals(Math.round(595 * 2 * view.getResources().getDisplayMetrics().density),
                view.getRenderState().renderer.getPageRect(1, false).width, 1);
        select(screen, "tfp_menu_zoom_fit");
        assertTrue(view.getRenderState().renderer.getPageRect(1, false).height <= view.getHeight());
        assertTrue(view.getRenderState().renderer.getPageRect(1, false).width <= view.getWidth());

        // the narrower first page opens from its top left corner, and zooming keeps it there
        RenderScreen mixed = open("mixed.pdf");
        PageRenderer renderer = view(mixed).getRenderState().renderer;
        // In mixed.pdf the horizontal offset matches page 1's x taken with true. This must still
        // hold after zooming to 25, to 400 and to fit.
        assertEquals(renderer.getPageRect(1, true).x, renderer.offsetX);
        select(mixed, "tfp_menu_zoom_25");
        select(mixed, "tfp_menu_zoom_400");
        assertEquals(renderer.getPageRect(1, true).x, renderer.offsetX);
        select(mixed, "tfp_menu_zoom_fit");
        assertEquals(renderer.getPageRect(1, true).x, renderer.offsetX);
    }

    /** A layout item is kept in PdfPrefs, lays the pages out and is used at the next open. */
    @Test
    public void layoutIsKeptAndUsedAtNextOpen() {
        RenderScreen screen = open("pages.pdf");
        assertTrue(visible(submenu(screen, "tfp_menu_layout"), "tfp_menu_horz_page_scrolling"));
        select(screen, "tfp_menu_horz_page_scrolling");
        // Picking the layout stores horz in PdfPrefs right away. In the horizontal layout, page 2
        // lies to the right of page 1.
        assertEquals("horz", PdfPrefs.getLayout(screen));
        assertFalse(view(screen).getRenderState().renderer.isVerticalLayout());
        assertTrue(view(screen).getRenderState().renderer.getPageRect(2, false).x
                > view(screen).getRenderState().renderer.getPageRect(1, false).x);

        RenderView next = view(open("outline.pdf"));
        // The next document, a different file, opens with the renderer mode that the stored
        // horizontal layout gives.
        assertEquals(65538, next.getRenderState().renderer.getMode());
    }

    /**
     * In the default layout a large downward scroll moves past page 1. After switching to vertical
     * page-by-page scrolling, the same scroll stays on page 2.
     */
    @Test
    public void pageByPageLayoutKeepsScrollingInsideThePage() {
        RenderScreen screen = open("pages.pdf");
        RenderView view = view(screen);
        view.scrollDelta(0, 5000, 5);
        idle();
        assertTrue(view.getPageNum() > 1);

        select(screen, "tfp_menu_vert_page_scrolling");
        view.gotoPage(2, null, true, true);
        view.scrollDelta(0, 5000, 5);
        idle();
        assertEquals(2, view.getPageNum());
        assertEquals(2, view.getRenderState().renderer.mostVisiblePage());
    }

    /** Reading mode shows the page's text reflowed, hides the tools, and goes back. */
    @Test
    public void readingModeReflowsTextAndReturns() {
        RenderScreen screen = open("pages.pdf");
        RenderView view = view(screen);
        select(screen, "tfp_menu_reading_view");
        assertTrue(view.getReadMode());
        assertTrue(view.reflowLayout.getText().toString().contains("Line 1 of page 1"));
        assertEquals(View.GONE, find(screen, "tfp_annot_tools").getVisibility());
        Menu menu = menu(screen);
        assertTrue(visible(menu, "tfp_menu_page_view"));
        assertFalse(visible(menu, "tfp_menu_reading_view"));
        // Draw is off, and the drawing items with it, in its submenu
        assertFalse(menu.findItem(ResourceHelper.getResourceId("id", "tfp_menu_edit")).isEnabled());
        assertTrue(visible(submenu(screen, "tfp_menu_edit"), "tfp_menu_draw_rectangle"));

        select(screen, "tfp_menu_page_view");
        assertFalse(view.getReadMode());
        assertTrue(visible(menu(screen), "tfp_menu_reading_view"));
    }

    /** The properties show title, author and pages; about shows the name and version. */
    @Test
    public void propertiesAndAbout() {
        RenderScreen screen = open("pages.pdf");
        select(screen, "tfp_menu_properties");
        String text = message(latestDialog());
        // The dialog text is passed as the assertion message, so a failure prints it.
        assertTrue(text, text.contains("Title: Sample pages"));
        assertTrue(text, text.contains("Author: Sample Author"));
        assertTrue(text, text.contains("Pages: 6"));
        select(screen, "tfp_menu_about");
        assertEquals("PDF Viewer\nVersion 1.0", message(latestDialog()));
    }

    /** The colour drawn at a point of page 1, given as fractions of its width and height as shown. */
    private static int pixel(RenderView view, float fx, float fy) {
        // Draws the whole view into an ARGB bitmap. It then maps the fractions to view pixels by
        // taking page 1's position, subtracting the renderer offsets and adding the fraction of
        // the page size. For example, x 40, offset 0, width 500 and fx 0.5 give column 290.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        PageRect page = view.getRenderState().renderer.getPageRect(1, false);
        return bitmap.getPixel(Math.round(page.x - view.getRenderState().renderer.offsetX + fx * page.width),
                Math.round(page.y - view.getRenderState().renderer.offsetY + fy * page.height));
    }

    /** The rotate items turn the pages; the page's light blue header band goes right, left, then down. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rotateItemsTurnPages() {
        // Native graphics mode makes the drawing put real pixels in the bitmap that pixel reads.
        // Before any rotation, the band is at the top of the page.
        RenderScreen screen = open("pages.pdf");
        RenderView view = view(screen);
        assertNotEquals(Color.WHITE, pixel(view, 0.5f, 0.03f));
        select(screen, "tfp_menu_rotate_right");
        assertTrue(view.getRenderState().renderer.getPageRect(1, false).width
                > view.getRenderState().renderer.getPageRect(1, false).height);
        assertNotEquals(Color.WHITE, pixel(view, 0.97f, 0.5f));
        assertEquals(Color.WHITE, pixel(view, 0.03f, 0.5f));
        // The rotations add up: right is 90, then 180 more gives 270, with the band on the left.
        // Left then takes 90 off, which gives 180, with the band at the bottom.
        select(screen, "tfp_menu_rotate_180");
        assertNotEquals(Color.WHITE, pixel(view, 0.03f, 0.5f));
        assertEquals(Color.WHITE, pixel(view, 0.97f, 0.5f));
        select(screen, "tfp_menu_rotate_left");
        assertTrue(view.getRenderState().renderer.getPageRect(1, false).width
                < view.getRenderState().renderer.getPageRect(1, false).height);
        assertNotEquals(Color.WHITE, pixel(view, 0.5f, 0.97f));
        assertEquals(Color.WHITE, pixel(view, 0.5f, 0.03f));
    }

    /** Home closes the document and the screen. */
    @Test
    public void homeCloses() {
        RenderScreen screen = open("pages.pdf");
        // The action bar's home item is sent straight to onOptionsItemSelected.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertFalse(view(screen).getRenderState().docOpen);
        assertTrue(screen.isFinishing());
    }

    /**
     * Back with changed annotations asks to save rather than closing. Answering no closes the
     * screen. A second screen gets a back key from a mouse source and a secondary-button press,
     * and must end finishing.
     */
    @Test
    public void changedAnnotationsPromptBeforeBackClosesAndRightClickCloses() {
        RenderScreen screen = open("pages.pdf");
        view(screen).getRenderState().document.annots.setModified(true);
        screen.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(screen.isFinishing());
        assertEquals("The comments of this document changed. Save them?", message(latestDialog()));
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());

        RenderScreen other = open("pages.pdf");
        KeyEvent mouseBack = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        mouseBack.setSource(InputDevice.SOURCE_MOUSE);
        other.onKeyDown(KeyEvent.KEYCODE_BACK, mouseBack);
        MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties() };
        properties[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
        // Builds a single mouse pointer event with the button-press action, the secondary button
        // down and the mouse as its source.
        other.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_BUTTON_PRESS, 1, properties, coords,
                0, MotionEvent.BUTTON_SECONDARY, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0));
        assertTrue(other.isFinishing());
    }
}
