/*
 * Sends each CloudService action as an intent to a service working for a OneDrive account whose
 * drive is a folder on disk, then checks the drive's files, the content tables, the activities
 * started and the notifications posted. setUp makes the drive and the account before creating the
 * service, and ids maps drive paths to item ids: "" and "Reports" serve as folder ids, "Reports/"
 * as the folder_id of listed rows, and file paths as document ids.
 */
package com.lordedor.androidpc.cloud_service.service;

import static com.lordedor.androidpc.cloud_service.data.CloudConstants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import com.lordedor.androidpc.cloud_service.CloudContinutyConfirm;
import com.lordedor.androidpc.cloud_service.CloudContinutyToast;
import com.lordedor.androidpc.cloud_service.CloudMaxUploadDialogActivity;
import com.lordedor.androidpc.cloud_service.CloudWifiConfirmDialogActivity;
import com.lordedor.androidpc.cloud_service.online.CloudCallback;
import com.lordedor.androidpc.cloud_service.online.OnlineService;
import com.lordedor.androidpc.cloud_service.util.CloudFileUtils;
import com.microsoft.live.LiveServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import start.OneDriveStart;

/** CloudService's actions on a OneDrive account whose drive (Reports/q1.docx, q2.xlsx, Slides/, Archive/, notes.txt, budget.xlsx, photo.jpg) is a temporary folder. */
@RunWith(RobolectricTestRunner.class)
public class CloudServiceTest extends CloudServiceTestBase {
    private static final String ACCOUNT = "ann@example.com";

    @Before
    public void setUp() throws Exception {
        // The drive root property is pointed at a fresh temporary folder before LiveServer.driveOf
        // and the drive are built.
        System.setProperty("live.drive", folder.newFolder("drives").getPath());
        app = RuntimeEnvironment.getApplication();
        type = "OneDrive";
        home = LiveServer.driveOf(ACCOUNT);
        ids = OneDriveStart.makeDrive(ACCOUNT);
        accountId = OneDriveStart.makeAccount(app, ACCOUNT);
        // Only onCreate runs here; each test then drives the service through send.
        service = Robolectric.buildService(CloudService.class).create().get();
    }

    @Test
    public void editPackageSetsTheTaskEditorAndANewVersionClearsTheCaches() throws Exception {
        // A document row for task 5, which the edit-package action should tag with the editor's
        // package name.
        long row = insert(DOCUMENT_URI, "account_id", accountId, "loding_type", 1, "task_id", 5);
        send(ACTION_EDIT_PACKAGE, "edit_packagename", "com.example.editor", "task_id", 5, "cloud_service_version", "1.001.000");
        assertEquals(Arrays.asList("com.example.editor"), column(DOCUMENT_URI, "edit_packagename", "_id = " + row));

        // Listing the root creates the per-account folderData_ database, so its absence below
        // shows the version change removed it.
        load("");
        assertTrue(app.getDatabasePath("folderData_" + accountId).exists());
        // This send carries only a new version; going from 1.001.000 to 1.002.000 empties the
        // document and folder tables and deletes that database.
        send(ACTION_EDIT_PACKAGE, "cloud_service_version", "1.002.000");
        assertEquals(0, column(DOCUMENT_URI, "_id", null).size());
        assertEquals(0, column(FOLDER_URI, "_id", null).size());
        assertFalse(app.getDatabasePath("folderData_" + accountId).exists());
    }

    @Test
    public void initAndRestartSignTheAccountOut() throws Exception {
        load("");
        // After load a refresh token is stored in the com.microsoft.live preferences;
        // ACTION_INIT_SERVICE must remove it, and the account is loaded again before the restart
        // action is checked the same way.
        assertNotNull(app.getSharedPreferences("com.microsoft.live", 0).getString("refresh_token", null));
        send(ACTION_INIT_SERVICE);
        assertNull(app.getSharedPreferences("com.microsoft.live", 0).getString("refresh_token", null));

        load("");
        send(ACTION_RESTART_SERVICES);
        assertNull(app.getSharedPreferences("com.microsoft.live", 0).getString("refresh_token", null));
    }

