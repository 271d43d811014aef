package com.lordedor.androidpc.cloud_service.online;

import android.content.Context;

/** An account's storage at Google Drive; its operations are those of OnlineService until they are written. */
public class GoogleDriveService extends OnlineService {
    public GoogleDriveService(Context context, int accountId, CloudCallback target) {
        super(context, target, accountId);
    }
}
