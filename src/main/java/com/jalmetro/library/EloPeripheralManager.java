/*
 * Wraps the platform's Elo peripheral service for an app. It fetches the service from the given
 * Context, drives the barcode reader and GPIO80 through it, and passes the service's callbacks to
 * the app's EloPeripheralEventListener through the inner PeripheralListener. Callbacks arrive only
 * between OnResume, which registers that listener, and OnPause, which unregisters it. A
 * RemoteException is caught inside every control method, so it never reaches callers.
 */
package com.jalmetro.library;

import android.content.Context;
import android.elo.peripheral.ELOPeripheralEventListener;
import android.elo.peripheral.ELOPeripheralManager;
import android.os.RemoteException;
import android.util.Log;

public class EloPeripheralManager {
    private final static String TAG = "Elo";
    private final static String TAG_TITLE = "[Peripheral Manager] ";
    private ELOPeripheralEventListener mListener = null;
    private EloPeripheralEventListener eventLister = null;
    
    private ELOPeripheralManager mEloManager = null;
    
    /**
     * The listener given here is the one PeripheralListener forwards every reported event to.
     */
    public EloPeripheralManager(Context appContext,EloPeripheralEventListener event){
    	mEloManager = (ELOPeripheralManager)appContext.getSystemService("elo");
    	mListener = new PeripheralListener();
    	eventLister = event;
    	Log.d(TAG, TAG_TITLE + "Constructor");
    }
     
    public void OnPause(){
    	mEloManager.unregisterListener(mListener);
    }    
    public void OnResume(){
    	mEloManager.registerListener(mListener);
    }
    
    public void pullGpio80High(){
    	// A RemoteException is dropped without logging; the log line runs only on success.
    	try{
    		mEloManager.mGPIO_APIs.pullHighGPIO("gpio80");
    		Log.d(TAG,TAG_TITLE+"Pull High");
    	}
        catch(RemoteException e){
        	
        }
    }
    
    public void pullGpio80Low(){
    	try{
    		mEloManager.mGPIO_APIs.pullLowGPIO("gpio80");
    		Log.d(TAG,TAG_TITLE+"Pull Low");
    	}
        catch(RemoteException e){
        	
        }
    }
    
    public void disactiveBcr(){
    	Log.d(TAG, TAG_TITLE + "runnableStopActiveBCR");
    	try {
			mEloManager.mBCR_APIs.disactiveBCR();
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException, ex: " + ex);
		}
    }
    
    public void activeBcr(){
    	 try {
             mEloManager.mBCR_APIs.activeBCR();
         } catch(RemoteException ex) {
             Log.e(TAG, "RemoteException, ex: " + ex);
         }
    }
     
    private class PeripheralListener extends ELOPeripheralEventListener {
        @Override
        public void onBCR_StateChange(int state, String data) {
        	// Connection and disconnection forward only the state, received data forwards the
        	// scanned string as well, auto-disable is only logged, and any other state is logged
        	// as an error.
        	switch(state)
        	{
        		case EloPeripheralEventListener.BCR_STATE_DEVICE_CONNECTION:
        			eventLister.onEvent(state);
        			Log.w(TAG, TAG_TITLE + "BCR_STATE_DEVICE_CONNECTION");
                break;

            case EloPeripheralEventListener.BCR_STATE_DEVICE_DISCONNECTION:
            	eventLister.onEvent(state);
        		Log.w(TAG, TAG_TITLE + "BCR_STATE_DEVICE_DISCONNECTION");
                break;

            case EloPeripheralEventListener.BCR_STATE_DATA_RECEIVIED:
        		Log.w(TAG, TAG_TITLE + "BCR_STATE_DATA_RECEIVIED; data: " + data);
        		eventLister.onEvent(state, data);
                break;

            case EloPeripheralEventListener.BCR_STATE_PIN_AUTO_DISABLE:
        		Log.w(TAG, TAG_TITLE + "BCR_STATE_PIN_AUTO_DISABLE");
                break;
                
            default:
            	Log.e(TAG, TAG_TITLE + "Error; state: " + state + ", data: " + data);
        	}
        }
        public void onGPIO_StateChange(int state, String pinName) {
            Log.w(TAG, TAG_TITLE + "onGPIO_StateChange; data: " + pinName +" state: "+state );
            
           
            // The pin number follows a four-character prefix, so "gpio81" gives 81; only pins 81
            // and 82 reach the app, with the pin number first and the state second. A name without
            // digits after the prefix throws NumberFormatException.
            switch(Integer.parseInt(pinName.substring(4)))
            {
            	case EloPeripheralEventListener.GPIO81_INPUT_CHANGE:		
            	case EloPeripheralEventListener.GPIO82_INPUT_CHANGE:
            	eventLister.onEvent(Integer.parseInt(pinName.substring(4)), state);
            	break;            	
            }
        }
    }
}
