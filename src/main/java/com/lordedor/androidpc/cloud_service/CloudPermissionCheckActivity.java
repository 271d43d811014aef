package com.lordedor.androidpc.cloud_service;

import android.Manifest;

/** The runtime permissions the cloud sign-in needs: the device's accounts, for Google Drive's account choice. */
public final class CloudPermissionCheckActivity {
    public static final String[] PERMISSIONS = { Manifest.permission.GET_ACCOUNTS };

    private CloudPermissionCheckActivity() {
    }
}
