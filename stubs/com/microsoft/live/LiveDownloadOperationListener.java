/* Part of the Microsoft Live SDK stand-in (see LiveServer): told of a download's progress and end. */
package com.microsoft.live;

public interface LiveDownloadOperationListener {
    void onDownloadCompleted(LiveDownloadOperation operation);

    void onDownloadFailed(LiveOperationException exception, LiveDownloadOperation operation);

    void onDownloadProgress(int total, int remaining, LiveDownloadOperation operation);
}
