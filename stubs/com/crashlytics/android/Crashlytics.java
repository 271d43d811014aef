/*
 * Stand-in for Crashlytics' crash-reporting kit: a kit handed to Fabric.with that reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
