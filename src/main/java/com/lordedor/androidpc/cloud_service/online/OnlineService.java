/*
 * Runs one cloud account's storage work for CloudService: createService picks the subclass from
 * the account row's service_type, and the public operations (folder loads, search, create, rename,
 * delete, move, a batch download queue, document tasks and uploads) each run on a fresh thread
 * over the subclass's remote* calls. Listings live in a serialized CloudFolderInfo file guarded by
 * FOLDER_LOCK and are mirrored into the provider's folder and cache tables, whose observers redraw
 * the screens. Document focus pages and revisions sit in the document-info table and travel
 * between devices in an XML file in the drive's root. Failures surface as ACTION_ERROR or
 * ACTION_FAILED broadcasts, task states in the document table, or callback codes; release() nulls
 * the callback, so every report first checks for null.
 */
package com.lordedor.androidpc.cloud_service.online;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Xml;

import com.lordedor.androidpc.cloud_service.CloudContinutyConfirm;
import com.lordedor.androidpc.cloud_service.CloudContinutyToast;
import com.lordedor.androidpc.cloud_service.data.AccountInfo;
import com.lordedor.androidpc.cloud_service.data.CloudConstants;
import com.lordedor.androidpc.cloud_service.data.CloudFileInfo;
import com.lordedor.androidpc.cloud_service.data.CloudFolderInfo;
import com.lordedor.androidpc.cloud_service.data.CloudHelper;
import com.lordedor.androidpc.cloud_service.util.CloudFileUtils;
import com.lordedor.androidpc.cloud_service.xml.DocumentDataInfo;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One account's storage service: the account row, the folder cache (kept in the file
 * folderData_<account id> and shown in the folder and cache tables), the per-document data
 * (focus pages, revisions) of the document-info table and the transfer reports, and the storage
 * operations CloudService calls, written once over the remote calls each service class supplies
 * (OneDriveService has its own operations).
 */
public abstract class OnlineService {
    /** The largest file the upload queue sends. */
    public static final long MAX_FILE_SIZE = 100L * 1024 * 1024;
    /** The status onStatusChanged reports with "current/total" as a batch download moves to its next file. */
    public static final int STATUS_TRANSFER_NEXT = -1;

    /**
     * context, callback and accountInfo are shared by every background thread; the callback can
     * become null at any time through release().
     */
    protected Context context;
    protected CloudCallback callback;
    protected AccountInfo accountInfo;
    /** The folder being loaded; null when none is. */
    protected volatile String currentFolder;
    /**
     * The server id and revision of the document-data file last read or written. documentRev is
     * set to "" after a failed read or upload, so the next listing downloads the file again.
     */
    protected volatile String documentDataId;
    protected volatile String documentRev;
    /**
     * Set while a check of opened documents runs, so a second request during it returns at once.
     */
    protected volatile boolean checkingOpenedDocuments;
    /** Documents whose data changed since the document-data file was last uploaded. */
    protected Set<String> pendingUploads = new HashSet<String>();

    /**
     * The lock is static, so it serializes cache-file access across every account's service. It is
     * reentrant, which lets saveFileInfo call saveFolderInfo while holding it.
     */
    private static final Object FOLDER_LOCK = new Object();

    /** The id and name of a service, as the service and its notifications show it. */
    public static final class ServiceInfo {
        public final int id;
        public final String name;

