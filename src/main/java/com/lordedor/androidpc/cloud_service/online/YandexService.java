package com.lordedor.androidpc.cloud_service.online;

import android.content.Context;

/** An account's storage at Yandex; its operations are those of OnlineService until they are written. */
public class YandexService extends OnlineService {
    public YandexService(Context context, int accountId, CloudCallback target) {
        super(context, target, accountId);
        accountInfo.serviceName = "Yandex";
    }
}
