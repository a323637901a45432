/*
 * Turns a SignInType into a SessionConfig. ClientSessionState hands out ChannelFactoryImpl as its
 * implementation.
 */
package app.session

import account.session.SessionConfig
import account.session.SignInType

interface ChannelFactory {
    fun createChannel(type: SignInType): SessionConfig
}
