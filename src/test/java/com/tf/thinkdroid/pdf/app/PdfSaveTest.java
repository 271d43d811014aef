/*
 * Robolectric tests for save, save as, send, print and read aloud from RenderScreen, checking the
 * written files by reloading them with PDFBox. Before each test the samples are written to a Docs
 * folder on external storage, and start adds the password "secret" for locked.pdf so it opens.
 * drawRectangle adds an annotation through the render config instead of by touch, and
 * annotationsOf reads one page's annotations back from disk. Child activities are built from the
 * intents the screen records, and their results are handed back with receiveResult, so each flow
 * runs in order through both activities.
 */
package com.tf.thinkdroid.pdf.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tf.thinkdroid.pdf.cpdf.Annotation;
import com.tf.thinkdroid.pdf.cpdf.TextBoxAnnotation;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import start.PdfSamples;
import start.PdfSaveRun;

/** Save, save as, send, print and text-to-speech, from RenderScreen. */
public class PdfSaveTest extends RenderScreenTestBase {
    @Before
    @Override
    public void makeSamples() throws Exception {
        // Replaces the base setup so the samples lie on external storage, which save as starts
        // from and send depends on.
        dir = new File(Environment.getExternalStorageDirectory(), "Docs");
        PdfSamples.write(dir);
    }

    @Override
    ActivityController<RenderScreen> start(Intent intent) {
        // Every start in this class passes through here; files other than locked.pdf get a null
        // password extra.
        return super.start(intent.putExtra("password", intent.getData().getPath().endsWith("locked.pdf") ? "secret" : null));
    }

    /** A red rectangle on page 2, as the drawing tools make it. */
    private static Annotation drawRectangle(RenderView view) {
        // Adds an annotation to page 2 with the box 72,100 to 272,200 in points, then sets red and
        // width 3; the saved file must show it as a Square.
        Annotation rectangle = view.getRenderState().renderConfig.addAnnotation(2, 3, new float[] { 72, 100, 272, 200 });
        rectangle.setColor(Color.RED);
        rectangle.setLineWidth(3);
        return rectangle;
    }

    private static List<PDAnnotation> annotationsOf(File file, int page, String password) throws Exception {
        // Page is one-based here and zero-based in PDFBox; try-with-resources closes the document
        // when the method returns.
        try (PDDocument document = Loader.loadPDF(file, password)) {
            return document.getPage(page - 1).getAnnotations();
        }
    }

    private static ShadowActivity.IntentForResult nextForResult(Activity activity) {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Save writes the annotations into the file; the save prompt's Yes does too. */
    @Test
    public void saveWritesAnnotationsIntoTheFile() throws Exception {
        RenderScreen screen = open("pages.pdf");
        RenderView view = view(screen);
        Menu menu = menu(screen);
        // Save stays disabled until there are changes; onPrepareOptionsMenu has to run again to
        // refresh the enabled state.
        assertFalse(menu.findItem(ResourceHelper.getResourceId("id", "tfp_menu_save")).isEnabled());
        drawRectangle(view);
        TextBoxAnnotation box = (TextBoxAnnotation) view.getRenderState().renderConfig.addAnnotation(2, 7, new float[] { 72, 300, 300, 340 });
        box.setContents("Checked");
        box.setFontSize(14);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(ResourceHelper.getResourceId("id", "tfp_menu_save")).isEnabled());

        select(screen, "tfp_menu_save");
        // After saving, canSave(true) is false, so no change is pending.
        assertFalse(view.canSave(true));
        List<PDAnnotation> saved = annotationsOf(new File(dir, "pages.pdf"), 2, "");
        assertEquals(2, saved.size());
        assertEquals("Square", saved.get(0).getSubtype());
        // The file uses a bottom-left origin on a page 841.89 points tall, so the bottom edge at y
        // 200 from the top is 841.89 − 200 = 641.89 from the bottom.
        assertEquals(841.89 - 200, saved.get(0).getRectangle().getLowerLeftY(), 2); // less half the border
        // Component 0 is red in RGB, 1 for Color.RED.
        assertEquals(1f, saved.get(0).getColor().getComponents()[0], 0.01);
        assertEquals("FreeText", saved.get(1).getSubtype());
        assertEquals("Checked", saved.get(1).getContents());
        assertEquals(2, view.getRenderState().document.getAnnotations(2).size());

        // a second change, kept through the close prompt's Yes, updates rather than adds
        RenderScreen other = open("locked.pdf");
        Annotation rectangle = drawRectangle(view(other));
        // doSave writes the rectangle first; the blue colour is a later unsaved change, so Home
        // raises the save prompt, and its Yes saves and finishes the screen.
        view(other).doSave();
        rectangle.setColor(Color.BLUE);
        other.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(other.isFinishing());
        saved = annotationsOf(new File(dir, "locked.pdf"), 2, "secret");
        assertEquals(1, saved.size());
        // Component 2 is blue, so the stored annotation has taken the new colour.
        assertEquals(1f, saved.get(0).getColor().getComponents()[2], 0.01);
    }

