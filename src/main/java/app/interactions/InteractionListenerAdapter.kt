package app.interactions

import app.restriction.RestrictionController

/**
 * Registers the MDM user-interaction handler with the client as one of its restrictions.
 */
class InteractionListenerAdapter(handler: RestrictionController) : RestrictionController by handler
