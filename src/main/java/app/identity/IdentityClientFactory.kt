package app.identity

import android.content.Context

object IdentityClientFactory {
    @JvmStatic
    fun create(context: Context): IdentityClient = IdentityClient(context.applicationContext)
}
