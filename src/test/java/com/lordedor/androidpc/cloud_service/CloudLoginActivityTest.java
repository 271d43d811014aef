/*
 * Drives CloudLoginActivity through the CloudSignInStart helper for each cloud service and checks
 * two outcomes: the toast left behind and the rows written to the account table. A service holds a
 * name when the helper's drive directory for it exists, so signIn makes that directory first and
 * signInUnknown leaves it out to provoke a failure. An older Android version, a missing system
 * WebView, a denied accounts permission and a cancelled sign-in are covered by changing the device
 * state before the activity starts.
 */
package com.lordedor.androidpc.cloud_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.widget.ListView;

import com.lordedor.androidpc.cloud_service.data.CloudConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import start.CloudSignInStart;

@RunWith(RobolectricTestRunner.class)
public class CloudLoginActivityTest {
    /**
     * Exact toast texts for a repeated account and for a failed sign-in; a null toast stands for
     * success.
     */
    private static final String EXISTS = "This account has already been added.";
    private static final String FAILED = "Sign-in failed.";

    @Before
    public void device() {
        // Runs before every test; the permission test calls it again with true as its second
        // argument after denying GET_ACCOUNTS.
        CloudSignInStart.prepareDevice(false, false);
    }

    /** Signs in with a name the service holds; returns the toast shown. */
    private static String signIn(String serviceType, String name) throws Exception {
        CloudSignInStart.driveOf(serviceType, name).mkdirs();
        return signInUnknown(serviceType, name, false);
    }

    /**
     * The toast record is reset first, so a null result means this sign-in showed no toast at all;
     * the helper's activity must already be destroyed when it returns.
     */
    private static String signInUnknown(String serviceType, String name, boolean cancel) throws Exception {
        ShadowToast.reset();
        assertTrue(CloudSignInStart.signIn(serviceType, name, cancel).isDestroyed());
        return ShadowToast.getTextOfLatestToast();
    }

