package app.settings2

import app.ui.ProxyEndpoint

interface AddressConfig {
    /**
     * Both properties are nullable and writable, so either may be unset.
     */
    var address: String?
    var endpoints: Array<ProxyEndpoint>?
}
