package com.lordedor.androidpc.cloud_service.service;

import static com.lordedor.androidpc.cloud_service.data.CloudConstants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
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
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import start.OneDriveStart;

/** CloudService's actions on a OneDrive account whose drive (Reports/q1.docx, q2.xlsx, Slides/, Archive/, notes.txt, budget.xlsx, photo.jpg) is a temporary folder. */
@RunWith(RobolectricTestRunner.class)
public class CloudServiceTest {
    private static final String ACCOUNT = "ann@example.com";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private Map<String, String> ids;
    private int accountId;
    private CloudService service;

    @Before
    public void setUp() throws Exception {
        System.setProperty("live.drive", folder.newFolder("drives").getPath());
        app = RuntimeEnvironment.getApplication();
        ids = OneDriveStart.makeDrive(ACCOUNT);
        accountId = OneDriveStart.makeAccount(app, ACCOUNT);
        service = Robolectric.buildService(CloudService.class).create().get();
    }

    private void send(String action, Object... extras) throws InterruptedException {
        Intent intent = new Intent(action).putExtra("service_type", "OneDrive").putExtra("account_id", accountId);
        for (int index = 0; index < extras.length; index += 2) {
            Object value = extras[index + 1];
            if (value instanceof String[]) {
                intent.putExtra((String) extras[index], (String[]) value);
            } else if (value instanceof Integer) {
                intent.putExtra((String) extras[index], (Integer) value);
            } else if (value instanceof Boolean) {
                intent.putExtra((String) extras[index], (Boolean) value);
            } else {
                intent.putExtra((String) extras[index], (String) value);
            }
        }
        service.onStartCommand(intent, 0, 1);
        OneDriveStart.settle();
    }

    private File drive(String path) {
        return new File(LiveServer.driveOf(ACCOUNT), path);
    }

    private List<String> column(Uri uri, String column, String selection, String... arguments) {
        Cursor cursor = app.getContentResolver().query(uri, new String[] { column }, selection, arguments, "_id");
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }

    private List<String> folderRows(String folderPath) {
        return column(FOLDER_URI, "document_name", "folder_id = ?", ids.get(folderPath));
    }

