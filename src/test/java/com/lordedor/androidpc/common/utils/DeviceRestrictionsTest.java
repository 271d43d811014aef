/*
 * Exercises the DeviceRestrictions helpers under Robolectric: enforcing the restriction shows a
 * centred toast and schedules a delayed exit, package lookup, opening the EULA from the shared
 * folder in WebViewActivity, a toast when no activity accepts the intent, and ThemeChecker's
 * reading of ApcConfig.themeName. Every test runs against the Robolectric application, so shown
 * toasts, started activities and scheduled tasks are read back through its shadows.
 */
package com.lordedor.androidpc.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lordedor.androidpc.common.R;
import com.lordedor.androidpc.common.WebViewActivity;
import com.lordedor.androidpc.common.shared.suite.SharedSuite;
import com.tf.base.apc.ApcConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class DeviceRestrictionsTest {
    /**
     * One application instance for all tests, so toasts shown by openEulaPage with a wrapping
     * context still appear in ShadowToast.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void enforcingTheRestrictionWarnsAndSchedulesTheExit() {
        DeviceRestrictions.enforceDeviceRestriction(app);
        assertEquals(1, shadowOf(app).getShownToasts().size());
        assertEquals(app.getString(R.string.product_not_allowed_device), ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
        // The exit waits 3 s; the test ends before the clock gets there.
        assertEquals(SystemClock.uptimeMillis() + 3000, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
    }

    @Test
    public void installedPackagesAreFound() {
        // The app's own package is known to Robolectric's package manager; an unregistered name is
        // not.
        assertTrue(DeviceRestrictions.isPackageInstalled(app, app.getPackageName()));
        assertFalse(DeviceRestrictions.isPackageInstalled(app, "com.lordedor.absent"));
    }

    @Test
    public void theEulaPageShowsTheSharedEulaFile() throws Exception {
        // The file goes where openEulaPage looks, the shared path followed by the local_path_eula
        // string, and the started intent must carry its file URI.
        File eula = new File(SharedSuite.getSharedPath() + app.getString(R.string.local_path_eula));
        eula.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(eula)) {
            writer.write("<html><body>Terms</body></html>");
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceRestrictions.openEulaPage(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Uri.fromFile(eula), intent.getData());

        // Launching WebViewActivity with the captured intent checks the receiving side: the title
        // comes from eula_title, and the WebView, the first child of the content frame, loads the
        // same file URI.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.eula_title), page.getTitle().toString());
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Uri.fromFile(eula).toString(), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aMissingEulaViewerGivesAToast() {
        // A context whose startActivity throws ActivityNotFoundException forces openEulaPage onto
        // its failure path, which must show the msg_error_activity_not_found toast instead of
        // propagating.
        DeviceRestrictions.openEulaPage(new ContextWrapper(app) {
            @Override
            public void startActivity(Intent intent) {
                throw new ActivityNotFoundException();
            }
        });
        assertEquals(app.getString(R.string.msg_error_activity_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTouchThemeIsRecognised() {
        // themeName is static shared state, so the original is saved and restored in finally, and
        // later tests see it unchanged even if an assertion fails.
        String theme = ApcConfig.themeName;
        try {
            ApcConfig.themeName = "touch_theme";
            assertTrue(ThemeChecker.isTouchTheme());
            ApcConfig.themeName = "classic_theme";
            assertFalse(ThemeChecker.isTouchTheme());
        } finally {
            ApcConfig.themeName = theme;
        }
    }
}
