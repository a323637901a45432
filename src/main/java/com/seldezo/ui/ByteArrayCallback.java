/*
 * Callback contract with a reset hook and a setter taking two byte arrays.
 */
package com.seldezo.ui;

interface ByteArrayCallback {
    void onReset();

    void setTarget(byte[] first, byte[] second);
}