    private File localCopy(String path) throws Exception {
        File file = new File(CloudFileUtils.getLocalRoot(app) + "/" + accountId + "/" + ids.get(path.contains("/") ? path.substring(0, path.indexOf('/')) : ""),
                new File(path).getName());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("edited " + path).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private long insert(Uri uri, Object... values) {
        ContentValues row = new ContentValues();
        for (int index = 0; index < values.length; index += 2) {
            row.put((String) values[index], String.valueOf(values[index + 1]));
        }
        return Long.parseLong(app.getContentResolver().insert(uri, row).getLastPathSegment());
    }

    private Intent nextActivity() {
        return Shadows.shadowOf(app).getNextStartedActivity();
    }

    private List<String> notifications() {
        List<String> texts = new ArrayList<>();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : Shadows.shadowOf(manager).getAllNotifications()) {
            texts.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return texts;
    }

    @Test
    public void editPackageSetsTheTaskEditorAndANewVersionClearsTheCaches() throws Exception {
        long row = insert(DOCUMENT_URI, "account_id", accountId, "loding_type", 1, "task_id", 5);
        send(ACTION_EDIT_PACKAGE, "edit_packagename", "com.example.editor", "task_id", 5, "cloud_service_version", "1.001.000");
        assertEquals(Arrays.asList("com.example.editor"), column(DOCUMENT_URI, "edit_packagename", "_id = " + row));

        send(ACTION_LOAD_FOLDER, "update_folderId", "<root>");
        assertTrue(app.getDatabasePath("folderData_" + accountId).exists());
        send(ACTION_EDIT_PACKAGE, "cloud_service_version", "1.002.000");
        assertEquals(0, column(DOCUMENT_URI, "_id", null).size());
        assertEquals(0, column(FOLDER_URI, "_id", null).size());
        assertFalse(app.getDatabasePath("folderData_" + accountId).exists());
    }

    @Test
    public void initAndRestartSignTheAccountOut() throws Exception {
        send(ACTION_LOAD_FOLDER, "update_folderId", "<root>");
        assertNotNull(app.getSharedPreferences("com.microsoft.live", 0).getString("refresh_token", null));
        send(ACTION_INIT_SERVICE);
        assertNull(app.getSharedPreferences("com.microsoft.live", 0).getString("refresh_token", null));

        send(ACTION_LOAD_FOLDER, "update_folderId", "<root>");
        send(ACTION_RESTART_SERVICES);
        assertNull(app.getSharedPreferences("com.microsoft.live", 0).getString("refresh_token", null));
    }

    @Test
    public void loadFolderListsFoldersFirstAndOnlyDocuments() throws Exception {
        send(ACTION_LOAD_FOLDER, "update_folderId", "<root>");
        assertEquals(Arrays.asList("Slides", "Reports", "Archive", "budget.xlsx", "notes.txt"), folderRows(""));
        send(ACTION_LOAD_FOLDER, "update_folderId", ids.get("Reports"));
        assertEquals(Arrays.asList("q1.docx", "q2.xlsx"), folderRows("Reports/"));
        assertEquals(Arrays.asList("28", "28"), column(FOLDER_URI, "size", "folder_id = ?", ids.get("Reports/")));
    }

    @Test
    public void loadingAFolderGoneFromTheDriveDropsItsRows() throws Exception {
        send(ACTION_LOAD_FOLDER, "update_folderId", "<root>");
        send(ACTION_LOAD_FOLDER, "update_folderId", ids.get("Reports"));
        assertEquals(2, folderRows("Reports/").size());
        for (File file : drive("Reports").listFiles()) {
            file.delete();
        }
        drive("Reports").delete();
        send(ACTION_LOAD_FOLDER, "update_folderId", ids.get("Reports"));
        assertEquals(0, folderRows("Reports/").size());
        assertEquals(Arrays.asList("Slides", "Archive", "budget.xlsx", "notes.txt"), folderRows(""));
    }

    @Test
    public void searchKeepsTheMatchingDocuments() throws Exception {
        send(ACTION_SEARCH, "searchText", "Q");
        assertEquals(Arrays.asList("q1.docx", "q2.xlsx"), column(CACHE_URI, "document_name", "query = ?", "Q"));
    }

    @Test
    public void createFolderMakesItInTheDriveAndListsItFirst() throws Exception {
        send(ACTION_LOAD_FOLDER, "update_folderId", "<root>");
        send(ACTION_CREATE_FOLDER, "parent_id", "<root>", "document_name", "Plans");
        assertTrue(drive("Plans").isDirectory());
        assertEquals("Plans", folderRows("").get(0));
    }

    @Test
    public void renameItemRenamesTheFileKeepingItsId() throws Exception {
        send(ACTION_LOAD_FOLDER, "update_folderId", "<root>");
        send(ACTION_RENAME_ITEM, "parent_id", "<root>", "document_id", ids.get("notes.txt"), "document_name", "minutes.txt");
        assertTrue(drive("minutes.txt").isFile());
        assertFalse(drive("notes.txt").exists());
        assertEquals(Arrays.asList("minutes.txt"), column(FOLDER_URI, "document_name", "document_id = ?", ids.get("notes.txt")));
    }

    @Test
    public void deleteItemsRemovesThemWithTheirDocumentInfo() throws Exception {
        send(ACTION_LOAD_FOLDER, "update_folderId", "<root>");
        insert(DOCUMENT_INFO_URI, "account_id", accountId, "document_id", ids.get("budget.xlsx"), "focus_page", 3);
        send(ACTION_DELETE_ITEMS, "parent_id", "<root>", "document_id", new String[] { ids.get("budget.xlsx"), ids.get("Archive") });
        assertFalse(drive("budget.xlsx").exists());
        assertFalse(drive("Archive").exists());
        assertEquals(Arrays.asList("Slides", "Reports", "notes.txt"), folderRows(""));
        assertEquals(0, column(DOCUMENT_INFO_URI, "_id", null).size());
    }

    @Test
    public void moveItemsRenamesAnItemWhoseNameTheDestinationHas() throws Exception {
        Files.write(drive("q1.docx").toPath(), new byte[] { 1 });
        ids = OneDriveStart.makeDriveIds(ACCOUNT);
        send(ACTION_LOAD_FOLDER, "update_folderId", "<root>");
        send(ACTION_LOAD_FOLDER, "update_folderId", ids.get("Reports"));
        send(ACTION_MOVE_ITEMS, "parent_id", "<root>", "move_to_folderid", ids.get("Reports"), "document_id", new String[] { ids.get("q1.docx"), ids.get("notes.txt") });
        assertTrue(drive("Reports/q1 (1).docx").isFile());
        assertTrue(drive("Reports/notes.txt").isFile());
        assertEquals(Arrays.asList("Slides", "Reports", "Archive", "budget.xlsx"), folderRows(""));
    }

    @Test
    public void enqueueUploadsDownloadsTheFilesOneByOneIntoFreeNames() throws Exception {
        File target = folder.newFolder("downloads");
        Files.write(new File(target, "q1.docx").toPath(), new byte[] { 1 });
        send(ACTION_ENQUEUE_UPLOADS, "move_to_folderid", target.getPath(), "document_id", new String[] { ids.get("Reports/q1.docx"), ids.get("Reports/q2.xlsx") },
                "document_name", new String[] { "q1.docx", "q2.xlsx" });
        assertEquals("Contents of Reports/q1.docx\n", new String(Files.readAllBytes(new File(target, "q1-1.docx").toPath()), StandardCharsets.UTF_8));
        assertEquals("Contents of Reports/q2.xlsx\n", new String(Files.readAllBytes(new File(target, "q2.xlsx").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void cancelDownloadEndsTheBatchAsCancelled() throws Exception {
        // The batch is cancelled as it reports its first file, so no download can finish first.
        List<String> statuses = new ArrayList<>();
        OnlineService[] client = new OnlineService[1];
        client[0] = OnlineService.createService(app, accountId, new CloudCallback() {
            @Override
            public void onStatusChanged(int status, String message) {
                statuses.add(status + " " + (status < 0 ? message : new File(message).getName()));
                if (status < 0) {
                    client[0].cancelDownload();
                }
            }
        });
        File target = folder.newFolder("downloads");
        client[0].enqueueUploads(target.getPath(), new String[] { ids.get("Reports/q1.docx"), ids.get("notes.txt") }, new String[] { "q1.docx", "notes.txt" });
        OneDriveStart.settle();
        assertEquals(Arrays.asList("-1 1/2", "1 q1.docx"), statuses);
        assertFalse(new File(target, "notes.txt").exists());
    }

    @Test
    public void uploadQueueAsksOffWifiThenUploadsWithAProgressNotification() throws Exception {
        File file = localCopy("report.docx");
        long row = insert(DOCUMENT_URI, "account_id", accountId, "loding_type", 1, "loding_state", 0, "local_path", file.getPath(), "document_id", "new",
                "document_name", "report.docx", "parent_id", "<root>");
        send(ACTION_LOAD_FOLDER, "update_folderId", "<root>");
        send(ACTION_UPDATE_WIFI_CHECK, "_id", (int) row);
        assertEquals(Arrays.asList("3"), column(DOCUMENT_URI, "loding_state", "_id = " + row));
        Intent dialog = nextActivity();
        assertEquals(CloudWifiConfirmDialogActivity.class.getName(), dialog.getComponent().getClassName());

        CloudFileUtils.setLodingState(app, (int) row, 0);
        send(ACTION_UPDATE_WIFI_CHECK, "_id", (int) row, "update_wificheck", false);
        assertEquals("edited report.docx", new String(Files.readAllBytes(drive("report.docx").toPath()), StandardCharsets.UTF_8));
        assertEquals(0, column(DOCUMENT_URI, "_id", null).size());
        assertEquals(Arrays.asList("report.docx: Upload complete"), notifications());
    }

    @Test
    public void uploadQueueHoldsAFileOverTheSizeLimitAndCancelDropsTheRow() throws Exception {
        File file = localCopy("big.docx");
        try (RandomAccessFile big = new RandomAccessFile(file, "rw")) {
            big.setLength(OnlineService.MAX_FILE_SIZE);
        }
        long row = insert(DOCUMENT_URI, "account_id", accountId, "loding_type", 1, "loding_state", 0, "local_path", file.getPath(), "document_id", "new",
                "document_name", "big.docx", "parent_id", "<root>");
        send(ACTION_UPDATE_WIFI_CHECK, "update_wificheck", false);
        Intent dialog = nextActivity();
        assertEquals(CloudMaxUploadDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(row, dialog.getIntExtra("_id", 0));

        send(ACTION_CANCEL_UPLOAD, "upload_dbid", (int) row, "upload_apikey", accountId);
        assertEquals(0, column(DOCUMENT_URI, "_id", null).size());
        assertFalse(drive("big.docx").exists());
    }

    @Test
    public void syncedOpenedFileIsUploadedWithTheDocumentData() throws Exception {
        File copy = localCopy("Reports/q1.docx");
        send(ACTION_LOAD_FOLDER, "update_folderId", "<root>");
        send(ACTION_LOAD_FOLDER, "update_folderId", ids.get("Reports"));
        send(ACTION_SYNC_OPENED_FILE, "local_path", copy.getPath(), "document_focused_page", 4);
        assertEquals(Arrays.asList("4"), column(DOCUMENT_INFO_URI, "focus_page", "document_id = ?", ids.get("Reports/q1.docx")));
        List<String> rows = column(DOCUMENT_URI, "_id", "loding_type = 1 AND document_id = ? AND parent_id = ?", ids.get("Reports/q1.docx"), ids.get("Reports"));
        assertEquals(1, rows.size());

        send(ACTION_UPDATE_WIFI_CHECK, "_id", Integer.parseInt(rows.get(0)), "update_wificheck", false);
        assertEquals("edited Reports/q1.docx", new String(Files.readAllBytes(drive("Reports/q1.docx").toPath()), StandardCharsets.UTF_8));
        String data = new String(Files.readAllBytes(drive("lordedor_document_data_info").toPath()), StandardCharsets.UTF_8);
        assertTrue(data, data.contains("<document id=\"" + ids.get("Reports/q1.docx") + "\" page=\"4\"/>"));
    }

    @Test
    public void aDocumentToOpenIsDownloadedAndItsTaskGetsTheFocusPage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        insert(DOCUMENT_INFO_URI, "account_id", accountId, "document_id", ids.get("Reports/q2.xlsx"), "focus_page", 6);
        long row = insert(DOCUMENT_URI, "account_id", accountId, "loding_type", 0, "loding_state", 0, "document_id", ids.get("Reports/q2.xlsx"),
                "document_name", "q2.xlsx", "parent_id", ids.get("Reports"));
        File local = new File(CloudFileUtils.getLocalRoot(app) + "/" + accountId + "/" + ids.get("Reports"), "q2.xlsx");
        // The download runs on its own thread: on a busy machine one settle may end before it does.
        for (int round = 0; round < 20 && !(local.exists() && column(DOCUMENT_URI, "loding_state", "_id = " + row).equals(Arrays.asList("9"))); round++) {
            OneDriveStart.settle();
        }
        assertEquals("Contents of Reports/q2.xlsx\n", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("9"), column(DOCUMENT_URI, "loding_state", "_id = " + row));
        assertEquals(Arrays.asList("6"), column(DOCUMENT_URI, "document_focused_page", "_id = " + row));
    }

    @Test
    public void anUploadTheDriveRefusesEndsWithAFailureNotification() throws Exception {
        File file = localCopy("Reports/q1.docx");
        long row = insert(DOCUMENT_URI, "account_id", accountId, "loding_type", 1, "loding_state", 0, "local_path", file.getPath(), "document_id",
                ids.get("Reports/q1.docx"), "document_name", "q1.docx", "parent_id", ids.get("Reports"));
        send(ACTION_LOAD_FOLDER, "update_folderId", "<root>");
        for (File child : drive("Reports").listFiles()) {
            child.delete();
        }
        drive("Reports").delete();
        send(ACTION_UPDATE_WIFI_CHECK, "_id", (int) row, "update_wificheck", false);
        assertEquals(Arrays.asList("1"), column(DOCUMENT_URI, "loding_state", "_id = " + row));
        assertEquals(Arrays.asList("q1.docx: Upload failed"), notifications());
    }

    @Test
    public void aDocumentGoneFromTheDriveCannotBeOpened() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        drive("notes.txt").delete();
        long row = insert(DOCUMENT_URI, "account_id", accountId, "loding_type", 0, "loding_state", 0, "document_id", ids.get("notes.txt"),
                "document_name", "notes.txt", "parent_id", ids.get(""));
        OneDriveStart.settle();
        assertEquals(Arrays.asList("2"), column(DOCUMENT_URI, "loding_state", "_id = " + row));
    }

    @Test
    public void anOpenedDocumentDeletedOnTheServerIsMarkedAndToasted() throws Exception {
        File copy = localCopy("Reports/q1.docx");
        send(ACTION_LOAD_FOLDER, "update_folderId", "<root>");
        send(ACTION_LOAD_FOLDER, "update_folderId", ids.get("Reports"));
        drive("Reports/q1.docx").delete();
        long row = insert(OPENED_DOCUMENT_URI, "local_path", Uri.fromFile(copy).toString(), "opened_type", 0, "task_id", 7);
        OneDriveStart.settle();
        assertEquals(Arrays.asList("1"), column(OPENED_DOCUMENT_URI, "opened_type", "_id = " + row));
        Intent toast = nextActivity();
        assertEquals(CloudContinutyToast.class.getName(), toast.getComponent().getClassName());
        assertEquals(1, toast.getIntExtra("opened_type", 0));
    }

    @Test
    public void anOpenedDocumentChangedOnTheServerIsOfferedForLoading() throws Exception {
        File copy = localCopy("Reports/q2.xlsx");
        send(ACTION_LOAD_FOLDER, "update_folderId", "<root>");
        send(ACTION_LOAD_FOLDER, "update_folderId", ids.get("Reports"));
        Files.write(drive("Reports/q2.xlsx").toPath(), "changed on the server".getBytes(StandardCharsets.UTF_8));
        drive("Reports/q2.xlsx").setLastModified(drive("Reports/q2.xlsx").lastModified() + 100000);
        insert(OPENED_DOCUMENT_URI, "local_path", Uri.fromFile(copy).toString(), "opened_type", 0, "task_id", 7);
        OneDriveStart.settle();
        assertEquals(Arrays.asList(ids.get("Reports/q2.xlsx")), column(LOADING_DOCUMENT_URI, "document_id", "loding_type = 2 AND loding_state = 100 AND task_id = 7"));
        assertEquals(CloudContinutyConfirm.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void permissionCheckIsRefusedWithANotification() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        OneDriveStart.makePrimaryAccount(app, ACCOUNT);
        send(ACTION_CHECK_PERMISSION, "task_id", 3);
        assertEquals(1, notifications().size());
        assertTrue(notifications().get(0), notifications().get(0).startsWith("No device slots left"));
        assertTrue(column(ACCOUNT_URI, "permission_data", "primary_account = 1").get(0).contains("02.008"));
    }

    @Test
    public void licenceFetchIsRefusedAndTheLicenceForgotten() throws Exception {
        send(ACTION_FETCH_LICENSE, "task_id", 4);
        assertEquals(0, notifications().size());

        app.getSharedPreferences("cloud_license", 0).edit().putString("license", "licence of " + ACCOUNT).commit();
        send(ACTION_FETCH_LICENSE, "task_id", 4);
        assertEquals(Arrays.asList("Licence: Your licence could not be renewed. Buy a licence in the store."), notifications());
        assertNull(app.getSharedPreferences("cloud_license", 0).getString("license", null));
    }
}
