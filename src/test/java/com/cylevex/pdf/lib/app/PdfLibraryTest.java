/*
 * Robolectric tests that open sample PDFs in PdfViewExample and check what the viewer shows and
 * keeps: saved positions, the password prompt, failure messages, freehand ink, tapped links and
 * the page size resolver. Before every test, PdfLibRun.write is given the cache's samples folder,
 * where start later finds the files by name. start sends a VIEW intent with a file URI and a
 * password extra, runs setup, and drains the main looper so that posted work has run before a test
 * asserts. Dialog checks read whichever dialog was shown last, so a check must follow the action
 * that shows its dialog.
 */
package com.cylevex.pdf.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cylevex.pdf.lib.example.PdfViewExample;
import com.cylevex.pdf.lib.pdf.Destination;
import com.cylevex.pdf.lib.pdf.Link;
import com.cylevex.pdf.lib.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import start.PdfLibRun;

@RunWith(RobolectricTestRunner.class)
public class PdfLibraryTest {
    private File dir;

    @Before
    public void makeSamples() throws Exception {
        dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "samples");
        PdfLibRun.write(dir);
    }

    private static void idle() {
        // Runs the tasks queued on the main looper; without this, work the viewer posts would not
        // yet have happened when the next line checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<PdfViewExample> start(String name, String password) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(dir, name)));
        intent.putExtra("password", password);
        ActivityController<PdfViewExample> controller = Robolectric.buildActivity(PdfViewExample.class, intent).setup();
        idle();
        return controller;
    }

    private static RenderView view(ActivityController<PdfViewExample> controller) {
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // Relies on the layout order: the RenderView is the second child of the content root's
        // first child.
        return (RenderView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<PDAnnotation> annotations(RenderView view, int page) throws Exception {
        // The test counts pages from 1, while PDFBox's getPage counts from 0, hence page - 1.
        return view.getRenderState().document.engine.getDocument().getPage(page - 1).getAnnotations();
    }

    private String path(String name) {
        return new File(dir, name).getPath();
    }

    /** The document opens at its first page; closing keeps the position, and reopening goes back there. */
    @Test
    public void opensAndReopensAtTheSavedPosition() {
        ActivityController<PdfViewExample> controller = start("links.pdf", null);
        RenderView view = view(controller);
        RenderState state = view.getRenderState();
        assertTrue(state.initialized);
        assertEquals(1, state.page);
        // The content description reads the current page, a slash, then the page count.
        assertEquals("1 / 4", view.getContentDescription());
        assertEquals(-1, view.progress);
        view.goToPage(3, null, true, true);
        // idle lets the page change settle before the activity is torn down, so the position kept
        // on closing is page 3.
        idle();
        controller.pause().stop().destroy();

        // A new activity on the same file must restore page 3, both in the state and in the page
        // painted most.
        view = view(start("links.pdf", null));
        assertEquals(3, view.getRenderState().page);
        assertEquals("3 / 4", view.getContentDescription());
        assertEquals(3, view.getRenderState().paintManager.mostVisiblePage());
    }

    /** A saved zoom below the whole page is raised to it; a page past the end is not restored; reading view comes back. */
    @Test
    public void savedPositionRules() {
        // The entry is stored under the file's path before start, so the activity reads it while
        // opening.
        RecentFiles.Entry entry = new RecentFiles.Entry();
        entry.page = 2;
        entry.viewMode = 65538;
        entry.zoom = 100;
        RecentFiles.save(RuntimeEnvironment.getApplication(), path("links.pdf"), entry);
        RenderState state = view(start("links.pdf", null)).getRenderState();
        assertEquals(2, state.page);
        assertFalse(state.paintManager.isVertical());
        // A saved zoom of 100 is below what the page needs, so it must come out above 100 and at
        // least at the paint manager's minimum.
        assertTrue(state.zoomLevel > 100 && state.zoomLevel >= state.paintManager.getMinZoomLevel());

        // Page 9 is past the file's 4 pages, so the whole entry is dropped: page 1, zoom level 1
        // and the vertical layout come back.
        entry.page = 9;
        RecentFiles.save(RuntimeEnvironment.getApplication(), path("links.pdf"), entry);
        state = view(start("links.pdf", null)).getRenderState();
        assertEquals(1, state.page);
        assertEquals(1, state.zoomLevel);
        assertTrue(state.paintManager.isVertical());

        // With reflow set, the reflow zoom must stay as saved and no block request may be pending.
        entry.page = 2;
        entry.reflow = true;
        entry.zoom = 20000;
        entry.y = 50;
        RecentFiles.save(RuntimeEnvironment.getApplication(), path("links.pdf"), entry);
        state = view(start("links.pdf", null)).getRenderState();
        assertTrue(state.reflow);
        assertEquals(20000, state.reflowZoom);
        assertEquals(0, state.blockManager.request);
        assertEquals(2, state.page);
    }

    /** A protected document asks for its password again after a wrong one, opens with the right one; cancel closes. */
    @Test
    public void passwordDialog() {
        ActivityController<PdfViewExample> controller = start("locked.pdf", null);
        RenderView view = view(controller);
        AlertDialog first = dialog();
        assertTrue(first instanceof PasswordDialog);
        ((EditText) first.findViewById(android.R.id.edit)).setText("wrong");
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A wrong password must bring a new dialog instance, not the same one shown again.
        AlertDialog second = dialog();
        assertTrue(second instanceof PasswordDialog && second != first);
        ((EditText) second.findViewById(android.R.id.edit)).setText("secret");
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(view.getRenderState().initialized);
        assertEquals(3, view.getRenderState().getPageCount());

        controller = start("locked.pdf", null);
        // The negative button cancels here, and that must finish the activity.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(controller.get().isFinishing());
    }

    /** A file that is no PDF fails with a message that ends the activity; a page error only tells. */
    @Test
    public void failuresShowMessages() throws Exception {
        // Plain text under a .pdf name, so only the content can make the open fail.
        java.nio.file.Files.write(new File(dir, "bad.pdf").toPath(), "no pdf".getBytes());
        ActivityController<PdfViewExample> controller = start("bad.pdf", null);
        assertTrue(view(controller).getRenderState().failed);
        // Compares with the English string, so the test depends on the default locale's resources.
        assertEquals("The file cannot be opened as a PDF document.",
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        dialog().dismiss();
        idle();
        // The open failure finishes the activity once its message is dismissed.
        assertTrue(controller.get().isFinishing());

        controller = start("links.pdf", null);
        RenderView view = view(controller);
        // The event given here must bring the page message, yet leave the activity running and the
        // state not marked failed.
        new RenderHandler(view, view.getRenderState()).onRenderEvent(5, 1);
        idle();
        assertEquals("The page could not be loaded.",
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        dialog().dismiss();
        idle();
        assertFalse(controller.get().isFinishing());
        assertFalse(view.getRenderState().failed);
    }

    /** A freehand stroke becomes ink on the page where it was drawn, and the tool lets it go. */
    @Test
    public void freehandStrokeBecomesInk() throws Exception {
        RenderView view = view(start("links.pdf", null));
        int before = annotations(view, 1).size();
        view.setFreehand(true);
        PdfLibRun.touch(view, 1, 300, 2000, 1200, 2300);
        List<PDAnnotation> after = annotations(view, 1);
        assertEquals(before + 1, after.size());
        // The ink list holds x, y pairs in page points, with y counted up from the bottom of the
        // page.
        float[] ink = ((PDAnnotationInk) after.get(before)).getInkList()[0];
        // page point (300, 2000) at 300 dpi is 72 pt from the left, 480 pt from the top of the 842 pt page
        assertEquals(72, ink[0], 3);
        assertEquals(842 - 480, ink[1], 3);
        // The end point (1200, 2300) gives 2300 / 300 × 72 = 552 pt from the top, so y is 842 -
        // 552 = 290, within 3 pt.
        assertEquals(842 - 552, ink[ink.length - 1], 3);
    }

    /** A tap too small for a line leaves a dot; without an annotation manager strokes stay drawn and nothing is added. */
    @Test
    public void tapMakesADotAndStrokesStayWithoutAnnotationManager() throws Exception {
        RenderView view = view(start("links.pdf", null));
        int before = annotations(view, 1).size();
        view.setFreehand(true);
        PdfLibRun.touch(view, 1, 600, 2600, 600, 2600);
        float[] dot = ((PDAnnotationInk) annotations(view, 1).get(before)).getInkList()[0];
        // A tap leaves a path of 16 points, which is 32 floats in x, y pairs.
        assertEquals(16 * 2, dot.length);

        // Without an annotation manager a stroke stays in the tool: the page keeps only the dot,
        // and the tool holds one stroke.
        view.annotationManager = null;
        FreehandTool tool = new FreehandTool(view);
        view.setTool(tool);
        PdfLibRun.touch(view, 1, 300, 2000, 1200, 2300);
        assertEquals(before + 1, annotations(view, 1).size());
        assertFalse(tool.isEmpty());
        assertEquals(1, tool.strokes.size());
    }

    /** A tap on the direct link goes to page 3, on the named one to page 4 at its place; elsewhere nothing moves. */
    @Test
    public void tappedLinksGoToTheirPages() {
        RenderView view = view(start("links.pdf", null));
        RenderState state = view.getRenderState();
        // (1600, 960) hits no link, so the page stays 1; (400, 960) is the direct link to page 3.
        PdfLibRun.touch(view, 1, 1600, 960, 1600, 960);
        assertEquals(1, state.page);
        PdfLibRun.touch(view, 1, 400, 960, 400, 960);
        assertEquals(3, state.page);
        assertEquals("3 / 4", view.getContentDescription());
        // Goes back to page 1 first, because the touches below are placed on page 1.
        view.goToPage(1, null, true, true);
        PdfLibRun.touch(view, 1, 400, 1130, 400, 1130);
        assertEquals(4, state.page);
    }

    /** The resolver's fallbacks: an unknown name goes to page 1's top; no height takes the page's, a given 0 stays. */
    @Test
    public void pageSizeResolverFallbacks() {
        RenderView view = view(start("links.pdf", null));
        PdfDocument document = view.getRenderState().document;
        Link link = new Link();
        link.destinationName = "nowhere";
        PageSizeResolver resolver = new PageSizeResolver(link, document);
        assertFalse(resolver.hasSize());
        // An unknown name falls back to page 1 with no size of its own, so the height is page 1's.
        assertEquals(1, resolver.getPageIndex());
        assertEquals(84189, resolver.getSize().y);

        link.destinationName = "chapter4";
        resolver = new PageSizeResolver(link, document);
        // The named destination chapter4 resolves to page 4, with its own height of 40000.
        assertEquals(4, resolver.getPageIndex());
        assertEquals(40000, resolver.getSize().y);

        link.destination = new Destination();
        link.destination.pageNumber = 2;
        link.destination.width = 1.257f;
        resolver = new PageSizeResolver(link, document);
        assertEquals(2, resolver.getPageIndex());
        // A direct destination's width of 1.257 must come out as 125; with no height set, the
        // page's height is taken.
        assertEquals(125, resolver.getSize().x);
        assertEquals(84189, resolver.getSize().y);
        link.destination.hasHeight = true;
        // With hasHeight set, the destination's own height of 0 is kept rather than the page's
        // height.
        assertEquals(0, new PageSizeResolver(link, document).getSize().y);
        // The point (50000, 50000) on page 1 hits no link.
        assertNull(document.findLink(1, 50000, 50000));
    }
}
