/*
 * The launcher's saved settings (such as "is_local_list_mode"), one instance per process.
 */
package com.lordedor.androidpc.launcher.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The settings come from one private preferences file, "launcher.pref", and the same instance
 * serves every caller in the process.
 */
public final class AppPreferences {
    private static AppPreferences instance;
    public final SharedPreferences preferences;

    private AppPreferences(Context context) {
        preferences = context.getSharedPreferences("launcher.pref", Context.MODE_PRIVATE);
    }

    /**
     * The method is synchronized so that two threads calling it at once cannot each create an
     * instance.
     */
    public static synchronized AppPreferences getInstance(Context context) {
        if (instance == null) {
            // The application context is stored rather than the context passed in, so the static
            // instance does not hold on to an activity.
            instance = new AppPreferences(context.getApplicationContext());
        }
        return instance;
    }
}
