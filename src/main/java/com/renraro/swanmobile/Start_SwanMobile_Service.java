/*
 * Starts the main SwanMobile activity once the phone is ready after boot, and starts it again when
 * the app's task is removed. onStartCommand reads the start extras. If there is no usable SIM, it
 * posts rTimeout on the main looper, which launches the activity after bootDelayStart seconds.
 * Otherwise it registers mPhoneListener, which launches the activity on the first in-service
 * report and then unregisters itself. Both paths share mTelephonyMgr and mcontext, and onDestroy
 * cancels whichever one is still pending.
 */
package com.renraro.swanmobile;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

public class Start_SwanMobile_Service extends Service
{
	private Context mcontext;
	private boolean startContext;
	/**
	 * Delay in seconds for the SIM-less launch timer and for the pause in onTaskRemoved; onCreate
	 * sets 1, so before any start intent arrives the pause is one second.
	 */
	private int bootDelayStart;
	private TelephonyManager mTelephonyMgr;
	/**
	 * Created fresh on each SIM-less start command and cleared in onDestroy; being non-null means
	 * a timed launch may still be pending.
	 */
	private Handler hTimeout;
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		// Returning null means clients can only start this service, never bind to it.
		return null;
	}
	
	@Override public void onCreate() 
	{
		mcontext=this;
		bootDelayStart=1;
		startContext=false;
		LogService.getInstance().LogServiceSetContext(mcontext);
		if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Phone boot completed - Start Up service started");
	}
	
	
	@Override 
	public void onDestroy() 
	{
		if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Startup Service stopped ...");
		if (hTimeout!=null)
		{
    		// Cancelling the pending rTimeout keeps the activity from being launched by a service
    		// that has already been destroyed.
    		hTimeout.removeCallbacks(rTimeout);
    		hTimeout=null;
    		rTimeout=null;
    	}
		// Unregistering stops further service-state callbacks, which would otherwise keep
		// launching the activity after this service is gone.
		if (mTelephonyMgr!=null) mTelephonyMgr.listen(mPhoneListener,PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}
	
	
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
		// The sleep blocks the thread that delivers onTaskRemoved for bootDelayStart seconds, e.g.
		// 5 gives 5000 ms, before the activity is relaunched.
		try { Thread.sleep(bootDelayStart*1000); } catch (Exception e) {LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Auto restarting SwanMobile failed: "+e.getMessage()); }
    	Intent i = new Intent(mcontext, SwanMobile.class);
	    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    mcontext.startActivity(i);
	    // The restart intent carries no extras, so onStartCommand reads startContext as false and
	    // schedules no launch, and bootDelayStart becomes the default -1.
	    this.startService(new Intent(mcontext, Start_SwanMobile_Service.class));
	}
	
	
	
	
	@Override public int onStartCommand(Intent intent, int flags, int startid) 
	{
		// A sticky restart brings no intent and so no start request.
		if (intent==null) return START_STICKY;
		startContext=intent.getBooleanExtra("startContext", false);
		// A missing extra yields -1, which the next check leaves unchanged; only 0 is raised to 1,
		// so 0 gives a 1000 ms delay and 3 gives 3000 ms.
		bootDelayStart=intent.getIntExtra("bootStartup", -1);
		if (bootDelayStart==0) bootDelayStart=1;
		
		if (startContext==true)
    	{
    		mTelephonyMgr=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    		
    		// With the SIM absent or its state unknown, the launch is driven by a timer instead of
    		// waiting for the service state.
    		if ((mTelephonyMgr.getSimState()==TelephonyManager.SIM_STATE_ABSENT) || (mTelephonyMgr.getSimState()==TelephonyManager.SIM_STATE_UNKNOWN))
    		{
    			if (hTimeout!=null)
        		{
            		// Removing the earlier handler's callback first means a repeated start command
            		// replaces the pending launch rather than adding a second one.
            		hTimeout.removeCallbacks(rTimeout);
            		hTimeout=null;
            	}
    			hTimeout=new Handler(Looper.getMainLooper());
    			hTimeout.removeCallbacks(rTimeout);
    			hTimeout.postDelayed(rTimeout, bootDelayStart*1000);
    			if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SIM card not present - Start SwanMobile unconditionally");
    		}
    		else
    		{
    			// No launch happens here; it is deferred until the listener sees STATE_IN_SERVICE.
    			mTelephonyMgr.listen(mPhoneListener,PhoneStateListener.LISTEN_SERVICE_STATE);
    			if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SIM card present - Start Up service started");
    		}
    	} 
		return START_STICKY;
	}
	
	/**
	 * Reacts to service-state reports. Only the first in-service report launches the activity; any
	 * other state is just logged, and exceptions are logged instead of propagated.
	 */
	private PhoneStateListener mPhoneListener= new PhoneStateListener()
	{
		@Override public void onServiceStateChanged(ServiceState serviceState) 
		{
        	super.onServiceStateChanged(serviceState);
        	try
        	{
        		switch(serviceState.getState())
            	{
    	        	case ServiceState.STATE_IN_SERVICE:
    	        	{        		
    	        		// The listener unregisters before launching so that a later return to
    	        		// service, for example after losing coverage, does not open the activity
    	        		// again.
    	        		mTelephonyMgr.listen(mPhoneListener,PhoneStateListener.LISTEN_NONE);
    	        		Intent i = new Intent(mcontext, SwanMobile.class);
    	        	    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	        	    mcontext.startActivity(i);
    	        	    if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Phone ready - SwanMobile is starting");
    	        		break;
    	        	}
    	        	
    	        	default:
    	        	{
    	        		if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Service State changed");
    	        	}
            	}
        	}
        	catch (Exception e) { LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Service State listener failed: "+e.getMessage()); }
		}		
	};
	
	
	/**
	 * Timed launch used when there is no usable SIM. mTelephonyMgr is always set before this is
	 * posted.
	 */
	private Runnable rTimeout=new Runnable()
	{
		public void run()
		{
			if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Start up delay timer expired");
			// Clearing the listener here is harmless when none was registered, and it makes sure
			// no second launch can follow from service-state changes.
			mTelephonyMgr.listen(mPhoneListener,PhoneStateListener.LISTEN_NONE);
			Intent i = new Intent(mcontext, SwanMobile.class);
	        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        mcontext.startActivity(i);
	        if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Phone ready - SwanMobile is starting");
		}
	};
}
