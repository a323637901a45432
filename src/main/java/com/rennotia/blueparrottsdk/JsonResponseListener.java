/*
 * Volley success callback for JSON responses that discards the parsed object; onResponse does
 * nothing.
 */
package com.rennotia.blueparrottsdk;

import com.android.volley.Response;

import org.json.JSONObject;

final class JsonResponseListener implements Response.Listener<JSONObject> {
    @Override
    public final void onResponse(JSONObject jSONObject) {
    }

    JsonResponseListener() {
        super();
    }
}
