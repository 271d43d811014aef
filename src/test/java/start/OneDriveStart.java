/*
 * Starts CloudService with one action on a OneDrive account, the way the start runner starts a
 * service, after making what the action works on: the account row (OneDrive, signed in as
 * -Dcloud.account, by default ann@example.com; a Netffice 24 primary account beside it) and its
 * drive on this machine (the Live stand-in's folder target/live-drive/<account>) holding folders
 * and files, whose root listing is loaded into the folder cache. Extras are given as for the start runner (-Dstart.extra=k=v,k2=v2);
 * a value "@path" names the drive item at that path by its id ("@" is the root), and values
 * joined by ";" make a string array. -Dstart.then=ACTION;ACTION... sends more actions to the
 * same service. -Dcloud.copy=PATH first makes an edited local copy of that drive file (COPY in an
 * extra stands for its path), -Dcloud.license=TEXT stores a licence record; for
 * -Dcloud.opened and -Dcloud.open see changeAfterFirstAction. Afterwards it prints the toasts,
 * notifications and activities started, the provider's rows and the drive's and local files.
 *   mvn -q test -Dtest=OneDriveStart -Dstart.action=ACTION -Dstart.extra=...
 */
package start;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.lordedor.androidpc.cloud_service.data.CloudConstants;
import com.lordedor.androidpc.cloud_service.online.OnlineService;
import com.lordedor.androidpc.cloud_service.service.CloudService;
import com.lordedor.androidpc.cloud_service.util.CloudFileUtils;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds what a CloudService action works on, then drives the service through one or more start
 * commands. start rebuilds the drive from DRIVE and reads each item's id back through the Live
 * client into a path-to-id map. It inserts the two account rows, optionally writes a local copy
 * and a licence preference, and loads the root listing into the folder cache with a separate
 * OnlineService. Each action then gets its own intent from intent, which turns -Dstart.extra into
 * typed extras using the id map and the local copy, and settle waits between steps. At the end
 * print dumps toasts, notifications, started components, broadcasts, provider tables and both file
 * trees.
 */
@RunWith(RobolectricTestRunner.class)
public class OneDriveStart {
    /** The drive made for each start: folders end with "/". */
    static final String[] DRIVE = { "Reports/", "Reports/q1.docx", "Reports/q2.xlsx", "Slides/", "Slides/launch.pptx", "Archive/",
            "notes.txt", "budget.xlsx", "photo.jpg" };

    @Test
    public void start() throws Exception {
        String action = System.getProperty("start.action", "");
        // An empty action, or an unexpanded "$..." placeholder, prints usage and ends the test
        // without failing.
        if (action.isEmpty() || action.startsWith("$")) {
            System.out.println("OneDriveStart: give -Dstart.action=ACTION [-Dstart.extra=k=v,...]");
            return;
        }
        Application app = RuntimeEnvironment.getApplication();
        // External storage is reported as mounted before any code under test can check the storage
        // state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A fixed ANDROID_ID gives every run the same device id value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        String account = System.getProperty("cloud.account", "ann@example.com");
        // makeDrive wipes and rebuilds the drive and reads ids afresh, so every later "@path"
        // lookup uses this map.
        Map<String, String> ids = makeDrive(account);
        int accountId = makeAccount(app, account);
        makePrimaryAccount(app, account);
        System.out.println("== account " + accountId + " " + account + ", drive " + LiveServer.driveOf(account).getPath());

        String copy = System.getProperty("cloud.copy", "");
        // local stays null without -Dcloud.copy. That turns off COPY replacement in resolve and
        // the opened-document step in changeAfterFirstAction.
        File local = copy.isEmpty() ? null : localCopy(app, accountId, copy, ids);
        String license = System.getProperty("cloud.license", "");
        if (!license.isEmpty()) {
            // commit writes synchronously, so the licence is stored before the service is created.
            app.getSharedPreferences("cloud_license", 0).edit().putString("license", license).commit();
        }

        // The root listing is loaded and settled, and this service released, before CloudService
        // is built, so the cache already holds the root when the first action runs.
        OnlineService primer = OnlineService.createService(app, accountId, null);
        primer.loadFolder("<root>");
        settle();
        primer.release();

        // The first action and the -Dstart.then list share one array. With start.then unset, "A;"
        // splits to just {"A"}, since split drops trailing empty strings, while "A;;B" keeps an
        // empty middle entry that the loop skips.
        String[] actions = (action + ";" + System.getProperty("start.then", "")).split(";");
        // create() runs only onCreate. The first action, like every other, reaches the service
        // through onStartCommand below.
        CloudService service = Robolectric.buildService(CloudService.class, intent(app, "OneDrive", action, accountId, ids, local)).create().get();
        for (int index = 0; index < actions.length; index++) {
            if (!actions[index].isEmpty() && !actions[index].startsWith("$")) {
                // Start ids follow array positions from 1, so skipped entries leave gaps in the
                // numbering.
                service.onStartCommand(intent(app, "OneDrive", actions[index], accountId, ids, local), 0, index + 1);
                // A batch download's cancel goes while the batch runs, as the user's does.
                if (index + 1 == actions.length || !actions[index + 1].endsWith(".CANCEL_DOWNLOAD")) {
                    settle();
                }
                System.out.println("== service " + CloudService.class.getName() + " ran " + actions[index]);
            }
            // Runs after position 0 even when that entry was skipped, and always before any
            // -Dstart.then action.
            if (index == 0) {
                changeAfterFirstAction(app, accountId, LiveServer.driveOf(account), ids, copy, local);
            }
        }
        // Only whether the Live preferences hold a refresh token is printed, never its value.
        System.out.println("== Live refresh token stored: " + app.getSharedPreferences("com.microsoft.live", 0).contains("refresh_token"));
        print(app, LiveServer.driveOf(account));
    }

