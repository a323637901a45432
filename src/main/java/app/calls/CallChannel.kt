/*
 * A contact that also carries an optional call queue and public key.
 */
package app.calls

import app.contacts.model.Contact
import app.crypto.Key

interface CallChannel : Contact {
    var callStore: CallQueue?

    fun getPublicKey(): Key?
}
