/*
 * Gives network-level failures their own VolleyError subtype, with no added fields.
 */
package com.android.volley;

public final class NetworkError extends VolleyError {
}
