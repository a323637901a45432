/*
 * Stand-in for the headset SDK's API (the SDK core is not in the tree and the headset is a
 * device): the headset the app connects to, and the listener the SDK's notifiers call.
 */
package com.rennotia.blueparrottsdk;

public interface BPHeadsetApi {
    interface BPHeadset {
        void connect();

        void disconnect();

        boolean isConnected();

        boolean isSdkModeEnabled();

        void enableSdkMode();

        void addListener(HeadsetListener listener);

        void removeListener(HeadsetListener listener);
    }

    /** The headset as the SDK's own classes see it. */
    interface InternalHeadset extends BPHeadset {
    }

    interface HeadsetListener {
        void onConnectProgress(int state);

        void onConnect();

        void onConnectFailure(int reason);

        void onDisconnect();

        /** A headset event with no data; listeners that take only the button events ignore it. */
        default void onHeadsetEvent() {
        }

        void onHeadsetUpdate();

        // Button callbacks by button index, under the names the app's listener gives them:
        // c double tap, j pressed, p tap, f released; e and i are the SDK's other button events.
        void c(int index);

        void e(int index);

        void f(int index);

        void i(int index);

        void j(int index);

        void p(int index);
    }
}
