package com.android.volley;

/**
 * Exception style class encapsulating Volley errors
 */
public class VolleyError extends Exception {

    /**
     * Wraps the cause so it stays reachable through getCause.
     */
    public VolleyError(Throwable cause) {
        super(cause);
    }

    public VolleyError() {
    }

    public VolleyError(NetworkResponse response) {
    }
}
