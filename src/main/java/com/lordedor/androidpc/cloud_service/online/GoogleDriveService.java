package com.lordedor.androidpc.cloud_service.online;

import android.content.Context;

import com.google.api.services.drive.DriveFiles;
import com.google.api.services.drive.model.File;
import com.lordedor.androidpc.cloud_service.data.CloudFileInfo;
import com.lordedor.androidpc.cloud_service.data.CloudFileInfoFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** An account's storage at Google Drive. */
public class GoogleDriveService extends OnlineService {
    /** The access the Drive credential asks for. */
    public static final java.util.List<String> SCOPES = java.util.Collections.singletonList("https://www.googleapis.com/auth/drive");

    public GoogleDriveService(Context context, int accountId, CloudCallback target) {
        super(context, target, accountId);
        accountInfo.serviceName = "Google Drive";
    }

    /*
     * Storage: the remote calls of OnlineService's operations, on the Drive files of the account
     * the device holds (its name is the credential). Items are named by id, "root" the root.
     */
    private DriveFiles files;

    private DriveFiles files() {
        if (files == null) {
            files = new DriveFiles(accountInfo.accountName);
        }
        return files;
    }

    @Override
    public void signOut() {
        files = null;
        super.signOut();
    }

    private static List<CloudFileInfo> convert(List<File> entries) {
        List<CloudFileInfo> files = new ArrayList<CloudFileInfo>();
        for (File entry : entries) {
            files.add(CloudFileInfoFactory.fromDriveFile(entry));
        }
        return files;
    }

    @Override
    protected String remoteRoot() throws IOException {
        return files().get("root").getId();
    }

    @Override
    protected List<CloudFileInfo> remoteList(String folderId) throws IOException {
        return convert(files().list(folderId));
    }

    @Override
    protected CloudFileInfo remoteItem(String itemId) throws IOException {
        return CloudFileInfoFactory.fromDriveFile(files().get(itemId));
    }

    @Override
    protected List<CloudFileInfo> remoteSearch(String query) throws IOException {
        return convert(files().search(query));
    }

    @Override
    protected CloudFileInfo remoteCreateFolder(String parentId, String name) throws IOException {
        return CloudFileInfoFactory.fromDriveFile(files().insertFolder(parentId, name));
    }

    @Override
    protected CloudFileInfo remoteRename(String itemId, String newName) throws IOException {
        return CloudFileInfoFactory.fromDriveFile(files().patch(itemId, newName, null));
    }

    @Override
    protected CloudFileInfo remoteMove(String itemId, String folderId, String name) throws IOException {
        return CloudFileInfoFactory.fromDriveFile(files().patch(itemId, name, folderId));
    }

    @Override
    protected void remoteDelete(String itemId) throws IOException {
        files().delete(itemId);
    }

    @Override
    protected InputStream remoteDownload(String itemId) throws IOException {
        return files().download(itemId);
    }

    @Override
    protected CloudFileInfo remoteUpload(String folderId, String name, InputStream content) throws IOException {
        return CloudFileInfoFactory.fromDriveFile(files().insert(folderId, name, content));
    }
}
