/*
 * A Context-taking function that ignores its Context and runs TeamServer's pending action, if
 * there is one.
 */
package app.di2

import android.content.Context
import team.TeamServer

internal object CallbackRunner : (Context) -> Unit {

    override fun invoke(context: Context) {
        TeamServer.getPendingAction()?.invoke()
    }

}
