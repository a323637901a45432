/*
 * Applies stream events to one HistoryAccount by calling its setters, so an event can trigger that
 * account's listener notifications.
 */
package app.account

import accounts.StreamListener
import app.util2.StringUtils

class AccountUpdater(private val account: HistoryAccount) : StreamListener {
    override fun onText(password: String) {
        account.setPassword(password)
    }

    override fun onPair(serversConfig: String?, networkUrl: String?) {
        // Pairing flags the network as custom, which makes HistoryAccount.toJson leave out
        // historyAdminSize.
        account.customNetwork = true
        account.networkUrl = StringUtils.extractDomain(networkUrl)
        account.serversConfig = serversConfig
    }

    override fun onStateChanged(mdmAccount: Boolean) {
        account.setMdmAccount(mdmAccount)
    }

    override fun onAudioData(audio: Array<ByteArray?>?, imageStamp: Long) {
        account.setPicture(audio, imageStamp)
    }
}
