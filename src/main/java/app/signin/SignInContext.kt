package app.signin

import java.io.Serializable
import kotlin.jvm.JvmOverloads

/**
 * Context of a sign-in. The method is optional.
 */
data class SignInContext @JvmOverloads constructor(
    val method: SignInMethod? = null
): Serializable
