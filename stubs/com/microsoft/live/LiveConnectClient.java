/*
 * Part of the Microsoft Live SDK stand-in (see LiveServer): the API client of a signed-in session.
 * Requests are answered at once; transfers run on their own thread, in steps of 64 KB, and tell their
 * listener on the main thread, as an Android client does.
 */
package com.microsoft.live;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class LiveConnectClient {
    /** The server the requests go to. */
    public final LiveServer server;
    /** The session. */
    public final LiveConnectSession session;
    /** Checks that the session is signed in before a request. */
    public final SessionCheck sessionCheck = new SessionCheck();

    public class SessionCheck {
        public void check() {
            if (session.accessToken == null) {
                throw new IllegalStateException("The session is not signed in.");
            }
        }
    }

    /** Hands an API request's reply to its operation and tells the listener. */
    public static class OperationObserver {
        private final LiveOperation operation;
        private final LiveOperationListener listener;

        public OperationObserver(LiveOperation operation, LiveOperationListener listener) {
            this.operation = operation;
            this.listener = listener;
        }

        void onComplete(JSONObject reply) {
            operation.result = reply;
            listener.onComplete(operation);
        }

        void onError(LiveOperationException exception) {
            listener.onError(exception, operation);
        }
    }

    public LiveConnectClient(LiveConnectSession session) {
        Checks.notNull(session, "session");
        this.session = session;
        server = LiveServer.get();
    }

    /** Refuses an empty path. */
    public static void checkPath(String path) {
        Checks.notNull(path, "path");
        if (path.trim().isEmpty()) {
            throw new IllegalArgumentException("path is empty");
        }
    }

    public static JsonBody jsonBody(JSONObject body) {
        return new JsonBody(body);
    }

    public static JSONObject jsonObject(String key, String value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** GET. */
    public LiveOperation get(String path) throws LiveOperationException {
        checkPath(path);
        return execute(new GetRequest(session, server, path));
    }

    /** PUT: changes an item, such as its name. */
    public LiveOperation put(String path, JSONObject body) throws LiveOperationException {
        checkPath(path);
        Checks.notNull(body, "body");
        return execute(new ApiRequest(session, server, "PUT", path, new JsonBody(body)));
    }

    public LiveOperation execute(ApiRequest request) throws LiveOperationException {
        LiveOperation operation = new LiveOperation();
        operation.result = request.execute();
        return operation;
    }

    /** Downloads "<id>/content" into a file. */
    public LiveDownloadOperation download(String path, File file, LiveDownloadOperationListener listener) {
        checkPath(path);
        LiveDownloadOperation operation = new LiveDownloadOperation();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            File part = new File(file.getPath() + ".part");
            try {
                // The whole file is copied into the .part file before any progress is told, so the
                // progress calls only count down in 64 KB steps over a copy that is already done.
                // The public client reports download progress as the bytes arrive.
                server.download(session.accessToken, path, part);
                long total = part.length();
                for (long done = 0; done < total; done = Math.min(total, done + STEP)) {
                    checkCancel(operation.cancelled);
                    int remaining = (int) (total - done);
                    main.post(() -> listener.onDownloadProgress((int) total, remaining, operation));
                }
                checkCancel(operation.cancelled);
                file.delete();
                if (!part.renameTo(file)) {
                    throw new LiveOperationException("The file could not be written: " + file);
                }
                main.post(() -> listener.onDownloadCompleted(operation));
            } catch (LiveOperationException e) {
                part.delete();
                main.post(() -> listener.onDownloadFailed(e, operation));
            }
        }).start();
        return operation;
    }

    /** Uploads a file into a folder under the given name. */
    public LiveOperation upload(String folderId, String fileName, File file, OverwriteOption overwrite, LiveUploadOperationListener listener, Object userState) {
        checkPath(folderId);
        LiveOperation operation = new LiveOperation();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                long total = file.length();
                // Progress for the whole file is told before any byte reaches the server, which
                // gets the file in one copy afterwards. The public client reports upload progress
                // as the bytes are sent.
                for (long done = 0; done < total; done = Math.min(total, done + STEP)) {
                    checkCancel(operation.cancelled);
                    int remaining = (int) (total - done);
                    main.post(() -> listener.onUploadProgress((int) total, remaining, operation));
                }
                checkCancel(operation.cancelled);
                if (!file.isFile()) {
                    throw new LiveOperationException("The file doesn't exist: " + file);
                }
                operation.result = server.upload(session.accessToken, folderId, fileName, file, overwrite);
                main.post(() -> listener.onUploadCompleted(operation));
            } catch (LiveOperationException e) {
                main.post(() -> listener.onUploadFailed(e, operation));
            }
        }).start();
        return operation;
    }

    /** Bytes told as one progress step. */
    private static final int STEP = 65536;

    private static void checkCancel(boolean cancelled) throws LiveOperationException {
        if (cancelled) {
            throw new LiveOperationException("The operation was cancelled.");
        }
    }
}
