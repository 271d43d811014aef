package com.lordedor.androidpc.cloud_service.online;

import android.content.Context;

import com.dropbox.core.v2.files.DropboxFiles;
import com.dropbox.core.v2.files.Metadata;
import com.lordedor.androidpc.cloud_service.data.CloudFileInfo;
import com.lordedor.androidpc.cloud_service.data.CloudFileInfoFactory;
import com.lordedor.androidpc.cloud_service.util.CloudFileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** An account's storage at Dropbox. */
public class DropboxService extends OnlineService {
    /** The app key the Dropbox sign-in screen is asked with. */
    public static final String SCOPES = "lordedor-androidpc-cloud";
    /** The client of the signed-in account, handed over by the sign-in screen. */
    public com.dropbox.core.v2.a dropboxClient;

    public DropboxService(Context context, int accountId, CloudCallback target) {
        super(context, target, accountId);
        accountInfo.serviceName = "Dropbox";
    }

    /*
     * Storage: the remote calls of OnlineService's operations, on the Dropbox files client of the
     * account's access token. Folders are named by path ("/" the root), items by id.
     */
    private DropboxFiles files;

    private DropboxFiles files() {
        if (files == null) {
            files = new DropboxFiles(accountInfo.accessToken);
        }
        return files;
    }

    @Override
    public void signOut() {
        files = null;
        super.signOut();
    }

    private static List<CloudFileInfo> convert(List<Metadata> entries) {
        List<CloudFileInfo> files = new ArrayList<CloudFileInfo>();
        for (Metadata entry : entries) {
            files.add(CloudFileInfoFactory.fromDropboxMetadata(entry));
        }
        return files;
    }

    private static String child(String folderPath, String name) {
        return (folderPath.equals("/") ? "" : folderPath) + "/" + name;
    }

    @Override
    protected String folderKey(CloudFileInfo folder) {
        return folder.path;
    }

    /** The folder path of a local copy: its local folder below the account's. */
    @Override
    protected String getFolderIdFromLocalPath(String localPath) {
        String root = new File(CloudFileUtils.getLocalRoot(context) + "/" + accountInfo.id).getAbsolutePath();
        String folder = new File(localPath).getAbsoluteFile().getParent();
        return folder.startsWith(root + "/") ? folder.substring(root.length()) : "<root>";
    }

    @Override
    protected String remoteRoot() {
        return "/";
    }

    @Override
    protected List<CloudFileInfo> remoteList(String folderId) throws IOException {
        return convert(files().listFolder(folderId.equals("/") ? "" : folderId));
    }

    @Override
    protected CloudFileInfo remoteItem(String itemId) throws IOException {
        return CloudFileInfoFactory.fromDropboxMetadata(files().getMetadata(itemId));
    }

    @Override
    protected List<CloudFileInfo> remoteSearch(String query) throws IOException {
        return convert(files().search(query));
    }

    @Override
    protected CloudFileInfo remoteCreateFolder(String parentId, String name) throws IOException {
        return CloudFileInfoFactory.fromDropboxMetadata(files().createFolder(child(parentId, name)));
    }

    @Override
    protected CloudFileInfo remoteRename(String itemId, String newName) throws IOException {
        return remoteMove(itemId, remoteItem(itemId).parentId, newName);
    }

    @Override
    protected CloudFileInfo remoteMove(String itemId, String folderId, String name) throws IOException {
        return CloudFileInfoFactory.fromDropboxMetadata(files().move(itemId, child(folderId, name)));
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
        return CloudFileInfoFactory.fromDropboxMetadata(files().upload(child(folderId, name), content));
    }
}
