/*
 * Serves a Google Drive account through ProviderService. The DriveFiles client is built from the
 * device account's name, and every remote* override makes one Drive files call whose result
 * CloudFileInfoFactory.fromDriveFile converts. Unlike Box and Netffice 24, the root id is asked
 * from the server; folderCache keeps it in the folder cache, so the lookup happens only once per
 * account. Renames and moves both go through patch, renames without a target folder.
 */
package com.lordedor.androidpc.cloud_service.online;

import android.content.Context;

import com.google.api.services.drive.DriveFiles;
import com.lordedor.androidpc.cloud_service.data.CloudFileInfo;
import com.lordedor.androidpc.cloud_service.data.CloudFileInfoFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * An account's storage at Google Drive. Storage: the remote calls of OnlineService's operations, on
 * the Drive files of the account the device holds (its name is the credential). Items are named by
 * id, "root" the root.
 */
public class GoogleDriveService extends ProviderService<DriveFiles> {
    /** The access the Drive credential asks for. */
    public static final java.util.List<String> SCOPES = java.util.Collections.singletonList("https://www.googleapis.com/auth/drive");

    public GoogleDriveService(Context context, int accountId, CloudCallback target) {
        super(context, accountId, target, "Google Drive");
    }

    @Override
    protected DriveFiles newClient() {
        // The account name stands in for a token: the credential comes from the device's account
        // of that name, which is why GET_ACCOUNTS is requested.
        return new DriveFiles(accountInfo.accountName);
    }

    @Override
    protected String remoteRoot() throws IOException {
        // "root" is Drive's alias for the root folder; asking for its item gives the real id, so
        // cached listings and parent ids compare equal with the ids Drive reports for items.
        return client().get("root").getId();
    }

    @Override
    protected List<CloudFileInfo> remoteList(String folderId) throws IOException {
        // Lists the children of the folder by id and converts each Drive file into a
        // CloudFileInfo.
        return convert(client().list(folderId), CloudFileInfoFactory::fromDriveFile);
    }

    @Override
    protected CloudFileInfo remoteItem(String itemId) throws IOException {
        return CloudFileInfoFactory.fromDriveFile(client().get(itemId));
    }

    @Override
    protected List<CloudFileInfo> remoteSearch(String query) throws IOException {
        return convert(client().search(query), CloudFileInfoFactory::fromDriveFile);
    }

    @Override
    protected CloudFileInfo remoteCreateFolder(String parentId, String name) throws IOException {
        // Creates the folder under the parent id and returns its details as Drive reports them,
        // ready to be placed first in the cached listing.
        return CloudFileInfoFactory.fromDriveFile(client().insertFolder(parentId, name));
    }

    @Override
    protected CloudFileInfo remoteRename(String itemId, String newName) throws IOException {
        // Overriding rename saves the default's extra item lookup: one patch with only a new name,
        // the null leaving the folder argument unset.
        return CloudFileInfoFactory.fromDriveFile(client().patch(itemId, newName, null));
    }

    @Override
    protected CloudFileInfo remoteMove(String itemId, String folderId, String name) throws IOException {
        // The same patch call carries both the name and the target folder, so a move can rename in
        // one request, as moveItems needs for unique names.
        return CloudFileInfoFactory.fromDriveFile(client().patch(itemId, name, folderId));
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
        // insert is the single upload call; the returned file gives the id and revision that
        // saveFileInfo records.
        return CloudFileInfoFactory.fromDriveFile(client().insert(folderId, name, content));
    }
}