    /** Save as, prefilled, through the folder chooser, writes an annotated copy; the original stays. */
    @Test
    public void saveAsWritesACopyInTheChosenFolder() throws Exception {
        // Out is the subfolder the chooser must list and the copy goes into.
        new File(dir, "Out").mkdirs();
        RenderScreen screen = open("pages.pdf");
        drawRectangle(view(screen));
        select(screen, "tfp_menu_save_as");
        ShadowActivity.IntentForResult request = nextForResult(screen);
        // Save as starts SaveAs for result with request code 10003.
        assertEquals(10003, request.requestCode);

        SaveAs saveAs = Robolectric.buildActivity(SaveAs.class, request.intent).setup().get();
        EditText name = find(saveAs, "tfp_file_name_enter_text");
        Button folder = find(saveAs, "tfp_btn_save_to");
        // SaveAs is prefilled with the base name, shows the extension apart, and starts in the
        // current file's folder.
        assertEquals("pages", name.getText().toString());
        assertEquals(".pdf", ((TextView) find(saveAs, "tfp_manager_file_extension")).getText().toString());
        assertEquals(dir.getPath(), folder.getText().toString());

        folder.performClick();
        Intent choose = nextForResult(saveAs).intent;
        ChooseDirectory chooser = Robolectric.buildActivity(ChooseDirectory.class, choose).setup().get();
        // The chooser's layout has the folder list as its second child, whose first row is ".."
        // and then the subfolders, and the button that returns the pick as its third.
        ViewGroup layout = (ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) layout.getChildAt(1);
        assertEquals("..", list.getAdapter().getItem(0));
        assertEquals("Out", list.getAdapter().getItem(1));
        // Clicks row 1 ("Out") before confirming, so the result names that folder.
        list.performItemClick(null, 1, 1);
        layout.getChildAt(2).performClick();
        shadowOf(saveAs).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        assertEquals(new File(dir, "Out").getPath(), folder.getText().toString());

        name.setText("copy");
        find(saveAs, "tfp_btn_save_as_ok").performClick();
        assertTrue(saveAs.isFinishing());
        Intent result = shadowOf(saveAs).getResultIntent();
        // "selected_dir" carries the full target path: chosen folder, typed name and extension.
        assertEquals(new File(dir, "Out/copy.pdf").getPath(), result.getStringExtra("selected_dir"));
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals(1, annotationsOf(new File(dir, "Out/copy.pdf"), 2, "").size());
        assertEquals(0, annotationsOf(new File(dir, "pages.pdf"), 2, "").size());
        // The copy has the annotation, the source file has none, and the screen still reports
        // unsaved changes.
        assertTrue(view(screen).canSave(true));
    }