    @Test
    public void loadFolderListsFoldersFirstAndOnlyDocuments() throws Exception {
        load("");
        // The root lists its three folders before its two documents, the folders not in
        // alphabetical order, and photo.jpg is not listed.
        assertEquals(Arrays.asList("Slides", "Reports", "Archive", "budget.xlsx", "notes.txt"), folderRows(""));
        send(ACTION_LOAD_FOLDER, "update_folderId", ids.get("Reports"));
        assertEquals(Arrays.asList("q1.docx", "q2.xlsx"), folderRows("Reports/"));
        // Each size is 28, the byte length of "Contents of Reports/q1.docx\n": 12 for "Contents of
        // ", 15 for the path and 1 for the newline; q2.xlsx has a path of the same length.
        assertEquals(Arrays.asList("28", "28"), column(FOLDER_URI, "size", "folder_id = ?", ids.get("Reports/")));
    }

    @Test
    public void loadingAFolderGoneFromTheDriveDropsItsRows() throws Exception {
        load("Reports/");
        assertEquals(2, folderRows("Reports/").size());
        // Deleting Reports on the drive and then reloading it must drop both its own rows and its
        // entry in the root listing.
        OneDriveStart.delete(drive("Reports"));
        send(ACTION_LOAD_FOLDER, "update_folderId", ids.get("Reports"));
        assertEquals(0, folderRows("Reports/").size());
        assertEquals(Arrays.asList("Slides", "Archive", "budget.xlsx", "notes.txt"), folderRows(""));
    }

    @Test
    public void searchKeepsTheMatchingDocuments() throws Exception {
        // The lower-case names match the upper-case "Q", and the results are stored under the
        // query text.
        send(ACTION_SEARCH, "searchText", "Q");
        assertEquals(Arrays.asList("q1.docx", "q2.xlsx"), column(CACHE_URI, "document_name", "query = ?", "Q"));
    }

    @Test
    public void createFolderMakesItInTheDriveAndListsItFirst() throws Exception {
        load("");
        // "<root>" names the drive root as parent for the create, rename, delete and move actions.
        send(ACTION_CREATE_FOLDER, "parent_id", "<root>", "document_name", "Plans");
        assertTrue(drive("Plans").isDirectory());
        assertEquals("Plans", folderRows("").get(0));
    }

    @Test
    public void renameItemRenamesTheFileKeepingItsId() throws Exception {
        load("");
        send(ACTION_RENAME_ITEM, "parent_id", "<root>", "document_id", ids.get("notes.txt"), "document_name", "minutes.txt");
        assertTrue(drive("minutes.txt").isFile());
        assertFalse(drive("notes.txt").exists());
        assertEquals(Arrays.asList("minutes.txt"), column(FOLDER_URI, "document_name", "document_id = ?", ids.get("notes.txt")));
    }

    @Test
    public void deleteItemsRemovesThemWithTheirDocumentInfo() throws Exception {
        load("");
        // A focus page stored for budget.xlsx, which must go together with the file.
        insert(DOCUMENT_INFO_URI, "account_id", accountId, "document_id", ids.get("budget.xlsx"), "focus_page", 3);
        send(ACTION_DELETE_ITEMS, "parent_id", "<root>", "document_id", new String[] { ids.get("budget.xlsx"), ids.get("Archive") });
        assertFalse(drive("budget.xlsx").exists());
        assertFalse(drive("Archive").exists());
        assertEquals(Arrays.asList("Slides", "Reports", "notes.txt"), folderRows(""));
        assertEquals(0, column(DOCUMENT_INFO_URI, "_id", null).size());
    }

