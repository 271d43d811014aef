/*
 * Tests the launcher's FileAdapter in list and grid mode, and CloudSpinnerAdapter. setUp builds a
 * docs folder in the activity's files directory with a Reports subfolder and two small files, and
 * fill adds five entries at fixed positions that the assertions index into. The list test checks
 * labels, the lock icon and the check box per mode; the grid test switches to tiles and runs
 * thumbnail generation through a synchronous executor; the spinner test checks the closed label,
 * the arrow and the per-account drop-down rows. Native graphics mode gives real bitmaps, so the
 * shown thumbnail can be compared pixel by pixel with the saved one.
 */
package com.lordedor.androidpc.launcher.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lordedor.androidpc.cloud_service.data.AccountInfo;
import com.lordedor.androidpc.launcher.R;
import com.lordedor.androidpc.launcher.data.FileItem;
import com.lordedor.androidpc.launcher.data.LocalFile;
import com.lordedor.androidpc.launcher.data.OfficeType;
import com.lordedor.androidpc.launcher.data.UpDirectoryItem;
import com.lordedor.androidpc.launcher.util.AppPreferences;
import com.lordedor.androidpc.launcher.util.ThumbnailUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileAdapterTest {
    private Activity activity;
    /**
     * Recreated before every test, so a thumbnail made in one test cannot be found by another.
     */
    private LocalFile doc;
    private LocalFile notes;

    @Before
    public void setUp() throws IOException {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        File folder = new File(activity.getFilesDir(), "docs");
        new File(folder, "Reports").mkdirs();
        doc = write(new File(folder, "plan.docx"), "plan");
        notes = write(new File(folder, "notes.md"), "notes");
    }

    /**
     * Writes the text so the file has real content (4 bytes for "plan"), then wraps the path in a
     * LocalFile.
     */
    private static LocalFile write(File file, String text) throws IOException {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return new LocalFile(file.getPath());
    }

    /**
     * Positions: 0 up-directory, 1 Reports folder, 2 plan.docx, 3 notes.md with the fourth
     * FileItem argument true, 4 the external storage root; the tests below depend on this order.
     */
    private void fill(FileAdapter adapter) {
        adapter.add(new UpDirectoryItem(new LocalFile(activity.getFilesDir().getPath())));
        adapter.add(new FileItem(new LocalFile(doc.getParent() + "/Reports"), "Folder", 1, null, false));
        adapter.add(new FileItem(doc, "4 B", 2, null, false));
        adapter.add(new FileItem(notes, "5 B", 3, null, true));
        // The external storage root is shown with the storage_sdcard label rather than its folder
        // name.
        adapter.add(new FileItem(new LocalFile(Environment.getExternalStorageDirectory().getAbsolutePath()), "", 4, null, false));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listRowsShowNamesLockAndTheCheckBoxInCheckMode() {
        // The "open_storage" mode uses the storage row layout, which has a check box.
        FileAdapter adapter = new FileAdapter(activity, "open_storage");
        fill(adapter);
        ListView list = new ListView(activity);
        View up = adapter.getView(0, null, list);
        View row = adapter.getView(2, null, list);
        assertEquals(activity.getString(R.string.up_directory), text(up, R.id.file_name));
        assertEquals("plan.docx", text(row, R.id.file_name));
        assertEquals("4 B", text(row, R.id.file_description));
        assertEquals(View.GONE, row.findViewById(R.id.check).getVisibility());
        View locked = adapter.getView(3, null, list);
        assertEquals(View.VISIBLE, locked.findViewById(R.id.file_lock_icon).getVisibility());
        // Reusing the locked row for an unlocked item hides the lock icon again, so a recycled
        // view does not keep it.
        assertEquals(View.GONE, adapter.getView(2, locked, list).findViewById(R.id.file_lock_icon).getVisibility());
        assertEquals(activity.getString(R.string.storage_sdcard), text(adapter.getView(4, null, list), R.id.file_name));

        adapter.setCheckMode(true);
        // In check mode the convertView is reused rather than inflated anew, and its check box
        // becomes visible.
        assertSame(row, adapter.getView(2, row, list));
        assertEquals(View.VISIBLE, row.findViewById(R.id.check).getVisibility());
        adapter.setSelectedPositions(new java.util.ArrayList<>(Arrays.asList(2)));
        assertTrue(adapter.getView(2, row, list).findViewById(R.id.check).isSelected());
        // The up-directory row's check box is INVISIBLE rather than GONE in check mode.
        assertEquals(View.INVISIBLE, adapter.getView(0, up, list).findViewById(R.id.check).getVisibility());

        // Outside the storage view the rows come from the dialog layout, which has no check box.
        FileAdapter dialogAdapter = new FileAdapter(activity, "save_as");
        fill(dialogAdapter);
        assertNull(dialogAdapter.getView(2, null, list).findViewById(R.id.check));
    }

    @Test
    public void tilesGetThumbnailsOfSupportedDocuments() throws IOException {
        // AsyncTasks now run on the calling thread, so thumbnail work finishes before the looper
        // is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FileAdapter adapter = new FileAdapter(activity, "open_storage", OfficeType.HWRITE);
        // Runs anything the constructor posted to the main looper before the items are added.
        shadowOf(Looper.getMainLooper()).idle();
        fill(adapter);
        GridView grid = new GridView(activity);
        View listRow = adapter.getView(2, null, grid);
        adapter.setLocalListMode(false);
        // The list/grid choice is persisted in AppPreferences under is_local_list_mode.
        assertFalse(AppPreferences.getInstance(activity).preferences.getBoolean("is_local_list_mode", true));

        View tile = adapter.getView(2, listRow, grid);
        // A list row passed as convertView is not reused in grid mode; a new tile tagged
        // "grid_view_item" is inflated.
        assertNotSame(listRow, tile);
        assertEquals("grid_view_item", tile.getTag());
        assertEquals("plan.docx", text(tile, R.id.file_name));
        adapter.getView(3, null, grid);
        File docThumbnail = new File(ThumbnailUtil.getThumbnailPath(activity, doc));
        // getView alone does not create thumbnails; generation starts only when scrolling goes
        // idle.
        assertFalse(docThumbnail.exists());

        adapter.onScrollIdle(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(docThumbnail.exists());
        // The .docx gets a thumbnail file, the .md file does not.
        assertFalse(new File(ThumbnailUtil.getThumbnailPath(activity, notes)).exists());

        adapter.setSelectedPositions(new java.util.ArrayList<>(Arrays.asList(2)));
        adapter.getView(2, tile, grid);
        shadowOf(Looper.getMainLooper()).idle();
        ImageView icon = tile.findViewById(R.id.file_icon);
        // The tile's icon must show the very bitmap written to the thumbnail file, and reflect the
        // selection.
        Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        try (FileInputStream in = new FileInputStream(docThumbnail)) {
            assertTrue(shown.sameAs(BitmapFactory.decodeStream(in)));
        }
        assertTrue(icon.isSelected());
        // Releases the thumbnailer after the test, since the adapter created it.
        adapter.releaseThumbnailer();
    }

    @Test
    public void theCloudSpinnerShowsItsLabelClosedAndEachAccountOpen() {
        CloudSpinnerAdapter adapter = new CloudSpinnerAdapter(activity, R.layout.cloud_spinner_item, 0);
        // The label is what the closed view shows, whichever item is selected.
        adapter.label = "Storage";
        adapter.add(account(null, null));
        adapter.add(account("Dropbox", null));
        AccountInfo oneDrive = account("OneDrive", "ann@example.com");
        oneDrive.icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        adapter.add(oneDrive);
        ListView parent = new ListView(activity);

        View closed = adapter.getView(2, null, parent);
        assertEquals("Storage", text(closed, android.R.id.text1));
        assertEquals(View.VISIBLE, closed.findViewById(R.id.spinner_arrow_layout).getVisibility());
        // showArrow is read on each getView, so a reused view hides the arrow layout with GONE.
        adapter.showArrow = false;
        assertEquals(View.GONE, adapter.getView(2, closed, parent).findViewById(R.id.spinner_arrow_layout).getVisibility());

        // An account with no service name is shown as the sd card; otherwise the account name is
        // shown when set, else the service name.
        assertEquals(activity.getString(R.string.storage_sdcard), text(adapter.getDropDownView(0, null, parent), android.R.id.text1));
        assertEquals("Dropbox", text(adapter.getDropDownView(1, null, parent), android.R.id.text1));
        TextView open = adapter.getDropDownView(2, null, parent).findViewById(android.R.id.text1);
        assertEquals("ann@example.com", open.getText().toString());
        Drawable icon = open.getCompoundDrawables()[0];
        // The icon's width is 1.5 times the text size, truncated first: a text size of 14.0 gives
        // 14 * 3 / 2 = 21.
        assertEquals((int) open.getTextSize() * 3 / 2, icon.getBounds().width());

        adapter.clear();
        // clear recycles each account's icon bitmap as well as emptying the adapter.
        assertTrue(oneDrive.icon.isRecycled());
        assertEquals(0, adapter.getCount());
    }

    private static AccountInfo account(String serviceName, String accountName) {
        AccountInfo account = new AccountInfo();
        account.serviceName = serviceName;
        account.accountName = accountName;
        return account;
    }
}
