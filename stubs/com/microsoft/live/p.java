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

    /** Builds the operation of an API request run by b. */
    public static class a {
        final String method;
        final String path;
        /** The caller's state, handed back with the result. */
        public Object a;
        private b request;

        public a(String method, String path) {
            this.method = method;
            this.path = path;
        }

        public a a(b request) {
            this.request = request;
            return this;
        }

        public p a() {
            return new p();
        }
    }
}
