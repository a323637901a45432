/*
 * Stand-in for the connection to the Telo device SDK (the vendor's key and display service of
 * Telo phones, not available here): it logs what the app would show on the device.
 */
package app.telo;

import android.content.Context;

import app.ui.Logger;

public class TeloSdk {
    private final Logger log;

    public TeloSdk(Context context, Object uiRunner, Object contacts, Logger log) {
        this.log = log;
    }

    public void setContact(Object contact) {
        log.info("(TELO) Contact: " + contact);
    }

    public void setMode(String mode) {
        log.info("(TELO) Mode: " + mode);
    }
}
