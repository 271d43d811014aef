package com.lordedor.androidpc.common.netffice;

import org.json.JSONException;
import org.json.JSONObject;

/** The Netffice server's reply to a product-permission request. */
public class NetfficePermissionData {
    /** The reply's code: "01.000" granted, others refused. */
    public String code;
    public String permission;
    public String account_plan;

    /** Fills this from the reply's JSON and returns it. */
    public Object fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        code = object.getString("code");
        permission = object.isNull("permission") ? null : object.optString("permission");
        account_plan = object.isNull("account_plan") ? null : object.optString("account_plan");
        return this;
    }
}
