/* Part of the Microsoft Live SDK stand-in (see LiveServer): told of an upload's progress and end. */
package com.microsoft.live;

public interface LiveUploadOperationListener {
    void onUploadCompleted(LiveOperation operation);

    void onUploadProgress(int total, int remaining, LiveOperation operation);

    void onUploadFailed(LiveOperationException exception, LiveOperation operation);
}
