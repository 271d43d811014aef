package com.lordedor.androidpc.cloud_service.online;

import android.content.Context;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DropboxFiles;
import com.lordedor.androidpc.cloud_service.data.CloudFileInfo;
import com.lordedor.androidpc.cloud_service.data.CloudFileInfoFactory;
import com.lordedor.androidpc.cloud_service.util.CloudFileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * An account's storage at Dropbox. Storage: the remote calls of OnlineService's operations, on the
 * Dropbox files client of the account's access token. Folders are named by path ("/" the root),
 * items by id.
 */
public class DropboxService extends ProviderService<DropboxFiles> {
    /** The app key the Dropbox sign-in screen is asked with. */
    public static final String SCOPES = "lordedor-androidpc-cloud";
    /** The client of the signed-in account, handed over by the sign-in screen. */
    public DbxClientV2 dropboxClient;

    public DropboxService(Context context, int accountId, CloudCallback target) {
        super(context, accountId, target, "Dropbox");
    }

    @Override
    protected DropboxFiles newClient() {
        return new DropboxFiles(accountInfo.accessToken);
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
        return convert(client().listFolder(folderId.equals("/") ? "" : folderId), CloudFileInfoFactory::fromDropboxMetadata);
    }

    @Override
    protected CloudFileInfo remoteItem(String itemId) throws IOException {
        return CloudFileInfoFactory.fromDropboxMetadata(client().getMetadata(itemId));
    }

    @Override
    protected List<CloudFileInfo> remoteSearch(String query) throws IOException {
        return convert(client().search(query), CloudFileInfoFactory::fromDropboxMetadata);
    }

    @Override
    protected CloudFileInfo remoteCreateFolder(String parentId, String name) throws IOException {
        return CloudFileInfoFactory.fromDropboxMetadata(client().createFolder(child(parentId, name)));
    }

    @Override
    protected CloudFileInfo remoteMove(String itemId, String folderId, String name) throws IOException {
        return CloudFileInfoFactory.fromDropboxMetadata(client().move(itemId, child(folderId, name)));
    }

    @Override
    protected void remoteDelete(String itemId) throws IOException {
        client().delete(itemId);
    }

    @Override
    protected InputStream remoteDownload(String itemId) throws IOException {
        return client().download(itemId);
    }

    @Override
    protected CloudFileInfo remoteUpload(String folderId, String name, InputStream content) throws IOException {
        return CloudFileInfoFactory.fromDropboxMetadata(client().upload(child(folderId, name), content));
    }
}
