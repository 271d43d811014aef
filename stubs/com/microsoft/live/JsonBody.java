/* Part of the Microsoft Live SDK stand-in (see LiveServer): a JSON request body. */
package com.microsoft.live;

import org.json.JSONObject;

public final class JsonBody {
    final JSONObject json;

    JsonBody(JSONObject body) {
        json = body;
    }
}
