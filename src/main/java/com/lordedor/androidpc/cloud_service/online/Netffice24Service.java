package com.lordedor.androidpc.cloud_service.online;

import android.content.Context;

/** An account's storage at Netffice 24; its operations are those of OnlineService until they are written. */
public class Netffice24Service extends OnlineService {
    public Netffice24Service(Context context, int accountId, CloudCallback target) {
        super(context, target, accountId);
        accountInfo.serviceName = "Netffice 24";
    }
}
