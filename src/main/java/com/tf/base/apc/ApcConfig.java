/*
 * The suite's build-wide settings read by the common base.
 */
package com.tf.base.apc;

public final class ApcConfig {
    /** When true, LordedorActivity.onStart shows PermissionConfirmActivity until the user confirms. */
    public static boolean permissionConfirmEnabled = true;
    /** Name of the UI theme; ThemeChecker compares it with "touch_theme". */
    public static String themeName = "touch_theme";

    private ApcConfig() {
    }
}