    /** SaveAs: an empty name is refused, an existing one (any case) asks before it is replaced. */
    @Test
    public void saveAsRefusesEmptyNameAndAsksBeforeReplacing() {
        RenderScreen screen = open("outline.pdf");
        select(screen, "tfp_menu_save_as");
        Intent request = nextForResult(screen).intent;
        SaveAs saveAs = Robolectric.buildActivity(SaveAs.class, request).setup().get();
        EditText name = find(saveAs, "tfp_file_name_enter_text");
        Button ok = find(saveAs, "tfp_btn_save_as_ok");
        // A name of only spaces disables OK; "PAGES" enables it and matches pages.pdf ignoring
        // case, so the replace prompt appears.
        name.setText("   ");
        assertFalse(ok.isEnabled());
        name.setText("PAGES");
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertEquals("A file of this name exists already. Replace it?", message(latestDialog()));
        // No keeps SaveAs open; Yes finishes it with "overwrited_file" set to true.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(saveAs.isFinishing());
        ok.performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(saveAs.isFinishing());
        assertTrue(shadowOf(saveAs).getResultIntent().getBooleanExtra("overwrited_file", false));

        // Without an extension the name is taken as it is.
        request.removeExtra("extension");
        // Without the extension extra the typed "pages.pdf" is used whole, still names an existing
        // file, and so still asks before replacing.
        SaveAs bare = Robolectric.buildActivity(SaveAs.class, request).setup().get();
        ((EditText) find(bare, "tfp_file_name_enter_text")).setText("pages.pdf");
        find(bare, "tfp_btn_save_as_ok").performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(new File(dir, "pages.pdf").getPath(), shadowOf(bare).getResultIntent().getStringExtra("selected_dir"));
    }

