package webex

/** Error types generated when authenticating with Webex. */
enum class WebexAuthError {
    /**
     * Both the client and the bridge return to this value on reset.
     */
    NoError,
    Timeout,
    InvalidResponse,
    LoadError,
}
