package com.britetia.csmlib;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.britetia.spccservice.aidl.ICSMServiceInterface;

/**
 * Every call catches RemoteException and returns a default instead: false for booleans, 0 for the
 * channel, -1 for the knob type and channel count, "" for the model ID. A default value and a
 * failed call look the same to the caller.
 */
public class CSMManager {
    /**
     * Only RemoteException is caught. If this is null, every call throws NullPointerException to
     * the caller.
     */
    ICSMServiceInterface mServiceInterface;
    Context mContext;
    private static final String TAG  ="CSMLib:CSMManager";


    /**
     * CSMManager constructor
     */
    public CSMManager(ICSMServiceInterface serviceHandler, Context ContextHandler){
        // The interface is captured once. A later lookup by CSMServiceProvider does not update
        // this manager.
        mServiceInterface = serviceHandler;
        mContext = ContextHandler;
    }



    /**
     * Function to check the connection to the CSM
     * @return boolean
     */
    public boolean isCSMConnected() {
        boolean isCSMConnected = false;
        try {
            isCSMConnected =mServiceInterface.isCSMConnected();
        } catch (RemoteException e) {
            e.printStackTrace();
            isCSMConnected = false;
        }
        Log.d(TAG,"isCSMConnected " + isCSMConnected);
        return isCSMConnected;

    }

    /**
     * Return whether the CSM is switched on
     * @return true when the CSM is switched on, false on error.
     */
    public boolean isCSMSwitchedOn(){
        boolean isCSMSwitchedOn=false;
        try {
            isCSMSwitchedOn =mServiceInterface.isCSMSwitchedOn();
        } catch (RemoteException e) {
            e.printStackTrace();
            isCSMSwitchedOn = false;
        }
        Log.d(TAG,"isCSMSwitchedOn " + isCSMSwitchedOn);
        return isCSMSwitchedOn;
    }


    /**
     * Function to check if audio is enabled
     * @return boolean
     */
    public boolean isAudioEnabled() {
        boolean isAudioEnabled = false;
        try {
            isAudioEnabled =mServiceInterface.isAudioEnabled();
        } catch (RemoteException e) {
            e.printStackTrace();
            isAudioEnabled = false;
        }
        Log.d(TAG,"isAudioEnabled " + isAudioEnabled);
        return isAudioEnabled;

    }
    /**
     * Enable or disable audio
     * @param bEnable it's boolean
     */
    public boolean setAudioEnabled(boolean bEnable){
        boolean isSuccess = false;
        try {
            isSuccess =mServiceInterface.setAudioEnabled(bEnable);
        } catch (RemoteException e) {
            e.printStackTrace();
            isSuccess = false;
        }
        Log.d(TAG,"setAudioEnabled " + (isSuccess?"success":"failure"));
        return isSuccess;


    }


    /**
     * Function to check if the UI is enabled
     * @return boolean
     */
    public boolean isUIEnabled() {
        boolean isUIEnabled = false;
        try {
            isUIEnabled =mServiceInterface.isUIEnabled();
        } catch (RemoteException e) {
            e.printStackTrace();
            isUIEnabled = false;
        }
        Log.d(TAG,"isUIEnabled " + isUIEnabled);
        return isUIEnabled;

    }
    /**
     * Enable or disable the UI
     * @param isUIEnabled it's boolean
     */
    public boolean setUIEnabled(boolean isUIEnabled){

        boolean isSuccess = false;
        try {
            isSuccess =mServiceInterface.setUIEnabled(isUIEnabled);
        } catch (RemoteException e) {
            e.printStackTrace();
            isSuccess = false;
        }
        Log.d(TAG,"setUIEnabled " + (isSuccess?"success":"failure"));
        return isSuccess;

    }

    /**
     * Function to get the current active channel
     * @return int : the current channel, 0 if there is any error
     */
    public int getCurrentChannel() {
        // 0 is also the error value, so a real channel 0 cannot be told apart from a failure.
        int channelId = 0;
        try {
            channelId = mServiceInterface.getCurrentChannel();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        Log.d(TAG,"CurrentChannel is " + channelId);
        return channelId;
    }

    /**
     * This Api provides the Knob type available
     * @return the knob type, "-1" for error
     */
    public int getKnobType() {
        // -1 is returned only when the remote call throws. Otherwise the service's value is passed
        // through unchanged.
        int knobType =-1;
        try {
            knobType = mServiceInterface.getKnobType();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        Log.d(TAG,"Knob type : " + knobType);
        return knobType;
    }


    /**
     * This API returns the CSM's modelId
     * @return String -> return value returned from CSM. empty if there is any error or the return value as String
     */
    public String getRSMModelID(){
        String result = "";
        try {
            // The empty string is returned only when the call throws. Otherwise the service's
            // value is returned as is.
            result =mServiceInterface.getRSMModelID();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        Log.d(TAG,"RSM model ID is : " + result);
        return result;
    }


    /**
     * This API returns the available channels of the CSM
     * @return iTotalNumberofChannels -> return value returned from CSM. -1 if there is any error or the return value as int
     */
    public int getTotalAvailableChannels(){
        // -1 means the call threw. Any value from the service, including 0, is passed through.
        int iTotalNumberofChannels = -1;
        try {
            iTotalNumberofChannels =mServiceInterface.getTotalAvailableChannels();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        Log.d(TAG,"Available Channels : " + iTotalNumberofChannels);
        return iTotalNumberofChannels;
    }


    /**
     * This API returns whether the stopper is available
     * @return bool -> return value returned from CSM. false if there is any error or the return value as boolean
     */
    public boolean isStopperAvailable(){
        boolean bStopperCapable = false;
        try {
            bStopperCapable =mServiceInterface.isStopperAvailable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        Log.d(TAG,"isStopperAvailable is " + bStopperCapable);
        return bStopperCapable;
    }


    /**
     * This API returns whether the position indicator is available
     * @return bool -> return value returned from CSM. false if there is any error or the return value as boolean
     */
    public boolean isPosIndicatorAvailable(){
        boolean bPOSIndicatorCapable= false;
        try {
            bPOSIndicatorCapable =mServiceInterface.isPosIndicatorAvailable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        Log.d(TAG,"isPosIndicatorAvailable is " + bPOSIndicatorCapable);
        return bPOSIndicatorCapable;
    }

    /**
     * Register with csm service for event callbacks.
     * @param listener to send event notification for csm state changes
     * @return bool -> return value returned from CSM. false if there is any error or the return value as boolean
     */
    public boolean registerCSMEventListener(CSMEventListener listener){

            boolean isSuccess = false;
            try {
                // Registers this package's name together with the listener's binder stub. The
                // listener must not be null. Events then arrive through the listener's handler.
                isSuccess =mServiceInterface.registerCSMEventListener(mContext.getPackageName(),listener.callBack);
            } catch (RemoteException e) {
                e.printStackTrace();
                isSuccess = false;
            }
            Log.d(TAG,"registerCSMEventListener " + (isSuccess?"success":"failure"));
            return isSuccess;
    }
}
