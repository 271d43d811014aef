package com.lordedor.androidpc.cloud_service.online;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Xml;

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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * One account's storage service: the account row, the folder cache (kept in the file
 * folderData_<account id> and shown in the folder and cache tables), the per-document data
 * (focus pages, revisions) of the document-info table and the transfer reports. Each service
 * class adds its remote calls; an operation a service does not have does nothing.
 */
public abstract class OnlineService {
    /** The largest file the upload queue sends. */
    public static final long MAX_FILE_SIZE = 100L * 1024 * 1024;
    /** The status onStatusChanged reports with "current/total" as a batch download moves to its next file. */
    public static final int STATUS_TRANSFER_NEXT = -1;

    protected Context context;
    protected CloudCallback callback;
    protected AccountInfo accountInfo;
    /** The folder being loaded; null when none is. */
    protected volatile String currentFolder;
    protected volatile String documentDataId;
    protected volatile String documentRev;
    protected volatile boolean checkingOpenedDocuments;
    /** Documents whose data changed since the document-data file was last uploaded. */
    protected Set<String> pendingUploads = new HashSet<String>();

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
        if (resolver.update(CloudConstants.ACCOUNT_URI, values, "_id = ?", new String[] { String.valueOf(accountInfo.id) }) == 0) {
            accountInfo.id = Integer.parseInt(resolver.insert(CloudConstants.ACCOUNT_URI, values).getLastPathSegment());
        }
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
        callback = null;
        currentFolder = null;
    }

    /** Forgets what the service learnt from the server in this session. */
    public void signOut() {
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
        return context.getDatabasePath("folderData_" + accountInfo.id);
    }

    /** The account's folder cache; null before the first folder is loaded. */
    protected CloudFolderInfo getFolderInfo() {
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
            file.getParentFile().mkdirs();
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                out.writeObject(folderInfo);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            if (folderId != null && folderId.length() > 0) {
                List<CloudFileInfo> files = folderInfo.folders == null ? null : folderInfo.folders.get(folderId);
                writeRows(CloudConstants.FOLDER_URI, "folder_id", folderId, files);
            }
        }
    }

    /** Puts search results in the cache table, in place of the account's earlier ones. */
    protected void saveSearchResult(CloudFolderInfo folderInfo, String query) {
        writeRows(CloudConstants.CACHE_URI, "query", query, folderInfo.folders.get(query));
    }

    private void writeRows(Uri uri, String keyColumn, String key, List<CloudFileInfo> files) {
        ContentResolver resolver = context.getContentResolver();
        if (uri.equals(CloudConstants.CACHE_URI)) {
            resolver.delete(uri, "account_id = ?", new String[] { String.valueOf(accountInfo.id) });
        } else {
            resolver.delete(uri, "account_id = ? AND " + keyColumn + " = ?", new String[] { String.valueOf(accountInfo.id), key });
        }
        if (files == null) {
            return;
        }
        for (CloudFileInfo file : files) {
            ContentValues values = new ContentValues();
            values.put("account_id", accountInfo.id);
            values.put("folder_id", file.parentId);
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
        if (resolver.update(CloudConstants.DOCUMENT_INFO_URI, values, DOCUMENT_SELECTION, documentArguments(documentId)) == 0) {
            values.put("account_id", accountInfo.id);
            values.put("document_id", documentId);
            resolver.insert(CloudConstants.DOCUMENT_INFO_URI, values);
        }
    }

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
            count = context.getContentResolver().update(CloudConstants.DOCUMENT_INFO_URI, values,
                    "account_id = ? AND local_path = ?", new String[] { String.valueOf(accountInfo.id), info.localPath });
        }
        if (count == 0) {
            values.put("local_path", info.localPath);
            putDocumentInfo(newId, values);
        }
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
            throw new IOException("Bad document data file", e);
        }
    }

    /** Writes the account's document data for upload and takes the pending changes as sent. */
    protected File getUploadFile() {
        File file = new File(context.getExternalCacheDir(), accountInfo.id + "/lordedor_document_data_info");
        file.getParentFile().mkdirs();
        Cursor cursor = context.getContentResolver().query(CloudConstants.DOCUMENT_INFO_URI, new String[] { "document_id", "focus_page" },
                "account_id = ? AND document_id != ?", new String[] { String.valueOf(accountInfo.id), "new" }, null);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<documents>\n");
            while (cursor != null && cursor.moveToNext()) {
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
        pendingUploads.clear();
        return file;
    }

    private static String escape(String text) {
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
        pendingUploads.add(fileId);

        File file = new File(localPath);
        String fileUri = Uri.fromFile(file).toString();
        Cursor cursor = resolver.query(CloudConstants.FILE_URI, new String[] { "update_time" }, "local_path = ?", new String[] { fileUri }, null);
        boolean known = cursor != null && cursor.moveToFirst();
        long loaded = known ? cursor.getLong(0) : -1L;
        if (cursor != null) {
            cursor.close();
        }
        if (!file.exists() || loaded == file.lastModified()) {
            return;
        }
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
            upload.put("parent_id", CloudHelper.getFolderIdFromPath(localPath));
            resolver.insert(CloudConstants.DOCUMENT_URI, upload);
        }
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
        new File(context.getExternalCacheDir(), String.valueOf(accountInfo.id)).mkdirs();
        CloudFolderInfo folderInfo = getFolderInfo();
        if (folderInfo == null || folderInfo.folders == null) {
            return;
        }
        for (List<CloudFileInfo> files : folderInfo.folders.values()) {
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
        return buildLocalPath(accountRoot, folderId, fileName);
    }

    /** The name, or the name with " (n)" before its extension, that no item of the listing has. */
    protected String makeUniqueName(List<CloudFileInfo> files, String fileName) {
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
            callback.onStatusChanged(code, file.getPath());
        }
    }

    public void loadFolder(String remoteFolderId) {
    }

    public void search(String query) {
    }

    public void createFolder(String remoteFolderId, String newName) {
    }

    public void deleteItems(String remoteFolderId, String[] fileIdArray) {
    }

    public void moveItems(String remoteFolderId, String destFolderId, String[] fileIdArray) {
    }

    public void renameItem(String remoteFolderId, String fileId, String newName) {
    }

    public void enqueueUploads(String destFolderPath, String[] fileIds, String[] fileNames) {
    }

    public void cancelDownload() {
    }

    public void openFile(String localPath, int taskId) {
    }

    public void downloadFile(int taskId, String localPath, String remoteId) {
    }

    public void resumeUpload(int taskId, String localPath, String remoteId) {
    }

    public void startUpload(int taskId, String localPath, String remoteFolderId, String destFolderPath, String destPath, String remoteId) {
    }

    public void cancelUpload() {
    }

    public void registerTask(int taskId) {
    }

    public void addTask(int taskId, String localPath, String remoteId) {
    }

    public void cancelTask(int taskId) {
    }

    public void removeTask(int taskId) {
    }

    public Iterator<Integer> getTaskIds() {
        return null;
    }

    public void checkOpenedDocuments() {
    }

    public void uploadDocumentData() {
    }
}
