/*
 * Volley error callback that ignores every failure: onErrorResponse has an empty body, so request
 * errors are dropped.
 */
package com.rennotia.blueparrottsdk;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class ErrorResponseListener implements Response.ErrorListener {
    @Override
    public final void onErrorResponse(VolleyError volleyError) {
    }

    ErrorResponseListener() {
        super();
    }
}