    @Test
    public void moveItemsRenamesAnItemWhoseNameTheDestinationHas() throws Exception {
        // Puts a one-byte q1.docx in the drive root, and ids is rebuilt so it includes that new
        // file's id.
        Files.write(drive("q1.docx").toPath(), new byte[] { 1 });
        ids = OneDriveStart.makeDriveIds(ACCOUNT);
        load("Reports/");
        send(ACTION_MOVE_ITEMS, "parent_id", "<root>", "move_to_folderid", ids.get("Reports"), "document_id", new String[] { ids.get("q1.docx"), ids.get("notes.txt") });
        // Reports already has q1.docx, so the moved file becomes "q1 (1).docx"; notes.txt moves
        // without renaming.
        assertTrue(drive("Reports/q1 (1).docx").isFile());
        assertTrue(drive("Reports/notes.txt").isFile());
        assertEquals(Arrays.asList("Slides", "Reports", "Archive", "budget.xlsx"), folderRows(""));
    }

    @Test
    public void enqueueUploadsDownloadsTheFilesOneByOneIntoFreeNames() throws Exception {
        File target = folder.newFolder("downloads");
        // A local q1.docx already exists, so the first download lands as q1-1.docx while q2.xlsx
        // keeps its name; local copies take "-1" where the drive move took " (1)".
        Files.write(new File(target, "q1.docx").toPath(), new byte[] { 1 });
        send(ACTION_ENQUEUE_UPLOADS, "move_to_folderid", target.getPath(), "document_id", new String[] { ids.get("Reports/q1.docx"), ids.get("Reports/q2.xlsx") },
                "document_name", new String[] { "q1.docx", "q2.xlsx" });
        assertEquals("Contents of Reports/q1.docx\n", read(new File(target, "q1-1.docx")));
        assertEquals("Contents of Reports/q2.xlsx\n", read(new File(target, "q2.xlsx")));
    }

    @Test
    public void cancelDownloadEndsTheBatchAsCancelled() throws Exception {
        File target = folder.newFolder("downloads");
        // The batch is cancelled before its second file, notes.txt, is written.
        List<String> statuses = cancelledBatch(target, new String[] { ids.get("Reports/q1.docx"), ids.get("notes.txt") }, new String[] { "q1.docx", "notes.txt" });
        assertEquals(Arrays.asList("-1 1/2", "1 q1.docx"), statuses);
        assertFalse(new File(target, "notes.txt").exists());
    }

    @Test
    public void uploadQueueAsksOffWifiThenUploadsWithAProgressNotification() throws Exception {
        File file = localCopy("report.docx");
        // An upload row for a local copy with document_id "new", going to the drive root.
        long row = documentRow(1, file, "new", "report.docx", "<root>");
        load("");
        // Without update_wificheck the action puts the row in state 3 and opens the Wi-Fi
        // confirmation dialog.
        send(ACTION_UPDATE_WIFI_CHECK, "_id", (int) row);
        assertEquals(Arrays.asList("3"), column(DOCUMENT_URI, "loding_state", "_id = " + row));
        Intent dialog = nextActivity();
        assertEquals(CloudWifiConfirmDialogActivity.class.getName(), dialog.getComponent().getClassName());

        // The row is put back to state 0 before the second check, which passes update_wificheck
        // false and so uploads the file, deletes the row and posts a completion notification.
        CloudFileUtils.setLodingState(app, (int) row, 0);
        send(ACTION_UPDATE_WIFI_CHECK, "_id", (int) row, "update_wificheck", false);
        assertEquals("edited report.docx", read(drive("report.docx")));
        assertEquals(0, column(DOCUMENT_URI, "_id", null).size());
        assertEquals(Arrays.asList("report.docx: Upload complete"), notifications());
    }

