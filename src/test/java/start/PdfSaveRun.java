/*
 * Runs one of RenderScreen's menu jobs save, save as, send, print or read aloud on a PDF, choosing
 * its menu item, and prints what it writes, hands on or reads. For save and saveas a red rectangle
 * comment is first put on page 1, as the drawing tools would. Not run by the plain test command:
 *   mvn -q test -Dtest=PdfSaveRun -Dpdf=/tmp/pdf/pages.pdf -Djob=save|saveas|send|print|tts
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.widget.EditText;

import com.tf.thinkdroid.pdf.app.RenderScreen;
import com.tf.thinkdroid.pdf.app.RenderView;
import com.tf.thinkdroid.pdf.app.ResourceHelper;
import com.tf.thinkdroid.pdf.app.SaveAs;
import com.tf.thinkdroid.pdf.cpdf.Annotation;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;

/**
 * The test drives a real RenderScreen under Robolectric, which opens the PDF from a view intent,
 * and picks a job from the system properties. The static MediaProvider is registered under the
 * "media" authority before the screen starts, so a scan request from the screen lands there and
 * leaves its path in a shared static field. select fakes a menu choice and then drains the main
 * looper. The save branches then read the written file back with PDFBox. Send and print poll
 * printStarted until the screen starts an activity. The read-aloud branch answers the voice data
 * check and the engine's init by hand, then lists what was spoken.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfSaveRun {

    /** The media store's scanner, as the host's media provider answers it: a content URI for the path. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Last path passed to call, read later by printStarted to find the file handed on; stays
         * null until the screen asks for a scan.
         */
        public static String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + new File(arg).getName()));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void run() throws Exception {
        String pdf = System.getProperty("pdf", "");
        String job = System.getProperty("job", "");
        // A value beginning with "$" counts as not given, just like an empty one.
        if (pdf.isEmpty() || pdf.startsWith("$")) {
            System.out.println("PdfSaveRun: give -Dpdf=FILE -Djob=save|saveas|send|print|tts");
            return;
        }
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        RenderScreen screen = Robolectric.buildActivity(RenderScreen.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(pdf)))).setup().get();
        // Drains tasks left on the main looper by setup before the render view is looked up.
        idle();
        RenderView view = screen.findViewById(ResourceHelper.getResourceId("id", "tfp_render_view"));
        if (job.startsWith("save")) {
            // Only save and saveas reach this, as both start with "save". The rectangle is added
            // to the render config before the menu item runs, so the job finds it in the render
            // state.
            Annotation rectangle = view.getRenderState().renderConfig.addAnnotation(1, 3, new float[] { 72, 72, 300, 160 });
            rectangle.setColor(Color.RED);
            rectangle.setLineWidth(3);
        }
        if (job.equals("save")) {
            select(screen, "tfp_menu_save");
            // Reads back the input path itself, so the listing shows what the save wrote over the
            // opened file.
            printAnnotations(pdf);
        } else if (job.equals("saveas")) {
            select(screen, "tfp_menu_save_as");
            // Save as starts SaveAs for a result; that request is taken off the screen's queue and
            // replayed into a real SaveAs activity.
            ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
            SaveAs saveAs = Robolectric.buildActivity(SaveAs.class, request.intent).setup().get();
            EditText name = saveAs.findViewById(ResourceHelper.getResourceId("id", "tfp_file_name_enter_text"));
            // Appends to the suggested name, so "pages" becomes "pages-copy".
            name.setText(name.getText() + "-copy");
            StartRunner.show(saveAs);
            saveAs.findViewById(ResourceHelper.getResourceId("id", "tfp_btn_save_as_ok")).performClick();
            Intent result = shadowOf(saveAs).getResultIntent();
            // Hands SaveAs's result back to the screen as RESULT_OK, as the platform would after
            // the OK click finishes SaveAs.
            shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, result);
            // The result's "selected_dir" extra is used as the path of the written copy.
            printAnnotations(result.getStringExtra("selected_dir"));
        } else if (job.equals("send") || job.equals("print")) {
            select(screen, job.equals("send") ? "tfp_menu_send" : "tfp_menu_print");
            // Polls at most 300 times with 10 ms sleeps, about three seconds. Each poll idles the
            // looper and stops at the first started activity.
            for (int i = 0; i < 300 && !printStarted(screen); i++) {
                Thread.sleep(10);
            }
            StartRunner.show(screen);
        } else if (job.equals("tts")) {
            select(screen, "tfp_menu_read_aloud");
            ShadowActivity.IntentForResult check = shadowOf(screen).getNextStartedActivityForResult();
            System.out.println("== voice data check: " + check.intent.getAction());
            // Answering the check with a pass is what leads the screen to make its TextToSpeech,
            // which is fetched on the next line.
            shadowOf(screen).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
            ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
            // Reports a successful init to the listener the screen registered, then idles so the
            // queued speech is recorded.
            tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
            idle();
            for (String text : tts.getSpokenTextList()) {
                // Prints at most the first 60 characters of each utterance, with line breaks
                // flattened to spaces.
                System.out.println("== spoken: " + text.substring(0, Math.min(60, text.length())).replace('\n', ' ') + "...");
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void select(RenderScreen screen, String item) {
        // The fake item carries only the id, so the screen's handler sees the same id a tap on the
        // real menu would give.
        MenuItem menuItem = new RoboMenuItem(ResourceHelper.getResourceId("id", item));
        screen.onOptionsItemSelected(menuItem);
        idle();
    }

    private static boolean printStarted(Activity screen) {
        idle();
        // Takes the started intent off the application's queue, so a later call sees only newer
        // starts.
        Intent started = shadowOf(screen.getApplication()).getNextStartedActivity();
        if (started == null) {
            return false;
        }
        Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
        // A chooser wraps the real intent in EXTRA_INTENT; its type and extras are the ones worth
        // printing.
        Intent shown = inner != null ? inner : started;
        System.out.println("== started: " + started.getAction() + (inner != null ? " of " + inner.getAction() : "")
                + ", type " + shown.getType() + ", extras " + shown.getExtras());
        // If the screen asked for a media scan first, the scanned path is the file that was handed
        // on.
        if (MediaProvider.scanned != null) {
            printAnnotations(MediaProvider.scanned);
        }
        // True ends the polling loop in run.
        return true;
    }

    private static void printAnnotations(String path) {
        try (PDDocument document = Loader.loadPDF(new File(path))) {
            // Pages are printed from 1, while PDFBox's getPage is zero-based.
            for (int page = 1; page <= document.getNumberOfPages(); page++) {
                for (PDAnnotation annotation : document.getPage(page - 1).getAnnotations()) {
                    System.out.println("== " + path + " page " + page + ": " + annotation.getSubtype() + " at "
                            + annotation.getRectangle());
                }
            }
        } catch (Exception e) {
            // A missing or unreadable file is printed rather than thrown, so the run still reports
            // the rest.
            System.out.println("== " + path + ": " + e);
        }
    }
}
