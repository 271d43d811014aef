package com.tf.base.apc;

/** Keys this program is registered under with outside services. */
public final class ApcConstants {
    private ApcConstants() {
    }

    /** The program's client id at the Microsoft Live sign-in. */
    public static String LIVE_CLIENT_ID = "lordedor-androidpc-cloud";
}
