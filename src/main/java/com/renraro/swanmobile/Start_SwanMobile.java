/*
 * A boot-completed receiver. When the autostart preference is on, it starts
 * Start_SwanMobile_Service with a startup delay value and a start-context flag; when it is off, it
 * only logs. It also gives LogService a context if none is set yet, so later log writes can go to
 * file.
 */
package com.renraro.swanmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Start_SwanMobile extends BroadcastReceiver
{

	private Context mcontext;
	private Intent mintent;
	private SharedPreferences prefs;
	/**
	 * Sent as the "bootStartup" extra; the startup service decides what the value means.
	 */
	private static int DELAY_START_TIMEOUT = 5;
	
	public Start_SwanMobile()
	{
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		mcontext = context;
		
		// On boot completed, start the startup service if autostart is enabled
		if (intent.getAction() != null)
		{
			// The null check just above keeps an intent with no action from throwing; every action
			// other than boot completion is ignored.
			if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))
			{
				prefs = PreferenceManager.getDefaultSharedPreferences(mcontext);
				
				//Try to set the LogService context for onwards log write to file
				if (LogService.getInstance().LogServiceGetContext() == null)
				{
					LogService.getInstance().LogServiceSetContext(mcontext);
				}
					
				// if PREF_AUTOSTART_CHK_BOX is true - start follow on service
				if (prefs.getBoolean("PREF_AUTOSTART_CHK_BOX", false) == true)
				{
					if (LogService.LOG_DEBUG)
						LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Phone boot completed - now try start SwanMobile Start Up service");					
					
					mintent = new Intent(mcontext, Start_SwanMobile_Service.class);
					mintent.putExtra("bootStartup", DELAY_START_TIMEOUT);
					mintent.putExtra("startContext", true);
					mintent.setAction("com.renraro.swanmobile.SWANMOBILE_STARTUP");
					// The explicit component plus the SWANMOBILE_STARTUP action lets the service
					// tell this boot start apart from other starts.
					mcontext.startService(mintent);
				}
				else
				{
					if (LogService.LOG_DEBUG)
						LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Phone boot completed - Autostart turned off");
				}
			}
		}
	}

}
