/*
 * Starts SignupActivity from a Context, packaged as a plain function object.
 */
package app.di2

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.seldezo.ui.SignupActivity

internal object SignupStarter : (Context) -> Unit {

    override fun invoke(context: Context) {
        // Only an Activity can launch it, and it uses request code 8 so the result comes back to
        // that activity. Any other Context is ignored and nothing starts.
        context
            .let {
                Intent(it, SignupActivity::class.java)
            }
            .let { intent ->
                when (context) {
                    is Activity -> context.startActivityForResult(intent, 8)
                    else -> null // Do nothing
                }
            }
    }

}