        ServiceInfo(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Copies the account row into accountInfo. A missing row leaves every field null except id,
     * including serviceName, which the conflict queries and broadcasts then use as is.
     */
    protected OnlineService(Context context, CloudCallback target, int accountId) {
        this.context = context;
        this.callback = target;
        accountInfo = new AccountInfo();
        accountInfo.id = accountId;
        Cursor cursor = context.getContentResolver().query(CloudConstants.ACCOUNT_URI, null, "_id = ?", new String[] { String.valueOf(accountId) }, null);
        if (cursor != null && cursor.moveToFirst()) {
            accountInfo.accountName = cursor.getString(cursor.getColumnIndex("account_name"));
            accountInfo.userName = cursor.getString(cursor.getColumnIndex("user_name"));
            accountInfo.accessToken = cursor.getString(cursor.getColumnIndex("access_token"));
            accountInfo.refreshToken = cursor.getString(cursor.getColumnIndex("refresh_token"));
            accountInfo.sessionId = cursor.getString(cursor.getColumnIndex("session_id"));
            accountInfo.serverUrl = cursor.getString(cursor.getColumnIndex("server_url"));
            accountInfo.userId = cursor.getString(cursor.getColumnIndex("user_id"));
            accountInfo.serviceName = cursor.getString(cursor.getColumnIndex("service_type"));
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /** The service of the account's service_type; null for an unknown account or type. */
    public static OnlineService createService(Context context, int accountId, CloudCallback callback) {
        // The type is read with a query of its own, before any service exists, so the right
        // subclass can run the full constructor.
        String serviceType = null;
        Cursor cursor = context.getContentResolver().query(CloudConstants.ACCOUNT_URI, new String[] { "service_type" }, "_id = ?", new String[] { String.valueOf(accountId) }, null);
        if (cursor != null && cursor.moveToFirst()) {
            serviceType = cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        if (serviceType == null) {
            return null;
        }
        // The strings must equal the stored service_type exactly, spaces and case included:
        // "Google Drive" and "Netffice 24", not variants.
        switch (serviceType) {
        case "Dropbox":
            return new DropboxService(context, accountId, callback);
        case "Google Drive":
            return new GoogleDriveService(context, accountId, callback);
        case "Box":
            return new BoxService(context, accountId, callback);
        case "OneDrive":
            return new OneDriveService(context, accountId, callback);
        case "Yandex":
            return new YandexService(context, accountId, callback);
        case "Netffice 24":
            return new Netffice24Service(context, accountId, callback);
        default:
            return null;
        }
    }

    /** The local path of a file in a folder: root/parentId/fileName; null without a folder or name. */
    public static String buildLocalPath(String root, String parentId, String fileName) {
        // An empty parent id still passes, so ("/r/3", "", "a.docx") gives "/r/3//a.docx"; only an
        // empty file name returns null.
        if (root == null || parentId == null || fileName == null || fileName.isEmpty()) {
            return null;
        }
        return root + "/" + parentId + "/" + fileName;
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    /** Whether another account of this service already has the name. */
    public boolean hasAccountName(String accountName) {
        return hasAccount("account_name", accountName);
    }

    /** Whether another account of this service already has the service's account id. */
    public boolean hasAccountId(String accountId) {
        return hasAccount("account_id", accountId);
    }

    /**
     * A null value never matches. The _id != clause leaves out this account's own row, so
     * re-registering the same account is not reported as a duplicate.
     */
    private boolean hasAccount(String column, String value) {
        if (value == null) {
            return false;
        }
        Cursor cursor = context.getContentResolver().query(CloudConstants.ACCOUNT_URI, new String[] { "_id" },
                "service_type = ? AND " + column + " = ? AND _id != ?", new String[] { accountInfo.serviceName, value, String.valueOf(accountInfo.id) }, null);
        boolean found = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        return found;
    }

    /** Records a signed-in account: its row (the account's own, or a new one) gets the name and tokens. */
    public void addAccount(String accountId, String accountName, String accessToken, String refreshToken, String sessionId, String serverUrl,
            String userId) {
        ContentValues values = new ContentValues();
        values.put("service_type", accountInfo.serviceName);
        values.put("account_id", accountId);
        values.put("account_name", accountName);
        values.put("user_name", accountName);
        values.put("access_token", accessToken);
        values.put("refresh_token", refreshToken);
        values.put("session_id", sessionId);
        values.put("server_url", serverUrl);
        values.put("user_id", userId);
        ContentResolver resolver = context.getContentResolver();
        // When this id has no row (for example id 0 before the first sign-in, since AUTOINCREMENT
        // ids start at 1), a row is inserted. Its id comes from the returned URI, e.g.
        // ".../account/7" gives 7.
        if (resolver.update(CloudConstants.ACCOUNT_URI, values, "_id = ?", new String[] { String.valueOf(accountInfo.id) }) == 0) {
            accountInfo.id = Integer.parseInt(resolver.insert(CloudConstants.ACCOUNT_URI, values).getLastPathSegment());
        }
        // The in-memory copy is updated after the row, so later client creation in the subclass
        // uses the new tokens.
        accountInfo.accountName = accountName;
        accountInfo.userName = accountName;
        accountInfo.accessToken = accessToken;
        accountInfo.refreshToken = refreshToken;
        accountInfo.sessionId = sessionId;
        accountInfo.serverUrl = serverUrl;
        accountInfo.userId = userId;
    }

    /** Records an account known by its name alone, with the tokens given. */
    public void registerAccount(String accountName, String accessToken, String refreshToken, String sessionId, String serverUrl) {
        // Accounts known only by name get no provider account id or user id, so hasAccountId
        // cannot find them; hasAccountName is the check for them.
        addAccount(null, accountName, accessToken, refreshToken, sessionId, serverUrl, null);
    }

    public ServiceInfo getServiceInfo() {
        return new ServiceInfo(accountInfo.id, accountInfo.serviceName);
    }

    protected Context getServiceContext() {
        return context;
    }

    /** Stops the service's work and lets go of its callback. */
    public void release() {
        // The callback is nulled before cancelBatch, so the cancelled batch file's finishTransfer
        // report, and those of running threads, go nowhere. Marking the tasks cancelled stops
        // their copy loops at the next buffer.
        callback = null;
        cancelBatch();
        synchronized (tasks) {
            for (Transfer task : tasks.values()) {
                task.cancelled = true;
            }
            tasks.clear();
        }
        currentFolder = null;
    }

    /** Forgets what the service learnt from the server in this session. */
    public void signOut() {
        // Only the in-memory state is dropped; the account row and the folder-cache file stay.
        currentFolder = null;
        documentDataId = null;
        documentRev = null;
    }

    protected void updateAccountName(String name) {
        ContentValues values = new ContentValues();
        values.put("user_name", name);
        context.getContentResolver().update(CloudConstants.ACCOUNT_URI, values, "_id = ?", new String[] { String.valueOf(accountInfo.id) });
    }

    private File folderDataFile() {
        // The cache sits in the app's databases folder, one file per account id, apart from the
        // SQLite tables.
        return context.getDatabasePath("folderData_" + accountInfo.id);
    }

    /** The account's folder cache; null before the first folder is loaded. */
    protected CloudFolderInfo getFolderInfo() {
        // Each call deserializes a fresh copy: changes to it are lost unless passed back to
        // saveFolderInfo. An unreadable file counts as no cache.
        synchronized (FOLDER_LOCK) {
            File file = folderDataFile();
            if (!file.exists()) {
                return null;
            }
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                return (CloudFolderInfo) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Keeps the folder cache and, for a folder id, puts that folder's listing in the folder table
     * (a folder without a listing leaves no rows there: it is gone).
     */
    protected void saveFolderInfo(CloudFolderInfo folderInfo, String folderId) {
        synchronized (FOLDER_LOCK) {
            File file = folderDataFile();
            // The databases folder may not exist before the first database is opened, hence the
            // mkdirs.
            file.getParentFile().mkdirs();
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                out.writeObject(folderInfo);
            } catch (IOException e) {
                e.printStackTrace();
                // A failed write leaves the folder table as it was, so the table never shows a
                // listing the file lacks.
                return;
            }
            // An empty or null folder id saves the file only. uploadDocumentData and checkOpened
            // use "" when no listing has to be redrawn.
            if (folderId != null && folderId.length() > 0) {
                // A folder missing from the map gives null, and writeRows then only deletes: the
                // folder's rows vanish.
                List<CloudFileInfo> files = folderInfo.folders == null ? null : folderInfo.folders.get(folderId);
                writeRows(CloudConstants.FOLDER_URI, "folder_id", folderId, files);
            }
        }
    }

    /** Puts search results in the cache table, in place of the account's earlier ones. */
    protected void saveSearchResult(CloudFolderInfo folderInfo, String query) {
        // The result's map is keyed by the query text, so the rows are taken from under that key.
        writeRows(CloudConstants.CACHE_URI, "query", query, folderInfo.folders.get(query));
    }

    private void writeRows(Uri uri, String keyColumn, String key, List<CloudFileInfo> files) {
        ContentResolver resolver = context.getContentResolver();
        // Cache rows are cleared for the whole account, whatever their query, so the table holds
        // only the latest search. Folder rows are cleared only for the one folder rewritten.
        if (uri.equals(CloudConstants.CACHE_URI)) {
            resolver.delete(uri, "account_id = ?", new String[] { String.valueOf(accountInfo.id) });
        } else {
            resolver.delete(uri, "account_id = ? AND " + keyColumn + " = ?", new String[] { String.valueOf(accountInfo.id), key });
        }
        if (files == null) {
            return;
        }
        // Each row is a separate insert, and each insert notifies observers: a listing of n items
        // causes n notifications, plus one for the delete when rows existed.
        for (CloudFileInfo file : files) {
            ContentValues values = new ContentValues();
            values.put("account_id", accountInfo.id);
            values.put("folder_id", file.parentId);
            // For the folder table keyColumn is folder_id, so this overwrites the parent id set
            // above with the listing's key (Dropbox's path, for instance). For the cache table
            // folder_id keeps the item's parent and query takes the text.
            values.put(keyColumn, key);
            values.put("document_id", file.id);
            values.put("document_name", file.getFileName());
            values.put("parent_id", file.parentId);
            values.put("is_dir", file.isDir ? 1 : 0);
            values.put("size", file.bytes);
            values.put("update_time", file.lastModified);
            values.put("revision_id", file.rev);
            values.put("local_path", file.localPath);
            resolver.insert(uri, values);
        }
    }

    /** Keeps a transferred file's server details: in its folder's listing and in the document-info table. */
    protected void saveFileInfo(CloudFileInfo fileInfo) {
        // Any entry with the same id is removed and the new details appended, so the listing holds
        // one entry per id, the updated one last. When the parent's listing is not cached, only
        // the document-info table changes.
        synchronized (FOLDER_LOCK) {
            CloudFolderInfo folderInfo = getFolderInfo();
            if (folderInfo != null && folderInfo.folders != null) {
                List<CloudFileInfo> files = folderInfo.folders.get(fileInfo.parentId);
                if (files != null) {
                    for (Iterator<CloudFileInfo> iterator = files.iterator(); iterator.hasNext();) {
                        if (iterator.next().id.equals(fileInfo.id)) {
                            iterator.remove();
                        }
                    }
                    files.add(fileInfo);
                    saveFolderInfo(folderInfo, fileInfo.parentId);
                }
            }
        }
        ContentValues values = new ContentValues();
        values.put("revision_id", fileInfo.rev);
        values.put("local_path", fileInfo.localPath);
        // A negative focus page leaves the stored page alone; resumeUpload and startUpload fill it
        // from getFocusPage, which is never negative.
        if (fileInfo.focusPage >= 0) {
            values.put("focus_page", fileInfo.focusPage);
        }
        putDocumentInfo(fileInfo.id, values);
    }

    private static final String DOCUMENT_SELECTION = "account_id = ? AND document_id = ?";

    private String[] documentArguments(String documentId) {
        return new String[] { String.valueOf(accountInfo.id), documentId };
    }

    /** Updates the document's row in the document-info table, or adds one. */
    private void putDocumentInfo(String documentId, ContentValues values) {
        ContentResolver resolver = context.getContentResolver();
        // Update first so each document keeps one row per account; on insert the key columns are
        // added into the caller's values object itself.
        if (resolver.update(CloudConstants.DOCUMENT_INFO_URI, values, DOCUMENT_SELECTION, documentArguments(documentId)) == 0) {
            values.put("account_id", accountInfo.id);
            values.put("document_id", documentId);
            resolver.insert(CloudConstants.DOCUMENT_INFO_URI, values);
        }
    }

    /**
     * Returns the column of the first matching row as text, or null when there is no row or the
     * value is null.
     */
    private String readDocumentInfo(String column, String documentId) {
        Cursor cursor = context.getContentResolver().query(CloudConstants.DOCUMENT_INFO_URI, new String[] { column }, DOCUMENT_SELECTION,
                documentArguments(documentId), null);
        String value = null;
        if (cursor != null && cursor.moveToFirst()) {
            value = cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return value;
    }

    /** The page the document was left at; 0 when none is known. */
    protected int getFocusPage(String fileId) {
        String page = readDocumentInfo("focus_page", fileId);
        // The INTEGER column comes back as text, e.g. "4", and is parsed; no row gives page 0.
        return page == null ? 0 : Integer.parseInt(page);
    }

    /** The revision of the document's local copy, as it was last transferred; null when there is none. */
    protected String findLocalPath(String remoteId) {
        return readDocumentInfo("revision_id", remoteId);
    }

    protected void markFileOpened(String fileId) {
        ContentValues values = new ContentValues();
        values.put("opened_time", System.currentTimeMillis());
        putDocumentInfo(fileId, values);
    }

    /** The data kept of the document at a local path; null when there is none. */
    protected DocumentDataInfo readDocumentDataInfo(String localPath) {
        // The row is found by local path rather than id, which is how a "new" document without a
        // server id is found again after its upload.
        Cursor cursor = context.getContentResolver().query(CloudConstants.DOCUMENT_INFO_URI, new String[] { "document_id", "focus_page" },
                "account_id = ? AND local_path = ?", new String[] { String.valueOf(accountInfo.id), localPath }, null);
        DocumentDataInfo info = null;
        if (cursor != null && cursor.moveToFirst()) {
            info = new DocumentDataInfo();
            info.documentId = cursor.getString(0);
            info.focusPage = cursor.getInt(1);
            info.localPath = localPath;
        }
        if (cursor != null) {
            cursor.close();
        }
        return info;
    }

    /** Keeps a document's data under its (new) server id; it goes out with the next document-data upload. */
    protected void saveDocumentDataInfo(String newId, DocumentDataInfo info) {
        ContentValues values = new ContentValues();
        values.put("document_id", newId);
        values.put("focus_page", info.focusPage);
        int count = 0;
        if (info.localPath != null) {
            // Rows written under the path keep their other columns and are re-keyed to the new id.
            // With no path, or no row, a fresh row keyed by the id is made instead.
            count = context.getContentResolver().update(CloudConstants.DOCUMENT_INFO_URI, values,
                    "account_id = ? AND local_path = ?", new String[] { String.valueOf(accountInfo.id), info.localPath });
        }
        if (count == 0) {
            values.put("local_path", info.localPath);
            putDocumentInfo(newId, values);
        }
        // Marks the data as changed, so the next uploadDocumentData call sends the file; without
        // it that call returns early.
        pendingUploads.add(newId);
    }

    /**
     * Reads a document-data file, <documents><document id=".." page=".."/>...</documents>, into
     * the focus pages of the document-info table.
     */
    protected void loadDocumentData(InputStream inputStream) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("document")) {
                    String id = parser.getAttributeValue(null, "id");
                    String page = parser.getAttributeValue(null, "page");
                    if (id != null && page != null) {
                        ContentValues values = new ContentValues();
                        values.put("focus_page", Integer.parseInt(page));
                        putDocumentInfo(id, values);
                    }
                }
            }
        } catch (XmlPullParserException | NumberFormatException e) {
            // Parse and number errors become IOExceptions, so readRemoteDocumentData's single
            // catch handles every kind of bad file.
            throw new IOException("Bad document data file", e);
        }
    }

    /** Writes the account's document data for upload and takes the pending changes as sent. */
    protected File getUploadFile() {
        // The file goes to the app's external cache under the account id and the same fixed name
        // the drive copy uses.
        File file = new File(context.getExternalCacheDir(), accountInfo.id + "/lordedor_document_data_info");
        file.getParentFile().mkdirs();
        // Rows still keyed "new" have no server id another device could match, so they are left
        // out.
        Cursor cursor = context.getContentResolver().query(CloudConstants.DOCUMENT_INFO_URI, new String[] { "document_id", "focus_page" },
                "account_id = ? AND document_id != ?", new String[] { String.valueOf(accountInfo.id), "new" }, null);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<documents>\n");
            while (cursor != null && cursor.moveToNext()) {
                // Ids are escaped for the double-quoted attribute; pages are written as numbers.
                writer.write("<document id=\"" + escape(cursor.getString(0)) + "\" page=\"" + cursor.getInt(1) + "\"/>\n");
            }
            writer.write("</documents>\n");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The pending set is cleared here, when the file is written, not when the upload succeeds.
        pendingUploads.clear();
        return file;
    }

    private static String escape(String text) {
        // "&" is replaced first, so the ampersands of the later entities are not escaped again:
        // a&"b becomes a&amp;&quot;b. Inside a double-quoted attribute, ">" and "'" need no
        // escape.
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    /**
     * Takes an opened document's state back: its focus page goes to the document data, and when
     * the file changed since it was loaded (the file table's update_time), it joins the upload
     * queue under its server id ("new" for a document without one).
     */
    protected void uploadDocument(String fileId, String localPath, int focusPage) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("focus_page", focusPage);
        values.put("local_path", localPath);
        putDocumentInfo(fileId, values);
        // The focus page always changes, so the document data is marked for upload even when the
        // file itself is unchanged.
        pendingUploads.add(fileId);

        File file = new File(localPath);
        String fileUri = Uri.fromFile(file).toString();
        Cursor cursor = resolver.query(CloudConstants.FILE_URI, new String[] { "update_time" }, "local_path = ?", new String[] { fileUri }, null);
        boolean known = cursor != null && cursor.moveToFirst();
        long loaded = known ? cursor.getLong(0) : -1L;
        if (cursor != null) {
            cursor.close();
        }
        // A missing file, or one whose modification time equals the recorded one, needs no upload.
        // With no record, loaded is -1, so the first call for an existing file always queues it.
        if (!file.exists() || loaded == file.lastModified()) {
            return;
        }
        // Only pending uploads (type 1, state 0) of the same path count, so a document saved twice
        // before its upload starts gets one queue row.
        cursor = resolver.query(CloudConstants.DOCUMENT_URI, new String[] { "_id" }, "loding_type = 1 AND loding_state = 0 AND local_path = ?",
                new String[] { localPath }, null);
        boolean queued = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        if (!queued) {
            ContentValues upload = new ContentValues();
            upload.put("account_id", accountInfo.id);
            upload.put("loding_type", 1);
            upload.put("loding_state", 0);
            upload.put("local_path", localPath);
            upload.put("document_id", fileId);
            upload.put("document_name", file.getName());
            // The parent may be "<root>"; startUpload resolves it to the real root id when the
            // upload runs.
            upload.put("parent_id", getFolderIdFromLocalPath(localPath));
            resolver.insert(CloudConstants.DOCUMENT_URI, upload);
        }
        // Recording the modification time now makes the next call with the unchanged file stop at
        // the check above.
        ContentValues time = new ContentValues();
        time.put("update_time", file.lastModified());
        if (!known) {
            time.put("local_path", fileUri);
            resolver.insert(CloudConstants.FILE_URI, time);
        } else {
            resolver.update(CloudConstants.FILE_URI, time, "local_path = ?", new String[] { fileUri });
        }
    }

    /** Makes the local folders a transfer of the document writes into. */
    protected void prepareFolder(String documentId) {
        // The cache folder holds the document-data file; the account's local folder of the
        // document's parent is made only when the cache lists the document.
        new File(context.getExternalCacheDir(), String.valueOf(accountInfo.id)).mkdirs();
        CloudFolderInfo folderInfo = getFolderInfo();
        if (folderInfo == null || folderInfo.folders == null) {
            return;
        }
        for (List<CloudFileInfo> files : folderInfo.folders.values()) {
            // Every cached listing is scanned for the id, and the first match decides; "new" and
            // unlisted ids make no local folder.
            for (CloudFileInfo file : files) {
                if (file.id != null && file.id.equals(documentId)) {
                    new File(CloudFileUtils.getLocalRoot(context) + "/" + accountInfo.id + "/" + file.parentId).mkdirs();
                    return;
                }
            }
        }
    }

    /** The local path of a file of a folder under an account's local root; null without a name. */
    protected String getLocalFilePath(String accountRoot, String folderId, String fileName) {
        // An overridable hook over buildLocalPath, used by localCopy and moveLocalCopy, so a
        // subclass can lay local copies out differently.
        return buildLocalPath(accountRoot, folderId, fileName);
    }

    /** The name, or the name with " (n)" before its extension, that no item of the listing has. */
    protected String makeUniqueName(List<CloudFileInfo> files, String fileName) {
        // Names compare case-insensitively. With "Report.docx" and "report (1).docx" present,
        // "Report.docx" becomes "Report (2).docx". A leading dot is not an extension: ".profile"
        // gives ".profile (1)".
        if (files == null) {
            return fileName;
        }
        List<String> names = new ArrayList<String>();
        for (CloudFileInfo file : files) {
            names.add(file.getFileName().toLowerCase());
        }
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot > 0 ? fileName.substring(dot) : "";
        String name = fileName;
        for (int count = 1; names.contains(name.toLowerCase()); count++) {
            name = base + " (" + count + ")" + extension;
        }
        return name;
    }

    /** A batch download moved to its next file. */
    protected void reportCompletion(int current, int total) {
        if (callback != null) {
            // The status text counts from one: the third of five files gives "3/5".
            callback.onStatusChanged(STATUS_TRANSFER_NEXT, current + "/" + total);
        }
    }

    /** Progress of the batch download's file, 0 to 1000. */
    protected void reportProgress(float progress) {
        if (callback != null) {
            callback.onProgressUpdate(progress);
        }
    }

    /** A file of a batch download ended: 0 done, 1 cancelled, 2 failed, 3 name too long, 4 not found. */
    protected void finishTransfer(File file, int code) {
        if (callback != null) {
            // The code goes out as the status, and the local path as the message.
            callback.onStatusChanged(code, file.getPath());
        }
    }

    /*
     * The storage operations CloudService calls. A service whose provider offers the remote calls
     * below (each on its own thread, failing with an IOException, FileNotFoundException for an
     * item the drive lacks) gets them here; OneDriveService has its own.
     */

    /** The name of the shared document-data file in the drive's root. */
    protected static final String DOCUMENT_DATA_FILE = "lordedor_document_data_info";

    /** The drive's root folder id. */
    protected String remoteRoot() throws IOException {
        // The base remote calls all throw an IOException, so an unsupported call takes the same
        // failure path as a network error: a broadcast or a failed task state.
        throw unsupported();
    }

    /** A folder's items. */
    protected List<CloudFileInfo> remoteList(String folderId) throws IOException {
        throw unsupported();
    }

    /** An item's details. */
    protected CloudFileInfo remoteItem(String itemId) throws IOException {
        throw unsupported();
    }

    /** The items whose name holds the text. */
    protected List<CloudFileInfo> remoteSearch(String query) throws IOException {
        throw unsupported();
    }

    protected CloudFileInfo remoteCreateFolder(String parentId, String name) throws IOException {
        throw unsupported();
    }

    /** Renames the item: by default, a move into its own folder under the new name. */
    protected CloudFileInfo remoteRename(String itemId, String newName) throws IOException {
        // Two server calls: the item lookup gives its parent, and the move keeps it there under
        // the new name. Box and Dropbox rely on this.
        return remoteMove(itemId, remoteItem(itemId).parentId, newName);
    }

    /** Moves the item into the folder under the name. */
    protected CloudFileInfo remoteMove(String itemId, String folderId, String name) throws IOException {
        throw unsupported();
    }

    protected void remoteDelete(String itemId) throws IOException {
        throw unsupported();
    }

    /** The content of a file. */
    protected InputStream remoteDownload(String itemId) throws IOException {
        throw unsupported();
    }

    /** Writes a file of the name into the folder, in place of one of that name. */
    protected CloudFileInfo remoteUpload(String folderId, String name, InputStream content) throws IOException {
        throw unsupported();
    }

    private IOException unsupported() {
        return new IOException(accountInfo.serviceName + " offers no such call");
    }

    /** The id the folder's items name as their parent: its id, unless a provider names folders otherwise. */
    protected String folderKey(CloudFileInfo folder) {
        // Dropbox overrides this with the folder's path, since its items name their parent by
        // path.
        return folder.id;
    }

    /** The folder id of a local copy, from its local folder. */
    protected String getFolderIdFromLocalPath(String localPath) {
        // Example: ".../Android/data/<APP_DATA_PATH>3/abc/a.docx" gives "abc", while
        // ".../3/a.docx" directly in the account folder gives "<root>".
        return CloudHelper.getFolderIdFromPath(localPath);
    }

    private String accountRoot() {
        return CloudFileUtils.getLocalRoot(context) + "/" + accountInfo.id;
    }

    /** The local copy of a file of a folder, when there is one. */
    private String localCopy(String folderId, String fileName) {
        // Returns the absolute path of an existing local copy, otherwise null, so listing entries
        // show which documents are on the device.
        String path = getLocalFilePath(accountRoot(), folderId, fileName);
        return path != null && new File(path).exists() ? new File(path).getAbsolutePath() : null;
    }

    private void broadcast(String action) {
        if (context != null) {
            Intent intent = new Intent(action);
            // The account id tells receivers which account's load or change failed.
            intent.putExtra("account_id", accountInfo.id);
            context.sendBroadcast(intent);
        }
    }

    /**
     * A new unpooled thread per call: operations of one account can run at once and meet only at
     * FOLDER_LOCK and the locks of the queues.
     */
    private static void background(Runnable work) {
        new Thread(work).start();
    }

    /** The folder cache with its maps and root id. */
    private CloudFolderInfo folderCache() throws IOException {
        // Fills in what a missing or partial cache lacks. The root id is fetched from the server
        // only when unknown and kept in the returned copy, so it is stored by the next
        // saveFolderInfo; a failed root lookup fails the whole operation.
        CloudFolderInfo folderInfo = getFolderInfo();
        if (folderInfo == null) {
            folderInfo = new CloudFolderInfo();
        }
        if (folderInfo.folders == null) {
            folderInfo.folders = new HashMap<String, List<CloudFileInfo>>();
            folderInfo.parents = new HashMap<String, List<String>>();
            folderInfo.names = new HashMap<String, String>();
        }
        if (folderInfo.rootFolder == null) {
            folderInfo.rootFolder = remoteRoot();
        }
        return folderInfo;
    }

    private static String resolve(CloudFolderInfo folderInfo, String folderId) {
        // "<root>" is the placeholder getFolderIdFromPath gives for files in the account folder
        // itself; every operation maps it to the drive's real root id here.
        return "<root>".equals(folderId) ? folderInfo.rootFolder : folderId;
    }

    private static CloudFileInfo find(List<CloudFileInfo> files, String itemId) {
        if (files != null) {
            for (CloudFileInfo file : files) {
                // A null listing, for a folder never loaded, gives null like a missing id.
                if (file.id.equals(itemId)) {
                    return file;
                }
            }
        }
        return null;
    }

    /** Keeps a moved or renamed document's info under its new id and revision. */
    private void renameDocumentInfo(String oldId, CloudFileInfo file) {
        // Providers may give a moved or renamed file a new id or revision, so the focus page row
        // is re-keyed to follow it; a document without a row is unaffected.
        ContentValues values = new ContentValues();
        values.put("document_id", file.id);
        values.put("revision_id", file.rev);
        context.getContentResolver().update(CloudConstants.DOCUMENT_INFO_URI, values, DOCUMENT_SELECTION, documentArguments(oldId));
    }

    /** Moves a document's local copy along with it. */
    private void moveLocalCopy(CloudFileInfo from, CloudFileInfo to, String folderId) {
        // Example: a copy at /r/3/A/x.docx moved into B as "x (1).docx" goes to /r/3/B/x (1).docx.
        // Without an existing old copy, the new entry keeps no local path.
        if (from.localPath != null && new File(from.localPath).exists()) {
            File target = new File(getLocalFilePath(accountRoot(), folderId, to.getFileName()));
            target.getParentFile().mkdirs();
            new File(from.localPath).renameTo(target);
            to.localPath = target.getAbsolutePath();
        }
    }

    /** Reads the drive's document-data file into the document-info table when its revision is new. */
    private void readRemoteDocumentData(CloudFolderInfo folderInfo, CloudFileInfo file) {
        // The id is always stored in the cache; the download is skipped when the revision equals
        // the last one read or uploaded, so listing the root does not reread this device's own
        // upload.
        folderInfo.documentDataId = file.id;
        if (file.rev != null && file.rev.equals(documentRev)) {
            return;
        }
        documentDataId = file.id;
        documentRev = file.rev;
        try (InputStream in = remoteDownload(file.id)) {
            loadDocumentData(in);
        } catch (IOException e) {
            e.printStackTrace();
            documentRev = "";
        }
    }

    public void loadFolder(final String remoteFolderId) {
        // Offline, the call returns silently, unlike search, which broadcasts ACTION_ERROR.
        if (context != null && !CloudFileUtils.isNetworkAvailable(context)) {
            return;
        }
        // A repeat request for the folder already loading is dropped; a request for another folder
        // starts a second load at once.
        if (remoteFolderId == null || remoteFolderId.equals(currentFolder)) {
            return;
        }
        // Set before the thread starts, so a second call arriving immediately already sees it.
        currentFolder = remoteFolderId;
        background(() -> {
            String parent = null;
            try {
                CloudFolderInfo folderInfo = folderCache();
                String folderId = resolve(folderInfo, remoteFolderId);
                List<CloudFileInfo> items = new ArrayList<CloudFileInfo>();
                try {
                    items = remoteList(folderId);
                } catch (FileNotFoundException e) {
                    // Gone from the drive: its rows and local folder go, and its parent is loaded.
                    folderInfo.folders.remove(folderId);
                    folderInfo.names.remove(folderId);
                    List<String> parents = folderInfo.parents.remove(folderId);
                    // A vanished root is not deleted locally and has no parent to fall back to;
                    // any other folder loses its local copies and its parent is loaded instead.
                    if (!folderId.equals(folderInfo.rootFolder)) {
                        CloudFileUtils.deleteLocalDirectory(context, accountRoot() + "/" + folderId);
                        // The first ancestor is the immediate parent; a folder with no recorded
                        // ancestors falls back to the root.
                        parent = parents != null && !parents.isEmpty() ? parents.get(0) : folderInfo.rootFolder;
                    }
                    // Saving after the folder's listing was removed deletes its rows, so the
                    // screen drops it.
                    saveFolderInfo(folderInfo, folderId);
                }
                // Folders first, then the documents the suite opens, with their local copies.
                List<CloudFileInfo> list = new ArrayList<CloudFileInfo>();
                int folderCount = 0;
                for (CloudFileInfo item : items) {
                    if (item.isDir) {
                        String key = folderKey(item);
                        // Each child's ancestors are this folder followed by this folder's own
                        // ancestors: with root R, folder A and child B, B gets [A, R].
                        List<String> parents = new ArrayList<String>();
                        parents.add(folderId);
                        if (folderInfo.parents.containsKey(folderId)) {
                            parents.addAll(folderInfo.parents.get(folderId));
                        }
                        folderInfo.parents.put(key, parents);
                        folderInfo.names.put(key, item.getFileName());
                        // Inserting at the running folder count keeps folders first, in server
                        // order, with documents after them.
                        list.add(folderCount++, item);
                    } else if (CloudFileUtils.isSupportedFile(CloudFileUtils.getFileExtension(item.getFileName()))) {
                        item.localPath = localCopy(folderId, item.getFileName());
                        list.add(item);
                    } else if (item.getFileName().equals(DOCUMENT_DATA_FILE)) {
                        readRemoteDocumentData(folderInfo, item);
                    }
                }
                // parent is null after a normal listing (and after a vanished root, whose listing
                // is then empty).
                if (parent == null) {
                    folderInfo.folders.put(folderId, list);
                    saveFolderInfo(folderInfo, folderId);
                }
            } catch (IOException e) {
                e.printStackTrace();
                broadcast(CloudConstants.ACTION_ERROR);
            } finally {
                // Cleared in finally, so a failed load does not block the folder from loading
                // again.
                currentFolder = null;
            }
            if (parent != null) {
                // The parent is loaded after currentFolder is cleared, through the full loadFolder
                // path with its network check.
                loadFolder(parent);
            }
        });
    }

    public void search(final String query) {
        if (context != null && !CloudFileUtils.isNetworkAvailable(context)) {
            // Unlike loadFolder, an offline search reports failure, so the search screen can end
            // its wait.
            broadcast(CloudConstants.ACTION_ERROR);
            return;
        }
        background(() -> {
            try {
                List<CloudFileInfo> list = new ArrayList<CloudFileInfo>();
                for (CloudFileInfo item : remoteSearch(query)) {
                    // Folders and unsupported files are dropped: search results are only openable
                    // documents.
                    if (!item.isDir && CloudFileUtils.isSupportedFile(CloudFileUtils.getFileExtension(item.getFileName()))) {
                        item.localPath = localCopy(item.parentId, item.getFileName());
                        list.add(item);
                    }
                }
                CloudFolderInfo result = new CloudFolderInfo();
                // The query doubles as the key of a throwaway CloudFolderInfo; the result goes
                // only to the cache table, never into the account's folder-cache file.
                result.rootFolder = query;
                result.folders = new HashMap<String, List<CloudFileInfo>>();
                result.folders.put(query, list);
                saveSearchResult(result, query);
            } catch (IOException e) {
                e.printStackTrace();
                broadcast(CloudConstants.ACTION_ERROR);
            }
        });
    }

    public void createFolder(final String remoteFolderId, final String newName) {
        background(() -> {
            try {
                CloudFolderInfo folderInfo = folderCache();
                String folderId = resolve(folderInfo, remoteFolderId);
                CloudFileInfo folder = remoteCreateFolder(folderId, newName);
                // The new folder is put first in its parent's listing only when that listing is
                // cached; otherwise it appears on the parent's next load.
                if (folderInfo.folders.containsKey(folderId)) {
                    folderInfo.folders.get(folderId).add(0, folder);
                    saveFolderInfo(folderInfo, folderId);
                }
            } catch (IOException e) {
                e.printStackTrace();
                broadcast(CloudConstants.ACTION_FAILED);
            }
        });
    }

    public void renameItem(final String remoteFolderId, final String fileId, final String newName) {
        background(() -> {
            try {
                CloudFolderInfo folderInfo = folderCache();
                String folderId = resolve(folderInfo, remoteFolderId);
                // The server rename runs first; when the item is not in the cached listing, the
                // method stops there and nothing local changes.
                CloudFileInfo renamed = remoteRename(fileId, newName);
                List<CloudFileInfo> files = folderInfo.folders.get(folderId);
                CloudFileInfo file = find(files, fileId);
                if (file == null) {
                    return;
                }
                // A folder's listing is dropped under its old key (for Dropbox, a path that the
                // rename changes) and is reloaded on next opening.
                if (file.isDir) {
                    // Its listing is loaded anew when it is opened.
                    folderInfo.folders.remove(folderKey(file));
                } else {
                    moveLocalCopy(file, renamed, folderId);
                    renameDocumentInfo(fileId, renamed);
                }
                // The renamed entry takes the old one's place, keeping its position in the list.
                files.set(files.indexOf(file), renamed);
                saveFolderInfo(folderInfo, folderId);
            } catch (IOException e) {
                e.printStackTrace();
                broadcast(CloudConstants.ACTION_FAILED);
            }
        });
    }

    public void deleteItems(final String remoteFolderId, final String[] fileIdArray) {
        background(() -> {
            CloudFolderInfo folderInfo;
            try {
                folderInfo = folderCache();
            } catch (IOException e) {
                broadcast(CloudConstants.ACTION_FAILED);
                return;
            }
            String folderId = resolve(folderInfo, remoteFolderId);
            List<CloudFileInfo> files = folderInfo.folders.get(folderId);
            boolean changed = false;
            // Each id is deleted on its own: a failure broadcasts ACTION_FAILED for that id and
            // the rest still go.
            for (String fileId : fileIdArray) {
                try {
                    remoteDelete(fileId);
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcast(CloudConstants.ACTION_FAILED);
                    continue;
                }
                CloudFileInfo file = find(files, fileId);
                if (file != null) {
                    files.remove(file);
                    changed = true;
                    if (file.isDir) {
                        String key = folderKey(file);
                        folderInfo.folders.remove(key);
                        folderInfo.names.remove(key);
                        folderInfo.parents.remove(key);
                        // Removing a folder also forgets its listing, name and ancestors and
                        // deletes its local folder with any copies in it.
                        CloudFileUtils.deleteLocalDirectory(context, accountRoot() + "/" + key);
                    } else if (file.localPath != null) {
                        CloudFileUtils.deleteLocalFile(context, new File(file.localPath));
                    }
                }
                // The document-info row goes even when the item was not in the cached listing.
                context.getContentResolver().delete(CloudConstants.DOCUMENT_INFO_URI, DOCUMENT_SELECTION, documentArguments(fileId));
            }
            // The cache is written once for the whole batch, and only if a listed item was
            // removed.
            if (changed) {
                saveFolderInfo(folderInfo, folderId);
            }
        });
    }

    public void moveItems(final String remoteFolderId, final String destFolderId, final String[] fileIdArray) {
        background(() -> {
            CloudFolderInfo folderInfo;
            try {
                folderInfo = folderCache();
            } catch (IOException e) {
                broadcast(CloudConstants.ACTION_FAILED);
                return;
            }
            String folderId = resolve(folderInfo, remoteFolderId);
            String destination = resolve(folderInfo, destFolderId);
            List<CloudFileInfo> files = folderInfo.folders.get(folderId);
            List<CloudFileInfo> destFiles = folderInfo.folders.get(destination);
            boolean changed = false;
            for (String fileId : fileIdArray) {
                CloudFileInfo file = find(files, fileId);
                // Items missing from the cached source listing are skipped without a server call.
                if (file == null) {
                    continue;
                }
                try {
                    // An item whose name the destination has takes a free one.
                    CloudFileInfo moved = remoteMove(fileId, destination, makeUniqueName(destFiles, file.getFileName()));
                    files.remove(file);
                    changed = true;
                    if (file.isDir) {
                        folderInfo.folders.remove(folderKey(file));
                    } else {
                        moveLocalCopy(file, moved, destination);
                        renameDocumentInfo(fileId, moved);
                    }
                    if (destFiles != null) {
                        destFiles.add(moved);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcast(CloudConstants.ACTION_FAILED);
                }
            }
            if (changed) {
                // The source listing is saved, and the destination's too when cached; each save
                // rewrites the whole file and that folder's table rows.
                saveFolderInfo(folderInfo, folderId);
                if (destFiles != null) {
                    saveFolderInfo(folderInfo, destination);
                }
            }
        });
    }

    /** One file's transfer: a batch download, a document to open or an upload. */
    private static final class Transfer {
        String remoteId;
        File file;
        /**
         * Volatile because cancel and release set it from other threads while the copy loop reads
         * it.
         */
        volatile boolean cancelled;
    }

    private interface Progress {
        void report(float progress);
    }

    /** The files of the batch download, the one being fetched first. */
    private final List<Transfer> downloadQueue = new ArrayList<Transfer>();
    /**
     * The counts behind the "current/total" status; reset only when a new batch starts on an empty
     * queue.
     */
    private int batchTotal;
    private int batchCount;
    /** The downloads of documents to open, by task (document row) id. */
    private final Map<Integer, Transfer> tasks = new HashMap<Integer, Transfer>();
    /**
     * Holds only the latest upload, so cancelUpload reaches that one and no earlier upload still
     * running.
     */
    private volatile Transfer currentUpload;

    /** Copies, reporting progress 0 to 1000; a cancelled transfer stops with an IOException. */
    private static void copy(InputStream in, OutputStream out, long total, Transfer transfer, Progress progress) throws IOException {
        // Reads in 64 KiB buffers and checks cancellation after each read, before writing.
        // Example: total 200000, after 65536 bytes progress is 327.68; an unknown size (0) reports
        // 1000 for every chunk.
        byte[] buffer = new byte[65536];
        long done = 0;
        for (int read; (read = in.read(buffer)) > 0;) {
            if (transfer.cancelled) {
                throw new IOException("Cancelled");
            }
            out.write(buffer, 0, read);
            done += read;
            progress.report(total > 0 ? done * 1000F / total : 1000F);
        }
    }

    /** Fetches a file of the drive into the transfer's file; its details. */
    private CloudFileInfo fetch(Transfer transfer, Progress progress) throws IOException {
        // The item's details come first, for the size that progress is measured against; the
        // resources are closed even when the copy stops, and callers delete the partial file.
        CloudFileInfo file = remoteItem(transfer.remoteId);
        transfer.file.getParentFile().mkdirs();
        try (InputStream in = remoteDownload(transfer.remoteId); OutputStream out = new FileOutputStream(transfer.file)) {
            copy(in, out, file.bytes, transfer, progress);
        }
        return file;
    }

    /** The failure code of a transfer: 4 not found, 3 name too long, 1 cancelled, 2 failed. */
    private static int failure(IOException e, Transfer transfer) {
        // The checks run in this order: a FileNotFoundException counts as not found only if the
        // transfer was not cancelled; a message naming ENAMETOOLONG gives 3; otherwise the cancel
        // flag decides between 1 and 2.
        if (e instanceof FileNotFoundException && !transfer.cancelled) {
            return 4;
        }
        if (e.getMessage() != null && e.getMessage().contains("ENAMETOOLONG")) {
            return 3;
        }
        return transfer.cancelled ? 1 : 2;
    }

    /** Downloads drive files (their ids) one by one into free names of a local folder. */
    public void enqueueUploads(String destFolderPath, String[] fileIds, String[] fileNames) {
        boolean idle;
        synchronized (downloadQueue) {
            // On an empty queue the counters restart and this call starts the downloads; on a busy
            // queue the files join the running batch and its total grows.
            idle = downloadQueue.isEmpty();
            if (idle) {
                batchTotal = 0;
                batchCount = 0;
            }
            for (int index = 0; index < fileIds.length; index++) {
                Transfer transfer = new Transfer();
                transfer.remoteId = fileIds[index];
                // fileNames must line up with fileIds by index, one name per id.
                transfer.file = CloudFileUtils.getDestinationFile(new File(destFolderPath), fileNames[index]);
                downloadQueue.add(transfer);
            }
            batchTotal += fileIds.length;
        }
        if (idle) {
            // Started outside the lock, since downloadNext takes it again.
            downloadNext();
        }
    }

    private void downloadNext() {
        final Transfer transfer;
        synchronized (downloadQueue) {
            if (downloadQueue.isEmpty()) {
                return;
            }
            // The head stays in the queue while it downloads, so cancelBatch can reach it through
            // get(0).
            transfer = downloadQueue.get(0);
            reportCompletion(++batchCount, batchTotal);
        }
        background(() -> {
            int code = 0;
            try {
                fetch(transfer, this::reportProgress);
            } catch (IOException e) {
                e.printStackTrace();
                code = failure(e, transfer);
            }
            synchronized (downloadQueue) {
                // A failed or cancelled file's partial local copy is removed.
                if (code != 0 || transfer.cancelled) {
                    CloudFileUtils.deleteLocalFile(context, transfer.file);
                }
                if (transfer.cancelled) {
                    // A cancelled transfer stops silently: cancelBatch already reported code 1 and
                    // cleared the queue.
                    return;
                }
                finishTransfer(transfer.file, code);
                downloadQueue.remove(transfer);
                // Cancel (1) and failure (2) end the batch; not found (4) and name too long (3)
                // only skip this file.
                if (code == 1 || code == 2) {
                    downloadQueue.clear();
                }
            }
            // Continues outside the lock; an empty queue ends the chain.
            downloadNext();
        });
    }

    /** Ends the batch download: its current file is cancelled and the rest dropped. */
    public void cancelDownload() {
        cancelBatch();
    }

    private void cancelBatch() {
        synchronized (downloadQueue) {
            if (downloadQueue.isEmpty()) {
                return;
            }
            // Only the head can be running; it is marked, its file deleted and code 1 reported at
            // once, and its thread then finds the flag at its next buffer and exits without a
            // second report.
            Transfer transfer = downloadQueue.get(0);
            transfer.cancelled = true;
            CloudFileUtils.deleteLocalFile(context, transfer.file);
            finishTransfer(transfer.file, 1);
            downloadQueue.clear();
        }
    }

    /** An opened document's focus page, and its changes, go back to the drive. */
    public void openFile(String localPath, int page) {
        CloudFolderInfo folderInfo = getFolderInfo();
        if (folderInfo != null && folderInfo.folders != null) {
            // Looks in the cached listing of the folder named by the path for the entry whose
            // local copy is this file; one not found is handled under "new", as a document without
            // a server id.
            List<CloudFileInfo> files = folderInfo.folders.get(resolve(folderInfo, getFolderIdFromLocalPath(localPath)));
            if (files != null) {
                for (CloudFileInfo file : files) {
                    if (localPath.equals(file.localPath)) {
                        uploadDocument(file.id, localPath, page);
                        return;
                    }
                }
            }
        }
        uploadDocument("new", localPath, page);
    }

    /** A document to open: a current local copy only reports its focus page (state 9); another is fetched. */
    public void downloadFile(final int taskId, final String localPath, final String remoteId) {
        if (remoteId == null) {
            return;
        }
        background(() -> {
            try {
                CloudFileInfo file = remoteItem(remoteId);
                // A local copy is current when it exists and the server revision equals the
                // revision recorded at its last transfer. Then only the stored focus page is
                // reported, with state 9, and nothing is downloaded.
                if (new File(localPath).exists() && file.rev != null && file.rev.equals(findLocalPath(remoteId))) {
                    CloudFileUtils.setTaskPageState(context, taskId, getFocusPage(file.id), 9);
                } else if (!CloudFileUtils.isStorageAvailable(context)) {
                    // With no usable storage the task gets state 5 and progress 0, and no fetch
                    // starts.
                    CloudFileUtils.setTaskError(context, taskId, localPath, 0.0F, 5);
                } else {
                    // The fetch goes through resumeUpload, so the task must already be registered;
                    // otherwise nothing happens.
                    resumeUpload(taskId, localPath, remoteId);
                }
            } catch (FileNotFoundException e) {
                // The item is gone from the drive: state 2. Any other server error gives 7.
                CloudFileUtils.setTaskState(context, taskId, 2);
            } catch (IOException e) {
                e.printStackTrace();
                CloudFileUtils.setTaskState(context, taskId, 7);
            }
        });
    }

    public void registerTask(int taskId) {
        synchronized (tasks) {
            // Registering twice keeps the first Transfer, so a running task's cancel flag is not
            // replaced.
            if (!tasks.containsKey(taskId)) {
                tasks.put(taskId, new Transfer());
            }
        }
    }

    /** A document to open again (a loading row): its download starts when no other task waits. */
    public void addTask(int taskId, String localPath, String remoteId) {
        synchronized (tasks) {
            if (tasks.containsKey(taskId)) {
                return;
            }
            tasks.put(taskId, new Transfer());
            // Only the first waiting task starts here; later ones are only registered and start
            // when resumeUpload is called for them.
            if (tasks.size() > 1) {
                return;
            }
        }
        resumeUpload(taskId, localPath, remoteId);
    }

    /** Fetches a task's document; it ends with its focus page (state 9), or 2 not found, 8 name too long, 4 cancelled, 7 failed. */
    public void resumeUpload(final int taskId, final String localPath, final String remoteId) {
        final Transfer task;
        synchronized (tasks) {
            task = tasks.get(taskId);
        }
        if (task == null) {
            return;
        }
        task.remoteId = remoteId;
        task.file = new File(localPath);
        // Before the thread starts, the task row is given its path, progress -1 and state 1.
        CloudFileUtils.setTaskError(context, taskId, task.file.getPath(), -1.0F, 1);
        prepareFolder(remoteId);
        background(() -> {
            try {
                // The task row receives progress from 0 to 1000 as the copy moves.
                CloudFileInfo file = fetch(task, progress -> CloudFileUtils.setTaskProgress(context, taskId, progress));
                // A download that finished after its cancel is discarded without a new state,
                // since cancelTask already set 4.
                if (task.cancelled) {
                    CloudFileUtils.deleteLocalFile(context, task.file);
                    return;
                }
                file.localPath = task.file.getAbsolutePath();
                // Order matters: the opened time is stored, the stored focus page is read, and
                // saveFileInfo writes page, path and revision back, so the next downloadFile finds
                // the copy current.
                markFileOpened(file.id);
                file.focusPage = getFocusPage(file.id);
                saveFileInfo(file);
                CloudFileUtils.setTaskPageState(context, taskId, file.focusPage, 9);
            } catch (IOException e) {
                e.printStackTrace();
                CloudFileUtils.deleteLocalFile(context, task.file);
                int code = failure(e, task);
                // Failure codes map to task states: not found 4 gives 2, name too long 3 gives 8,
                // cancelled 1 gives 4, and failed 2 gives 7.
                CloudFileUtils.setTaskState(context, taskId, code == 4 ? 2 : code == 3 ? 8 : code == 1 ? 4 : 7);
            }
        });
    }

    public void cancelTask(int taskId) {
        Transfer task;
        synchronized (tasks) {
            task = tasks.get(taskId);
        }
        if (task != null) {
            // The task stays registered, unlike removeTask; its file is deleted and state 4 set at
            // once, and the running copy stops at its next buffer.
            task.cancelled = true;
            CloudFileUtils.deleteLocalFile(context, task.file);
            CloudFileUtils.setTaskState(context, taskId, 4);
        }
    }

    public void removeTask(int taskId) {
        synchronized (tasks) {
            Transfer task = tasks.remove(taskId);
            if (task != null) {
                // Removed and cancelled in one step, so a running download of it stops and its id
                // can be registered afresh.
                task.cancelled = true;
            }
        }
    }

    public Iterator<Integer> getTaskIds() {
        synchronized (tasks) {
            // A copy of the ids, so callers iterate without the lock; no tasks give null rather
            // than an empty iterator.
            return tasks.isEmpty() ? null : new ArrayList<Integer>(tasks.keySet()).iterator();
        }
    }

    /**
     * Uploads a queued document (a document row, taskId) into its folder under its local name;
     * a new document's data moves to the id it gets. Reports 0 done, 1 cancelled (its local
     * copy goes), 2 failed (the row stays, state 1).
     */
    public void startUpload(final int taskId, final String localPath, final String parentId, final String documentId, String fileName, String editorPackage) {
        prepareFolder(documentId);
        final Transfer upload = new Transfer();
        upload.file = new File(localPath);
        upload.remoteId = documentId;
        // A later startUpload replaces this reference, after which cancelUpload no longer reaches
        // this upload.
        currentUpload = upload;
        background(() -> {
            try {
                CloudFileInfo file;
                try (InputStream in = new FileInputStream(upload.file)) {
                    // The parent is resolved on the upload thread, so "<root>" may cost a root
                    // lookup; the file goes up under its local name, read through ProgressStream
                    // for progress and cancelling.
                    file = remoteUpload(resolve(folderCache(), parentId), upload.file.getName(), new ProgressStream(in, upload));
                }
                // A document uploaded for the first time gets a server id now; its data row, found
                // by local path, is re-keyed to that id and marked for the next data upload.
                if ("new".equals(documentId)) {
                    DocumentDataInfo info = readDocumentDataInfo(localPath);
                    if (info != null) {
                        info.documentId = file.id;
                        saveDocumentDataInfo(file.id, info);
                    }
                }
                file.localPath = upload.file.getAbsolutePath();
                // The focus page is read after the re-key, so a new document keeps the page it was
                // left at.
                file.focusPage = getFocusPage(file.id);
                saveFileInfo(file);
                CloudFileUtils.completeUploadTask(context, taskId, file.id);
                if (callback != null) {
                    callback.onUploadResult(0, file.getFileName());
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Either flag counts as a cancel: the upload's own (cancelUpload) or the
                // callback's. Then the local copy goes and the task is completed with the parent
                // id.
                if (upload.cancelled || callback != null && callback.isCanceled()) {
                    CloudFileUtils.deleteLocalFile(context, upload.file);
                    CloudFileUtils.completeUploadTask(context, taskId, parentId);
                    if (callback != null) {
                        callback.onUploadResult(1, upload.file.getName());
                    }
                } else {
                    // Any other failure leaves the queue row in place with state 1.
                    CloudFileUtils.setTaskState(context, taskId, 1);
                    if (callback != null) {
                        callback.onUploadResult(2, upload.file.getName());
                    }
                }
            } finally {
                // Cleared only if no later startUpload replaced it.
                if (currentUpload == upload) {
                    currentUpload = null;
                }
            }
        });
    }

    /** Reads an upload's file, reporting its progress 0 to 1000 and stopping when it is cancelled. */
    private final class ProgressStream extends FilterInputStream {
        private final Transfer upload;
        private final long total;
        private long done;

        ProgressStream(InputStream in, Transfer upload) {
            super(in);
            this.upload = upload;
            // The total is the file's length when the upload starts.
            total = upload.file.length();
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // Cancellation is checked before every read, so the provider's upload fails with an
            // IOException at its next read; FilterInputStream routes read(byte[]) here too.
            if (upload.cancelled || callback != null && callback.isCanceled()) {
                throw new IOException("Cancelled");
            }
            int read = super.read(buffer, offset, length);
            if (read > 0 && callback != null) {
                done += read;
                // Progress is reported only while a callback is set, e.g. 50000 of 200000 bytes
                // gives 250.
                callback.onUploadProgress(total > 0 ? done * 1000F / total : 1000F);
            }
            return read;
        }
    }

    public void cancelUpload() {
        Transfer upload = currentUpload;
        if (upload != null) {
            upload.cancelled = true;
        }
    }

    /** Uploads the document-data file into the drive's root when documents' data changed. */
    public void uploadDocumentData() {
        // Nothing is sent when no document data changed or the service was released.
        if (pendingUploads == null || pendingUploads.isEmpty() || callback == null) {
            return;
        }
        // The file is written, and the pending set cleared, on the caller's thread before the
        // upload starts.
        final File file = getUploadFile();
        background(() -> {
            try (InputStream in = new FileInputStream(file)) {
                CloudFolderInfo folderInfo = folderCache();
                // Uploaded into the drive's root under the fixed name, replacing the file that was
                // there.
                CloudFileInfo data = remoteUpload(folderInfo.rootFolder, DOCUMENT_DATA_FILE, in);
                // Keeping the new id and revision makes the next root listing see the same
                // revision and skip rereading this upload.
                documentDataId = data.id;
                documentRev = data.rev;
                folderInfo.documentDataId = data.id;
                // Saved with an empty folder id: the cache file keeps the data file's id without
                // touching any folder rows.
                saveFolderInfo(folderInfo, "");
                file.delete();
            } catch (IOException e) {
                e.printStackTrace();
                // After a failure documentRev becomes "", so the next listing reads the drive's
                // copy again.
                documentRev = "";
            }
        });
    }

    /**
     * Compares each opened document of the account with the drive: one deleted, renamed or moved
     * there gets opened_type 1, 2 or 3, CloudContinutyToast and its folder loaded again (the
     * check ends); changed ones get loading rows and one CloudContinutyConfirm.
     */
    public void checkOpenedDocuments() {
        if (checkingOpenedDocuments) {
            return;
        }
        checkingOpenedDocuments = true;
        background(() -> {
            try {
                checkOpened();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                checkingOpenedDocuments = false;
            }
        });
    }

    private void checkOpened() throws IOException {
        CloudFolderInfo folderInfo = getFolderInfo();
        // Without a cached listing there is nothing to compare against, and no server call is
        // made.
        if (folderInfo == null || folderInfo.folders == null) {
            return;
        }
        List<CloudFileInfo> changedFiles = new ArrayList<CloudFileInfo>();
        Map<String, Integer> taskIds = new HashMap<String, Integer>();
        // Only rows not yet flagged (type 0) whose path lies in this account's folder are checked.
        // The trailing slash in the pattern keeps account 3 from matching account 31's files.
        Cursor cursor = context.getContentResolver().query(CloudConstants.OPENED_DOCUMENT_URI, null, "opened_type = 0 AND local_path LIKE ? ",
                new String[] { "%/Android/data/" + CloudConstants.APP_DATA_PATH + accountInfo.id + "/%" }, null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                // local_path is stored as a URI; its path is what matches the cached entries'
                // local copies.
                String path = Uri.parse(cursor.getString(cursor.getColumnIndex("local_path"))).getPath();
                String folderId = resolve(folderInfo, getFolderIdFromLocalPath(path));
                List<CloudFileInfo> files = folderInfo.folders.get(folderId);
                for (int position = 0; files != null && position < files.size(); position++) {
                    CloudFileInfo file = files.get(position);
                    if (!path.equals(file.localPath)) {
                        continue;
                    }
                    CloudFileInfo server;
                    try {
                        // One server lookup per opened document; a document gone from the drive
                        // shows up as null.
                        server = remoteItem(file.id);
                    } catch (FileNotFoundException e) {
                        server = null;
                    }
                    // Deleted wins over renamed, and renamed over moved: an item both renamed and
                    // moved is reported as 2.
                    int openedType = server == null ? 1 : !server.getFileName().equals(file.getFileName()) ? 2 : !server.parentId.equals(file.parentId) ? 3 : 0;
                    if (openedType != 0) {
                        ContentValues values = new ContentValues();
                        values.put("opened_type", openedType);
                        context.getContentResolver().update(CloudConstants.OPENED_DOCUMENT_URI, values, "_id = ?", new String[] { String.valueOf(rowId) });
                        Intent intent = new Intent(context, CloudContinutyToast.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("local_path", file.localPath);
                        intent.putExtra("document_id", file.id);
                        intent.putExtra("opened_type", openedType);
                        context.startActivity(intent);
                        // The folder is reloaded and the check ends here; opened documents after
                        // this one wait for the next check.
                        loadFolder(folderId);
                        return;
                    }
                    // A new server revision marks the copy as out of date; the cached entry is
                    // replaced by the server's so the next check does not report it again.
                    if (server.rev != null && !server.rev.equals(file.rev)) {
                        server.localPath = path;
                        changedFiles.add(server);
                        taskIds.put(server.id, cursor.getInt(cursor.getColumnIndex("task_id")));
                        files.set(position, server);
                    }
                    // Each opened row matches at most one listing entry.
                    break;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (changedFiles.isEmpty()) {
            return;
        }
        // The changed entries are written to the cache file only, with no folder rows redrawn.
        saveFolderInfo(folderInfo, "");
        for (CloudFileInfo file : changedFiles) {
            ContentValues values = new ContentValues();
            values.put("account_id", accountInfo.id);
            values.put("local_path", file.localPath);
            values.put("document_id", file.id);
            values.put("document_name", file.getFileName());
            values.put("parent_id", file.parentId);
            // Each changed document gets a loading row of type 2 and state 100, carrying the
            // opened row's task id and its stored focus page.
            values.put("loding_type", 2);
            values.put("loding_state", 100);
            values.put("task_id", taskIds.get(file.id));
            values.put("document_focused_page", getFocusPage(file.id));
            context.getContentResolver().insert(CloudConstants.LOADING_DOCUMENT_URI, values);
        }
        // One confirmation screen is started for all changed documents together, after every
        // loading row exists.
        Intent intent = new Intent(context, CloudContinutyConfirm.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }
}
