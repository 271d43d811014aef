/*
 * Stand-in for the Netffice server's client, whose server can't be had. The session check
 * answers from the session itself (a session is known when it has a server address and an id);
 * the product-permission server always refuses: its reply is the "slots over" code 02.008 with
 * no permission.
 */
package com.tf.thinkdroid.drive.util;

import com.lordedor.androidpc.cloud_service.data.AccountInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class ThinkFreeOnlineUtils {
    private ThinkFreeOnlineUtils() {
    }

    /** The user of a session; refuses a session without an address or an id. */
    public static String getUserName(String serverUrl, String sessionId) throws ThinkFreeException {
        if (serverUrl == null || serverUrl.isEmpty() || sessionId == null || sessionId.isEmpty()) {
            throw new ThinkFreeException("The session is not valid");
        }
        return sessionId;
    }

    /** The product-permission server's JSON reply for a device of the account: always a refusal. */
    public static String requestProductAuth(AccountInfo account, String deviceId, String productCode, String deviceType) throws JSONException {
        JSONObject reply = new JSONObject();
        reply.put("code", "02.008");
        reply.put("permission", "0");
        reply.put("account_plan", JSONObject.NULL);
        reply.put("device_id", deviceId);
        return reply.toString();
    }
}
