/*
 * Exception that holds a numeric code, an optional detail and source, and a retryable flag.
 */
package app.request

class ResponseException(val code: Int, val detail: String?, val retryable: Boolean, val source: String?) : Exception()
