/*
 * The office programs a file list can serve.
 */
package com.lordedor.androidpc.launcher.data;

public enum OfficeType {
    HWRITE,
    HCELL,
    HSHOW,
    HWP,
    HVIEWER
}