    /**
     * -Dcloud.opened=change|delete: the copy's drive file is changed or deleted and the copy
     * becomes an opened document; -Dcloud.open=PATH: the drive file at PATH is to be opened (a
     * download row).
     */
    static void changeAfterFirstAction(Context context, int accountId, File drive, Map<String, String> ids, String copy, File local)
            throws Exception {
        // Both options are read here, so they take effect between the first action and the rest.
        String opened = System.getProperty("cloud.opened", "");
        // -Dcloud.opened is ignored unless -Dcloud.copy made a local copy.
        if (!opened.isEmpty() && local != null) {
            File server = new File(drive, copy);
            // Any value other than "delete" rewrites the file instead.
            if (opened.equals("delete")) {
                server.delete();
            } else {
                java.nio.file.Files.write(server.toPath(), "changed on the server".getBytes(StandardCharsets.UTF_8));
                // Moves the modification time 100000 ms past what the write left, so it differs
                // from the earlier time even if the write falls in the same clock tick.
                server.setLastModified(server.lastModified() + 100000);
            }
            ContentValues values = new ContentValues();
            values.put("local_path", Uri.fromFile(local).toString());
            values.put("opened_type", 0);
            values.put("task_id", 7);
            // The row is inserted through the provider. settle then runs whatever the insert set
            // going on the main looper and on background threads.
            context.getContentResolver().insert(CloudConstants.OPENED_DOCUMENT_URI, values);
            settle();
        }
        String open = System.getProperty("cloud.open", "");
        if (!open.isEmpty()) {
            ContentValues values = new ContentValues();
            values.put("account_id", accountId);
            values.put("loding_type", 0);
            values.put("loding_state", 0);
            // Ids come from the map, so a path not in DRIVE gives null. "Reports/q1.docx" takes
            // its parent id from the "Reports" key.
            values.put("document_id", ids.get(open));
            values.put("document_name", new File(open).getName());
            // A file at the drive root has no parent, so the "" key supplies the root's id as its
            // parent_id.
            values.put("parent_id", ids.get(new File(open).getParent() == null ? "" : new File(open).getParent()));
            context.getContentResolver().insert(CloudConstants.DOCUMENT_URI, values);
            settle();
        }
    }

