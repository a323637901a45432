package history

import app.history2.BaseItem

/**
 * A document (file) message in the history, which the talk screen treats like the other items
 * that carry a file. No part of this app sends or receives documents, so none is made.
 */
abstract class DocumentItem : BaseItem()
