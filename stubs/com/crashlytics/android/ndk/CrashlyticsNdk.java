/*
 * Stand-in for Crashlytics' native crash-reporting kit: a kit handed to Fabric.with that reports nothing.
 */
package com.crashlytics.android.ndk;

public class CrashlyticsNdk {
}
