/*
 * Gates the app on the current device by comparing it against comma-separated lists.
 * enforceDeviceRestriction turns a positive check into a centered toast, and the process exits
 * three seconds later. The class also holds a helper that tests whether a package is installed,
 * and one that opens the bundled EULA page in WebViewActivity.
 */
package com.lordedor.androidpc.common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.lordedor.androidpc.common.R;
import com.lordedor.androidpc.common.WebViewActivity;
import com.lordedor.androidpc.common.shared.suite.SharedSuite;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public final class DeviceRestrictions {

    // Returns true when the package list is set and none of its packages is installed.
    public static boolean isAnyBlockedAppInstalled(Context context) {
        if (!TextUtils.isEmpty(""))
        {
            ArrayList<String> packageNamseList = new ArrayList<>(Arrays.asList(TextUtils.split("", ",")));
            for (String packageNamse : packageNamseList)
            {
                // The first installed package found ends the scan with false.
                if (isPackageInstalled(context, packageNamse))  return false;
            }
            return true;
        }
        return false;
    }

    // Returns true when the current device model is not one of the listed models.
    public static boolean isBlockedDeviceModel() {
        if (!TextUtils.isEmpty("LenovoPB2-690M,LenovoTB-7304F,LenovoTB-8504F,LenovoTB-8704F,LenovoTB-X304F,LenovoTB-X704F,LenovoTB3-730F,LenovoYB1-X90F,LenovoYB1-X91F,LenovoYB1-X91L,LenovoTB-X704L,LenovoBlade2-13.3A,LenovoYT-X703F,LenovoYT3-850F,LenovoYT3-X90F,LenovoTB-X605L,LenovoTB-X605F,LenovoTB-X705L,LenovoTB-X705F"))
        {
            ArrayList<String> modelList = new ArrayList<>(Arrays.asList(TextUtils.split("LenovoPB2-690M,LenovoTB-7304F,LenovoTB-8504F,LenovoTB-8704F,LenovoTB-X304F,LenovoTB-X704F,LenovoTB3-730F,LenovoYB1-X90F,LenovoYB1-X91F,LenovoYB1-X91L,LenovoTB-X704L,LenovoBlade2-13.3A,LenovoYT-X703F,LenovoYT3-850F,LenovoYT3-X90F,LenovoTB-X605L,LenovoTB-X605F,LenovoTB-X705L,LenovoTB-X705F", ",")));
            // Spaces are stripped from both sides before comparing, so a model reported as "Lenovo
            // TB-X605F" matches the entry "LenovoTB-X605F"; the comparison stays case-sensitive.
            String currentModel = Build.MODEL.replaceAll(" ", "").trim();
            for (String model : modelList)
            {
                if (currentModel.equals(model.replaceAll(" ", "").trim())) return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Both checks run independently and the method never returns early. The exit happens only
     * after the delay, so the caller keeps running in the meantime.
     */
    public static void enforceDeviceRestriction(Context context) {
        if (isAnyBlockedAppInstalled(context)) {
            showBlockedDeviceAndExit(context, context.getString(R.string.product_not_allowed_device));
        }

        if (isBlockedDeviceModel()) {
            showBlockedDeviceAndExit(context, context.getString(R.string.product_not_allowed_device));
        }
    }

    private static void showBlockedDeviceAndExit(Context context, String message) {
        Toast toast = Toast.makeText(context, (message == null || message.isEmpty()) ?
                context.getString(R.string.product_not_allowed_device) : message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        // The exit is delayed so the long toast can be read. The no-argument Handler binds to the
        // calling thread's Looper, so this must run on a thread that has one, such as the main
        // thread.
        new Handler().postDelayed(() -> System.exit(0), 3000);
    }

    public static boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that exception is mapped to false.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openEulaPage(Context context) {
        // The shared path and the relative EULA path string are joined by plain concatenation, so
        // any separator between them must come from one of the two strings.
        File file = new File(SharedSuite.invokeGetter("getSharedPath") + context.getString(R.string.local_path_eula));
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.setData(Uri.fromFile(file));
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, R.string.msg_error_activity_not_found, Toast.LENGTH_SHORT).show();
        }
    }
}
