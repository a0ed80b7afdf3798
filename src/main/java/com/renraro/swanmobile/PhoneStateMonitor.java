/*
 * Watches the phone's service state, GSM signal strength and cell location, and passes each change
 * as simple values to the IPhoneStateListener given at construction. Each change is also logged
 * through LogService when debug logging is on. start registers the inner mPhoneListener with the
 * TelephonyManager and stop unregisters it, so callbacks arrive only between those two calls. Any
 * exception inside a callback, including one thrown by the listener, is caught and written as an
 * ERROR log entry instead of propagating.
 */
package com.renraro.swanmobile;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

public class PhoneStateMonitor extends PhoneStateListener {
	
    private Context mcontext;
    
    private static final String LOG_TAG = "PhoneStateMonitor";

    private TelephonyManager mTelephonyMgr;
    private IPhoneStateListener psListener;

    public PhoneStateMonitor(Context context, IPhoneStateListener phoneStateListener) {
    	if (LogService.LOG_DEBUG) {LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Phone State Monitor created");}
    	mcontext=context;
        mTelephonyMgr = (TelephonyManager) mcontext.getSystemService(Context.TELEPHONY_SERVICE);
        psListener = phoneStateListener;
    }

    public void start() {
        mTelephonyMgr.listen(mPhoneListener, 
            PhoneStateListener.LISTEN_SIGNAL_STRENGTHS |
            PhoneStateListener.LISTEN_SERVICE_STATE |
            PhoneStateListener.LISTEN_CELL_LOCATION );
    }

    public void stop() {
        // LISTEN_NONE removes every subscription of mPhoneListener; calling start again registers
        // it anew.
        mTelephonyMgr.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
    }

    private PhoneStateListener mPhoneListener = new PhoneStateListener()
    {
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);            
            try {
	    		// Only these four states get a debug line, but the raw state code is forwarded to
	    		// the listener whatever its value.
	    		switch (serviceState.getState()) {
	    		case ServiceState.STATE_IN_SERVICE:
	    			if (LogService.LOG_DEBUG) {LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Phone state service is: In Service");}
	    			break;

	    		case ServiceState.STATE_OUT_OF_SERVICE:
	    			if (LogService.LOG_DEBUG) {LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Phone state service is: Out of Service");}
	    			break;

	    		case ServiceState.STATE_EMERGENCY_ONLY:
	    			if (LogService.LOG_DEBUG) {LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Phone state service is: Emergency only");}
	    			break;

	    		case ServiceState.STATE_POWER_OFF:
	    			if (LogService.LOG_DEBUG) {LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Phone state service is: Power off");}
	    			break;
	    		}
	    		
                psListener.onServiceStateChanged(serviceState.getState());
            }
            catch (Exception e) {
            LogService.getInstance().writeToLog("ERROR", LOG_TAG, "Phone state service failed: " + e.getMessage());
        }
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength)
        {
        	String rssi_dbm = "Undefined RSSI";
            super.onSignalStrengthsChanged(signalStrength);
            try {            	
                // The GSM value is in steps of 2 dBm above -113 dBm, so 20 becomes 20*2-113 = -73
                // and 0 becomes -113.
                int rssi = signalStrength.getGsmSignalStrength();
                //The desired range for rssi from the getGsmSignalStrength() call is 0 to 31
                if (rssi >= 0 || rssi < 31)
                {
                rssi_dbm = Integer.toString(rssi*2 - 113);
                }
                // This check runs after the conversion, so for 99 it replaces the computed string
                // "85" with "Unknown RSSI" before the listener sees it.
                if (rssi == 99) {rssi_dbm = "Unknown RSSI";}                
                psListener.onRSSIChanged(rssi_dbm);
                if (LogService.LOG_DEBUG) {LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "New GSM RSSI value delivered: " + Integer.toString(rssi, 10) + " = " + rssi_dbm);}
            }
            catch (Exception e) {
            LogService.getInstance().writeToLog("ERROR", LOG_TAG, "GSM RSSI value change failed: " + e.getMessage());  
        }
        }

        @Override
        public void onCellLocationChanged(CellLocation location) {
        	super.onCellLocationChanged(location);            
            try {
                // A location that is not a GsmCellLocation, or a null one, throws here; the catch
                // below logs it and the listener is not called.
                GsmCellLocation gsmCellLocation = ((GsmCellLocation)location);
                int cid = gsmCellLocation.getCid();
                int lac = gsmCellLocation.getLac();                
                psListener.onLocationChanged(Integer.toString(cid), Integer.toString(lac));
                // The listener gets CID and LAC in decimal while this debug line prints them in
                // hexadecimal, so a CID of 4660 is logged as 1234.
                if (LogService.LOG_DEBUG) {LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Cell location changed: CID = " + Integer.toString(cid,16) + "  LAC = " + Integer.toString(lac,16));}
            }
            catch (Exception e) {
            LogService.getInstance().writeToLog("ERROR", LOG_TAG, "Cell location changed failed: " + e.getMessage());
        }
        }            

    };
}
