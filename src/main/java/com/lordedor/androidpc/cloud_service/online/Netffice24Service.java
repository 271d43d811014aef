package com.lordedor.androidpc.cloud_service.online;

import android.content.Context;

import com.lordedor.androidpc.cloud_service.data.CloudFileInfo;
import com.lordedor.androidpc.cloud_service.data.CloudFileInfoFactory;
import com.tf.thinkdroid.drive.util.NetfficeFiles;

import org.json.JSONArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** An account's storage at Netffice 24. */
public class Netffice24Service extends OnlineService {
    public Netffice24Service(Context context, int accountId, CloudCallback target) {
        super(context, target, accountId);
        accountInfo.serviceName = "Netffice 24";
    }

    /*
     * Storage: the remote calls of OnlineService's operations, on the Netffice 24 server of the
     * account's session (JSON). Items are named by id, "home" the root.
     */
    private NetfficeFiles server;

    private NetfficeFiles server() {
        if (server == null) {
            server = new NetfficeFiles(accountInfo.serverUrl, accountInfo.sessionId);
        }
        return server;
    }

    @Override
    public void signOut() {
        server = null;
        super.signOut();
    }

    private static List<CloudFileInfo> convert(JSONArray items) {
        List<CloudFileInfo> files = new ArrayList<CloudFileInfo>();
        for (int index = 0; items != null && index < items.length(); index++) {
            files.add(CloudFileInfoFactory.fromJsonObject(items.optJSONObject(index)));
        }
        return files;
    }

    @Override
    protected String remoteRoot() {
        return "home";
    }

    @Override
    protected List<CloudFileInfo> remoteList(String folderId) throws IOException {
        return convert(server().list(folderId).optJSONArray("files"));
    }

    @Override
    protected CloudFileInfo remoteItem(String itemId) throws IOException {
        return CloudFileInfoFactory.fromJsonObject(server().info(itemId));
    }

    @Override
    protected List<CloudFileInfo> remoteSearch(String query) throws IOException {
        return convert(server().search(query).optJSONArray("files"));
    }

    @Override
    protected CloudFileInfo remoteCreateFolder(String parentId, String name) throws IOException {
        return CloudFileInfoFactory.fromJsonObject(server().createFolder(parentId, name));
    }

    @Override
    protected CloudFileInfo remoteRename(String itemId, String newName) throws IOException {
        return CloudFileInfoFactory.fromJsonObject(server().rename(itemId, newName));
    }

    @Override
    protected CloudFileInfo remoteMove(String itemId, String folderId, String name) throws IOException {
        return CloudFileInfoFactory.fromJsonObject(server().move(itemId, folderId, name));
    }

    @Override
    protected void remoteDelete(String itemId) throws IOException {
        server().delete(itemId);
    }

    @Override
    protected InputStream remoteDownload(String itemId) throws IOException {
        return server().download(itemId);
    }

    @Override
    protected CloudFileInfo remoteUpload(String folderId, String name, InputStream content) throws IOException {
        return CloudFileInfoFactory.fromJsonObject(server().upload(folderId, name, content));
    }
}
