package com.lordedor.androidpc.cloud_service.online;

import android.content.Context;

/** An account's storage at Dropbox; its operations are those of OnlineService until they are written. */
public class DropboxService extends OnlineService {
    public DropboxService(Context context, int accountId, CloudCallback target) {
        super(context, target, accountId);
    }
}
