/*
 * Stand-in for the Microsoft Live servers (sign-in tokens and the OneDrive REST API), part of the
 * Live SDK stand-in in this package. Each account's drive is a folder on this machine,
 * <live.drive>/<account name> (the system property live.drive, by default target/live-drive), and
 * every request is answered from that folder in the JSON shape the Live API uses: items carry id,
 * name, type ("folder" or "file"), parent_id (none for the root), size and updated_time. Item ids
 * stay with an item through renames and moves; they are kept in <live.drive>/<account name>.ids.
 * Tokens are made from the account name: "live-access:<name>" and "live-refresh:<name>".
 */
package com.microsoft.live;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

public final class LiveServer {
    static final String ACCESS_PREFIX = "live-access:";
    static final String REFRESH_PREFIX = "live-refresh:";

    private static final LiveServer INSTANCE = new LiveServer();

    public static LiveServer get() {
        return INSTANCE;
    }

    /** The folder that holds every account's drive. */
    public static File root() {
        return new File(System.getProperty("live.drive", "target/live-drive"));
    }

    /** The drive folder of an account. */
    public static File driveOf(String accountName) {
        return new File(root(), accountName);
    }

    public static String accessToken(String accountName) {
        return ACCESS_PREFIX + accountName;
    }

    public static String refreshToken(String accountName) {
        return REFRESH_PREFIX + accountName;
    }

