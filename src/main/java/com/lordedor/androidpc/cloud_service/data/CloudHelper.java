package com.lordedor.androidpc.cloud_service.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Local-path and licence helpers of the cloud service. The licence record, its revocation and
 * the tasks done are kept in the preferences "cloud_license"; renewing the licence asks the
 * licence server (LicenseServer).
 */
public final class CloudHelper {
    private CloudHelper() {
    }

    private static SharedPreferences licensePrefs(Context context) {
        return context.getSharedPreferences("cloud_license", Context.MODE_PRIVATE);
    }

    /** The folder id of a local file: its folder's name, or "<root>" for a file in the account's own folder. */
    public static String getFolderIdFromPath(String localPath) {
        String marker = "/Android/data/" + CloudConstants.APP_DATA_PATH;
        int index = localPath.indexOf(marker);
        String rest = index < 0 ? localPath : localPath.substring(index + marker.length());
        String[] parts = rest.split("/");
        if (index >= 0 && parts.length <= 2) {
            return "<root>";
        }
        return parts.length < 2 ? "<root>" : parts[parts.length - 2];
    }

    /** The stored licence record; null when the device holds none. */
    public static String getLicenseInfo(Context context) {
        return licensePrefs(context).getString("license", null);
    }

    /** Process states are read from ActivityManager on every version this program runs on: nothing to refresh. */
    public static void refreshProcessState(Context context) {
    }

    public static void revokeLicense(Context context) {
        licensePrefs(context).edit().putBoolean("revoked", true).apply();
    }

    /** Forgets the licence record. */
    public static void resetLicense(Context context) {
        licensePrefs(context).edit().remove("license").apply();
    }

    /** The device id the servers know a device by: the SHA-256 of its ANDROID_ID, in hex. */
    public static String encodeDeviceId(String androidId) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(androidId.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static void markTaskDone(Context context, int taskId) {
        licensePrefs(context).edit().putLong("task_done_" + taskId, System.currentTimeMillis()).apply();
    }

    /** Asks the licence server to renew the stored licence; its HTTP status (200 renewed). */
    public static int requestLicense(Context context) throws Exception {
        String license = getLicenseInfo(context);
        if (license == null) {
            throw new IllegalStateException("No licence is stored");
        }
        String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        return LicenseServer.request(license, encodeDeviceId(androidId == null ? "" : androidId));
    }
}
