/*
 * IOException carrying the reset stream's error code, which also appears in the message.
 */
package app.http2

import java.io.IOException

class StreamResetException(@JvmField val errorCode: Channel) :
    IOException("stream was reset: $errorCode")
