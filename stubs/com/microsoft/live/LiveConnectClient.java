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
    public final LiveServer a;
    /** The session. */
    public final l b_3;
    /** Checks that the session is signed in before a request. */
    public final SessionCheck c = new SessionCheck();

    public class SessionCheck {
        public void a() {
            if (b_3.a == null) {
                throw new IllegalStateException("The session is not signed in.");
            }
        }
    }

    /** Hands an API request's reply to its operation and tells the listener. */
    public static class c {
        private final p operation;
        private final q listener;

        public c(p operation, q listener) {
            this.operation = operation;
            this.listener = listener;
        }

        void onComplete(JSONObject reply) {
            operation.a_4 = reply;
            listener.a(operation);
        }

        void onError(LiveOperationException exception) {
            listener.a(exception, operation);
        }
    }

    public LiveConnectClient(l session) {
        m.a(session, "session");
        b_3 = session;
        a = LiveServer.get();
    }

    /** Refuses an empty path. */
    public static void a(String path) {
        m.a(path, "path");
        if (path.trim().isEmpty()) {
            throw new IllegalArgumentException("path is empty");
        }
    }

    public static i a(JSONObject body) {
        return new i(body);
    }

    public static JSONObject a(String key, String value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** GET. */
    public p b(String path) throws LiveOperationException {
        a(path);
        return a(new g(b_3, a, path));
    }

    /** PUT: changes an item, such as its name. */
    public p a(String path, JSONObject body) throws LiveOperationException {
        a(path);
        m.a(body, "body");
        return a(new ApiRequest(b_3, a, "PUT", path, new i(body)));
    }

    public p a(ApiRequest request) throws LiveOperationException {
        p operation = new p();
        operation.a_4 = request.execute();
        return operation;
    }

    /** Downloads "<id>/content" into a file. */
    public n a(String path, File file, o listener) {
        a(path);
        n operation = new n();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            File part = new File(file.getPath() + ".part");
            try {
                a.download(b_3.a, path, part);
                long total = part.length();
                for (long done = 0; done < total; done = Math.min(total, done + STEP)) {
                    checkCancel(operation.cancelled);
                    int remaining = (int) (total - done);
                    main.post(() -> listener.a((int) total, remaining, operation));
                }
                checkCancel(operation.cancelled);
                file.delete();
                if (!part.renameTo(file)) {
                    throw new LiveOperationException("The file could not be written: " + file);
                }
                main.post(() -> listener.a(operation));
            } catch (LiveOperationException e) {
                part.delete();
                main.post(() -> listener.a(e, operation));
            }
        }).start();
        return operation;
    }

    /** Uploads a file into a folder under the given name. */
    public p a(String folderId, String fileName, File file, OverwriteOption overwrite, r listener, Object userState) {
        a(folderId);
        p operation = new p();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                long total = file.length();
                for (long done = 0; done < total; done = Math.min(total, done + STEP)) {
                    checkCancel(operation.cancelled);
                    int remaining = (int) (total - done);
                    main.post(() -> listener.a((int) total, remaining, operation));
                }
                checkCancel(operation.cancelled);
                if (!file.isFile()) {
                    throw new LiveOperationException("The file doesn't exist: " + file);
                }
                operation.a_4 = a.upload(b_3.a, folderId, fileName, file, overwrite);
                main.post(() -> listener.a(operation));
            } catch (LiveOperationException e) {
                main.post(() -> listener.a(e, operation));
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
