/*
 * Stand-in for the Yandex Disk REST API: the resource calls of a signed-in account, answered
 * from its drive folder on this machine (standin.LocalDrive, service "yandex": -Dyandex.drive,
 * by default target/yandex-drive/<account>). Resources are JSON objects with id, name,
 * parent_id, type ("folder" or "file"), size and
 * updated_time; a listing is {"items": [...]}. Items are named by id, "disk" the root.
 * Failures are IOExceptions; a missing item, FileNotFoundException.
 */
package com.yandex.disk;

import org.json.JSONObject;

import standin.LocalDrive;

import java.io.IOException;
import java.io.InputStream;

public class DiskFiles {
    private final String accessToken;

    public DiskFiles(String accessToken) {
        this.accessToken = accessToken;
    }

    private LocalDrive drive() throws IOException {
        return LocalDrive.open("yandex", accessToken, "disk", "yd");
    }

    /** GET resources of a folder: its items. */
    public JSONObject getResources(String folderId) throws IOException {
        LocalDrive drive = drive();
        return drive.listing("items", drive.list(drive.find(folderId)));
    }

    /** GET resource. */
    public JSONObject getResource(String id) throws IOException {
        LocalDrive drive = drive();
        return drive.json(drive.find(id));
    }

    /** GET resources/search: items whose name holds the text. */
    public JSONObject search(String text) throws IOException {
        LocalDrive drive = drive();
        return drive.listing("items", drive.search(text));
    }

    /** PUT resources: a new folder. */
    public JSONObject makeFolder(String parentId, String name) throws IOException {
        LocalDrive drive = drive();
        return drive.json(drive.makeFolder(drive.find(parentId), name));
    }

    /** POST resources/move: to a folder under a name (a rename when the folder stays). */
    public JSONObject move(String id, String folderId, String name) throws IOException {
        LocalDrive drive = drive();
        return drive.json(drive.place(drive.find(id), drive.find(folderId), name));
    }

    /** DELETE resources. */
    public void delete(String id) throws IOException {
        LocalDrive drive = drive();
        drive.delete(drive.find(id));
    }

    /** GET resources/download. */
    public InputStream download(String id) throws IOException {
        LocalDrive drive = drive();
        return drive.read(drive.find(id));
    }

    /** PUT resources/upload with overwrite: a file of the name in the folder. */
    public JSONObject upload(String folderId, String name, InputStream content) throws IOException {
        LocalDrive drive = drive();
        return drive.json(drive.write(drive.find(folderId), name, content));
    }
}
