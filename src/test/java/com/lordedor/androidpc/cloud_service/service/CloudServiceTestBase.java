package com.lordedor.androidpc.cloud_service.service;

import static com.lordedor.androidpc.cloud_service.data.CloudConstants.*;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.lordedor.androidpc.cloud_service.online.CloudCallback;
import com.lordedor.androidpc.cloud_service.online.OnlineService;
import com.lordedor.androidpc.cloud_service.util.CloudFileUtils;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import start.OneDriveStart;

/**
 * What CloudServiceTest and CloudStorageTest share: the service their actions go to, an account of
 * the service type whose drive (home) is a temporary folder, each drive path's id, and the rows.
 */
public abstract class CloudServiceTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected Application app;
    protected CloudService service;
    protected String type;
    protected Map<String, String> ids;
    protected int accountId;
    protected File home;

    protected void send(String action, Object... extras) throws InterruptedException {
        deliver(action, extras);
        OneDriveStart.settle();
    }

    /** Starts the action on the service without waiting for its work, as the system delivers an intent. */
    protected void deliver(String action, Object... extras) {
        Intent intent = new Intent(action).putExtra("service_type", type).putExtra("account_id", accountId);
        for (int index = 0; index < extras.length; index += 2) {
            Object value = extras[index + 1];
            if (value instanceof String[]) {
                intent.putExtra((String) extras[index], (String[]) value);
            } else if (value instanceof Integer) {
                intent.putExtra((String) extras[index], (Integer) value);
            } else if (value instanceof Boolean) {
                intent.putExtra((String) extras[index], (Boolean) value);
            } else {
                intent.putExtra((String) extras[index], (String) value);
            }
        }
        service.onStartCommand(intent, 0, 1);
    }

    /** Loads the root listing, then that of the folder of the path (a top folder, "Reports/"), if any. */
    protected void load(String path) throws InterruptedException {
        send(ACTION_LOAD_FOLDER, "update_folderId", "<root>");
        if (path.contains("/")) {
            send(ACTION_LOAD_FOLDER, "update_folderId", ids.get(path.substring(0, path.indexOf('/') + 1)));
        }
    }

    protected File drive(String path) {
        return new File(home, path);
    }

    protected static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    protected List<String> column(Uri uri, String column, String selection, String... arguments) {
        Cursor cursor = app.getContentResolver().query(uri, new String[] { column }, selection, arguments, "_id");
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }

    /** The names listed in a folder's rows; "" the root, "Reports/" a folder. */
    protected List<String> folderRows(String folderPath) {
        return column(FOLDER_URI, "document_name", "folder_id = ?", ids.get(folderPath));
    }

    /** An edited local copy of a drive file, where the account's copies lie. */
    protected File localCopy(String path) throws Exception {
        String parent = new File(path).getParent();
        File file = new File(CloudFileUtils.getLocalRoot(app) + "/" + accountId + "/" + ids.get(parent == null ? "" : parent + "/"), new File(path).getName());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("edited " + path).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A row of the values (pairs of column and value; a null value is left out); its id. */
    protected long insert(Uri uri, Object... values) {
        ContentValues row = new ContentValues();
        for (int index = 0; index < values.length; index += 2) {
            if (values[index + 1] != null) {
                row.put((String) values[index], String.valueOf(values[index + 1]));
            }
        }
        return Long.parseLong(app.getContentResolver().insert(uri, row).getLastPathSegment());
    }

    /** A waiting row of the document table: an upload (type 1) of the local file, or a download (type 0, no file). */
    protected long documentRow(int lodingType, File local, String documentId, String name, String parentId) {
        return insert(DOCUMENT_URI, "account_id", accountId, "loding_type", lodingType, "loding_state", 0, "local_path", local == null ? null : local.getPath(),
                "document_id", documentId, "document_name", name, "parent_id", parentId);
    }

    /**
     * An edited local copy of the drive file, its folders loaded, becomes an opened document (of
     * task 7) once the drive file is deleted or changed on the server; its row.
     */
    protected long openedAfterServerChange(String path, boolean deleted) throws Exception {
        File copy = localCopy(path);
        load(path);
        if (deleted) {
            drive(path).delete();
        } else {
            Files.write(drive(path).toPath(), "changed on the server".getBytes(StandardCharsets.UTF_8));
            drive(path).setLastModified(drive(path).lastModified() + 100000);
        }
        long row = insert(OPENED_DOCUMENT_URI, "local_path", Uri.fromFile(copy).toString(), "opened_type", 0, "task_id", 7);
        OneDriveStart.settle();
        return row;
    }

    protected Intent nextActivity() {
        return Shadows.shadowOf(app).getNextStartedActivity();
    }

    protected List<String> notifications() {
        List<String> texts = new ArrayList<>();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : Shadows.shadowOf(manager).getAllNotifications()) {
            texts.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return texts;
    }

    /**
     * Downloads the drive files into the folder as a batch that is cancelled as it reports its
     * first file, so no download can finish first; the statuses reported.
     */
    protected List<String> cancelledBatch(File target, String[] documentIds, String[] names) throws InterruptedException {
        List<String> statuses = new ArrayList<>();
        OnlineService[] client = new OnlineService[1];
        client[0] = OnlineService.createService(app, accountId, new CloudCallback() {
            @Override
            public void onStatusChanged(int status, String message) {
                statuses.add(status + " " + (status < 0 ? message : new File(message).getName()));
                if (status < 0) {
                    client[0].cancelDownload();
                }
            }
        });
        client[0].enqueueUploads(target.getPath(), documentIds, names);
        OneDriveStart.settle();
        return statuses;
    }
}
