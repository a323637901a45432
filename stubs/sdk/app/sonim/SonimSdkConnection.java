/*
 * Stand-in for the connection to the Sonim device SDK (the vendor's key service of Sonim phones,
 * not available here): connecting only logs that no such service is present.
 */
package app.sonim;

import android.content.Context;

import app.ui.Logger;

public class SonimSdkConnection {
    private final Logger log;

    public SonimSdkConnection(Context context, Logger log) {
        this.log = log;
    }

    public void connect() {
        log.warn("(SONIM) No Sonim SDK service on this device");
    }
}