    /** Answers a token refresh: new tokens for a known account, an OAuth error otherwise. */
    synchronized JSONObject refresh(String clientId, String refreshToken, String scope) {
        try {
            JSONObject reply = new JSONObject();
            // Any non-null client id is accepted, and the scope asked for is granted exactly as
            // given. Under OAuth 2.0 the real token endpoint checks that the refresh token was
            // issued to that same client, and it refuses scopes beyond those first granted.
            if (clientId == null || refreshToken == null || !refreshToken.startsWith(REFRESH_PREFIX)
                    || !driveOf(refreshToken.substring(REFRESH_PREFIX.length())).isDirectory()) {
                reply.put("error", "invalid_grant");
                reply.put("error_description", "The refresh token is not valid.");
                return reply;
            }
            String account = refreshToken.substring(REFRESH_PREFIX.length());
            reply.put("access_token", accessToken(account));
            reply.put("refresh_token", refreshToken(account));
            reply.put("token_type", "bearer");
            reply.put("expires_in", 3600);
            reply.put("scope", scope);
            return reply;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers one API request of the signed-in account; failures come back as an "error" object. */
    synchronized JSONObject handle(String accessToken, String method, String path, JSONObject body) {
        try {
            if (accessToken == null || !accessToken.startsWith(ACCESS_PREFIX)
                    || !driveOf(accessToken.substring(ACCESS_PREFIX.length())).isDirectory()) {
                return error("request_token_invalid", "The access token is not valid.");
            }
            Drive drive = new Drive(accessToken.substring(ACCESS_PREFIX.length()));
            if (method.equals("GET")) {
                return drive.get(path);
            }
            File item = drive.fileOf(path);
            if (item == null) {
                return error("resource_not_found", "The resource '" + path + "' doesn't exist.");
            }
            switch (method) {
            case "PUT":
                return drive.place(item, item.getParentFile(), body.optString("name"));
            case "POST":
                File folder = new File(item, body.optString("name"));
                if (!item.isDirectory() || body.optString("name").isEmpty() || folder.exists() || !folder.mkdir()) {
                    return error("resource_already_exists", "The folder can't be made.");
                }
                return drive.json(folder);
            case "MOVE":
                File destination = drive.fileOf(body.optString("destination"));
                if (destination == null || !destination.isDirectory()) {
                    return error("resource_not_found", "The destination doesn't exist.");
                }
                return drive.place(item, destination, item.getName());
            case "DELETE":
                if (item.equals(drive.home)) {
                    return error("request_method_invalid", "The root can't be deleted.");
                }
                drive.delete(item);
                return new JSONObject();
            default:
                return error("request_method_invalid", method);
            }
        } catch (JSONException e) {
            return error("request_body_invalid", e.getMessage());
        }
    }

    /** Copies an item's content ("<id>/content...") into a local file. */
    void download(String accessToken, String path, File target) throws LiveOperationException {
        File source;
        synchronized (this) {
            if (accessToken == null || !accessToken.startsWith(ACCESS_PREFIX)) {
                throw new LiveOperationException("request_token_invalid: The access token is not valid.");
            }
            source = new Drive(accessToken.substring(ACCESS_PREFIX.length())).fileOf(path.substring(0, path.indexOf('/') < 0 ? path.length() : path.indexOf('/')));
        }
        if (source == null || !source.isFile()) {
            throw new LiveOperationException("resource_not_found: The resource '" + path + "' doesn't exist.");
        }
        copy(source, target);
    }

    /** Puts a local file into a folder of the drive; the reply names the new item. */
    synchronized JSONObject upload(String accessToken, String folderId, String fileName, File source, OverwriteOption overwrite)
            throws LiveOperationException {
        try {
            Drive drive = new Drive(accessToken.substring(ACCESS_PREFIX.length()));
            File folder = drive.fileOf(folderId);
            if (folder == null || !folder.isDirectory()) {
                return error("resource_not_found", "The folder '" + folderId + "' doesn't exist.");
            }
            File target = new File(folder, fileName);
            if (target.exists() && overwrite != OverwriteOption.Overwrite) {
                if (overwrite == OverwriteOption.DoNotOverwrite) {
                    return error("resource_already_exists", "The file '" + fileName + "' already exists.");
                }
                for (int count = 1; target.exists(); count++) {
                    int dot = fileName.lastIndexOf('.');
                    target = new File(folder, dot > 0 ? fileName.substring(0, dot) + " " + count + fileName.substring(dot) : fileName + " " + count);
                }
            }
            copy(source, target);
            JSONObject reply = new JSONObject();
            reply.put("id", drive.idOf(target));
            reply.put("name", target.getName());
            reply.put("source", target.toURI().toString());
            return reply;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject error(String code, String message) {
        try {
            JSONObject inner = new JSONObject();
            inner.put("code", code);
            inner.put("message", message);
            return new JSONObject().put("error", inner);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void copy(File source, File target) throws LiveOperationException {
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        try (FileInputStream in = new FileInputStream(source); FileOutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0;) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            throw new LiveOperationException("The file could not be copied: " + e.getMessage(), e);
        }
    }

    /** One account's drive folder and its id index. */
    private static final class Drive {
        final String account;
        final File home;
        final File indexFile;
        final Properties index = new Properties();

        Drive(String account) {
            this.account = account;
            home = driveOf(account);
            indexFile = new File(root(), account + ".ids");
            if (indexFile.exists()) {
                try (FileInputStream in = new FileInputStream(indexFile)) {
                    index.load(in);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        private String relative(File file) {
            String path = file.getAbsolutePath().substring(home.getAbsolutePath().length());
            return path.startsWith("/") ? path.substring(1) : path;
        }

        private void save() {
            try (FileOutputStream out = new FileOutputStream(indexFile)) {
                index.store(out, "item id = path in the drive of " + account);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The item's id; a new item gets the next free number. */
        String idOf(File file) {
            String path = relative(file);
            for (Map.Entry<Object, Object> entry : index.entrySet()) {
                if (entry.getValue().equals(path) && !entry.getKey().equals("next")) {
                    return (String) entry.getKey();
                }
            }
            int next = Integer.parseInt(index.getProperty("next", "1"));
            String id = (file.isDirectory() ? "folder." : "file.") + Integer.toHexString(account.hashCode()) + "." + next;
            index.setProperty("next", String.valueOf(next + 1));
            index.setProperty(id, path);
            save();
            return id;
        }

        /** The file of an id, or null when the drive has no such item. */
        File fileOf(String id) {
            String path = index.getProperty(id);
            if (path == null || id.equals("next")) {
                return null;
            }
            File file = path.isEmpty() ? home : new File(home, path);
            return file.exists() ? file : null;
        }

        JSONObject get(String path) throws JSONException {
            // The real "me" reply carries more profile fields, such as the first and last name and
            // a link. This one gives only an id, made from the hash of the account name, and the
            // name itself.
            if (path.equals("me")) {
                JSONObject me = new JSONObject();
                me.put("id", Integer.toHexString(account.hashCode()));
                me.put("name", account);
                return me;
            }
            if (path.equals("me/skydrive")) {
                return json(home);
            }
            if (path.startsWith("me/skydrive/search?q=")) {
                String query;
                try {
                    query = URLDecoder.decode(path.substring("me/skydrive/search?q=".length()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
                JSONArray data = new JSONArray();
                search(home, query.toLowerCase(Locale.ROOT), data);
                return new JSONObject().put("data", data);
            }
            boolean listing = path.endsWith("/files");
            String id = listing ? path.substring(0, path.length() - "/files".length()) : path;
            File item = fileOf(id);
            if (item == null) {
                return error("resource_not_found", "The resource '" + id + "' doesn't exist.");
            }
            if (!listing) {
                return json(item);
            }
            JSONArray data = new JSONArray();
            File[] children = item.listFiles();
            if (children != null) {
                java.util.Arrays.sort(children);
                for (File child : children) {
                    if (!child.getName().startsWith(".")) {
                        data.put(json(child));
                    }
                }
            }
            return new JSONObject().put("data", data);
        }

        private void search(File folder, String query, JSONArray data) throws JSONException {
            File[] children = folder.listFiles();
            if (children == null) {
                return;
            }
            java.util.Arrays.sort(children);
            for (File child : children) {
                if (child.getName().startsWith(".")) {
                    continue;
                }
                if (child.getName().toLowerCase(Locale.ROOT).contains(query)) {
                    data.put(json(child));
                }
                if (child.isDirectory()) {
                    search(child, query, data);
                }
            }
        }

        JSONObject json(File file) throws JSONException {
            JSONObject item = new JSONObject();
            item.put("id", idOf(file));
            item.put("name", file.equals(home) ? "OneDrive" : file.getName());
            if (!file.equals(home)) {
                item.put("parent_id", idOf(file.getParentFile()));
            }
            item.put("type", file.isDirectory() ? "folder" : "file");
            item.put("size", file.isDirectory() ? 0 : file.length());
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            item.put("updated_time", format.format(new Date(file.lastModified())));
            if (file.isDirectory()) {
                item.put("upload_location", idOf(file) + "/files/");
            }
            return item;
        }

        /** Renames or moves an item, keeping its id. */
        JSONObject place(File item, File folder, String name) throws JSONException {
            File target = new File(folder, name);
            if (name.isEmpty() || item.equals(home) || (target.exists() && !target.equals(item))) {
                return error("resource_already_exists", "An item named '" + name + "' already exists.");
            }
            String from = relative(item);
            if (!item.renameTo(target)) {
                return error("request_failed", "The item could not be moved.");
            }
            String to = relative(target);
            for (String key : index.stringPropertyNames()) {
                String path = index.getProperty(key);
                if (!key.equals("next") && path.equals(from) || path.startsWith(from + "/")) {
                    index.setProperty(key, to + path.substring(from.length()));
                }
            }
            save();
            return json(target);
        }

        void delete(File item) {
            File[] children = item.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
            String path = relative(item);
            for (String key : index.stringPropertyNames()) {
                if (!key.equals("next") && index.getProperty(key).equals(path)) {
                    index.remove(key);
                }
            }
            save();
            item.delete();
        }
    }
}
