/* Part of the Microsoft Live SDK stand-in (see LiveServer): the screen's size class, which picks the sign-in page's display. */
package com.microsoft.live;

import android.app.Activity;
import android.content.res.Configuration;

public enum ScreenSize {
    SMALL, NORMAL, LARGE, XLARGE;

    public enum DeviceType {
        PHONE, TABLET;

        /** The sign-in page's display for the device. */
        public DisplayType getDisplayType() {
            return this == PHONE ? DisplayType.ANDROID_PHONE : DisplayType.ANDROID_TABLET;
        }
    }

    public enum DisplayType {
        ANDROID_PHONE, ANDROID_TABLET
    }

    public static ScreenSize of(Activity activity) {
        int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (size) {
        case Configuration.SCREENLAYOUT_SIZE_SMALL:
            return SMALL;
        case Configuration.SCREENLAYOUT_SIZE_LARGE:
            return LARGE;
        case Configuration.SCREENLAYOUT_SIZE_XLARGE:
            return XLARGE;
        default:
            return NORMAL;
        }
    }

    public DeviceType getDeviceType() {
        return this == LARGE || this == XLARGE ? DeviceType.TABLET : DeviceType.PHONE;
    }
}
