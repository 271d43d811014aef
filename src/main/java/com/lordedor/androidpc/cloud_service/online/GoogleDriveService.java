package com.lordedor.androidpc.cloud_service.online;

import android.content.Context;

/** An account's storage at Google Drive; its operations are those of OnlineService until they are written. */
public class GoogleDriveService extends OnlineService {
    /** The access the Drive credential asks for. */
    public static final java.util.List<String> SCOPES = java.util.Collections.singletonList("https://www.googleapis.com/auth/drive");

    public GoogleDriveService(Context context, int accountId, CloudCallback target) {
        super(context, target, accountId);
        accountInfo.serviceName = "Google Drive";
    }
}