    /** The account rows: "service name account_id access_token refresh_token". */
    private static List<String> rows() {
        // Sorted by _id so rows come back in insertion order; a null column prints as the word
        // "null" through string concatenation, which the expected strings rely on.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(CloudConstants.ACCOUNT_URI,
                new String[] { "service_type", "account_name", "account_id", "access_token", "refresh_token" }, null, null, "_id");
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getString(2) + " " + cursor.getString(3) + " " + cursor.getString(4));
        }
        cursor.close();
        return rows;
    }

    private static String unknown() {
        // The nanoTime suffix gives a name no earlier call used, and no drive directory is made
        // for it, so the service cannot hold it.
        return "nobody" + System.nanoTime() + "@example.com";
    }

    @Test
    public void oneDriveNamesTheRowOnceAndRefusesTheSameAccountOrAnUnknownOne() throws Exception {
        // The expected account_id is the hex form of the name's String.hashCode, computed here
        // rather than written out.
        String id = Integer.toHexString("ann@example.com".hashCode());
        assertNull(signIn("OneDrive", "ann@example.com"));
        assertEquals(EXISTS, signIn("OneDrive", "ann@example.com"));
        assertEquals(FAILED, signInUnknown("OneDrive", unknown(), false));
        // A single row shows that neither the refused repeat nor the failed sign-in leaves a row
        // behind.
        assertEquals(List.of("OneDrive ann@example.com " + id + " live-access:ann@example.com live-refresh:ann@example.com"), rows());
    }

    @Test
    public void dropboxKeepsTheAccountsUidAndFailsForAnAccountDropboxDoesNotHold() throws Exception {
        assertNull(signIn("Dropbox", "bob@example.com"));
        assertEquals(FAILED, signInUnknown("Dropbox", unknown(), false));
        assertEquals(EXISTS, signIn("Dropbox", "bob@example.com"));
        // Unlike OneDrive, Dropbox stores the id with a "dbid:" prefix and no refresh token.
        assertEquals(List.of("Dropbox bob@example.com dbid:" + Integer.toHexString("bob@example.com".hashCode()) + " dropbox-access:bob@example.com null"),
                rows());
    }

    @Test
    public void boxSignsInThroughTheServiceCallback() throws Exception {
        assertNull(signIn("Box", "cy@example.com"));
        assertEquals(EXISTS, signIn("Box", "cy@example.com"));
        assertEquals(FAILED, signInUnknown("Box", unknown(), false));
        assertEquals(List.of("Box cy@example.com " + Integer.toHexString("cy@example.com".hashCode()) + " box-access:cy@example.com box-refresh:cy@example.com"),
                rows());
    }

    @Test
    public void googleDriveAsksConsentOnceForTheChosenAccount() throws Exception {
        assertNull(signIn("Google Drive", "di@example.com"));
        assertEquals(EXISTS, signIn("Google Drive", "di@example.com"));
        // Allowed once, the account is refused when Drive no longer holds it; an unknown one before consent.
        CloudSignInStart.driveOf("Google Drive", "di@example.com").delete();
        assertEquals(FAILED, signInUnknown("Google Drive", "di@example.com", false));
        assertEquals(FAILED, signInUnknown("Google Drive", unknown(), false));
        // Google Drive rows keep only the service and the name; the id and both tokens stay null.
        assertEquals(List.of("Google Drive di@example.com null null null"), rows());
    }

    @Test
    public void olderSystemsPickAmongTheDevicesGoogleAccountsOrAddOne() throws Exception {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // The first sign-in starts while the device has no Google account; one is added only after
        // the activity has started, before the helper answers with a null name.
        shadowOf(accounts).addAuthenticator("com.google");
        CloudSignInStart.driveOf("Google Drive", "new@example.com").mkdirs();
        CloudLoginActivity login = start("Google Drive", 25);
        shadowOf(accounts).addAccount(new Account("new@example.com", "com.google"));
        CloudSignInStart.answer(login, null, false);
        assertTrue(login.isFinishing());

        CloudSignInStart.driveOf("Google Drive", "eve@example.com").mkdirs();
        shadowOf(accounts).addAccount(new Account("eve@example.com", "com.google"));
        login = start("Google Drive", 25);
        Dialog picker = null;
        // With two device accounts a dialog holding R.id.account_list appears; the loop keeps the
        // last one still showing, since getShownDialogs also lists earlier dialogs.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.account_list) != null) {
                picker = dialog;
            }
        }
        ListView list = picker.findViewById(R.id.account_list);
        assertEquals(2, list.getCount());
        // Position 1 picks the second entry; the expected rows show this is eve, added after new.
        list.performItemClick(null, 1, 1);
        picker.findViewById(R.id.btn_accept).performClick();
        CloudSignInStart.answer(login, null, false);
        assertTrue(login.isFinishing());
        assertEquals(List.of("Google Drive new@example.com null null null", "Google Drive eve@example.com null null null"), rows());
    }

    /** Starts a sign-in without an account row, on a system of the given version. */
    private static CloudLoginActivity start(String serviceType, int sdk) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudLoginActivity.class).putExtra("service_type", serviceType);
        // SDK_INT is a final field, so it is overwritten through reflection; the finally block
        // puts back 35 so later tests run at that version even if setup throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        try {
            // setup takes the activity through create, start and resume; idling the main looper
            // then runs the work those steps posted.
            CloudLoginActivity login = Robolectric.buildActivity(CloudLoginActivity.class, intent).setup().get();
            ShadowLooper.idleMainLooper();
            return login;
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void netfficeKeepsTheWebLoginsSession() throws Exception {
        assertNull(signIn("Netffice 24", "fay@example.com"));
        assertEquals(EXISTS, signIn("Netffice 24", "fay@example.com"));
        assertEquals(FAILED, signInUnknown("Netffice 24", unknown(), false));
        // The Netffice 24 login is checked through session_id, server_url and user_id, with the
        // server expected at localhost.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(CloudConstants.ACCOUNT_URI,
                new String[] { "account_name", "session_id", "server_url", "user_id" }, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("fay@example.com netffice-access:fay@example.com http://localhost/netffice " + Integer.toHexString("fay@example.com".hashCode()),
                cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getString(2) + " " + cursor.getString(3));
        cursor.close();
    }

    @Test
    public void yandexHandsTheSignInToItsOwnScreen() throws Exception {
        assertNull(signIn("Yandex", "gus@example.com"));
        assertEquals(EXISTS, signIn("Yandex", "gus@example.com"));
        assertEquals(List.of("Yandex gus@example.com " + Integer.toHexString("gus@example.com".hashCode()) + " yandex-access:gus@example.com yandex-refresh:gus@example.com"),
                rows());
    }

    @Test
    public void withoutTheSystemWebViewTheSignInFailsAtOnce() throws Exception {
        // Without the WebView package the Box sign-in fails at once and its row keeps only the
        // service type.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.google.android.webview");
        assertEquals(FAILED, signIn("Box", "cy@example.com"));
        assertEquals(List.of("Box null null null null"), rows());
    }

    @Test
    public void aDeniedAccountsPermissionIsAskedForAndEndsTheSignIn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.GET_ACCOUNTS);
        CloudSignInStart.prepareDevice(false, true);
        final List<Boolean> changes = new ArrayList<>();
        // The observer collects every change notification on the account table; those from
        // starting the activity are cleared so only the answer's changes are counted.
        RuntimeEnvironment.getApplication().getContentResolver().registerContentObserver(CloudConstants.ACCOUNT_URI, false,
                new ContentObserver(new Handler()) {
                    @Override
                    public void onChange(boolean selfChange) {
                        changes.add(selfChange);
                    }
                });
        CloudLoginActivity login = start("OneDrive", 35);
        // With the permission denied, the activity must start an activity for result whose
        // actionId extra is 6.
        assertEquals(6, shadowOf(login).peekNextStartedActivityForResult().intent.getIntExtra("actionId", -1));
        changes.clear();
        CloudSignInStart.answer(login, "ann@example.com", false);
        ShadowLooper.idleMainLooper();
        assertTrue(login.isFinishing());
        // Exactly one account-table change follows the answer, and the activity then finishes.
        assertEquals(1, changes.size());
    }

    @Test
    public void aCancelledSignInDeletesItsNamelessRowWithoutAToast() throws Exception {
        // Cancelling leaves no account row for either service and shows no toast.
        assertNull(signInUnknown("OneDrive", "ann@example.com", true));
        assertNull(signInUnknown("Dropbox", "bob@example.com", true));
        assertEquals(List.of(), rows());
    }
}
