package com.britetia.csmlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ServiceManager;
import android.util.Log;

import com.britetia.spccservice.aidl.ICSMServiceInterface;

public class CSMServiceProvider {

    //region variables and Objects
    private final String TAG = "CSMLib";
    private boolean isSvrConnected = false;
    /**
     * A single process-wide instance. The first caller's context is kept for its whole lifetime.
     */
    private static CSMServiceProvider me;

    private ICSMServiceInterface mServiceInterface; // Interface to the CSM system service
    private static final String CSM_SERVICE = "csmsystemservice"; // Service Name


    private final Context mContext;
    private final Binder mBinder;
    private ICSMServiceConnectionListener listener = null;
    //endregion

    //region Intents
    private final IntentFilter intentFilter = new IntentFilter("csm_system_service_connection_state");

    private final BroadcastReceiver svrConnectioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null){
                // A broadcast without a "state" extra counts as connected.
                isSvrConnected = intent.getBooleanExtra("state",true);

                if(isSvrConnected){
                    // Looks the service up again on each connected broadcast, so mServiceInterface
                    // refers to the currently registered service.
                    initCSMService();
                }

                if(listener != null){
                    listener.onServiceConnectionResult(isSvrConnected);
                }
            }
        }
    };

    //endregion

    //region Constructor and get methods
    private CSMServiceProvider(final Context context, final ICSMServiceConnectionListener listener) {
        mBinder = new Binder();
        mContext = context;
        this.listener = listener;

        // Setup log
        Log.v(TAG, "Loaded CSM Lib. VersionName:1.1.1");

        // initCSMService swallows every exception, so mServiceInterface stays null when the lookup
        // fails.
        initCSMService();

        //Intent filter for service connectivity
        // Registered whether or not the first lookup succeeded, so a later connected broadcast
        // looks the service up again.
        mContext.registerReceiver(this.svrConnectioReceiver, this.intentFilter);
    }

    public static CSMServiceProvider get(Context context, ICSMServiceConnectionListener listener) {
        if (me == null) {
            me = new CSMServiceProvider(context, listener);
        }

        if(listener != null)
        {
            me.listener = listener;
            // Reports the current connection state to the listener.
            me.notifyListener(me.isSvrConnected);
        }
        return me;
    }

    private void initCSMService() {
        try{
            Log.v(TAG,"initCSMService");

            // The service is looked up differently depending on the API level
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                mServiceInterface = ICSMServiceInterface.Stub.asInterface(
                        ServiceManager.getService(CSM_SERVICE));
            }else{
                mServiceInterface = ICSMServiceInterface.Stub.asInterface(
                        (IBinder) mContext.getSystemService(
                                CSM_SERVICE));
            }


            /*
             * Register death recipient with the CSM service
             */
            mServiceInterface.registerDeathRecepient(mBinder,mContext.getPackageName());
            isSvrConnected = true;

        } catch (Exception e) {
            e.printStackTrace();
            isSvrConnected = false;
        }
    }

    //endregion

    //region Utils

    /**
     * Notifying the listener with the connection status.
     */
    private void notifyListener(final boolean isConnected) {

        // Each notification runs on a new thread, never on the caller's. listener is read when the
        // thread runs, so a listener set in the meantime is the one called.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onServiceConnectionResult(isConnected);
                }
            }
        });
        thread.start();

    }


    //endregion

    /**
     * Function to check if the CSM service is connected.
     * True if connected.
     * False if not connected
     * @return boolean
     */
    public boolean isServiceConnected() {
        // Set when a lookup succeeds, cleared when one fails, and updated when a broadcast arrives.
        return isSvrConnected;
    }

    public CSMManager get(Context context) {
        if (me == null) {
            me = new CSMServiceProvider(context, null);
        }
        // Each call returns a new CSMManager that holds the interface current at that moment.
        return new CSMManager(mServiceInterface, context);
    }

    public void close()
    {
        if (me == this) {
            me = null;
            mContext.unregisterReceiver(this.svrConnectioReceiver);
        }
    }
}