    @Test
    public void uploadQueueHoldsAFileOverTheSizeLimitAndCancelDropsTheRow() throws Exception {
        File file = localCopy("big.docx");
        try (RandomAccessFile big = new RandomAccessFile(file, "rw")) {
            big.setLength(OnlineService.MAX_FILE_SIZE);
        }
        long row = documentRow(1, file, "new", "big.docx", "<root>");
        // A file of exactly MAX_FILE_SIZE bytes already counts as too big; with no _id given, the
        // check still reaches this row and opens the size dialog carrying its _id.
        send(ACTION_UPDATE_WIFI_CHECK, "update_wificheck", false);
        Intent dialog = nextActivity();
        assertEquals(CloudMaxUploadDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(row, dialog.getIntExtra("_id", 0));

        // Cancelling with the row id and the account id removes the row, and nothing reaches the
        // drive.
        send(ACTION_CANCEL_UPLOAD, "upload_dbid", (int) row, "upload_apikey", accountId);
        assertEquals(0, column(DOCUMENT_URI, "_id", null).size());
        assertFalse(drive("big.docx").exists());
    }

    @Test
    public void syncedOpenedFileIsUploadedWithTheDocumentData() throws Exception {
        File copy = localCopy("Reports/q1.docx");
        load("Reports/");
        // Syncing the opened copy stores page 4 for the document, then queues exactly one upload
        // row for it under Reports.
        send(ACTION_SYNC_OPENED_FILE, "local_path", copy.getPath(), "document_focused_page", 4);
        assertEquals(Arrays.asList("4"), column(DOCUMENT_INFO_URI, "focus_page", "document_id = ?", ids.get("Reports/q1.docx")));
        List<String> rows = column(DOCUMENT_URI, "_id", "loding_type = 1 AND document_id = ? AND parent_id = ?", ids.get("Reports/q1.docx"), ids.get("Reports"));
        assertEquals(1, rows.size());

        send(ACTION_UPDATE_WIFI_CHECK, "_id", Integer.parseInt(rows.get(0)), "update_wificheck", false);
        assertEquals("edited Reports/q1.docx", read(drive("Reports/q1.docx")));
        String data = read(drive("lordedor_document_data_info"));
        assertTrue(data, data.contains("<document id=\"" + ids.get("Reports/q1.docx") + "\" page=\"4\"/>"));
    }

    @Test
    public void aDocumentToOpenIsDownloadedAndItsTaskGetsTheFocusPage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        insert(DOCUMENT_INFO_URI, "account_id", accountId, "document_id", ids.get("Reports/q2.xlsx"), "focus_page", 6);
        // the folder is shown before the document is opened; this also hands the service the change
        // above on its own (the host tells the document table's observer of document_info's changes
        // too, and two changes at once would start the same download twice)
        load("");
        // A download row of type 0 for q2.xlsx in Reports; its file is expected at local root,
        // then account id, then folder id, then name.
        long row = documentRow(0, null, ids.get("Reports/q2.xlsx"), "q2.xlsx", ids.get("Reports"));
        File local = new File(CloudFileUtils.getLocalRoot(app) + "/" + accountId + "/" + ids.get("Reports"), "q2.xlsx");
        // The download runs on its own thread: on a busy machine one settle may end before it does.
        for (int round = 0; round < 20 && !(local.exists() && column(DOCUMENT_URI, "loding_state", "_id = " + row).equals(Arrays.asList("9"))); round++) {
            OneDriveStart.settle();
        }
        assertEquals("Contents of Reports/q2.xlsx\n", read(local));
        assertEquals(Arrays.asList("9"), column(DOCUMENT_URI, "loding_state", "_id = " + row));
        // The focus page 6 stored in document info is copied into the download row.
        assertEquals(Arrays.asList("6"), column(DOCUMENT_URI, "document_focused_page", "_id = " + row));
    }

    @Test
    public void theDocumentDataGoesUpBeforeAnyUpload() throws Exception {
        File copy = localCopy("Reports/q1.docx");
        load("Reports/");
        // An empty CloudCallback is enough, as the result is read from the drive rather than from
        // callbacks.
        OnlineService client = OnlineService.createService(app, accountId, new CloudCallback() {
        });
        client.openFile(copy.getPath(), 4);
        // openFile records page 4 for the copy, then uploadDocumentData sends the data file by
        // itself, with no upload row queued.
        client.uploadDocumentData();
        OneDriveStart.settle();
        assertTrue(read(drive("lordedor_document_data_info")).contains("page=\"4\""));
    }

