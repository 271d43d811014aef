/*
 * Stand-in for the Netffice 24 server's file API (the server can't be had): the calls of a
 * signed-in session, answered from the account's drive folder on this machine
 * (standin.LocalDrive, service "netffice": -Dnetffice.drive, by default
 * target/netffice-drive/<account>); the session id is the token made from the account name and
 * the server address is not dialled. Files are JSON objects with id, name, parent_id, type
 * ("folder" or "file"), size and updated_time; a listing is {"files": [...]}. Items are named
 * by id, "home" the root. Failures are IOExceptions; a missing item, FileNotFoundException.
 */
package com.tf.thinkdroid.drive.util;

import org.json.JSONObject;

import standin.LocalDrive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class NetfficeFiles {
    private final String serverUrl;
    private final String sessionId;

    public NetfficeFiles(String serverUrl, String sessionId) {
        this.serverUrl = serverUrl;
        this.sessionId = sessionId;
    }

    private LocalDrive drive() throws IOException {
        if (serverUrl == null) {
            throw new IOException("No server");
        }
        return LocalDrive.open("netffice", sessionId, "home", "nf");
    }

    public JSONObject list(String folderId) throws IOException {
        LocalDrive drive = drive();
        return drive.listing("files", drive.list(drive.find(folderId)));
    }

    public JSONObject info(String id) throws IOException {
        LocalDrive drive = drive();
        return drive.json(drive.find(id));
    }

    public JSONObject search(String keyword) throws IOException {
        LocalDrive drive = drive();
        return drive.listing("files", drive.search(keyword));
    }

    public JSONObject createFolder(String parentId, String name) throws IOException {
        LocalDrive drive = drive();
        return drive.json(drive.makeFolder(drive.find(parentId), name));
    }

    public JSONObject rename(String id, String name) throws IOException {
        LocalDrive drive = drive();
        File item = drive.find(id);
        return drive.json(drive.place(item, item.getParentFile(), name));
    }

    public JSONObject move(String id, String folderId, String name) throws IOException {
        LocalDrive drive = drive();
        return drive.json(drive.place(drive.find(id), drive.find(folderId), name));
    }

    public void delete(String id) throws IOException {
        LocalDrive drive = drive();
        drive.delete(drive.find(id));
    }

    public InputStream download(String id) throws IOException {
        LocalDrive drive = drive();
        return drive.read(drive.find(id));
    }

    public JSONObject upload(String folderId, String name, InputStream content) throws IOException {
        LocalDrive drive = drive();
        return drive.json(drive.write(drive.find(folderId), name, content));
    }
}
