/*
 * Serves a Box account through ProviderService, which holds the account and client. Each remote*
 * override makes one call on the BoxFiles client built from the stored access token and converts
 * the Box object with CloudFileInfoFactory.fromBoxObject. Renaming is not overridden, so it takes
 * OnlineService's default: a lookup of the item's parent, then updateItem into that same folder
 * under the new name. loginWithTokens stands apart: it signs a user in from fresh tokens and
 * records the account before any listing happens.
 */
package com.lordedor.androidpc.cloud_service.online;

import android.content.Context;

import com.box.boxjavalibv2.BoxFiles;
import com.lordedor.androidpc.cloud_service.data.CloudFileInfo;
import com.lordedor.androidpc.cloud_service.data.CloudFileInfoFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * An account's storage at Box. Storage: the remote calls of OnlineService's operations, on the Box
 * client of the account's access token. Items are named by id, "0" the root folder.
 */
public class BoxService extends ProviderService<BoxFiles> {
    /**
     * Signs in the Box user of the tokens, in the background: a user not yet stored is added. The
     * callback then hears whether the user was already stored (a failed sign-in adds nothing).
     */
    public void loginWithTokens(final String accessToken, final String refreshToken) {
        // The sign-in talks to Box over the network, so it runs on its own thread; the result
        // comes back only through the callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean conflict = false;
                try {
                    // A client built from the new tokens names the signed-in user; its Box id is
                    // what identifies the account across sign-ins.
                    com.box.boxjavalibv2.dao.BoxUser user = new com.box.boxjavalibv2.BoxClient(accessToken, refreshToken).getCurrentUser();
                    // hasAccountId skips this service's own row, so signing the same account in
                    // again is not a conflict; only another row of the same service with this Box
                    // id counts.
                    conflict = hasAccountId(user.getId());
                    if (!conflict) {
                        // The Box id goes to account_id and the login to the account and user
                        // names; Box needs no session, server URL or user id, so those stay null.
                        addAccount(user.getId(), user.getLogin(), accessToken, refreshToken, null, null, null);
                    }
                } catch (java.io.IOException e) {
                    // A failed sign-in leaves conflict false, so the callback hears "no conflict"
                    // even though no account was added.
                    e.printStackTrace();
                }
                // The field is read once into a local because release() may null it from another
                // thread between the check and the call.
                CloudCallback target = callback;
                if (target != null) {
                    target.onAccountConflict(conflict);
                }
            }
        }).start();
    }

    public BoxService(Context context, int accountId, CloudCallback target) {
        super(context, accountId, target, "Box");
    }

    @Override
    protected BoxFiles newClient() {
        // A new client is built from whatever token accountInfo holds when ProviderService asks
        // for one; nothing here refreshes an expired token.
        return new BoxFiles(accountInfo.accessToken);
    }

    @Override
    protected String remoteRoot() {
        // Box names its root folder "0", so no server call is needed and folderCache stores this
        // id directly.
        return "0";
    }

    @Override
    protected List<CloudFileInfo> remoteList(String folderId) throws IOException {
        // Box returns the folder's entries as Box objects; convert maps each through the factory
        // into the common CloudFileInfo list.
        return convert(client().getFolderItems(folderId), CloudFileInfoFactory::fromBoxObject);
    }

    @Override
    protected CloudFileInfo remoteItem(String itemId) throws IOException {
        return CloudFileInfoFactory.fromBoxObject(client().getItem(itemId));
    }

    @Override
    protected List<CloudFileInfo> remoteSearch(String query) throws IOException {
        return convert(client().search(query), CloudFileInfoFactory::fromBoxObject);
    }

    @Override
    protected CloudFileInfo remoteCreateFolder(String parentId, String name) throws IOException {
        return CloudFileInfoFactory.fromBoxObject(client().createFolder(parentId, name));
    }

    @Override
    protected CloudFileInfo remoteMove(String itemId, String folderId, String name) throws IOException {
        // updateItem both renames and reparents, which is why OnlineService's default rename (move
        // into the current parent under the new name) works for Box.
        return CloudFileInfoFactory.fromBoxObject(client().updateItem(itemId, name, folderId));
    }

    @Override
    protected void remoteDelete(String itemId) throws IOException {
        client().deleteItem(itemId);
    }

    @Override
    protected InputStream remoteDownload(String itemId) throws IOException {
        return client().downloadFile(itemId);
    }

    @Override
    protected CloudFileInfo remoteUpload(String folderId, String name, InputStream content) throws IOException {
        return CloudFileInfoFactory.fromBoxObject(client().uploadFile(folderId, name, content));
    }
}
