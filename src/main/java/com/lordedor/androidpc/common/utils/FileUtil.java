/*
 * File name helpers shared by the suite's parts.
 */
package com.lordedor.androidpc.common.utils;

import java.io.File;

public final class FileUtil {
    private FileUtil() {
    }

    /** The part of the file name after its last dot, without the dot; "" when the name has none. */
    public static String getExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
