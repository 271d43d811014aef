package com.tf.thinkdroid.drive.util;

/** A request to the Netffice server that failed or was refused. */
public class ThinkFreeException extends Exception {
    private static final long serialVersionUID = 1L;

    public ThinkFreeException(String message) {
        super(message);
    }
}
