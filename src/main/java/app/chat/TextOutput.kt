/*
 * Text sink that can be appended to and cleared, with an optional Contact listener.
 */
package app.chat

import app.contacts.model.Contact

interface TextOutput {
    fun append(text: CharSequence)
    fun setListener(listener: Contact?)
    fun clear()
}
