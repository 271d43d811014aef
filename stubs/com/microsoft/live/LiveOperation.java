/* Part of the Microsoft Live SDK stand-in (see LiveServer): a request and, once answered, its JSON result. */
package com.microsoft.live;

import org.json.JSONObject;

public class LiveOperation {
    public JSONObject result;
    volatile boolean cancelled;

    /** Cancels the request; a transfer still running stops and reports the cancel. */
    public void cancel() {
        cancelled = true;
    }

    /** Builds the operation of an API request run by ApiRequestRunner. */
    public static class Builder {
        final String method;
        final String path;
        /** The caller's state, handed back with the result. */
        public Object userState;
        private ApiRequestRunner request;

        public Builder(String method, String path) {
            this.method = method;
            this.path = path;
        }

        public Builder apiRequest(ApiRequestRunner request) {
            this.request = request;
            return this;
        }

        public LiveOperation build() {
            return new LiveOperation();
        }
    }
}
