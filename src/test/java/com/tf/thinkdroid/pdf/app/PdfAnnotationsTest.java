/*
 * Robolectric tests that drive RenderScreen and its RenderView through menu items, synthetic
 * touches and dialog buttons, then check search, bookmarks, favourites, comments, drawing tools,
 * annotation properties and text selection. The helpers turn page points into view pixels (drag,
 * tapNote), fill and confirm the note dialog (typeNote) and run the find bar (search). Each helper
 * ends by running pending main-looper work, so the assertions that follow see the finished result.
 * Screens, views, menus and dialogs come from RenderScreenTestBase helpers such as open, view,
 * find, select, menu and latestDialog, and the tests use its sample PDFs.
 */
package com.tf.thinkdroid.pdf.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tf.thinkdroid.pdf.cpdf.Annotation;
import com.tf.thinkdroid.pdf.cpdf.TextBoxAnnotation;
import com.tf.thinkdroid.pdf.pdf.TextLayer;
import com.tf.thinkdroid.pdf.render.PageRect;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

public class PdfAnnotationsTest extends RenderScreenTestBase {
    /**
     * Sends one MotionEvent straight to onTouchEvent at view coordinates, with downTime, eventTime
     * and metaState all 0, so every event looks simultaneous to the view.
     */
    private static void touch(View view, int action, float x, float y) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Drags over the first page from (x0, y0) to (x1, y1), in points from its top left. */
    private static void drag(RenderView view, float x0, float y0, float x1, float y1) {
        // Page 1's rectangle minus the renderer's scroll offset gives the page's top left in view
        // pixels, and each point is multiplied by pageScale; for example, x = 40, offsetX = 10,
        // scale 1.5 and x0 = 100 give 30 + 150 = 180.
        PageRect page = view.getRenderState().renderer.getPageRect(1, false);
        float scale = view.pageScale(1);
        float left = page.x - view.getRenderState().renderer.offsetX;
        float top = page.y - view.getRenderState().renderer.offsetY;
        touch(view, MotionEvent.ACTION_DOWN, left + x0 * scale, top + y0 * scale);
        // A move to the midpoint and one to the end come before the up, so the view receives a
        // down, two moves and an up, as in a real drag.
        touch(view, MotionEvent.ACTION_MOVE, left + (x0 + x1) / 2 * scale, top + (y0 + y1) / 2 * scale);
        touch(view, MotionEvent.ACTION_MOVE, left + x1 * scale, top + y1 * scale);
        touch(view, MotionEvent.ACTION_UP, left + x1 * scale, top + y1 * scale);
        // Runs pending main-looper work, such as a dialog opened by the gesture, before the caller
        // checks the outcome.
        idle();
    }

