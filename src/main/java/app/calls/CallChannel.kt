package app.calls

import app.contacts.model.Contact

/**
 * callStore may be null; lookups then find nothing and updates are skipped.
 */
interface CallChannel : Contact {
    var callStore: CallQueue?
}
