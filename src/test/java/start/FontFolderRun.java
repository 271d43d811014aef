/*
 * Runs the FontFolderPicker example on a folder made beforehand:
 *   mvn -q test -Dtest=FontFolderRun -Dfolder=DIR
 * It starts the example, presses its button, lets the folder chooser that the picker's intent
 * starts pick DIR, hands the chooser's answer back and prints each window as StartRunner does.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lordedor.androidpc.common.dlg.FolderChooserActivity;
import com.lordedor.androidpc.common.view.FontFolderPickerExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Drives the folder-picker example end to end under Robolectric with native graphics. It builds
 * the example activity with the -Dfolder value as the "folder" extra, clicks its buttons, takes
 * the activity-for-result request that the click recorded, and builds the chooser from that very
 * intent. Then it clicks the chooser's buttons and feeds the chooser's result code and intent back
 * to the example. StartRunner.show prints the example before the click, the chooser, and the
 * example after the result.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontFolderRun {
    /**
     * Clicks every Button that is a direct child of the first view under the content frame;
     * buttons nested deeper are not reached, and a first child that is not a ViewGroup makes the
     * cast throw ClassCastException.
     */
    private static void pressButton(Activity activity) {
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof Button) {
                child.performClick();
            }
        }
    }

    @Test
    public void run() throws Exception {
        String folder = System.getProperty("folder", "");
        // An unset property, or one left as an unexpanded "$..." placeholder, ends the run with a
        // hint rather than a failure.
        if (folder.isEmpty() || folder.startsWith("$")) {
            System.out.println("FontFolderRun: give -Dfolder=DIR");
            return;
        }
        Intent start = new Intent(RuntimeEnvironment.getApplication(), FontFolderPickerExample.class).putExtra("folder", folder);
        Activity example = Robolectric.buildActivity(FontFolderPickerExample.class, start).setup().get();
        StartRunner.show(example);
        pressButton(example);
        // This is null if the click started no activity for result, and then the next line throws.
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(example).getNextStartedActivityForResult();
        Activity chooser = Robolectric.buildActivity(FolderChooserActivity.class, request.intent).setup().get();
        StartRunner.show(chooser);
        pressButton(chooser);
        // The original request code goes back so the example can match the answer to its own
        // request.
        shadowOf(example).callOnActivityResult(request.requestCode, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // Runs what onActivityResult posted to the main looper, so the last print shows its
        // effect.
        ShadowLooper.idleMainLooper();
        StartRunner.show(example);
    }
}
