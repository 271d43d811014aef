package com.lordedor.androidpc.common.shared.suite;

import android.os.Environment;

import java.io.File;

/** The suite's shared folders, read by getter name so that every part asks for them the same way. */
public final class SharedSuite {
    private SharedSuite() {
    }

    /** Folder of the files all the suite's programs share (the EULA among them), with a trailing separator. */
    public static String getSharedPath() {
        return new File(Environment.getExternalStorageDirectory(), "Lordedor/shared").getPath() + File.separator;
    }

    /** Folder of the office engine's own settings (UFInfo among them). */
    public static String getHncPath() {
        return new File(Environment.getExternalStorageDirectory(), "Lordedor/hnc").getPath();
    }

    /** Calls the named getter of this class; null when there is none. */
    public static String invokeGetter(String getterName) {
        try {
            return (String) SharedSuite.class.getMethod(getterName).invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
