/*
 * Writes the sample PDFs into the app cache before each test and gives helpers to start
 * RenderScreen on a file URI, run the main looper, find views and menu items by resource name,
 * pick or build the options menu, and read the latest dialog.
 */
package com.tf.thinkdroid.pdf.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import start.PdfSamples;

/** The PDF viewer tests' set-up: the sample PDFs, RenderScreen opened on one, its views, menu and dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class RenderScreenTestBase {
    Application app;
    File dir;

    @Before
    public void makeSamples() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dir = new File(app.getCacheDir(), "samples");
        // The samples are rewritten into cache/samples for every test, so files a test adds there
        // sit beside fresh copies.
        PdfSamples.write(dir);
    }

    ActivityController<RenderScreen> start(Intent intent) {
        // setup runs the activity through its start-up lifecycle. The idle then runs the work it
        // posted, such as the document open.
        ActivityController<RenderScreen> controller = Robolectric.buildActivity(RenderScreen.class, intent).setup();
        idle();
        return controller;
    }

    RenderScreen open(String name) {
        return start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(dir, name)))).get();
    }

    /**
     * Runs all work queued on the main looper, which is where dialogs, opens and broadcasts take
     * effect.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends View> T find(Activity screen, String id) {
        return screen.findViewById(ResourceHelper.getResourceId("id", id));
    }

    static RenderView view(Activity screen) {
        return find(screen, "tfp_render_view");
    }

    static void select(RenderScreen screen, String item) {
        // Sends a fake item with the resolved id directly, without the menu being built or the
        // item being visible.
        screen.onOptionsItemSelected(new RoboMenuItem(ResourceHelper.getResourceId("id", item)));
        idle();
    }

    static Menu menu(RenderScreen screen) {
        // A new menu is created and prepared on each call, so visibility and enabled states match
        // the screen's state at that moment.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    static Menu submenu(RenderScreen screen, String item) {
        return menu(screen).findItem(ResourceHelper.getResourceId("id", item)).getSubMenu();
    }

    static boolean visible(Menu menu, String item) {
        return menu.findItem(ResourceHelper.getResourceId("id", item)).isVisible();
    }

    static AlertDialog latestDialog() {
        // Casting means a latest dialog that is not an AlertDialog throws ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
