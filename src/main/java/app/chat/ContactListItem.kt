/*
 * A MutableValue subtype that passes its channel argument straight to MutableValue.
 */
package app.chat

import app.settings2.MutableValue

class ContactListItem(channel: Any?) : MutableValue(channel)
