package app.errors

import app.codes.ResultCode

/**
 * A request to the identity service app failed; the message is the result code's name (for
 * example "noUserAppCredentials").
 */
class IdentityClientException(val code: ResultCode) : Exception(code.name)
