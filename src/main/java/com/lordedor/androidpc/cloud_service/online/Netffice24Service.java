/*
 * Serves a Netffice 24 account through ProviderService over NetfficeFiles, which talks JSON to the
 * account's server URL with its session id. List and search calls return an object whose "files"
 * array is converted to CloudFileInfo; single-item calls return one JSON object that
 * CloudFileInfoFactory.fromJsonObject converts. The service has its own rename call, so renames
 * skip OnlineService's lookup-then-move default.
 */
package com.lordedor.androidpc.cloud_service.online;

import android.content.Context;

import com.lordedor.androidpc.cloud_service.data.CloudFileInfo;
import com.lordedor.androidpc.cloud_service.data.CloudFileInfoFactory;
import com.tf.thinkdroid.drive.util.NetfficeFiles;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * An account's storage at Netffice 24. Storage: the remote calls of OnlineService's operations, on
 * the Netffice 24 server of the account's session (JSON). Items are named by id, "home" the root.
 */
public class Netffice24Service extends ProviderService<NetfficeFiles> {
    public Netffice24Service(Context context, int accountId, CloudCallback target) {
        super(context, accountId, target, "Netffice 24");
    }

    @Override
    protected NetfficeFiles newClient() {
        // Both the server URL and the session id come from the account row; a Netffice account
        // stored without them has no way to reach its server.
        return new NetfficeFiles(accountInfo.serverUrl, accountInfo.sessionId);
    }

    @Override
    protected String remoteRoot() {
        // The root is the fixed id "home", so folderCache needs no server call to learn it.
        return "home";
    }

    @Override
    protected List<CloudFileInfo> remoteList(String folderId) throws IOException {
        // Listings arrive wrapped in an object; only its "files" array is read, through
        // optJSONArray, so a reply without that key passes null to convert.
        return convert(client().list(folderId).optJSONArray("files"));
    }

    @Override
    protected CloudFileInfo remoteItem(String itemId) throws IOException {
        return CloudFileInfoFactory.fromJsonObject(client().info(itemId));
    }

    @Override
    protected List<CloudFileInfo> remoteSearch(String query) throws IOException {
        // Search replies share the listing's shape, with the results in "files".
        return convert(client().search(query).optJSONArray("files"));
    }

    @Override
    protected CloudFileInfo remoteCreateFolder(String parentId, String name) throws IOException {
        return CloudFileInfoFactory.fromJsonObject(client().createFolder(parentId, name));
    }

    @Override
    protected CloudFileInfo remoteRename(String itemId, String newName) throws IOException {
        // A single rename request that returns the renamed item's JSON, in place of the default's
        // item lookup plus move.
        return CloudFileInfoFactory.fromJsonObject(client().rename(itemId, newName));
    }

    @Override
    protected CloudFileInfo remoteMove(String itemId, String folderId, String name) throws IOException {
        // The server's move takes the new name too, so moveItems can give a clashing item a free
        // name in the same request.
        return CloudFileInfoFactory.fromJsonObject(client().move(itemId, folderId, name));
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
        return CloudFileInfoFactory.fromJsonObject(client().upload(folderId, name, content));
    }
}