    /** An edited local copy of the drive file at the path, where the account's local files lie. */
    static File localCopy(Context context, int accountId, String path, Map<String, String> ids) throws Exception {
        String parent = new File(path).getParent();
        // The copy goes to localRoot/accountId/parentId/name, e.g. for "Reports/q1.docx" with
        // account 1 that is localRoot/1/<id of Reports>/q1.docx. A root-level file goes under the
        // root's id.
        File file = new File(CloudFileUtils.getLocalRoot(context) + "/" + accountId + "/" + ids.get(parent == null ? "" : parent), new File(path).getName());
        file.getParentFile().mkdirs();
        // The text "edited PATH" differs from the drive's "Contents of PATH", so the two files can
        // be told apart in the printed trees.
        java.nio.file.Files.write(file.toPath(), ("edited " + path + "\n").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Makes the account's drive anew and returns each item's path to its id. */
    public static Map<String, String> makeDrive(String account) throws Exception {
        File drive = LiveServer.driveOf(account);
        // Removing the drive folder and the account's ".ids" file under the server root starts
        // from an empty drive, so items from earlier runs do not show up.
        delete(drive);
        new File(LiveServer.root(), account + ".ids").delete();
        for (String path : DRIVE) {
            File file = new File(drive, path);
            if (path.endsWith("/")) {
                file.mkdirs();
            } else {
                // Each file entry makes its own parent folders, so DRIVE works whatever order its
                // entries come in.
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // Each file holds "Contents of PATH\n", so sizes in the printout are
                    // predictable, e.g. notes.txt is 12 + 9 + 1 = 22 bytes.
                    out.write(("Contents of " + path + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return makeDriveIds(account);
    }

    /** Each item's path in the account's drive to its id ("" the root, folders also with a trailing "/"). */
    public static Map<String, String> makeDriveIds(String account) throws Exception {
        LiveConnectSession session = new LiveConnectSession();
        // The session carries only the access token the server gives for this account; no sign-in
        // flow runs.
        session.accessToken = LiveServer.accessToken(account);
        LiveConnectClient client = new LiveConnectClient(session);
        Map<String, String> ids = new HashMap<>();
        // The id of "me/skydrive" is the root's, kept under the empty path.
        String root = client.get("me/skydrive").result.getString("id");
        ids.put("", root);
        list(client, root, "", ids);
        return ids;
    }

    /**
     * Walks the tree depth first. Every item is stored under its path, and each folder also under
     * path + "/", so "Reports" and "Reports/" give the same id; children are named from that
     * slashed path, e.g. "Reports/q1.docx".
     */
    private static void list(LiveConnectClient client, String folderId, String folderPath, Map<String, String> ids) throws Exception {
        JSONArray data = client.get(folderId + "/files").result.getJSONArray("data");
        for (int index = 0; index < data.length(); index++) {
            JSONObject item = data.getJSONObject(index);
            String path = folderPath + item.getString("name");
            ids.put(path, item.getString("id"));
            if (item.getString("type").equals("folder")) {
                ids.put(path + "/", item.getString("id"));
                list(client, item.getString("id"), path + "/", ids);
            }
        }
    }

    /** Adds the signed-in OneDrive account row and returns its id. */
    public static int makeAccount(Context context, String account) {
        ContentValues values = new ContentValues();
        values.put("service_type", "OneDrive");
        values.put("account_name", account);
        values.put("user_name", account);
        // account_id holds the hex form of the address's hashCode, e.g. 255 gives "ff", and a
        // negative hash gives eight digits such as "ffffffff" for -1.
        values.put("account_id", Integer.toHexString(account.hashCode()));
        values.put("access_token", LiveServer.accessToken(account));
        values.put("refresh_token", LiveServer.refreshToken(account));
        Uri row = context.getContentResolver().insert(CloudConstants.ACCOUNT_URI, values);
        // The returned row URI ends in the new row's number, which the whole run uses as the
        // account id.
        return Integer.parseInt(row.getLastPathSegment());
    }

    /** Adds the primary account, a Netffice 24 account with its session, whose product permission is checked. */
    public static void makePrimaryAccount(Context context, String account) {
        ContentValues values = new ContentValues();
        values.put("service_type", "Netffice 24");
        values.put("account_name", account);
        // This row is flagged primary and carries a server URL and a session id built from the
        // address.
        values.put("primary_account", 1);
        values.put("server_url", "http://localhost/netffice");
        values.put("session_id", "session-" + account);
        context.getContentResolver().insert(CloudConstants.ACCOUNT_URI, values);
    }

    static Intent intent(Context context, String serviceType, String action, int accountId, Map<String, String> ids, File local) {
        // Every intent gets the action plus service_type and account_id, and all actions receive
        // the same -Dstart.extra set.
        Intent intent = new Intent(context, CloudService.class).setAction(action);
        intent.putExtra("service_type", serviceType);
        intent.putExtra("account_id", accountId);
        String extras = System.getProperty("start.extra", "");
        if (extras.isEmpty() || extras.startsWith("$")) {
            return intent;
        }
        for (String pair : extras.split(",")) {
            // A pair is split at its first "=", so a value may itself hold "="; a pair without "="
            // makes indexOf return -1 and substring throw. Pairs are split on ",", so no value can
            // hold a comma.
            String key = pair.substring(0, pair.indexOf('='));
            String value = pair.substring(pair.indexOf('=') + 1);
            // The type is chosen in order. A value with ";" becomes a string array, each part
            // resolved, e.g. "ids=@Reports;@Slides" gives two ids. "true" or "false" becomes a
            // boolean, a short integer an int, and anything else a resolved string.
            if (value.contains(";")) {
                String[] values = value.split(";");
                for (int index = 0; index < values.length; index++) {
                    values[index] = resolve(values[index], ids, local);
                }
                intent.putExtra(key, values);
            } else if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d{1,9}")) {
                intent.putExtra(key, Integer.parseInt(value));
            } else {
                intent.putExtra(key, resolve(value, ids, local));
            }
        }
        return intent;
    }

    private static String resolve(String value, Map<String, String> ids, File local) {
        // "@" alone looks up the "" key and gives the root id, and "@Reports/q1.docx" gives that
        // file's id. A path not in the map gives null.
        if (value.startsWith("@")) {
            return ids.get(value.substring(1));
        }
        // Every "COPY" in the value becomes the local copy's path, but only when a copy was made.
        return local == null ? value : value.replace("COPY", local.getPath());
    }

    /** Runs the main thread's work, a second of its time per round, until the service's threads are done. */
    public static void settle() throws InterruptedException {
        // Runs from 3 to 100 rounds. Each round advances the main looper by a second of its time,
        // then sleeps 50 ms of real time so other threads can progress; three quiet rounds in a
        // row end the wait.
        int quiet = 0;
        for (int round = 0; round < 100 && quiet < 3; round++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            Thread.sleep(50);
            boolean busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // A thread counts as busy only if it is alive, RUNNABLE and has a default
                // "Thread-" or an "AsyncTask" name, so sleeping or waiting threads count as quiet.
                busy |= thread.isAlive() && (thread.getName().startsWith("Thread-") || thread.getName().startsWith("AsyncTask"))
                        && thread.getState() == Thread.State.RUNNABLE;
            }
            quiet = busy ? 0 : quiet + 1;
        }
    }

    static void print(Application app, File drive) {
        // Each shown toast prints only a marker line; the text is printed for the latest toast
        // alone.
        for (android.widget.Toast toast : Shadows.shadowOf(app).getShownToasts()) {
            System.out.println("== toast");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== latest toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : Shadows.shadowOf(manager).getAllNotifications()) {
            System.out.println("== notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // getNextStartedActivity removes each intent it returns, so the loop drains the queue and
        // stops on null; the service loop below works the same way.
        for (Intent started; (started = Shadows.shadowOf(app).getNextStartedActivity()) != null;) {
            System.out.println("== activity started: " + started.getComponent().getClassName() + " " + started.getExtras());
        }
        for (Intent started; (started = Shadows.shadowOf(app).getNextStartedService()) != null;) {
            System.out.println("== service started: " + started.getAction() + " " + started.getExtras());
        }
        for (Intent sent : Shadows.shadowOf(app).getBroadcastIntents()) {
            System.out.println("== broadcast: " + sent.getAction() + " " + sent.getExtras());
        }
        for (String table : new String[] { "account", "document", "opened_document", "file", "document_info", "folder", "cache" }) {
            Cursor cursor = app.getContentResolver().query(Uri.parse("content://" + CloudConstants.AUTHORITY + "/" + table), null, null, null, null);
            System.out.println("== " + table + " rows: " + cursor.getCount());
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder("  ");
                for (int column = 0; column < cursor.getColumnCount(); column++) {
                    // Null columns, columns ending in "token" and permission_data are left out, so
                    // token values never reach the output.
                    if (!cursor.isNull(column) && !cursor.getColumnName(column).endsWith("token") && !cursor.getColumnName(column).equals("permission_data")) {
                        row.append(cursor.getColumnName(column)).append('=').append(cursor.getString(column)).append(' ');
                    }
                }
                System.out.println(row);
            }
            cursor.close();
        }
        System.out.println("== drive " + drive.getPath() + ":");
        printTree(drive, "  ");
        File local = new File(CloudFileUtils.getLocalRoot(app));
        System.out.println("== local files:");
        printTree(local, "  ");
    }

    private static void printTree(File folder, String indent) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        // Sorting by path gives the same listing order on every run.
        java.util.Arrays.sort(files);
        for (File file : files) {
            System.out.println(indent + file.getName() + (file.isDirectory() ? "/" : " (" + file.length() + " bytes)"));
            if (file.isDirectory()) {
                printTree(file, indent + "  ");
            }
        }
    }

    /**
     * Deletes children first, because a folder only deletes once it is empty. listFiles is null
     * for a plain or missing file, and failed deletes are passed over.
     */
    public static void delete(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                delete(child);
            }
        }
        file.delete();
    }
}
