/*
 * Runs CloudService's storage actions against drives kept in a temporary folder, one provider per
 * test. setUp points each provider's drive property into that folder and builds the service, and
 * account() then fills the drive and adds the account row. A test sends actions through send or
 * deliver and checks the results in several places: content provider rows, files on the drive or
 * in local copies, broadcasts, notifications and the activities started. account() must run before
 * any action, localCopy or documentRow, because those read type, accountId and ids.
 */
package com.lordedor.androidpc.cloud_service.service;

import static com.lordedor.androidpc.cloud_service.data.CloudConstants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;

import com.lordedor.androidpc.cloud_service.CloudContinutyConfirm;
import com.lordedor.androidpc.cloud_service.CloudContinutyToast;
import com.lordedor.androidpc.cloud_service.util.CloudFileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import start.OneDriveStart;
import start.StorageStart;

/**
 * CloudService's storage actions on accounts of Dropbox, Google Drive, Box, Yandex and Netffice
 * 24, each test on one of them, whose drive (Reports/q1.docx, q2.xlsx, Slides/, Archive/,
 * notes.txt, budget.xlsx, photo.jpg) is a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageTest extends CloudServiceTestBase {
    /**
     * The same name goes to driveOf, makeDrive and makeAccount, so the account row and the filled
     * drive belong together.
     */
    private static final String ACCOUNT = "bob@example.com";

    @Before
    public void setUp() throws Exception {
        // Each provider reads its drive root from a "<name>.drive" system property; pointing all
        // five into the rule's folder keeps every drive inside the test and lets JUnit delete it
        // afterwards.
        File drives = folder.newFolder("drives");
        for (String name : new String[] { "dropbox", "google", "box", "yandex", "netffice" }) {
            System.setProperty(name + ".drive", new File(drives, name).getPath());
        }
        app = RuntimeEnvironment.getApplication();
        // External storage is reported as mounted so that code checking the storage state finds it
        // usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // create() runs onCreate only; after this the tests call onStartCommand themselves through
        // deliver.
        service = Robolectric.buildService(CloudService.class).create().get();
    }

    /**
     * The order matters: type is set first because driveOf, makeDrive and makeAccount each take
     * it, and accountId comes last from the stored account row.
     */
    private void account(String serviceType) throws Exception {
        type = serviceType;
        home = StorageStart.driveOf(type, ACCOUNT);
        ids = StorageStart.makeDrive(type, ACCOUNT);
        accountId = StorageStart.makeAccount(app, type, ACCOUNT);
    }

    /**
     * Keeps every broadcast action in the order it was sent, so a test can compare the whole
     * sequence and not only check that one action is there.
     */
    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent sent : Shadows.shadowOf(app).getBroadcastIntents()) {
            actions.add(sent.getAction());
        }
        return actions;
    }

    @Test
    public void dropboxLoadFolderListsFoldersByPathFoldersFirstAndOnlyDocuments() throws Exception {
        account("Dropbox");
        load("");
        // Folders come first, then documents, each group sorted by name; photo.jpg is on the drive
        // but gets no row, because only documents are listed.
        assertEquals(Arrays.asList("Archive", "Reports", "Slides", "budget.xlsx", "notes.txt"), folderRows(""));
        // On Dropbox a folder's id is its path, so the literal "/Reports" is the id that ids holds
        // for "Reports/".
        send(ACTION_LOAD_FOLDER, "update_folderId", "/Reports");
        assertEquals(Arrays.asList("q1.docx", "q2.xlsx"), folderRows("Reports/"));
        assertEquals(Arrays.asList(ids.get("Reports/q1.docx"), ids.get("Reports/q2.xlsx")), column(FOLDER_URI, "document_id", "parent_id = ?", "/Reports"));
    }

    @Test
    public void boxFolderGoneFromTheDriveLosesItsRowsAndItsParentIsLoaded() throws Exception {
        account("Box");
        load("Reports/");
        assertEquals(2, folderRows("Reports/").size());
        // The folder goes only after its rows have been loaded, so the next load has to notice
        // that it is gone.
        OneDriveStart.delete(drive("Reports"));
        send(ACTION_LOAD_FOLDER, "update_folderId", ids.get("Reports/"));
        assertEquals(0, folderRows("Reports/").size());
        // Loading a folder id that no longer exists clears that folder's rows and reloads its
        // parent, so Reports drops out of the root listing.
        assertEquals(Arrays.asList("Archive", "Slides", "budget.xlsx", "notes.txt"), folderRows(""));
    }

    @Test
    public void googleDriveSearchKeepsTheMatchingDocuments() throws Exception {
        account("Google Drive");
        // The search text is an upper-case "Q", while the matches q1.docx and q2.xlsx are lower
        // case.
        send(ACTION_SEARCH, "searchText", "Q");
        assertEquals(Arrays.asList("q1.docx", "q2.xlsx"), column(CACHE_URI, "document_name", "query = ?", "Q"));
        // Each 28 is the byte length of a drive file's text: "Contents of " (12) plus
        // "Reports/q1.docx" (15) plus the newline (1).
        assertEquals(Arrays.asList("28", "28"), column(CACHE_URI, "size", "parent_id = ?", ids.get("Reports")));
    }

    @Test
    public void boxCreateFolderMakesItAndListsItFirstButNotTwice() throws Exception {
        account("Box");
        load("");
        send(ACTION_CREATE_FOLDER, "parent_id", "<root>", "document_name", "Plans");
        assertTrue(drive("Plans").isDirectory());
        // The new folder sits at index 0, ahead of "Archive", so it is put at the top of the
        // listing rather than in name order.
        assertEquals("Plans", folderRows("").get(0));
        assertFalse(broadcasts().contains(ACTION_FAILED));

        send(ACTION_CREATE_FOLDER, "parent_id", "<root>", "document_name", "Plans");
        // The whole broadcast list is the single ACTION_FAILED, so the first, successful create
        // sent no broadcast at all.
        assertEquals(Arrays.asList(ACTION_FAILED), broadcasts());
        // The count is 6: the five listed items plus "Plans" once, with no second row for the
        // refused duplicate.
        assertEquals(6, folderRows("").size());
    }

    @Test
    public void yandexRenameKeepsTheIdAndRenamesTheLocalCopy() throws Exception {
        account("Yandex");
        // The copy is made before load, so it sits in the local folder named by the root's id,
        // next to where the renamed copy must end up.
        File copy = localCopy("notes.txt");
        load("");
        send(ACTION_RENAME_ITEM, "parent_id", "<root>", "document_id", ids.get("notes.txt"), "document_name", "minutes.txt");
        assertTrue(drive("minutes.txt").isFile());
        assertFalse(drive("notes.txt").exists());
        // The row is looked up by the old document id, which shows that a rename on this provider
        // keeps the id.
        assertEquals(Arrays.asList("minutes.txt"), column(FOLDER_URI, "document_name", "document_id = ?", ids.get("notes.txt")));
        assertFalse(copy.exists());
        assertEquals("edited notes.txt", read(new File(copy.getParentFile(), "minutes.txt")));
    }

    @Test
    public void netfficeDeleteRemovesTheItemsWithTheirDocumentInfo() throws Exception {
        account("Netffice 24");
        load("");
        // An info row for budget.xlsx, holding its focus page, which deleting the document must
        // also remove.
        insert(DOCUMENT_INFO_URI, "account_id", accountId, "document_id", ids.get("budget.xlsx"), "focus_page", 3);
        send(ACTION_DELETE_ITEMS, "parent_id", "<root>", "document_id", new String[] { ids.get("budget.xlsx"), ids.get("Archive") });
        assertFalse(drive("budget.xlsx").exists());
        assertFalse(drive("Archive").exists());
        assertEquals(Arrays.asList("Reports", "Slides", "notes.txt"), folderRows(""));
        // Only one info row was ever inserted, so an empty table means the delete removed it along
        // with the document.
        assertEquals(0, column(DOCUMENT_INFO_URI, "_id", null).size());
    }

    @Test
    public void dropboxMoveGivesAnItemWhoseNameTheDestinationHasAFreeName() throws Exception {
        account("Dropbox");
        // A one-byte q1.docx at the drive root, with the same name as the one already in Reports.
        Files.write(drive("q1.docx").toPath(), new byte[] { 1 });
        load("Reports/");
        // The root folder's id on Dropbox is "/", so this finds the root q1.docx rather than the
        // one in Reports.
        String moved = column(FOLDER_URI, "document_id", "folder_id = ? AND document_name = ?", "/", "q1.docx").get(0);
        send(ACTION_MOVE_ITEMS, "parent_id", "<root>", "move_to_folderid", "/Reports", "document_id", new String[] { moved, ids.get("notes.txt") });
        assertTrue(drive("Reports/q1 (1).docx").isFile());
        assertTrue(drive("Reports/notes.txt").isFile());
        assertEquals(Arrays.asList("Archive", "Reports", "Slides", "budget.xlsx"), folderRows(""));
        // The rows come back ordered by _id, so the moved items follow the two rows Reports
        // already had.
        assertEquals(Arrays.asList("q1.docx", "q2.xlsx", "q1 (1).docx", "notes.txt"), folderRows("Reports/"));
    }

    @Test
    public void googleDriveBatchDownloadFetchesIntoFreeNamesAndCancelEndsIt() throws Exception {
        account("Google Drive");
        File target = folder.newFolder("downloads");
        // A file already in the target with the first name, so the download must pick another
        // name; here it is "q1-1.docx", unlike the " (1)" pattern the Dropbox move uses.
        Files.write(new File(target, "q1.docx").toPath(), new byte[] { 1 });
        send(ACTION_ENQUEUE_UPLOADS, "move_to_folderid", target.getPath(), "document_id", new String[] { ids.get("Reports/q1.docx"), ids.get("notes.txt") },
                "document_name", new String[] { "q1.docx", "notes.txt" });
        assertEquals("Contents of Reports/q1.docx\n", read(new File(target, "q1-1.docx")));
        assertEquals("Contents of notes.txt\n", read(new File(target, "notes.txt")));

        // CANCEL_DOWNLOAD sent once the batch has written its first file: the rest is not written.
        File other = folder.newFolder("other");
        // 200 downloads of one drive file under the names 0.xlsx to 199.xlsx give the cancel a
        // long batch to stop partway.
        String[] documentIds = new String[200];
        String[] names = new String[200];
        for (int index = 0; index < names.length; index++) {
            documentIds[index] = ids.get("budget.xlsx");
            names[index] = index + ".xlsx";
        }
        // deliver does not settle, so the batch keeps running in the background while the loop
        // below polls.
        deliver(ACTION_ENQUEUE_UPLOADS, "move_to_folderid", other.getPath(), "document_id", documentIds, "document_name", names);
        // At most 10000 sleeps of one millisecond each, about ten seconds, so the test cannot hang
        // if the first file never appears.
        for (int wait = 0; wait < 10000 && !new File(other, "0.xlsx").exists(); wait++) {
            Thread.sleep(1);
        }
        assertTrue(new File(other, "0.xlsx").exists());
        send(ACTION_CANCEL_DOWNLOAD);
        assertFalse(new File(other, "199.xlsx").exists());
    }

    @Test
    public void netfficeUploadQueueSendsANewDocumentAndKeepsARefusedOne() throws Exception {
        account("Netffice 24");
        // report.docx is not on the drive; with no parent folder, the copy goes in the root id's
        // local folder.
        File file = localCopy("report.docx");
        // A waiting upload row for a document the drive does not have yet, with the id "new", into
        // the root.
        documentRow(1, file, "new", "report.docx", "<root>");
        // Turning the wifi check off makes the service work through the waiting rows; nothing else
        // sends them.
        send(ACTION_UPDATE_WIFI_CHECK, "update_wificheck", false);
        assertEquals("edited report.docx", read(drive("report.docx")));
        assertEquals(0, column(DOCUMENT_URI, "_id", null).size());
        // A notification reads as title, then ": ", then text, as built by notifications().
        assertEquals(Arrays.asList("report.docx: Upload complete"), notifications());

        long refused = documentRow(1, file, "new", "report.docx", ids.get("Archive/"));
        drive("Archive").delete();
        send(ACTION_UPDATE_WIFI_CHECK, "update_wificheck", false);
        // The row's loding_state stays 1 and its local file is kept, so a refused upload can be
        // sent again later.
        assertEquals(Arrays.asList("1"), column(DOCUMENT_URI, "loding_state", "_id = " + refused));
        assertTrue(file.exists());
    }

    @Test
    public void boxSyncedOpenedFileIsUploadedWithTheDocumentData() throws Exception {
        account("Box");
        File copy = localCopy("Reports/q1.docx");
        load("Reports/");
        // Syncing an opened copy with a focused page queues an upload row instead of sending the
        // file at once.
        send(ACTION_SYNC_OPENED_FILE, "local_path", copy.getPath(), "document_focused_page", 4);
        List<String> rows = column(DOCUMENT_URI, "_id", "loding_type = 1 AND document_id = ? AND parent_id = ?", ids.get("Reports/q1.docx"), ids.get("Reports/"));
        assertEquals(1, rows.size());

        // The _id goes as an Integer extra, which deliver puts in as an int.
        send(ACTION_UPDATE_WIFI_CHECK, "_id", Integer.parseInt(rows.get(0)), "update_wificheck", false);
        assertEquals("edited Reports/q1.docx", read(drive("Reports/q1.docx")));
        // The page reaches the server in a data file at the drive root, as a document element
        // carrying the id and the page.
        assertTrue(read(drive("lordedor_document_data_info")).contains("<document id=\"" + ids.get("Reports/q1.docx") + "\" page=\"4\"/>"));
    }

    @Test
    public void dropboxDocumentToOpenIsDownloadedWithItsFocusPageAndAGoneOneFails() throws Exception {
        account("Dropbox");
        insert(DOCUMENT_INFO_URI, "account_id", accountId, "document_id", ids.get("Reports/q2.xlsx"), "focus_page", 6);
        // Inserting a download row (type 0, no local file) is enough to start it; settle only
        // waits for the work to finish.
        long row = documentRow(0, null, ids.get("Reports/q2.xlsx"), "q2.xlsx", "/Reports");
        OneDriveStart.settle();
        assertEquals(Arrays.asList("9"), column(DOCUMENT_URI, "loding_state", "_id = " + row));
        assertEquals(Arrays.asList("6"), column(DOCUMENT_URI, "document_focused_page", "_id = " + row));
        // The local copy's path is the account's local root, the account id, then the Dropbox
        // path.
        assertEquals("Contents of Reports/q2.xlsx\n", read(new File(CloudFileUtils.getLocalRoot(app) + "/" + accountId + "/Reports/q2.xlsx")));

        drive("notes.txt").delete();
        long gone = documentRow(0, null, ids.get("notes.txt"), "notes.txt", "/");
        OneDriveStart.settle();
        // A download of a file deleted from the drive leaves its row in state 2 rather than 9.
        assertEquals(Arrays.asList("2"), column(DOCUMENT_URI, "loding_state", "_id = " + gone));
    }

    @Test
    public void googleDriveOpenedDocumentDeletedOnTheServerIsMarkedAndToasted() throws Exception {
        account("Google Drive");
        // The drive file is deleted after its folders are loaded and the opened-document row is
        // added.
        long row = openedAfterServerChange("Reports/q1.docx", true);
        assertEquals(Arrays.asList("1"), column(OPENED_DOCUMENT_URI, "opened_type", "_id = " + row));
        Intent toast = nextActivity();
        assertEquals(CloudContinutyToast.class.getName(), toast.getComponent().getClassName());
        // The toast screen gets the same opened_type, 1, that is stored on the row.
        assertEquals(1, toast.getIntExtra("opened_type", 0));
    }

    @Test
    public void yandexOpenedDocumentChangedOnTheServerIsOfferedForLoading() throws Exception {
        account("Yandex");
        openedAfterServerChange("Reports/q2.xlsx", false);
        // A changed server file becomes a loading row of type 2, state 100, under the opened
        // document's task 7.
        assertEquals(Arrays.asList(ids.get("Reports/q2.xlsx")), column(LOADING_DOCUMENT_URI, "document_id", "loding_type = 2 AND loding_state = 100 AND task_id = 7"));
        assertEquals(CloudContinutyConfirm.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void anAccountWhoseTokenTheServerRefusesGetsErrorsAndNoRows() throws Exception {
        account("Box");
        ContentValues values = new ContentValues();
        // A token for some other user, which the test server refuses.
        values.put("access_token", "box-access:nobody@example.com");
        // The null selection updates every account row, which here is only the one that account()
        // made.
        app.getContentResolver().update(ACCOUNT_URI, values, null, null);
        load("");
        send(ACTION_RENAME_ITEM, "parent_id", "<root>", "document_id", ids.get("notes.txt"), "document_name", "minutes.txt");
        // Exactly two broadcasts, one each for the load and the rename, and no rows are written.
        assertEquals(Arrays.asList(ACTION_ERROR, ACTION_FAILED), broadcasts());
        assertEquals(0, column(FOLDER_URI, "_id", null).size());
        assertTrue(drive("notes.txt").isFile());
    }
}