    /** Taps the note of comments.pdf (at 510, 132 points on page 1). */
    private static void tapNote(RenderView view) {
        // A zero-size box at the note's anchor maps to one point in view coordinates, so its left
        // and top are the tap position.
        RectF note = view.pageBoxToView(1, new float[] { 510, 132, 510, 132 });
        touch(view, MotionEvent.ACTION_DOWN, note.left, note.top);
        touch(view, MotionEvent.ACTION_UP, note.left, note.top);
        // Advances the looper clock by a second instead of just idling, so tasks posted with a
        // delay of up to a second after the tap also run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    private static void typeNote(String text) {
        AlertDialog dialog = latestDialog();
        // The latest dialog must be a NoteDialog; its editor gets the text and the positive button
        // commits it to the annotation being made or edited.
        assertTrue(dialog instanceof NoteDialog);
        ((NoteDialog) dialog).editor.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void search(RenderScreen screen, String text) {
        // Firing IME_ACTION_SEARCH on the field starts the search, as the keyboard's search key
        // would.
        EditText field = (EditText) find(screen, "tfp_edit_search");
        field.setText(text);
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /** The bar finds each match; next and previous go on across pages and round; the list jumps; close ends it. */
    @Test
    public void searchStepsAcrossPagesListsAndCloses() {
        RenderScreen screen = open("pages.pdf");
        RenderView view = view(screen);
        // Ctrl+F, delivered as a key-up, opens the find bar, and while the bar shows the search
        // menu item is hidden.
        screen.onKeyUp(KeyEvent.KEYCODE_F, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F, 0, KeyEvent.META_CTRL_ON));
        assertEquals(View.VISIBLE, find(screen, "tfp_findbar").getVisibility());
        assertFalse(visible(menu(screen), "tfp_menu_search"));
        search(screen, "line 12 of");
        SearchManager manager = SearchManager.getInstance();
        assertEquals(6, manager.matches.size());
        assertEquals(1, view.getFindManager().matchPage);

        // Next moves to match index 1 and turns to its page; matchStart and matchEnd index into
        // that page's TextLayer text.
        find(screen, "tfp_btn_search_next").performClick();
        idle();
        assertEquals(2, view.getPageNum());
        assertEquals(2, view.getFindManager().matchPage);
        assertEquals(1, manager.currentIndex);
        TextLayer layer = view.getRenderState().renderConfig.getTextLayer(2);
        assertEquals("Line 12 of", layer.text.substring(view.getFindManager().matchStart, view.getFindManager().matchEnd));
        find(screen, "tfp_btn_search_prev").performClick();
        idle();
        assertEquals(1, view.getPageNum());
        // Previous from the first match wraps round to the last: index 5 on page 6, and the list
        // button shows the one-based position over the count, "6/6".
        find(screen, "tfp_btn_search_prev").performClick();
        idle();
        assertEquals(6, view.getPageNum());
        assertEquals(5, manager.currentIndex);
        assertEquals("6/6", ((TextView) find(screen, "tfp_btn_search_list")).getText().toString());

        // The list dialog has one row per match; row 3, the fourth match, is on page 4.
        find(screen, "tfp_btn_search_list").performClick();
        AlertDialog list = latestDialog();
        assertEquals(6, list.getListView().getCount());
        shadowOf(list).clickOnItem(3);
        idle();
        assertEquals(4, view.getPageNum());

        // A term without a match shows a toast naming the quoted term.
        search(screen, "zebra");
        assertEquals("\"zebra\" was not found.", ShadowToast.getTextOfLatestToast());
        // Close ends both the SearchManager session for this screen and the view's find state, and
        // the search menu item returns.
        find(screen, "tfp_btn_search_close").performClick();
        assertFalse(SearchManager.isSearchActive(screen));
        assertFalse(view.getFindManager().active);
        assertTrue(visible(menu(screen), "tfp_menu_search"));
    }

    @Test
    public void searchKeyExtraSearchesOnceThePageIsReady() {
        // The "search-key" extra on the opening intent starts a search once the page is ready,
        // which here puts both the match and the current page at 3.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(dir, "pages.pdf"))).putExtra("search-key", "Page 3 of");
        RenderScreen screen = start(intent).get();
        assertTrue(SearchManager.isSearchActive(screen));
        assertEquals(3, view(screen).getFindManager().matchPage);
        assertEquals(3, view(screen).getPageNum());
        // a search on a new screen starts empty
        RenderScreen next = open("mixed.pdf");
        select(next, "tfp_menu_search");
        assertEquals("0", ((TextView) find(next, "tfp_btn_search_list")).getText().toString());
        SearchManager.getInstance().hideSearch(next, false);
    }

    /** Bookmarks only with an outline; a picked entry goes to its page. */
    @Test
    public void bookmarksGoToThePickedChapter() {
        // The bookmarks item is disabled for a file without an outline and enabled for
        // outline.pdf.
        assertFalse(menu(open("pages.pdf")).findItem(ResourceHelper.getResourceId("id", "tfp_menu_bookmarks")).isEnabled());
        RenderScreen screen = open("outline.pdf");
        assertTrue(menu(screen).findItem(ResourceHelper.getResourceId("id", "tfp_menu_bookmarks")).isEnabled());
        select(screen, "tfp_menu_bookmarks");
        // BookmarksScreen is started for result with code 10001; the test builds it from the
        // recorded intent, picks row 2 ("Chapter 3") and hands its result back to the screen,
        // which turns to page 3.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(10001, request.requestCode);
        BookmarksScreen bookmarks = Robolectric.buildActivity(BookmarksScreen.class, request.intent).setup().get();
        ListView list = bookmarks.getListView();
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Chapter 3", list.getAdapter().getItem(2));
        shadowOf(list).performItemClick(2);
        assertTrue(bookmarks.isFinishing());
        shadowOf(screen).receiveResult(request.intent, shadowOf(bookmarks).getResultCode(), shadowOf(bookmarks).getResultIntent());
        idle();
        assertEquals(3, view(screen).getPageNum());
    }

    /** A page added to the favourites is listed, kept for the next open, and removed. */
    @Test
    public void favoritesAreAddedListedKeptAndRemoved() {
        RenderScreen screen = open("pages.pdf");
        view(screen).gotoPage(3, null, true, true);
        idle();
        // On the current page the favourites item shows its "off" form; selecting it adds the page
        // and switches the menu to the "on" form.
        assertTrue(visible(menu(screen), "tfp_menu_favorites_off"));
        select(screen, "tfp_menu_favorites_off");
        assertTrue(visible(menu(screen), "tfp_menu_favorites_on"));
        select(screen, "tfp_menu_favoritesList");
        Intent started = shadowOf(screen).getNextStartedActivity();
        // FavoritesScreen lists one row per favourite page, with the page number followed by text
        // from that page.
        FavoritesScreen favorites = Robolectric.buildActivity(FavoritesScreen.class, started).setup().get();
        assertEquals(1, favorites.getListView().getAdapter().getCount());
        assertEquals("Page 3: Page 3 of Sample pages", favorites.getListView().getAdapter().getItem(0));
        view(screen).gotoPage(1, null, true, true);
        // Clicking the row brings the screen back to page 3 from page 1.
        shadowOf(favorites.getListView()).performItemClick(0);
        assertEquals(3, view(screen).getPageNum());

        // Favourites are kept per document: outline.pdf has none for page 3, reopening pages.pdf
        // still has it, and the "on" item removes it again.
        screen = open("outline.pdf");
        assertFalse(FavoritesScreen.isFavorites(3));
        screen = open("pages.pdf");
        assertTrue(FavoritesScreen.isFavorites(3));
        view(screen).gotoPage(3, null, true, true);
        idle();
        select(screen, "tfp_menu_favorites_on");
        assertFalse(FavoritesScreen.isFavorites(3));
    }

    /** The comments are listed; a note's text is edited with NoteDialog. */
    @Test
    public void commentsAreListedAndEdited() {
        RenderScreen screen = open("comments.pdf");
        select(screen, "tfp_menu_comments");
        // The comments list has one row per annotation, reading "Page N (Subtype): contents".
        CommentsScreen comments = Robolectric.buildActivity(CommentsScreen.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        ListView list = comments.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Page 1 (Text): Check the figures on this page", list.getAdapter().getItem(0));
        // Clicking row 1 opens a NoteDialog; the typed text replaces the annotation's contents,
        // the row is rebuilt, and the document's annotations count as modified.
        shadowOf(list).performItemClick(1);
        typeNote("Totals are final");
        assertEquals("Page 2 (FreeText): Totals are final", comments.getListView().getAdapter().getItem(1));
        assertEquals("Totals are final", view(screen).getRenderState().renderConfig.getComments().get(1).getContents());
        assertTrue(view(screen).getRenderState().document.annots.isModified());
    }

    /** Hiding comments keeps the choice, stops drawing them and drops the selection; showing brings them back. */
    @Test
    public void commentsAreHiddenAndShown() {
        RenderScreen screen = open("comments.pdf");
        RenderView view = view(screen);
        tapNote(view);
        // Tapping the note selects its Text annotation; hiding comments must then store the
        // choice, turn off annotation drawing and clear that selection.
        assertEquals("Text", view.selectedAnnot.getMarkup().getSubtype());
        select(screen, "tfp_menu_hide_comments");
        // A draw after hiding runs with annotations turned off.
        view.draw(new android.graphics.Canvas());
        assertFalse(PdfPrefs.areCommentsShown(screen));
        assertFalse(view.getRenderState().renderConfig.areAnnotationsShown());
        assertNull(view.selectedAnnot);
        assertTrue(visible(menu(screen), "tfp_menu_show_comments"));
        // While comments are hidden, tapping the note selects nothing.
        tapNote(view);
        assertNull(view.selectedAnnot);
        select(screen, "tfp_menu_show_comments");
        assertTrue(view.areAnnotationsVisible(1));
    }

    /** Each draw item makes its annotation from a drag, with its type's defaults. */
    @Test
    public void drawItemsCreateAnnotations() {
        RenderScreen screen = open("pages.pdf");
        RenderView view = view(screen);
        // items and subtypes pair up by index; both the line and the arrow tool make a "Line"
        // annotation.
        String[] items = { "tfp_menu_draw_rectangle", "tfp_menu_draw_oval", "tfp_menu_draw_line", "tfp_menu_draw_arrow",
                "tfp_menu_draw_freehand", "tfp_menu_draw_textbox" };
        String[] subtypes = { "Square", "Circle", "Line", "Line", "Ink", "FreeText" };
        for (int i = 0; i < items.length; i++) {
            select(screen, items[i]);
            // Key handling is off while a draw tool waits for its drag, and on again once the
            // annotation is made and its popup bar shows.
            assertFalse(view.controller.isKeyEnabled());
            // Each drag is 200 points wide and 70 high, shifted 100 points down per tool so the
            // shapes do not overlap; for example, i = 2 spans y 350 to 420.
            drag(view, 100, 150 + i * 100, 300, 220 + i * 100);
            // Only the text box (index 5) asks for its text in a NoteDialog before it becomes the
            // selection.
            if (i == 5) {
                typeNote("Hello box");
            }
            Annotation made = view.selectedAnnot;
            assertEquals(subtypes[i], made.getMarkup().getSubtype());
            assertTrue(view.checkShowingPopupBar());
            assertTrue(view.controller.isKeyEnabled());
        }
        List<Annotation> comments = view.getRenderState().renderConfig.getComments();
        assertEquals(6, comments.size());
        // Shown defaults: the rectangle is blue with width 3, freehand has width 2, and the text
        // box is red.
        assertEquals(Color.BLUE, comments.get(0).getColor());
        assertEquals(3f, comments.get(0).getLineWidth(), 0);
        assertEquals(2f, comments.get(4).getLineWidth(), 0);
        assertEquals("Hello box", comments.get(5).getContents());
        assertEquals(Color.RED, comments.get(5).getColor());
        assertTrue(view.getRenderState().document.annots.isModified());
    }

    @Test
    public void drawingIsRefusedWhenCommentsAreForbiddenOrInReadingMode() {
        // restricted.pdf forbids comments, so the draw item shows the refusal message and no
        // overlay is set up; reading view refuses drawing the same way.
        RenderScreen restricted = open("restricted.pdf");
        select(restricted, "tfp_menu_draw_rectangle");
        assertEquals("This document does not allow comments.", message(latestDialog()));
        assertNull(view(restricted).overlay);

        RenderScreen screen = open("pages.pdf");
        select(screen, "tfp_menu_reading_view");
        select(screen, "tfp_menu_draw_oval");
        assertEquals("Comments cannot be added in reading view.", message(latestDialog()));
        assertNull(view(screen).overlay);
    }

    /** Colour, fill and line width change the annotation and become its type's defaults. */
    @Test
    public void propertiesChangeTheAnnotationAndTheDefaults() {
        RenderScreen screen = open("pages.pdf");
        RenderView view = view(screen);
        select(screen, "tfp_menu_draw_oval");
        drag(view, 100, 100, 300, 200);
        Annotation oval = view.selectedAnnot;
        // The colour button opens ColorPicker; grid cell 4 gives red, which goes onto the oval and
        // into the stored drawing colour, and the popup bar is then hidden.
        find(screen, "tfp_btn_annot_color").performClick();
        ColorPicker picker = (ColorPicker) latestDialog();
        picker.grid.getChildAt(4).performClick();
        idle();
        assertEquals(Color.RED, oval.getColor());
        assertEquals(Color.RED, PdfPrefs.getDrawingColor(screen));
        assertFalse(view.checkShowingPopupBar());

        // After showColorPicker(2), grid cell 6 sets the oval's fill to yellow.
        view.showColorPicker(2);
        ((ColorPicker) latestDialog()).grid.getChildAt(6).performClick();
        assertEquals(Color.YELLOW, oval.getFillColor());
        view.showThicknessPicker();
        // Thickness item 4 gives width 5 on the oval and in the stored drawing width.
        shadowOf(latestDialog()).clickOnItem(4);
        assertEquals(5f, oval.getLineWidth(), 0);
        assertEquals(5f, PdfPrefs.getDrawingWidth(screen), 0);

        select(screen, "tfp_menu_draw_textbox");
        drag(view, 100, 400, 300, 480);
        typeNote("Sized");
        // For a text box the thickness picker sets the border instead: item 0 gives 0 and is
        // stored as the text box border width.
        view.showThicknessPicker();
        shadowOf(latestDialog()).clickOnItem(0);
        assertEquals(0f, view.selectedAnnot.getLineWidth(), 0);
        assertEquals(0f, PdfPrefs.getTextBoxBorderWidth(screen), 0);
    }

    /** The text box font size takes 8 to 96 and is kept; anything else shows the error. */
    @Test
    public void fontSizeTakesEightToNinetySix() {
        RenderScreen screen = open("pages.pdf");
        RenderView view = view(screen);
        select(screen, "tfp_menu_draw_textbox");
        drag(view, 100, 100, 300, 200);
        typeNote("Text");
        TextBoxAnnotation box = (TextBoxAnnotation) view.selectedAnnot;
        // "7.5" is below the range and "abc" is not a number, so each shows the error and leaves
        // the default 12; "96", the upper bound, is accepted.
        String[] typed = { "7.5", "abc", "96" };
        for (String size : typed) {
            find(screen, "tfp_btn_annot_font_size").performClick();
            AlertDialog dialog = latestDialog();
            // The dialog's custom view holds the AutoCompleteTextView as its first child; after
            // idling, its adapter offers 16 sizes.
            AutoCompleteTextView field = (AutoCompleteTextView) ((android.view.ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
            idle();
            assertEquals(16, field.getAdapter().getCount());
            field.setText(size);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            if (!size.equals("96")) {
                assertEquals("Enter a font size from 8 to 96.", message(latestDialog()));
                assertEquals(12f, box.getFontSize(), 0);
            }
        }
        assertEquals(96f, box.getFontSize(), 0);
        // A new text box starts at 96, the last accepted size.
        select(screen, "tfp_menu_draw_textbox");
        drag(view, 100, 400, 300, 480);
        typeNote("Next");
        assertEquals(96f, ((TextBoxAnnotation) view.selectedAnnot).getFontSize(), 0);
    }

    /** A drag selects text that Copy puts on the clipboard; select all takes the page. */
    @Test
    public void selectedTextIsCopiedAndSelectAllTakesThePage() {
        RenderScreen screen = open("pages.pdf");
        RenderView view = view(screen);
        select(screen, "tfp_menu_select_text");
        TextLayer layer = view.getRenderState().renderConfig.getTextLayer(1);
        int start = layer.text.indexOf("Line 2 of");
        RectF first = view.pageBoxToView(1, layer.lineBoxes(start, start + 1).get(0));
        RectF last = view.pageBoxToView(1, layer.lineBoxes(start + 8, start + 9).get(0));
        touch(view, MotionEvent.ACTION_DOWN, first.centerX(), first.centerY());
        touch(view, MotionEvent.ACTION_UP, last.centerX(), last.centerY());
        find(screen, "tfp_btn_copy").performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Line 2 of", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // After Copy, selectionPage is 0, the same value seen when selecting is refused.
        assertEquals(0, view.selectionPage);

        select(screen, "tfp_menu_select_all");
        find(screen, "tfp_btn_copy").performClick();
        String all = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(all.startsWith("Page 1 of Sample pages"));
        assertTrue(all.contains("Line 12 of page 1"));
    }

    @Test
    public void selectingIsRefusedWhenCopyingIsForbidden() {
        // restricted.pdf forbids copying, so both text selection and select all show the same
        // refusal, no overlay is set up and no page is selected.
        RenderScreen screen = open("restricted.pdf");
        select(screen, "tfp_menu_select_text");
        assertEquals("This document does not allow copying.", message(latestDialog()));
        assertNull(view(screen).overlay);
        latestDialog().dismiss();
        select(screen, "tfp_menu_select_all");
        assertEquals("This document does not allow copying.", message(latestDialog()));
        assertEquals(0, view(screen).selectionPage);
    }
}
