/*
 * Tells whether an office program opens files with a given extension.
 */
package com.lordedor.androidpc.launcher.util;

import com.lordedor.androidpc.launcher.data.OfficeType;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class OfficeTypeUtil {
    private static final List<String> WRITE = Arrays.asList("doc", "docx", "dot", "dotx", "rtf", "odt", "txt");
    private static final List<String> CELL = Arrays.asList("xls", "xlsx", "xlt", "xltx", "csv", "ods");
    private static final List<String> SHOW = Arrays.asList("ppt", "pptx", "pps", "ppsx", "pot", "potx", "odp");
    private static final List<String> HWP = Arrays.asList("hwp", "hwpx");

    private OfficeTypeUtil() {
    }

    /** False when no program or no extension is given; the extension is compared without case. The viewer opens all, PDF too. */
    public static boolean isSupported(OfficeType type, String extension) {
        if (type == null || extension == null) {
            return false;
        }
        String ext = extension.toLowerCase(Locale.ROOT);
        switch (type) {
            case HWRITE:
                return WRITE.contains(ext);
            case HCELL:
                return CELL.contains(ext);
            case HSHOW:
                return SHOW.contains(ext);
            case HWP:
                return HWP.contains(ext);
            default:
                return ext.equals("pdf") || WRITE.contains(ext) || CELL.contains(ext) || SHOW.contains(ext) || HWP.contains(ext);
        }
    }
}
