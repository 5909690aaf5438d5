/*
 * Stand-in for the China Mobile one-key login SDK: its JSON answers ({"resultCode", "desc",
 * "token"}; "103000" is success).
 */
package com.cmic.gen.sdk.auth;

import org.json.JSONObject;

public interface GenTokenListener {
    void onGetTokenComplete(int requestCode, JSONObject json);
}
