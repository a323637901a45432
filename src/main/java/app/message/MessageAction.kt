/*
 * Lists three actions that apply to a message: copy, delete and media control.
 */
package app.message

enum class MessageAction {
    COPY,
    DELETE,
    MEDIA_CONTROL
}
