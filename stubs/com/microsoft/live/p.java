/* Part of the Microsoft Live SDK stand-in (see LiveServer): a request and, once answered, its JSON result. */
package com.microsoft.live;

import org.json.JSONObject;

public class p {
    public JSONObject a_4;
    volatile boolean cancelled;

    /** Cancels the request; a transfer still running stops and reports the cancel. */
    public void a() {
        cancelled = true;
    }
}
