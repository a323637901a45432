package app.history4

import app.signin.SignInContext

/**
 * Action of the history message button.
 */
sealed class HistoryButtonAction {

    object NoAction : HistoryButtonAction()

    /**
     * Built for own-domain deep links, always with SignInMethod.LINK.
     */
    class LinkAction(val link: SignInContext) : HistoryButtonAction()
}
