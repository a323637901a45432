/*
 * Process-wide snapshot of the active network, refreshed by update from the connectivity and
 * telephony services. refresh stores connected, type and subtype, and the bandwidth and type-name
 * queries classify from those fields. update notifies every flag handed out by observeConnected,
 * but only when connected flips. The Wi-Fi methods go straight to the WifiManager and swallow
 * errors.
 */
package app.core2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.seldezo.ui.SeldezoBaseApplication;

import app.settings2.SettingEntry;
import app.util2.NetworkProvider;

import java.util.concurrent.CopyOnWriteArrayList;

public final class NetworkState implements NetworkProvider {

    private static final NetworkState INSTANCE = new NetworkState();

    private NetworkState() {
        // -1 marks no known type or subtype until refresh runs.
        type = -1;
        subtype = -1;
        connected = false;
    }

    private int type;
    /**
     * Read from TelephonyManager only when connected on a network other than Wi-Fi or Ethernet;
     * otherwise -1.
     */
    private int subtype;
    private boolean connected;
    /**
     * Copy-on-write so flags can be added or removed while update iterates over them.
     */
    private final CopyOnWriteArrayList<ConnectedFlag> connectedFlags = new CopyOnWriteArrayList<>();

    @Override
    public final void setWifiConnected(boolean enabled) {
        Context c = SeldezoBaseApplication.getInstance().getApplicationContext();
        WifiManager wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return;
        }

        try {
            if (enabled) {
                // True asks the Wi-Fi manager to reconnect and false to disconnect; neither
                // changes whether Wi-Fi is enabled.
                wifiManager.reconnect();
            } else {
                wifiManager.disconnect();
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public final boolean isWifiEnabled() {
        Context c = SeldezoBaseApplication.getInstance().getApplicationContext();
        WifiManager wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            // With no Wi-Fi service, or if the query throws, Wi-Fi is reported enabled. Only
            // DISABLING and DISABLED count as off, so ENABLING and UNKNOWN read as on.
            return true;
        }

        try {
            int state = wifiManager.getWifiState();
            return !(state == WifiManager.WIFI_STATE_DISABLING || state == WifiManager.WIFI_STATE_DISABLED);
        } catch (Throwable ignored) {
            return true;
        }
    }

    @Override
    public final void setWifiEnabled(boolean enabled) {
        Context c = SeldezoBaseApplication.getInstance().getApplicationContext();
        WifiManager wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return;
        }

        try {
            wifiManager.setWifiEnabled(enabled);
        } catch (Throwable ignored) {}
    }

    @Override
    public final int getMaxBandwidth() {
        // Tiered by the stored fields with no connected check: Wi-Fi or Ethernet gives 80, WiMAX
        // or LTE 40, UMTS or the HSPA family 20, anything else 0. With no network both fields are
        // -1, which falls through to 0.
        if (isWifi()) {
            return 80;
        }

        final boolean isLte = type == ConnectivityManager.TYPE_WIMAX || subtype == TelephonyManager.NETWORK_TYPE_LTE;
        if (isLte) {
            return 40;
        }

        if (isHighSpeedMobile()) {
            return 20;
        }

        return 0;
    }

    @SuppressWarnings("deprecation")
    private boolean isHighSpeedMobile() {
        if (isWifi()) {
            return false;
        }

        // Only the UMTS and HSPA subtypes count; any other value, including -1, gives false.
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return true;
        }

        return false;
    }

    @Override
    public final String getNetworkTypeName() {
        // Uses the same tiers as getMaxBandwidth, but any connected non-Wi-Fi network outside them
        // is named 2G, including an unknown subtype of -1.
        if (!connected) {
            return "None";
        }

        if (isWifi()) {
            return "WiFi";
        }

        final boolean isLte = type == ConnectivityManager.TYPE_WIMAX || subtype == TelephonyManager.NETWORK_TYPE_LTE;
        if (isLte) {
            return "4G";
        }

        if (isHighSpeedMobile()) {
            return "3G";
        }

        return "2G";
    }

    @Override
    public final boolean isConnected() {
        return connected;
    }

    public final void update() {
        // Only a change in connected triggers notifications; a change of type alone notifies
        // nobody.
        boolean wasConnected = connected;
        refresh();
        if (connected != wasConnected) {
            for (ConnectedFlag flag : connectedFlags) {
                flag.notifyChanged();
            }
        }
    }

    /**
     * The connected state as an entry whose listeners run when update finds it changed; release
     * drops it.
     */
    public final SettingEntry<Boolean> observeConnected() {
        ConnectedFlag flag = new ConnectedFlag(this);
        connectedFlags.add(flag);
        return flag;
    }

    /**
     * Removing a flag that is not in the list leaves it unchanged.
     */
    final void removeConnectedFlag(ConnectedFlag flag) {
        connectedFlags.remove(flag);
    }

    private void refresh() {
        SeldezoBaseApplication application = SeldezoBaseApplication.getInstance();
        ConnectivityManager connectivityManager =
                (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        if (connectivityManager != null) {
            try {
                info = connectivityManager.getActiveNetworkInfo();
            } catch (Throwable ignored) {
            }
        }

        // No connectivity service, a throwing query or no active network all reset the state to
        // disconnected with unknown type.
        if (info == null) {
            connected = false;
            type = -1;
            subtype = -1;
            return;
        }

        connected = info.isConnected();
        type = info.getType();

        if (connected && !isWifi()) {
            TelephonyManager tm = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
            int s = -1;
            if (tm != null) {
                try {
                    // If this throws, subtype stays -1.
                    s = tm.getNetworkType();
                } catch (Throwable ignored) {
                }
            }
            subtype = s;
        } else {
            subtype = -1;
        }
    }

    public final boolean isWifi() {
        // Ethernet counts as Wi-Fi for every classification here.
        return type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET;
    }

    public static NetworkState getInstance() {
        return INSTANCE;
    }
}
