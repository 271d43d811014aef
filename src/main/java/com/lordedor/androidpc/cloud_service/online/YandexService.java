package com.lordedor.androidpc.cloud_service.online;

import android.content.Context;

import com.lordedor.androidpc.cloud_service.data.CloudFileInfo;
import com.lordedor.androidpc.cloud_service.data.CloudFileInfoFactory;
import com.yandex.disk.DiskFiles;

import org.json.JSONArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** An account's storage at Yandex. */
public class YandexService extends OnlineService {
    public YandexService(Context context, int accountId, CloudCallback target) {
        super(context, target, accountId);
        accountInfo.serviceName = "Yandex";
    }

    /*
     * Storage: the remote calls of OnlineService's operations, on the Yandex Disk resources of the
     * account's access token (JSON). Items are named by id, "disk" the root.
     */
    private DiskFiles disk;

    private DiskFiles disk() {
        if (disk == null) {
            disk = new DiskFiles(accountInfo.accessToken);
        }
        return disk;
    }

    @Override
    public void signOut() {
        disk = null;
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
        return "disk";
    }

    @Override
    protected List<CloudFileInfo> remoteList(String folderId) throws IOException {
        return convert(disk().getResources(folderId).optJSONArray("items"));
    }

    @Override
    protected CloudFileInfo remoteItem(String itemId) throws IOException {
        return CloudFileInfoFactory.fromJsonObject(disk().getResource(itemId));
    }

    @Override
    protected List<CloudFileInfo> remoteSearch(String query) throws IOException {
        return convert(disk().search(query).optJSONArray("items"));
    }

    @Override
    protected CloudFileInfo remoteCreateFolder(String parentId, String name) throws IOException {
        return CloudFileInfoFactory.fromJsonObject(disk().makeFolder(parentId, name));
    }

    @Override
    protected CloudFileInfo remoteRename(String itemId, String newName) throws IOException {
        return remoteMove(itemId, remoteItem(itemId).parentId, newName);
    }

    @Override
    protected CloudFileInfo remoteMove(String itemId, String folderId, String name) throws IOException {
        return CloudFileInfoFactory.fromJsonObject(disk().move(itemId, folderId, name));
    }

    @Override
    protected void remoteDelete(String itemId) throws IOException {
        disk().delete(itemId);
    }

    @Override
    protected InputStream remoteDownload(String itemId) throws IOException {
        return disk().download(itemId);
    }

    @Override
    protected CloudFileInfo remoteUpload(String folderId, String name, InputStream content) throws IOException {
        return CloudFileInfoFactory.fromJsonObject(disk().upload(folderId, name, content));
    }
}
