/*
 * Reports whether ApcConfig's configured theme name equals the touch theme string.
 */
package com.lordedor.androidpc.common.utils;

import com.tf.base.apc.ApcConfig;

public final class ThemeChecker {

    public static boolean isTouchTheme() {
        return ApcConfig.themeName.equals("touch_theme");
    }
}
