/*
 * Base listener for CSM events; an app subclasses it and overrides the methods it needs, since the
 * defaults only log. CSMManager.registerCSMEventListener passes the public callBack stub to the
 * service. Each incoming binder call is wrapped in a Runnable and posted to mHandler. The matching
 * overridable method therefore runs on the thread whose Looper owns mHandler, not on a binder
 * thread.
 */
package com.britetia.csmlib;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.britetia.spccservice.aidl.ICSMEventListener;
import com.britetia.spccservice.aidl.RSMInfo;

public class CSMEventListener {

    /**
     * Called when the CSM is disconnected
     */
    public void onCSMDisconnected() {
        Log.d(TAG, "CSM Disconnected");
    }

    /**
     * Called when the CSM is connected
     * @param connectedDevice RSMInfo
     */
    public void onCSMConnected(RSMInfo connectedDevice) {
        Log.d(TAG, "CSM Connected");
    }

    /**
     * Called when the Channel is changed
     * @param newChannelNum new channel number
     */
    public void onCSMChannelChanged(int newChannelNum){
        Log.d(TAG,"CSM Channel changed " + newChannelNum);
    }

    /**
     *  Called when the CSM channel is switched on
     */
    public void onCSMChannelOn() {
        Log.d(TAG,"CSM Channel ON");
    }

    /**
     *  Called when the CSM channel is switched off
     */
    public void onCSMChannelOff(){
        Log.d(TAG,"CSM Channel Off");

    }

    /**
     * Called when the volume is changed
     * @param volume new volume value
     */
    public void onCSMVolumeChanged(int volume){
        Log.d(TAG,"CSM volume changed " + volume);
    }

    private static final String TAG = "CSMLib:CSMEventListener";

    /**
     * Reading mHandler here is fine even though it is declared below, because the stub methods
     * only read it when a binder call arrives, after construction has finished.
     */
    public ICSMEventListener callBack = new ICSMEventListener.Stub() {
        @Override
        public void onCSMConnected(RSMInfo connectedDevice) {
            // Message.obtain with a Runnable sets the message callback, and sendToTarget only
            // queues it, so the binder call returns to the service at once while the override runs
            // later.
            Message.obtain(mHandler, new Runnable() {
                @Override
                public void run() {
                    // The argument is captured by the Runnable, so the override receives the same
                    // RSMInfo the service delivered.
                    CSMEventListener.this.onCSMConnected(connectedDevice);
                }
            }).sendToTarget();
        }

        @Override
        public void onCSMDisconnected() {
            Message.obtain(mHandler, new Runnable() {
                @Override
                public void run() {
                    CSMEventListener.this.onCSMDisconnected();
                }
            }).sendToTarget();
        }

        @Override
        public void onCSMChannelChanged(int newChannelNum) {
            Message.obtain(mHandler, new Runnable() {
                @Override
                public void run() {
                    CSMEventListener.this.onCSMChannelChanged(newChannelNum);
                }
            }).sendToTarget();
        }


        @Override
        public void onCSMChannelOff() {
            Message.obtain(mHandler, new Runnable() {
                @Override
                public void run() {
                    CSMEventListener.this.onCSMChannelOff();
                }
            }).sendToTarget();
        }

        @Override
        public void onCSMChannelOn() {
            Message.obtain(mHandler, new Runnable() {
                @Override
                public void run() {
                    CSMEventListener.this.onCSMChannelOn();
                }
            }).sendToTarget();
        }

        @Override
        public void onCSMVolumeChanged(int volume) {
            Message.obtain(mHandler, new Runnable() {
                @Override
                public void run() {
                    CSMEventListener.this.onCSMVolumeChanged(volume);
                }
            }).sendToTarget();
        }
    };

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so a CSMEventListener
     * must be created on a thread that has one, usually the main thread.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler()
    {
        // Messages that carry a Runnable run it directly, so handleMessage is not reached for any
        // message posted by callBack.
        @Override
        public void handleMessage(Message msg)
        {
            int msgId = msg.what;
        }
    };

}
