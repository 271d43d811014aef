/*
 * Starts CloudLoginActivity for one service (-Dcloud.service: OneDrive, Dropbox, Box, Google Drive,
 * Netffice 24 or Yandex) the way the start runner starts an activity, as the launcher does: with
 * the service_type and the account_id of a new, nameless account row. The device has the system
 * WebView (-Dcloud.webview=none: not) and has granted the sign-in's permissions
 * (-Dcloud.accounts=denied: the accounts permission is denied on the permission screen). It then
 * answers each screen the sign-in opens: on a stand-in sign-in screen it types -Dcloud.name (by
 * default ann@example.com) and presses Sign in (-Dcloud.answer=cancel: Cancel); it answers the
 * system account chooser with that name (added to the device's Google accounts) and allows the app
 * on Google's consent screen (cancel: Deny). The service holds the account (its drive folder is made) unless
 * -Dcloud.drive=none. -Dcloud.times=2 signs in twice. Prints and pictures each screen or dialog it
 * answers, and prints the toasts and the account table.
 *   mvn -q test -Dtest=CloudSignInStart -Dcloud.service=Dropbox -Dcloud.name=bob@example.com
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lordedor.androidpc.cloud_service.CloudLoginActivity;
import com.lordedor.androidpc.cloud_service.data.CloudConstants;
import com.lordedor.androidpc.common.permission.PermissionCheckActivity;
import com.microsoft.live.LiveServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudSignInStart {

    @Test
    public void start() throws Exception {
        String service = System.getProperty("cloud.service", "");
        if (service.isEmpty() || service.startsWith("$")) {
            System.out.println("CloudSignInStart: give -Dcloud.service=OneDrive|Dropbox|Box|Google Drive|Netffice 24|Yandex");
            return;
        }
        String name = System.getProperty("cloud.name", "ann@example.com");
        boolean cancel = System.getProperty("cloud.answer", "").equals("cancel");
        prepareDevice(System.getProperty("cloud.webview", "").equals("none"), System.getProperty("cloud.accounts", "").equals("denied"));
        if (System.getProperty("cloud.drive", "").equals("none")) {
            OneDriveStart.delete(driveOf(service, name));
        } else {
            driveOf(service, name).mkdirs();
        }
        for (int time = Integer.getInteger("cloud.times", 1); time > 0; time--) {
            CloudLoginActivity login = signIn(service, name, cancel);
            System.out.println("== " + login.getClass().getSimpleName() + (login.isDestroyed() ? " closed" : " open"));
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        printAccounts();
    }

    /** The WebView package and the permissions of a device on which the sign-in runs. */
    public static void prepareDevice(boolean noWebView, boolean accountsDenied) {
        Application app = RuntimeEnvironment.getApplication();
        if (!noWebView) {
            PackageInfo webView = new PackageInfo();
            webView.packageName = "com.google.android.webview";
            shadowOf(app.getPackageManager()).installPackage(webView);
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (accountsDenied) {
            // Asked once and denied: the base activity's core set is the storage permissions alone.
            app.getSharedPreferences("permission2.pref", 0).edit().putBoolean(Manifest.permission.GET_ACCOUNTS, false).commit();
        } else {
            shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        }
    }

    /** The drive folder of an account of the service on this machine. */
    public static java.io.File driveOf(String serviceType, String name) {
        return serviceType.equals("OneDrive") ? LiveServer.driveOf(name) : StorageStart.driveOf(serviceType, name);
    }

    /** Adds a nameless account row for the service, as the launcher does before a sign-in. */
    public static int newAccountRow(String serviceType) {
        ContentValues values = new ContentValues();
        values.put("service_type", serviceType);
        return Integer.parseInt(RuntimeEnvironment.getApplication().getContentResolver().insert(CloudConstants.ACCOUNT_URI, values).getLastPathSegment());
    }

    /** Starts the sign-in with a new account row, answers its screens and closes it once it has finished. */
    public static CloudLoginActivity signIn(String serviceType, String name, boolean cancel) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudLoginActivity.class);
        intent.putExtra("service_type", serviceType);
        intent.putExtra("account_id", newAccountRow(serviceType));
        ActivityController<CloudLoginActivity> controller = Robolectric.buildActivity(CloudLoginActivity.class, intent).setup();
        CloudLoginActivity login = controller.get();
        answer(login, name, cancel);
        if (login.isFinishing()) {
            controller.pause().stop().destroy();
        }
        return login;
    }

    /** Answers the screens the sign-in opens until none is left. */
    public static void answer(Activity login, String name, boolean cancel) throws Exception {
        ShadowActivity shadow = shadowOf(login);
        for (int step = 0; step < 20; step++) {
            settle(login);
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            Intent started = shadow.getNextStartedActivity();
            if (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                continue; // the system's permission request of the permission screen, answered there
            }
            Dialog dialog = signInDialog();
            if (started != null) {
                Intent result = new Intent();
                int code = answerScreen(started, name, cancel, result);
                if (next != null) {
                    shadow.receiveResult(next.intent, code, result);
                }
            } else if (dialog != null) {
                show("Microsoft account sign-in dialog: " + (cancel ? "Cancel" : name), dialog.getWindow().getDecorView(), "AuthorizationRequest-dialog");
                press(dialog.getWindow().getDecorView(), name, cancel);
            } else {
                return;
            }
        }
    }

    /** The Microsoft account sign-in dialog, while it shows. */
    private static Dialog signInDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof com.microsoft.live.AuthorizationRequest.OAuthDialog && dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    /** Answers one started screen; returns its result code and fills its result data. */
    private static int answerScreen(Intent started, String name, boolean cancel, Intent result) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String screenClass = started.getComponent() != null ? started.getComponent().getClassName()
                : app.getPackageManager().resolveActivity(started, 0).activityInfo.name;
        if (started.getComponent() != null && started.getComponent().getPackageName().equals("android")) {
            // The system account chooser: the name is one of the device's Google accounts.
            System.out.println("== system account chooser: " + name);
            shadowOf(AccountManager.get(app)).addAccount(new Account(name, "com.google"));
            result.putExtra(AccountManager.KEY_ACCOUNT_NAME, name).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
            return Activity.RESULT_OK;
        }
        ActivityController<Activity> controller = Robolectric.buildActivity((Class<Activity>) Class.forName(screenClass), new Intent(started)).setup();
        Activity screen = controller.get();
        if (screen instanceof PermissionCheckActivity) {
            String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
            System.out.println("== permission screen: denied " + String.join(", ", asked));
            int[] denied = new int[asked.length];
            java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
            screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked, denied);
        } else {
            show("window of " + screenClass, screen.getWindow().getDecorView(), screen.getClass().getSimpleName());
            press(screen.getWindow().getDecorView(), name, cancel);
        }
        if (shadowOf(screen).getResultIntent() != null) {
            result.putExtras(shadowOf(screen).getResultIntent());
        }
        int code = shadowOf(screen).getResultCode();
        controller.pause().stop().destroy();
        return code;
    }

    /** Prints and pictures the screen or dialog answered, once the main looper has laid it out. */
    private static void show(String title, View root, String picture) throws Exception {
        ShadowLooper.idleMainLooper();
        System.out.println("== " + title);
        StartRunner.printViews(root, "  ");
        StartRunner.savePng(root, picture);
    }

    /** Types the name and presses Sign in, or Cancel; on the consent screen presses Allow, or Deny. */
    private static void press(View root, String name, boolean cancel) {
        EditText field = find(root, EditText.class, null);
        if (field != null) {
            field.setText(name);
        }
        Button button = find(root, Button.class, field != null ? (cancel ? "Cancel" : "Sign in") : cancel ? "Deny" : "Allow");
        button.performClick();
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.contentEquals(((Button) view).getText()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main thread's work until the sign-in's background work has ended or a screen was opened. */
    private static void settle(Activity login) throws InterruptedException {
        ShadowActivity shadow = shadowOf(login);
        for (int wait = 0; wait < 100; wait++) {
            ShadowLooper.idleMainLooper();
            if (login.isFinishing() || shadow.peekNextStartedActivityForResult() != null || shadow.peekNextStartedActivity() != null
                    || signInDialog() != null) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
                return;
            }
            Thread.sleep(50);
        }
    }

    public static void printAccounts() {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(CloudConstants.ACCOUNT_URI,
                new String[] { "_id", "service_type", "account_name", "account_id", "access_token", "refresh_token", "session_id", "server_url", "user_id" },
                null, null, null);
        System.out.println("== account table");
        while (cursor.moveToNext()) {
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, row);
            System.out.println("  " + row);
        }
        cursor.close();
    }
}