    @Test
    public void aDownloadAfterOneOfAnAccountGoneStillRuns() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A download row for account 99, an account the test never created, is queued and settled
        // first; the next download must still reach state 9.
        insert(DOCUMENT_URI, "account_id", 99, "loding_type", 0, "loding_state", 0);
        OneDriveStart.settle();
        long row = documentRow(0, null, ids.get("notes.txt"), "notes.txt", ids.get(""));
        for (int round = 0; round < 20 && !column(DOCUMENT_URI, "loding_state", "_id = " + row).equals(Arrays.asList("9")); round++) {
            OneDriveStart.settle();
        }
        assertEquals(Arrays.asList("9"), column(DOCUMENT_URI, "loding_state", "_id = " + row));
    }

    @Test
    public void anUploadTheDriveRefusesEndsWithAFailureNotification() throws Exception {
        File file = localCopy("Reports/q1.docx");
        long row = documentRow(1, file, ids.get("Reports/q1.docx"), "q1.docx", ids.get("Reports"));
        load("");
        // Reports is deleted after the row is queued, so the upload's parent is gone; the row ends
        // in state 1 with a failure notification.
        OneDriveStart.delete(drive("Reports"));
        send(ACTION_UPDATE_WIFI_CHECK, "_id", (int) row, "update_wificheck", false);
        assertEquals(Arrays.asList("1"), column(DOCUMENT_URI, "loding_state", "_id = " + row));
        assertEquals(Arrays.asList("q1.docx: Upload failed"), notifications());
    }

    @Test
    public void aDocumentGoneFromTheDriveCannotBeOpened() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The file is removed from the drive before the row is queued, so the download ends in
        // state 2.
        drive("notes.txt").delete();
        long row = documentRow(0, null, ids.get("notes.txt"), "notes.txt", ids.get(""));
        OneDriveStart.settle();
        assertEquals(Arrays.asList("2"), column(DOCUMENT_URI, "loding_state", "_id = " + row));
    }

    @Test
    public void anOpenedDocumentDeletedOnTheServerIsMarkedAndToasted() throws Exception {
        // Opened type 1 is stored on the opened-document row and passed to CloudContinutyToast,
        // the value that makes that screen show its delete message.
        long row = openedAfterServerChange("Reports/q1.docx", true);
        assertEquals(Arrays.asList("1"), column(OPENED_DOCUMENT_URI, "opened_type", "_id = " + row));
        Intent toast = nextActivity();
        assertEquals(CloudContinutyToast.class.getName(), toast.getComponent().getClassName());
        assertEquals(1, toast.getIntExtra("opened_type", 0));
    }

    @Test
    public void anOpenedDocumentChangedOnTheServerIsOfferedForLoading() throws Exception {
        openedAfterServerChange("Reports/q2.xlsx", false);
        assertEquals(Arrays.asList(ids.get("Reports/q2.xlsx")), column(LOADING_DOCUMENT_URI, "document_id", "loding_type = 2 AND loding_state = 100 AND task_id = 7"));
        assertEquals(CloudContinutyConfirm.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void permissionCheckIsRefusedWithANotification() throws Exception {
        // A fixed ANDROID_ID gives the permission check a known device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        OneDriveStart.makePrimaryAccount(app, ACCOUNT);
        send(ACTION_CHECK_PERMISSION, "task_id", 3);
        assertEquals(1, notifications().size());
        assertTrue(notifications().get(0), notifications().get(0).startsWith("No device slots left"));
        // The refusal is also saved in the primary account's permission_data.
        assertTrue(column(ACCOUNT_URI, "permission_data", "primary_account = 1").get(0).contains("02.008"));
    }

    @Test
    public void licenceFetchIsRefusedAndTheLicenceForgotten() throws Exception {
        // With no stored licence the fetch posts nothing; once one is stored, the refused renewal
        // posts the message and removes the licence from the cloud_license preferences.
        send(ACTION_FETCH_LICENSE, "task_id", 4);
        assertEquals(0, notifications().size());

        app.getSharedPreferences("cloud_license", 0).edit().putString("license", "licence of " + ACCOUNT).commit();
        send(ACTION_FETCH_LICENSE, "task_id", 4);
        assertEquals(Arrays.asList("Licence: Your licence could not be renewed. Buy a licence in the store."), notifications());
        assertNull(app.getSharedPreferences("cloud_license", 0).getString("license", null));
    }
}
