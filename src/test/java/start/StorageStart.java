/*
 * Starts CloudService with one action on an account of -Dcloud.service (Dropbox, Google Drive,
 * Box, Yandex or Netffice 24; by default Dropbox), as OneDriveStart does for OneDrive and with
 * its helpers: the account row (signed in as -Dcloud.account, by default ann@example.com, with
 * the tokens made from that name) and its drive on this machine (the provider stand-in's folder
 * target/<service>-drive/<account>, holding OneDriveStart's folders and files), whose root listing
 * is loaded first. In extras "@path" is the id of the drive item at that path, "@path/" the id the
 * folder's items name as their parent (a Dropbox folder's path), "@" the root; -Dstart.extra,
 * -Dstart.then, -Dcloud.copy, -Dcloud.open and -Dcloud.opened work as for OneDriveStart.
 *   mvn -q test -Dtest=StorageStart -Dcloud.service=Box -Dstart.action=ACTION -Dstart.extra=...
 */
package start;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.lordedor.androidpc.cloud_service.data.CloudConstants;
import com.lordedor.androidpc.cloud_service.online.OnlineService;
import com.lordedor.androidpc.cloud_service.service.CloudService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.LocalDrive;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StorageStart {
    /** Each service type: its stand-in's service name, root id and item id prefix. */
    private static final String[][] SERVICES = { { "Dropbox", "dropbox", "id:0", "id:" }, { "Google Drive", "google", "root", "0B" },
            { "Box", "box", "0", "" }, { "Yandex", "yandex", "disk", "yd" }, { "Netffice 24", "netffice", "home", "nf" } };

    @Test
    public void start() throws Exception {
        String action = System.getProperty("start.action", "");
        if (action.isEmpty() || action.startsWith("$")) {
            System.out.println("StorageStart: give -Dcloud.service=TYPE -Dstart.action=ACTION [-Dstart.extra=k=v,...]");
            return;
        }
        String type = System.getProperty("cloud.service", "Dropbox");
        String account = System.getProperty("cloud.account", "ann@example.com");
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Map<String, String> ids = makeDrive(type, account);
        int accountId = makeAccount(app, type, account);
        File drive = driveOf(type, account);
        System.out.println("== account " + accountId + " " + type + " " + account + ", drive " + drive.getPath());

        String copy = System.getProperty("cloud.copy", "");
        File local = copy.isEmpty() ? null : OneDriveStart.localCopy(app, accountId, copy, folderIds(ids));

        OnlineService primer = OnlineService.createService(app, accountId, null);
        primer.loadFolder("<root>");
        OneDriveStart.settle();
        primer.release();

        String[] actions = (action + ";" + System.getProperty("start.then", "")).split(";");
        CloudService service = Robolectric.buildService(CloudService.class, OneDriveStart.intent(app, type, action, accountId, ids, local)).create().get();
        for (int index = 0; index < actions.length; index++) {
            if (!actions[index].isEmpty() && !actions[index].startsWith("$")) {
                service.onStartCommand(OneDriveStart.intent(app, type, actions[index], accountId, ids, local), 0, index + 1);
                // A batch download's cancel goes while the batch runs, as the user's does.
                if (index + 1 == actions.length || !actions[index + 1].endsWith(".CANCEL_DOWNLOAD")) {
                    OneDriveStart.settle();
                }
                System.out.println("== service " + CloudService.class.getName() + " ran " + actions[index]);
            }
            if (index == 0) {
                OneDriveStart.changeAfterFirstAction(app, accountId, drive, folderIds(ids), copy, local);
            }
        }
        OneDriveStart.print(app, drive);
    }

    private static String[] service(String type) {
        for (String[] service : SERVICES) {
            if (service[0].equals(type)) {
                return service;
            }
        }
        throw new IllegalArgumentException("No storage service " + type);
    }

    /** The drive folder of an account of the service type. */
    public static File driveOf(String type, String account) {
        return LocalDrive.driveOf(service(type)[1], account);
    }

    /** The ids with each folder path (and the root, "") standing for the id its items name as parent. */
    private static Map<String, String> folderIds(Map<String, String> ids) {
        Map<String, String> folders = new HashMap<>(ids);
        for (Map.Entry<String, String> entry : ids.entrySet()) {
            if (entry.getKey().endsWith("/")) {
                folders.put(entry.getKey().substring(0, entry.getKey().length() - 1), entry.getValue());
            }
        }
        return folders;
    }

    /**
     * Makes the account's drive of the service type anew with OneDriveStart's folders and files;
     * each item's path to its id, and each folder's path with "/" (the root "") to the id its
     * items name as parent.
     */
    public static Map<String, String> makeDrive(String type, String account) throws Exception {
        String[] service = service(type);
        File home = LocalDrive.driveOf(service[1], account);
        OneDriveStart.delete(home);
        new File(home.getPath() + ".ids").delete();
        home.mkdirs();
        LocalDrive drive = LocalDrive.open(service[1], LocalDrive.accessToken(service[1], account), service[2], service[3]);
        boolean paths = type.equals("Dropbox");
        Map<String, String> ids = new HashMap<>();
        ids.put("", paths ? "/" : service[2]);
        for (String path : OneDriveStart.DRIVE) {
            File file = new File(home, path);
            if (path.endsWith("/")) {
                file.mkdirs();
                String name = path.substring(0, path.length() - 1);
                ids.put(name, drive.idOf(file));
                ids.put(path, paths ? "/" + name : drive.idOf(file));
            } else {
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(("Contents of " + path + "\n").getBytes(StandardCharsets.UTF_8));
                }
                ids.put(path, drive.idOf(file));
            }
        }
        return ids;
    }

    /** Adds the signed-in account row of the service type, with the tokens made from its name; its id. */
    public static int makeAccount(Context context, String type, String account) {
        String service = service(type)[1];
        ContentValues values = new ContentValues();
        values.put("service_type", type);
        values.put("account_name", account);
        values.put("user_name", account);
        values.put("account_id", Integer.toHexString(account.hashCode()));
        if (type.equals("Netffice 24")) {
            values.put("session_id", LocalDrive.accessToken(service, account));
            values.put("server_url", "http://localhost/netffice");
            values.put("user_id", account);
        } else if (!type.equals("Google Drive")) {
            values.put("access_token", LocalDrive.accessToken(service, account));
            values.put("refresh_token", service + "-refresh:" + account);
        }
        Uri row = context.getContentResolver().insert(CloudConstants.ACCOUNT_URI, values);
        return Integer.parseInt(row.getLastPathSegment());
    }
}
