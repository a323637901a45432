package com.britetia.csmlib;

/**
 * Told whether the accessory system service is connected.
 */
public interface ICSMServiceConnectionListener {
    void onServiceConnectionResult(boolean isConnected);
}