    private static Intent sent(Activity screen) throws InterruptedException {
        // Waits for the share chooser, idling and sleeping 10 ms between checks, up to 500 times
        // (about five seconds); returns the SEND intent it wraps, or null.
        for (int i = 0; i < 500; i++) {
            idle();
            Intent chooser = shadowOf(screen.getApplication()).getNextStartedActivity();
            if (chooser != null) {
                assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
                return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** A document opened from a content URI goes out as an annotated copy; an unsaved file is refused. */
    @Test
    public void sendSharesScannedFileAndRefusesUnsavedChanges() throws Exception {
        // Registers the test media provider under the authority "media"; its scanned field later
        // gives the path of the file that was shared.
        Robolectric.setupContentProvider(PdfSaveRun.MediaProvider.class, "media");
        RenderScreen screen = open("pages.pdf");
        select(screen, "tfp_menu_send");
        Intent send = sent(screen);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        // Unchanged pages.pdf goes out as application/pdf through its media content URI, and no
        // dialog is left showing.
        assertEquals(Uri.parse("content://media/external/file/pages.pdf"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        drawRectangle(view(screen));
        select(screen, "tfp_menu_send");
        // With unsaved changes send is refused, and no chooser is started.
        assertEquals("Save the document to continue.", message(latestDialog()));
        assertNull(shadowOf(screen.getApplication()).getNextStartedActivity());

        Uri uri = Uri.parse("content://com.example.docs/files/report.pdf");
        // A content URI backed by a registered stream opens a document that has no path of its
        // own.
        shadowOf(screen.getContentResolver()).registerInputStream(uri, new FileInputStream(new File(dir, "pages.pdf")));
        RenderScreen copy = start(new Intent(Intent.ACTION_VIEW, uri)).get();
        drawRectangle(view(copy));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, sending that document is refused with the storage message.
        select(copy, "tfp_menu_send");
        assertEquals("The document cannot be sent: the storage is not available.", message(latestDialog()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        select(copy, "tfp_menu_send");
        assertNotNull(sent(copy));
        // Once storage is mounted, the shared file is a separate annotated copy named after the
        // URI's last segment, and the document itself stays modified.
        File shared = new File(PdfSaveRun.MediaProvider.scanned);
        assertFalse(shared.equals(view(copy).getRenderState().workFile));
        assertEquals("report.pdf", shared.getName());
        assertEquals(1, annotationsOf(shared, 2, "").size());
        assertTrue(view(copy).getRenderState().document.annots.isModified());
    }

    /** Print is offered by its policy and print app; it hands the document, page and password on; a PDF that forbids printing is refused. */
    @Test
    public void printSendsIntentOrRefuses() throws Exception {
        RenderScreen screen = open("locked.pdf");
        // Print shows only after both the print app's package is installed and the policy property
        // is set; the property is cleared in finally so later tests do not see it.
        assertFalse(visible(menu(screen), "tfp_menu_print"));
        PackageInfo printApp = new PackageInfo();
        printApp.packageName = "com.sec.android.app.mobileprint";
        shadowOf(screen.getPackageManager()).installPackage(printApp);
        System.setProperty("com.thinkfree.printpolicy", "enabled");
        try {
            assertTrue(visible(menu(screen), "tfp_menu_print"));
        } finally {
            System.clearProperty("com.thinkfree.printpolicy");
        }
        select(screen, "tfp_menu_print");
        Intent print = shadowOf(screen).getNextStartedActivity();
        // The print intent carries the file URI, current page 1, total pages 3 and the document's
        // password.
        assertEquals("com.thinkfree.android.intent.action.PRINT", print.getAction());
        assertEquals("application/pdf", print.getType());
        assertEquals(Uri.fromFile(new File(dir, "locked.pdf")), print.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(1, print.getIntExtra("page_num", 0));
        assertEquals(3, print.getIntExtra("total_pages", 0));
        assertEquals("secret", print.getStringExtra("password"));

        // noprint.pdf gets an empty user password, owner password "owner" and printing denied, so
        // print is refused with a message and starts nothing.
        AccessPermission permission = new AccessPermission();
        permission.setCanPrint(false);
        try (PDDocument document = Loader.loadPDF(new File(dir, "pages.pdf"))) {
            document.protect(new StandardProtectionPolicy("owner", "", permission));
            document.save(new File(dir, "noprint.pdf"));
        }
        RenderScreen other = open("noprint.pdf");
        select(other, "tfp_menu_print");
        assertEquals("This document does not allow printing.", message(latestDialog()));
        assertNull(shadowOf(other).getNextStartedActivity());
    }

    /** Read aloud checks the voice data, then reads the pages one after the other; pause stops it. */
    @Test
    public void textToSpeechReadsPagesAndStopsOnPause() {
        ActivityController<RenderScreen> controller = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(dir, "pages.pdf"))));
        RenderScreen screen = controller.get();
        RenderView view = view(screen);
        select(screen, "tfp_menu_read_aloud");
        // Read aloud first asks for a voice data check; FAIL starts the install action, PASS
        // creates a TextToSpeech, and a successful onInit starts reading.
        ShadowActivity.IntentForResult check = nextForResult(screen);
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
        shadowOf(screen).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(screen).getNextStartedActivity().getAction());

        shadowOf(screen).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        List<String> spoken = tts.getSpokenTextList();
        // From page 1 it speaks each of the six pages in turn, one utterance per page, ends on
        // page 6 and is no longer active.
        assertEquals(6, spoken.size());
        assertTrue(spoken.get(0).startsWith("Page 1 of Sample pages"));
        assertTrue(spoken.get(5).startsWith("Page 6 of Sample pages"));
        assertEquals(6, view.getPageNum());
        assertFalse(view.isTTSActive(false));

        // Starting on page 2 speaks page 2 first; D-pad down is consumed without turning the page.
        view.gotoPage(2, null, true, true);
        shadowOf(screen).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(tts.getLastSpokenText().startsWith("Page 2 of"));
        assertTrue(screen.onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertEquals(2, view.getPageNum());
        // Pausing the activity shuts the engine down and ends reading, so idling afterwards adds
        // no second utterance.
        controller.pause();
        assertTrue(tts.isShutdown());
        assertFalse(view.isTTSActive(false));
        idle();
        assertEquals(1, tts.getSpokenTextList().size());
    }
}
