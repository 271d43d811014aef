package com.lordedor.androidpc.cloud_service.data;

import android.graphics.Bitmap;

/** One cloud account, as kept in the account table and handed to the services and the launcher. */
public class AccountInfo {
    public int id;
    public String accountName;
    public String accessToken;
    public String refreshToken;
    public String sessionId;
    public String serverUrl;
    public String userId;
    public String serviceName;
    public String userName;
    public Bitmap icon;
}
