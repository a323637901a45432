/*
 * Declares what a media message exposes beyond BaseMessage: its file locations, texts, sizes,
 * timing, download state and sender.
 */
package app.message

import app.contacts.model.Contact

interface MediaMessage : BaseMessage {

    fun getUrl(): String?
    fun getPaths(): Array<String>
    fun getCaption(): String?
    fun getSource(): String?
    fun getThumbnail(): String?
    fun getDescription(): CharSequence?
    fun getDurationMs(): Long
    fun getMimeType(): String?
    fun getFileName(): String?
    fun getFileSize(): Long
    fun getSentMs(): Long
    fun getSummary(): CharSequence?
    fun getSizeBytes(): Int
    fun isDownloaded(): Boolean
    fun getSender(): Contact?

    // Read by RemoteMedia; a message that carries none of them keeps these defaults.
    fun getMetadata(): Any? = null
    fun getKeywords(): Array<String>? = null
    fun getAlbum(): String? = null
    /**
     * Defaults to getSentMs, so an implementer that overrides only getSentMs gets the same value
     * here.
     */
    fun getTimeSent(): Long = getSentMs()
    fun getPreviewPath(): String? = null
    fun getResultCode(): Int = 0
    fun getResultMessage(): String? = null
}
