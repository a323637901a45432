package com.android.volley;

/**
 * Encapsulates a parsed response for delivery.
 *
 * @param <T> Parsed type of this response
 */
public final class Response<T> {

    /**
     * Callback interface for delivering parsed responses.
     */
    public interface Listener<T> {
        void onResponse(T response);
    }

    /**
     * Creates a successful response.
     */
    public static <T> Response<T> success(T result, Cache.Entry cacheEntry) {
        // Delegates to the success constructor, which leaves error null.
        return new Response<T>(result, cacheEntry);
    }

    /**
     * Creates a failed response.
     */
    public static <T> Response<T> error(VolleyError error) {
        // Delegates to the failure constructor, which leaves result and cacheEntry null.
        return new Response<T>(error);
    }

    /**
     * Parsed response, or null in the case of error.
     */
    public final T result;

    /**
     * Cache metadata for this response, or null in the case of error.
     */
    public final Cache.Entry cacheEntry;

    /**
     * Detailed error information, or null in the case of success.
     */
    public final VolleyError error;

    /**
     * Whether this is an intermediate response.
     */
    public boolean intermediate = false;

    /**
     * Success constructor: error is always null here. The result and cache entry are stored
     * exactly as given, and either may be null.
     */
    private Response(T result, Cache.Entry cacheEntry) {
        this.result = result;
        this.cacheEntry = cacheEntry;
        this.error = null;
    }

    /**
     * Failure constructor: result and cacheEntry are always null. A caller can therefore tell
     * failure only by a non-null error.
     */
    private Response(VolleyError error) {
        this.result = null;
        this.cacheEntry = null;
        this.error = error;
    }

    /**
     * Callback interface for delivering error responses.
     */
    public interface ErrorListener {
        /**
         * Called when a request fails with the given error.
         */
        void onErrorResponse(VolleyError error);
    }
}
