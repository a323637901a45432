package app.history2

import app.message.ImageMessageBase
import app.message.MediaMessage

interface MessageBuilder {
    fun createMessage(message: MediaMessage, data: ByteArray?): RemoteMedia

    /**
     * The history item of an incoming image message; the bytes are stored apart from it.
     */
    fun createMessage(message: ImageMessageBase, data: ByteArray?): RemoteMedia = RemoteMedia(message)

    object DefaultMessageBuilder : MessageBuilder {
        override fun createMessage(
            message: MediaMessage,
            data: ByteArray?
        ): RemoteMedia {
            // data is ignored; the media comes from the message alone.
            return RemoteMedia(message)
        }
    }
}
