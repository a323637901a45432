package app.util2;

/**
 * The device's network as the app reads and switches it; implemented by app.core2.NetworkState.
 */
public interface NetworkProvider {
    void setWifiConnected(boolean enabled);
    boolean isWifiEnabled();
    void setWifiEnabled(boolean enabled);
    int getMaxBandwidth();
    String getNetworkTypeName();
    boolean isConnected();
}
