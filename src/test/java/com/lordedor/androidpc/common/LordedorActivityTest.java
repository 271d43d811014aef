/*
 * Tests how LordedorActivity starts: the device gate dialog, the confirm screen, the core
 * permission check and runtime permission actions, run under Robolectric. Probe counts calls to
 * the setup and refresh hooks and records the runtime permission results, and its two subclasses
 * each turn one hook on. Each test prepares its state before building the activity: what is
 * granted and what is saved in "permission2.pref", where a permission's key is set false once it
 * has been asked and "permissionConfirm" records the confirm screen. It then reads what the
 * activity did: permission requests, started activities, dialogs, broadcasts, finishing and the
 * counters.
 */
package com.lordedor.androidpc.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.widget.TextView;

import com.lordedor.androidpc.common.permission.PermissionCheckActivity;
import com.lordedor.androidpc.common.permission.PermissionConfirmActivity;
import com.lordedor.androidpc.common.utils.DialogExitListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LordedorActivityTest {
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String ACCOUNTS = Manifest.permission.GET_ACCOUNTS;
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    /**
     * The counters show whether the setup and refresh hooks ran, and how often.
     */
    public static class Probe extends LordedorActivity {
        int wrapped;
        int refreshed;
        int actionId;
        int[] actionResults;

        @Override
        protected void onCreateBeWraped(Bundle savedInstanceState) {
            wrapped++;
        }

        @Override
        protected void refresh() {
            refreshed++;
        }

        @Override
        protected void onRuntimePermissionActivityResult(int actionId, String[] permission, int[] grantResults) {
            // The last action id and its grant results, kept so a test can read back what was
            // returned.
            this.actionId = actionId;
            this.actionResults = grantResults;
        }
    }

    /**
     * Turns the hook on; until the confirm screen has been accepted, start then opens that screen
     * first.
     */
    public static class NotResumeable extends Probe {
        @Override
        protected boolean isNotResumeable() {
            return true;
        }
    }

    /**
     * Turns the hook on; the activity then finishes at once if any core permission is missing.
     */
    public static class DialogStyle extends Probe {
        @Override
        protected boolean isDialogActivity() {
            return true;
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private SharedPreferences prefs() {
        // The same preferences file the activity writes; tests both seed it and read from it.
        return app.getSharedPreferences("permission2.pref", Context.MODE_PRIVATE);
    }

    @Test
    public void startStopsAtTheDeviceGateDialog() {
        // setup() runs the whole lifecycle rather than just create, and that is what gets as far
        // as the device gate.
        Probe activity = Robolectric.buildActivity(Probe.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.product_not_allowed_device), shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Its dismiss ends the process; the dialog is left open so the test JVM lives on.
        assertTrue(((Message) ReflectionHelpers.getField(dialog, "mDismissMessage")).obj instanceof DialogExitListener);
        // Behind the gate, the setup hook has not run, no activity was started and no permission
        // was requested.
        assertEquals(0, activity.wrapped);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void corePermissionsAreTheFullSetUntilEachTrackedOneWasAsked() {
        Probe activity = Robolectric.buildActivity(Probe.class).create().get();
        assertArrayEquals(new String[]{READ, WRITE, ACCOUNTS}, activity.getCorePermission());
        // With ACCOUNTS saved as asked, the core list shrinks to READ and WRITE.
        prefs().edit().putBoolean(ACCOUNTS, false).commit();
        assertArrayEquals(new String[]{READ, WRITE}, activity.getCorePermission());
    }

    @Test
    public void grantedCorePermissionsAreBroadcastAndTheCheckCloses() {
        shadowOf(app).grantPermissions(READ, WRITE, ACCOUNTS);
        Probe activity = Robolectric.buildActivity(Probe.class).create().get();
        // Everything is granted already, so no request is made: the results are broadcast and the
        // check finishes.
        activity.startcheckCorePermissionActivity(true);
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertArrayEquals(new String[]{READ, WRITE, ACCOUNTS}, broadcast.getStringArrayExtra("permissions"));
        assertArrayEquals(new int[]{GRANTED, GRANTED, GRANTED}, broadcast.getIntArrayExtra("grantResults"));
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void permissionsNeverAskedGoToTheSystemThenTheSetupRuns() {
        Probe activity = Robolectric.buildActivity(Probe.class).create().get();
        activity.startcheckCorePermissionActivity(true);
        // Nothing has been asked yet, so all three core permissions go to the system in one
        // request with code 1234.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1234, request.requestCode);
        assertArrayEquals(new String[]{READ, WRITE, ACCOUNTS}, request.requestedPermissions);

        activity.onRequestPermissionsResult(1234, request.requestedPermissions, new int[]{GRANTED, GRANTED, GRANTED});
        // Once the answer comes back, the permission is saved as asked.
        assertFalse(prefs().getBoolean(ACCOUNTS, true));
        assertEquals(1, activity.wrapped);
        // A full grant runs the setup and refresh hooks once each, and the activity stays open.
        assertEquals(1, activity.refreshed);
        assertFalse(activity.isFinishing());
        // The single broadcast carries the permission results.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void aDeniedPermissionClosesWithoutTheSetup() {
        Probe activity = Robolectric.buildActivity(Probe.class).create().get();
        // If any result is denied, the activity finishes without running the setup hook, and the
        // denied permission is still saved as asked.
        activity.onRequestPermissionsResult(1234, new String[]{READ, WRITE}, new int[]{GRANTED, DENIED});
        assertTrue(activity.isFinishing());
        assertEquals(0, activity.wrapped);
        assertFalse(prefs().getBoolean(WRITE, true));
    }

    @Test
    public void permissionsAskedBeforeWithoutRationaleLeadToTheSettingsDialog() {
        // All three are saved as asked but none is granted, and Robolectric reports no rationale,
        // so the system cannot be asked again.
        prefs().edit().putBoolean(READ, false).putBoolean(WRITE, false).putBoolean(ACCOUNTS, false).commit();
        Probe activity = Robolectric.buildActivity(Probe.class).create().get();
        activity.startcheckCorePermissionActivity(true);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = dialog.findViewById(R.id.message);
        assertEquals(app.getString(R.string.permission_dialog_message, app.getString(R.string.app_name)), message.getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click handlers are posted to the main looper, so it must go idle before their
        // effects show.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen opens on this app's own details page, and the activity waits instead
        // of finishing.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertFalse(activity.isFinishing());

        activity.startcheckCorePermissionActivity(true);
        // The negative button on the second dialog finishes the activity instead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theConfirmScreenComesFirstThenThePermissionCheck() {
        NotResumeable activity = Robolectric.buildActivity(NotResumeable.class).create().get();
        // Before any permission is asked, a NotResumeable start opens the confirm screen for a
        // result.
        ShadowActivity.IntentForResult confirm = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PermissionConfirmActivity.class.getName(), confirm.intent.getComponent().getClassName());
        assertEquals(LordedorActivity.REQUEST_CODE_CHECK_PERMISSION_CONFIRM_ACTION, confirm.requestCode);

        Activity screen = Robolectric.buildActivity(PermissionConfirmActivity.class, confirm.intent).setup().get();
        screen.findViewById(R.id.confirm_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Pressing OK on the confirm screen saves the confirmation, which is what lets later
        // starts skip the screen.
        assertTrue(prefs().getBoolean("permissionConfirm", false));

        // Passing RESULT_OK back moves on to the system permission request.
        shadowOf(activity).receiveResult(confirm.intent, Activity.RESULT_OK, null);
        assertEquals(1234, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(activity.isFinishing());

        // Once confirmed, a new start runs the check at once and stays for its result.
        NotResumeable again = Robolectric.buildActivity(NotResumeable.class).create().get();
        // The permission request shows up as an activity started for a result with code 1234.
        assertEquals(1234, shadowOf(again).getNextStartedActivityForResult().requestCode);
        assertFalse(again.isFinishing());
        again.onRequestPermissionsResult(1234, new String[]{READ, WRITE, ACCOUNTS}, new int[]{GRANTED, GRANTED, GRANTED});
        assertEquals(1, again.wrapped);
    }

    @Test
    public void aDialogActivityClosesWhenACorePermissionIsMissing() {
        assertTrue(Robolectric.buildActivity(DialogStyle.class).create().get().isFinishing());
        shadowOf(app).grantPermissions(READ, WRITE, ACCOUNTS);
        assertFalse(Robolectric.buildActivity(DialogStyle.class).create().get().isFinishing());
    }

    @Test
    public void aRuntimePermissionActionIsHandledInTheAppAndReturnsItsResult() {
        Probe activity = Robolectric.buildActivity(Probe.class).create().get();
        // Action 6 asks for ACCOUNTS through a separate handler screen rather than the system
        // request code.
        activity.startRuntimePermisionActivity(6, new String[]{ACCOUNTS});
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LordedorActivity.REQUEST_CODE_CHECK_PERMISSION_ACTION, started.requestCode);
        assertEquals(PermissionCheckActivity.class.getName(),
                app.getPackageManager().resolveActivity(started.intent, 0).activityInfo.name);

        // The handler gets its own copy of the intent, and the original is kept to deliver the
        // result later.
        PermissionCheckActivity handler = Robolectric.buildActivity(PermissionCheckActivity.class, new Intent(started.intent)).create().get();
        ShadowActivity.PermissionsRequest request = shadowOf(handler).getLastRequestedPermission();
        assertArrayEquals(new String[]{ACCOUNTS}, request.requestedPermissions);
        shadowOf(app).grantPermissions(ACCOUNTS);
        handler.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{GRANTED});
        assertTrue(handler.isFinishing());

        // The handler's result code and intent are passed back to the original activity, which
        // hands them to the Probe hook with action id 6.
        shadowOf(activity).receiveResult(started.intent, shadowOf(handler).getResultCode(), shadowOf(handler).getResultIntent());
        assertEquals(6, activity.actionId);
        assertArrayEquals(new int[]{GRANTED}, activity.actionResults);
    }

    @Test
    public void aPermissionTheAppDoesNotDeclareEndsTheActivity() {
        Probe activity = Robolectric.buildActivity(Probe.class).create().get();
        // CAMERA is not declared by the app, so only one state comes back for the two permissions
        // asked, a toast is shown and the activity finishes.
        int[] states = activity.checkRuntimePermissions(new String[]{ACCOUNTS, Manifest.permission.CAMERA});
        assertEquals(1, states.length);
        assertEquals(app.getString(R.string.permission_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
