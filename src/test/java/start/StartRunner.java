/*
 * The start runner: starts one program of this project under Robolectric (the host) from its
 * manifest entry, prints what its window shows and saves a PNG of it. Not run by the plain test
 * command; the README gives one command per program, for example
 *   mvn -q test -Dtest=StartRunner -Dstart=activity:com.example.Screen -Dstart.data=file:///tmp/a.pdf
 *   mvn -q test -Dtest=StartRunner -Dstart=service:com.example.Service -Dstart.action=ACTION
 * Extras go in -Dstart.extra=key=value,key2=value2 (strings; "true"/"false" become booleans,
 * whole numbers ints). The picture lands in target/start/<simple name>.png. With a content data URI,
 * -Dstart.file=PATH is served under it as a provider would (its name the display name); the runner
 * then closes the activity and prints the app's files before and after.
 */
package start;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The test turns the -Dstart property into a component kind and a class, and intentFor builds its
 * intent from the other start properties. A service is created, sent one onStartCommand with start
 * id 1 and idled, then its toasts are printed. An activity goes through setup, with FileProvider
 * and a resolver stream registered first when a content URI and a file are given. It is then
 * described by show, which PdfSaveRun also calls. show prints a window's visible views, options
 * menu, latest showing dialog and toasts, and writes PNGs via savePng.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

    @Test
    public void start() throws Exception {
        String start = System.getProperty("start", "");
        if (start.isEmpty() || start.startsWith("$")) {
            System.out.println("StartRunner: give -Dstart=activity:CLASS or -Dstart=service:CLASS");
            return;
        }
        // The text before the first ':' is the kind and the rest the class name. Any kind but
        // "service" takes the activity path, and a value without ':' makes substring throw.
        String kind = start.substring(0, start.indexOf(':'));
        Class<?> cls = Class.forName(start.substring(start.indexOf(':') + 1));
        Intent intent = intentFor(cls);
        if (kind.equals("service")) {
            Service service = (Service) Robolectric.buildService((Class<Service>) cls, intent).create().get();
            // Called by hand after create, with no flags and start id 1, since buildService's
            // create alone does not start the service.
            service.onStartCommand(intent, 0, 1);
            ShadowLooper.idleMainLooper();
            System.out.println("== service " + cls.getName() + " ran " + intent.getAction());
            printToasts();
            return;
        }
        String file = System.getProperty("start.file", "");
        // Served only for a content scheme with -Dstart.file set; file and other URIs reach the
        // activity untouched.
        boolean served = "content".equals(intent.getScheme()) && !file.isEmpty();
        if (served) {
            Robolectric.setupContentProvider(FileProvider.class, intent.getData().getAuthority());
            Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(intent.getData(),
                    new FileInputStream(file));
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<Activity>) cls, intent);
        // setup runs the activity through create, start, resume and visible before the looper is
        // drained.
        Activity activity = controller.setup().get();
        ShadowLooper.idleMainLooper();
        show(activity);
        if (served) {
            System.out.println("== app files: " + appFiles());
            // The app files are listed before and after pause, stop and destroy, so the output
            // shows what closing the activity writes or removes.
            controller.pause().stop().destroy();
            System.out.println("== closed; app files: " + appFiles());
        }
    }

    /**
     * Answers queries on -Dstart.file's URI with the file's name as display name, and its size; its
     * content is the resolver's stream for the URI (the host can't close a provider's file descriptor).
     */
    public static class FileProvider extends ContentProvider {
        @Override
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Read at query time from the system property; only reached when served, where that
            // property is non-empty.
            File file = new File(System.getProperty("start.file"));
            MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
            // One row whatever the projection or selection; the size is file.length(), which is 0
            // for a missing file.
            cursor.addRow(new Object[] { file.getName(), file.length() });
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static List<Path> appFiles() throws IOException {
        // Walks the files directory recursively and keeps only regular files. The stream is closed
        // by try-with-resources, as Files.walk requires.
        try (Stream<Path> files = Files.walk(RuntimeEnvironment.getApplication().getFilesDir().toPath())) {
            return files.filter(Files::isRegularFile).collect(Collectors.toList());
        }
    }

    /** Prints the activity's title, views, menu, dialog and toasts, and saves the window's PNG. */
    public static void show(Activity activity) throws Exception {
        // Says "(finishing)" when the activity has already called finish, for example after
        // handing back a result.
        System.out.println("== window of " + activity.getClass().getName() + ": title '" + activity.getTitle() + "'"
                + (activity.isFinishing() ? " (finishing)" : ""));
        View decor = activity.getWindow().getDecorView();
        printViews(decor, "  ");
        // the platform's menu, as the window makes it: Robolectric's RoboMenu can't inflate submenus
        MenuBuilder menu = new MenuBuilder(activity);
        // Printed only when both calls return true, as a window shows a menu only then.
        if (activity.onCreateOptionsMenu(menu) && activity.onPrepareOptionsMenu(menu)) {
            printMenu(menu, "  ");
        }
        String name = activity.getClass().getSimpleName();
        savePng(decor, name);
        // Only the most recent dialog is considered, and only while it is still showing; its
        // picture is named "<class>-dialog".
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            View dialogDecor = dialog.getWindow().getDecorView();
            printViews(dialogDecor, "  ");
            savePng(dialogDecor, name + "-dialog");
        }
        printToasts();
    }

    private static Intent intentFor(Class<?> cls) {
        // An explicit intent naming the class, so no intent filter is needed to reach it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        String action = System.getProperty("start.action", "");
        if (!action.isEmpty() && !action.startsWith("$")) {
            intent.setAction(action);
        }
        String data = System.getProperty("start.data", "");
        if (!data.isEmpty() && !data.startsWith("$")) {
            intent.setData(Uri.parse(data));
        }
        String extras = System.getProperty("start.extra", "");
        if (!extras.isEmpty() && !extras.startsWith("$")) {
            // For example "count=12,on=true,name=a" gives int 12, boolean true and string "a". A
            // pair without '=' throws, text after a second '=' stays in the value, and a value
            // cannot hold a comma.
            for (String pair : extras.split(",")) {
                String key = pair.substring(0, pair.indexOf('='));
                String value = pair.substring(pair.indexOf('=') + 1);
                if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(key, Boolean.parseBoolean(value));
                } else if (value.matches("-?\\d{1,9}")) {
                    intent.putExtra(key, Integer.parseInt(value));
                } else {
                    intent.putExtra(key, value);
                }
            }
        }
        return intent;
    }

    static void printViews(View view, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // A TextView prints its text, or its hint when the text is empty; other views print
            // only a content description.
            if (text != null && text.length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + text);
            } else if (hint != null) {
                System.out.println(indent + view.getClass().getSimpleName() + " (hint): " + hint);
            }
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children keep the same indent, so the view tree prints as a flat list.
                printViews(group.getChildAt(i), indent);
            }
        }
    }

    private static void printMenu(Menu menu, String indent) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // A hidden item is skipped along with its submenu; a shown submenu is indented two
            // more spaces per level.
            if (item.isVisible()) {
                System.out.println(indent + "menu: " + item.getTitle() + (item.isEnabled() ? "" : " (disabled)"));
                if (item.hasSubMenu()) {
                    printMenu(item.getSubMenu(), indent + "  ");
                }
            }
        }
    }

    private static void printToasts() {
        for (Toast toast : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // Only toasts with a custom view are printed here; a plain text toast appears through
            // the latest-toast line below.
            if (toast.getView() != null) {
                System.out.println("== toast:");
                printViews(toast.getView(), "  ");
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== latest toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    static void savePng(View view, String name) throws Exception {
        // A view never laid out, such as a detached dialog, gets an exact width of 480 and a
        // height of at most 800 before drawing.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // Width and height are at least 1, as createBitmap rejects a zero size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the picture lands under the project's
        // target folder when run from Maven.
        File file = new File("target/start", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + file.getPath());
    }
}
