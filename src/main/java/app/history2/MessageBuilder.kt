package app.history2

import app.message.MediaMessage

interface MessageBuilder {
    fun createMessage(message: MediaMessage, data: ByteArray?): RemoteMedia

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
