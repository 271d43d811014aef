/* Part of the Microsoft Live SDK stand-in (see LiveServer): a JSON request body. */
package com.microsoft.live;

import org.json.JSONObject;

public final class i {
    final JSONObject a;

    i(JSONObject body) {
        a = body;
    }
}
