/*
 * Runs one job of the PDF viewer's search, bookmarks, favorites, comments and annotations on the
 * sample PDFs (made first with PdfSamples), doing what a user would: menu items, touches on the
 * page, buttons, dialogs. It prints each window as StartRunner does and saves its picture:
 *   mvn -q test -Dtest=PdfAnnotationsRun -Dpdf=/tmp/pdf -Djob=JOB
 * JOB is bookmarks, favorites, comments, hide-comments, draw, properties, select, refused or
 * rotate (each rotate item on a newly opened page, its picture RenderScreen-rotate-left/right/180.png).
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;

import com.tf.thinkdroid.pdf.app.BookmarksScreen;
import com.tf.thinkdroid.pdf.app.CommentsScreen;
import com.tf.thinkdroid.pdf.app.FavoritesScreen;
import com.tf.thinkdroid.pdf.app.RenderScreen;
import com.tf.thinkdroid.pdf.app.RenderState;
import com.tf.thinkdroid.pdf.app.RenderView;
import com.tf.thinkdroid.pdf.render.PageRect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * Replays one user job on the PDF viewer under Robolectric with native graphics, chosen by -Djob,
 * on files in -Dpdf. Each job opens a sample in a newly built RenderScreen and drives it through
 * the screen's own entry points: menu items looked up by resource name, clicks on views, touch
 * sequences converted from page points to view pixels, and the latest dialog. Screens the viewer
 * starts are built from the recorded intent, and any result is handed back by hand. Every job that
 * runs ends with StartRunner.show of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfAnnotationsRun {
    /**
     * Set from -Dpdf at the start of run, before open uses it.
     */
    private String dir;

    private RenderScreen open(String name) {
        // An ACTION_VIEW intent with a file URI is how the file reaches the viewer.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(dir, name)));
        RenderScreen screen = Robolectric.buildActivity(RenderScreen.class, intent).setup().get();
        // Runs the loading the screen posted to the main looper, so menus and touches act on a
        // loaded page.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    private static int id(Activity activity, String name) {
        // getIdentifier returns 0 for an unknown name, and then findViewById finds no view.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private static void menu(RenderScreen screen, String item) {
        System.out.println("== menu " + item);
        // No menu is inflated; a RoboMenuItem holding only the id goes straight to
        // onOptionsItemSelected, so the handler sees just the item id.
        screen.onOptionsItemSelected(new RoboMenuItem(id(screen, item)));
        ShadowLooper.idleMainLooper();
    }

    private static void press(RenderScreen screen, String button) {
        System.out.println("== press " + button);
        screen.findViewById(id(screen, button)).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static RenderView view(RenderScreen screen) {
        return (RenderView) screen.findViewById(id(screen, "tfp_render_view"));
    }

    /** Drags over the current page from (x0, y0) to (x1, y1), in points from its top left. */
    private static void drag(RenderScreen screen, float x0, float y0, float x1, float y1) {
        RenderView view = view(screen);
        RenderState state = view.getRenderState();
        PageRect page = state.renderer.getPageRect(state.currentPage, false);
        // Scale is the page's rendered width over its width in points, and left and top remove the
        // renderer's scroll. E.g. a 612 pt page drawn 1224 px wide at x = 20 with offsetX 0 gives
        // scale 2, so point 60 lands at 20 + 120 = 140 px.
        float scale = page.width / state.renderConfig.getPageWidth(state.currentPage);
        float left = page.x - state.renderer.offsetX;
        float top = page.y - state.renderer.offsetY;
        // down, a bend (for a freehand stroke), the end point, up
        float[][] points = { { x0, y0 }, { (x0 + x1) / 2, y0 }, { x1, y1 }, { x1, y1 } };
        // The last move and the up share the end point, so the gesture ends exactly where the drag
        // arrived.
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        for (int i = 0; i < actions.length; i++) {
            // All events use time 0 and go straight to onTouchEvent, not through the view tree's
            // dispatch.
            view.onTouchEvent(MotionEvent.obtain(0, 0, actions[i], left + points[i][0] * scale, top + points[i][1] * scale, 0));
        }
        ShadowLooper.idleMainLooper();
    }

    private static void typeNote(String text) {
        // Takes whatever dialog is latest, which must be an AlertDialog holding the note text
        // field; the positive button confirms it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(dialog.getContext().getResources().getIdentifier("tfp_note_dialog_edit_text", "id",
                dialog.getContext().getPackageName()))).setText(text);
        System.out.println("== note typed: " + text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void pickSwatch(int index) {
        // The colour grid is searched inside the latest dialog's whole decor view.
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        System.out.println("== swatch " + index);
        // The index is the child position in the first grid found.
        findGrid(root).getChildAt(index).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search that returns the first GridLayout in child order, or null if none exists.
     */
    private static GridLayout findGrid(View view) {
        if (view instanceof GridLayout) {
            return (GridLayout) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GridLayout grid = findGrid(((ViewGroup) view).getChildAt(i));
            if (grid != null) {
                return grid;
            }
        }
        return null;
    }

    private static void printClipboard(Activity activity) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Prints only when a clip exists, and then only the first item's text.
        if (clipboard.hasPrimaryClip()) {
            System.out.println("== clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText());
        }
    }

    @Test
    public void run() throws Exception {
        dir = System.getProperty("pdf", "");
        String job = System.getProperty("job", "");
        if (dir.isEmpty() || dir.startsWith("$") || job.isEmpty() || job.startsWith("$")) {
            System.out.println("PdfAnnotationsRun: give -Dpdf=FOLDER (made by PdfSamples) and -Djob=JOB");
            return;
        }
        RenderScreen screen;
        if (job.equals("bookmarks")) {
            screen = open("outline.pdf");
            menu(screen, "tfp_menu_bookmarks");
            ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
            BookmarksScreen bookmarks = Robolectric.buildActivity(BookmarksScreen.class, request.intent).setup().get();
            StartRunner.show(bookmarks);
            System.out.println("== pick entry 3");
            // Position 2 is the third row, which the printed line calls entry 3.
            shadowOf(bookmarks.getListView()).performItemClick(2);
            // The result goes back under the recorded request intent, which lets the screen match
            // it to its request.
            shadowOf(screen).receiveResult(request.intent, shadowOf(bookmarks).getResultCode(), shadowOf(bookmarks).getResultIntent());
            ShadowLooper.idleMainLooper();
        } else if (job.equals("favorites")) {
            screen = open("pages.pdf");
            view(screen).gotoPage(3, null, true, true);
            ShadowLooper.idleMainLooper();
            menu(screen, "tfp_menu_favorites_off");
            menu(screen, "tfp_menu_favoritesList");
            StartRunner.show(Robolectric.buildActivity(FavoritesScreen.class, shadowOf(screen).getNextStartedActivity()).setup().get());
        } else if (job.equals("comments")) {
            screen = open("comments.pdf");
            menu(screen, "tfp_menu_comments");
            // The comments screen is built from the intent the menu item started.
            CommentsScreen comments = Robolectric.buildActivity(CommentsScreen.class, shadowOf(screen).getNextStartedActivity()).setup().get();
            StartRunner.show(comments);
            System.out.println("== pick comment 1");
            shadowOf((ListView) comments.getListView()).performItemClick(0);
            StartRunner.show(comments);
            // Fills whatever dialog is latest after the item click.
            typeNote("Figures checked");
            StartRunner.show(comments);
        } else if (job.equals("hide-comments")) {
            screen = open("comments.pdf");
            menu(screen, "tfp_menu_hide_comments");
        } else if (job.equals("draw")) {
            screen = open("pages.pdf");
            String[] tools = { "rectangle", "oval", "line", "arrow", "freehand", "textbox" };
            for (int i = 0; i < tools.length; i++) {
                menu(screen, "tfp_menu_draw_" + tools[i]);
                // Tools take turns across two columns, 260 points apart, and each pair starts a
                // row 200 points lower. E.g. i = 5 (textbox) drags from (320, 510) to (520, 660).
                drag(screen, 60 + (i % 2) * 260, 110 + (i / 2) * 200, 260 + (i % 2) * 260, 260 + (i / 2) * 200);
                if (tools[i].equals("textbox")) {
                    // Only the text box asks for text after the drag.
                    typeNote("A text box");
                }
            }
        } else if (job.equals("properties")) {
            screen = open("pages.pdf");
            menu(screen, "tfp_menu_draw_rectangle");
            drag(screen, 80, 150, 300, 350);
            press(screen, "tfp_btn_annot_color");
            StartRunner.show(screen);
            pickSwatch(4);
            press(screen, "tfp_btn_annot_fill");
            pickSwatch(6);
            press(screen, "tfp_btn_annot_line_width");
            System.out.println("== width 9 pt");
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(5);
            menu(screen, "tfp_menu_draw_textbox");
            drag(screen, 80, 450, 400, 600);
            typeNote("Font size 24");
            press(screen, "tfp_btn_annot_font_size");
            AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) ((ViewGroup) sizes.findViewById(android.R.id.custom)).getChildAt(0)).setText("24");
            System.out.println("== font size 24");
            sizes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        } else if (job.equals("select")) {
            screen = open("pages.pdf");
            menu(screen, "tfp_menu_select_text");
            // Start and end share y = 128, so the drag runs along one horizontal line of the page.
            drag(screen, 72, 128, 300, 128);
            StartRunner.show(screen);
            press(screen, "tfp_btn_copy");
            printClipboard(screen);
            menu(screen, "tfp_menu_select_all");
        } else if (job.equals("refused")) {
            screen = open("restricted.pdf");
            menu(screen, "tfp_menu_draw_rectangle");
            StartRunner.show(screen);
            // The latest dialog is dismissed so the next menu item runs without it open.
            ShadowDialog.getLatestDialog().dismiss();
            menu(screen, "tfp_menu_select_all");
        } else if (job.equals("rotate")) {
            // screen must be assigned on every path. After the loop it holds the screen from the
            // "180" turn, which the final show prints.
            screen = null;
            for (String turn : new String[] { "left", "right", "180" }) {
                // Each turn opens a new screen, so the rotations do not add up.
                screen = open("pages.pdf");
                menu(screen, "tfp_menu_rotate_" + turn);
                StartRunner.savePng(screen.getWindow().getDecorView(), "RenderScreen-rotate-" + turn);
            }
        } else {
            System.out.println("PdfAnnotationsRun: no job " + job);
            // An unknown job returns before the final show, which would otherwise get no screen.
            return;
        }
        StartRunner.show(screen);
    }
}
