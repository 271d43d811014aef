/*
 * Permission helpers of the base activity: the permission sets it asks for, their state on this
 * device, and the one-time confirmation flag kept in "permission2.pref".
 */
package com.lordedor.androidpc.common.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CommonUtils {
    private static final String[] BASIC_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /** Asked for besides the basic ones until the user has been asked once for each. */
    private static final String[] TRACKED_PERMISSIONS = {Manifest.permission.GET_ACCOUNTS};

    private CommonUtils() {
    }

    public static String[] getBasicPermissions() {
        return BASIC_PERMISSIONS.clone();
    }

    public static String[] getTrackedPermissions() {
        return TRACKED_PERMISSIONS.clone();
    }

    public static String[] getFullPermissions() {
        List<String> full = new ArrayList<>(Arrays.asList(BASIC_PERMISSIONS));
        full.addAll(Arrays.asList(TRACKED_PERMISSIONS));
        return full.toArray(new String[0]);
    }

    /** Keeps the permissions this package declares in its manifest, in their order; null when it cannot be read. */
    public static String[] filterPermissions(Context context, String[] permissions) {
        if (permissions == null) {
            return null;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            List<String> declared = info.requestedPermissions == null ? new ArrayList<String>() : Arrays.asList(info.requestedPermissions);
            List<String> kept = new ArrayList<>();
            for (String permission : permissions) {
                if (declared.contains(permission)) {
                    kept.add(permission);
                }
            }
            return kept.toArray(new String[0]);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int[] checkSelfPermissions(Context context, String[] permissions) {
        if (permissions == null) {
            return new int[0];
        }
        int[] states = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            states[i] = context.checkPermission(permissions[i], Process.myPid(), Process.myUid());
        }
        return states;
    }

    public static boolean isAllGranted(int[] states) {
        for (int state : states) {
            if (state != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** True when a result came back for each permission and every one is granted. */
    public static boolean isGrantSuccess(String[] permissions, int[] grantResults) {
        return permissions != null && grantResults != null && permissions.length == grantResults.length && isAllGranted(grantResults);
    }

    public static boolean isPermissionConfirmed(Context context) {
        return context.getSharedPreferences("permission2.pref", Context.MODE_PRIVATE).getBoolean("permissionConfirm", false);
    }
}
