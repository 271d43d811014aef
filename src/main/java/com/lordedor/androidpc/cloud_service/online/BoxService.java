package com.lordedor.androidpc.cloud_service.online;

import android.content.Context;

/** An account's storage at Box; its operations are those of OnlineService until they are written. */
public class BoxService extends OnlineService {
    public BoxService(Context context, int accountId, CloudCallback target) {
        super(context, target, accountId);
    }
}
