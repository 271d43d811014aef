package com.lordedor.androidpc.cloud_service.online;

/**
 * What a storage service tells the screen or service that made it. The sign-in screen and the
 * background service each take up the part they need; the rest does nothing.
 */
public interface CloudCallback {
    default void onProgressUpdate(float percentageDone) {
    }

    default void onStatusChanged(int status, String message) {
    }

    default void onAccountConflict(boolean conflict) {
    }

    default boolean isOfflineMode() {
        return false;
    }

    default boolean isUploadCancelled() {
        return false;
    }

    default void onWifiStateChanged(boolean wifiOn) {
    }

    /** An upload ended: 0 done, 1 cancelled, 2 failed. */
    default void onUploadFinished(int result, String fileName) {
    }

    /** Upload progress, 0 to 1000. */
    default void onUploadProgress(float progress) {
    }

    /** The services' name for isUploadCancelled. */
    default boolean isCanceled() {
        return isUploadCancelled();
    }

    /** The services' name for onUploadFinished. */
    default void onUploadResult(int result, String fileName) {
        onUploadFinished(result, fileName);
    }
}
