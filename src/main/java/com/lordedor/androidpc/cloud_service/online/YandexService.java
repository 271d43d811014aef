/*
 * Maps each of OnlineService's remote operations onto one call of a DiskFiles client, which
 * ProviderService creates from the account's access token on first use and drops at sign-out.
 * Single-item JSON replies become CloudFileInfo through the factory, and listing or search replies
 * through ProviderService.convert.
 */
package com.lordedor.androidpc.cloud_service.online;

import android.content.Context;

import com.lordedor.androidpc.cloud_service.data.CloudFileInfo;
import com.lordedor.androidpc.cloud_service.data.CloudFileInfoFactory;
import com.yandex.disk.DiskFiles;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * An account's storage at Yandex. Storage: the remote calls of OnlineService's operations, on the
 * Yandex Disk resources of the account's access token (JSON). Items are named by id, "disk" the root.
 */
public class YandexService extends ProviderService<DiskFiles> {
    /**
     * Records "Yandex" as the account's service name before any remote call is made.
     */
    public YandexService(Context context, int accountId, CloudCallback target) {
        super(context, accountId, target, "Yandex");
    }

    @Override
    protected DiskFiles newClient() {
        // The token is read only here, so a changed token takes effect once sign-out clears the
        // cached client.
        return new DiskFiles(accountInfo.accessToken);
    }

    @Override
    protected String remoteRoot() {
        return "disk";
    }

    @Override
    protected List<CloudFileInfo> remoteList(String folderId) throws IOException {
        // A reply without an "items" array gives null from optJSONArray, which convert turns into
        // an empty list.
        return convert(client().getResources(folderId).optJSONArray("items"));
    }

    @Override
    protected CloudFileInfo remoteItem(String itemId) throws IOException {
        return CloudFileInfoFactory.fromJsonObject(client().getResource(itemId));
    }

    @Override
    protected List<CloudFileInfo> remoteSearch(String query) throws IOException {
        return convert(client().search(query).optJSONArray("items"));
    }

    @Override
    protected CloudFileInfo remoteCreateFolder(String parentId, String name) throws IOException {
        return CloudFileInfoFactory.fromJsonObject(client().makeFolder(parentId, name));
    }

    @Override
    protected CloudFileInfo remoteMove(String itemId, String folderId, String name) throws IOException {
        return CloudFileInfoFactory.fromJsonObject(client().move(itemId, folderId, name));
    }

    @Override
    protected void remoteDelete(String itemId) throws IOException {
        client().delete(itemId);
    }

    @Override
    protected InputStream remoteDownload(String itemId) throws IOException {
        // The stream is returned unread and this method never closes it.
        return client().download(itemId);
    }

    @Override
    protected CloudFileInfo remoteUpload(String folderId, String name, InputStream content) throws IOException {
        return CloudFileInfoFactory.fromJsonObject(client().upload(folderId, name, content));
    }
}
