package app.settings2

import app.ui.ProxyEndpoint

interface AddressConfig {
    /**
     * The backup login server and the alternate login servers; either may be unset (null).
     */
    fun getBackupServer(): String?
    fun setBackupServer(server: String?)
    fun getLoginServers(): Array<ProxyEndpoint>?
    fun setLoginServers(endpoints: Array<ProxyEndpoint>?)
}
