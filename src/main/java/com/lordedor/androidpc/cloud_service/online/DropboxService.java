package com.lordedor.androidpc.cloud_service.online;

import android.content.Context;

/** An account's storage at Dropbox; its operations are those of OnlineService until they are written. */
public class DropboxService extends OnlineService {
    /** The app key the Dropbox sign-in screen is asked with. */
    public static final String SCOPES = "lordedor-androidpc-cloud";
    /** The client of the signed-in account, handed over by the sign-in screen. */
    public com.dropbox.core.v2.a dropboxClient;

    public DropboxService(Context context, int accountId, CloudCallback target) {
        super(context, target, accountId);
        accountInfo.serviceName = "Dropbox";
    }
}
