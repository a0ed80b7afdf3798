/*
 * Runs countdown timers as a started service, driven by a runnable that re-posts itself on a
 * Handler every 100 ms. onStartCommand reads a Timer_Message from the "startTimer" extra and
 * multiplies its Timeout by 10 into ticks, so Timeout 3 becomes 30 ticks, about 3 seconds. A new
 * message whose Identifier matches a pending timer replaces it. Each tick lowers every Timeout by
 * one. An expired timer sets its named preference to false, is broadcast with action TIMER_CONTROL
 * under "stopTimer", and is dropped.
 */
package com.renraro.swanmobile;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class Timer_Control extends Service
{
	/**
	 * Uses the looper of the thread that builds the service, so ticks and onStartCommand run on
	 * that thread.
	 */
	private Handler hTimer = new Handler();
	/**
	 * Pending timers, each holding its remaining 100 ms ticks.
	 */
	private ArrayList<Timer_Message> pTimer_Message_Array = new ArrayList<Timer_Message>();
	
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	
	//-----------------------------------------------------------------------------------
	
	private Runnable rTimerCheck = new Runnable()
	{
		Timer_Message msg;
		
		@Override
		public void run()
		{
			if (!pTimer_Message_Array.isEmpty())
			{
				for (int i = 0; i < pTimer_Message_Array.size(); i++)
				{
					msg = pTimer_Message_Array.get(i);

					// Stored Timeout 30 reaches 0 on the 30th pass; the delay between passes adds
					// to the real time.
					msg.Timeout -= 1;
					
					if (msg.Timeout <= 0)
					{
						// Set the timeout preference
						
						prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				    	editor = prefs.edit();
						// Expiry writes false to the key the sender named in Preference.
						editor.putBoolean(msg.Preference, false);
						editor.commit();
						
						// Set broadcast message
						
						Intent timeout_intent = new Intent();
						
						timeout_intent.setAction("com.renraro.swanmobile.TIMER_CONTROL");
						// The broadcast carries the message itself, whose Timeout is now zero or
						// below.
						timeout_intent.putExtra("stopTimer", msg);
						
		        		sendBroadcast(timeout_intent);
		        		
		        		// Remove timer
		        		
		        		pTimer_Message_Array.remove(i);
		        		
		        		// Removal shifts the next timer down to this index, so it is visited next.
		        		i--;
					}
				}
			}
			
			// Repeat after 100ms
			
			hTimer.postDelayed(this, 100);
		}
	};
	
	//-----------------------------------------------------------------------------------

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	//-----------------------------------------------------------------------------------
	
	@Override
    public void onCreate()
    {
        // Clearing any pending post first prevents a second chain of ticks.
        hTimer.removeCallbacks(rTimerCheck);
        hTimer.postDelayed(rTimerCheck, 100); // every 100ms
    }
	
	//-----------------------------------------------------------------------------------
	
	@Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pending timers end here without a broadcast or a preference write.
        hTimer.removeCallbacks(rTimerCheck);
    }
	
	//-----------------------------------------------------------------------------------
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startid)
	{
		try
		{
			boolean	add_new = true;
			
			Bundle bundle = intent.getExtras();
			Timer_Message timer_msg = bundle.getParcelable("startTimer");
			
			if (!pTimer_Message_Array.isEmpty())
			{
				for (int i = 0; i < pTimer_Message_Array.size(); i++)
				{
					Timer_Message msg = pTimer_Message_Array.get(i);
					
					// Identifier is compared with equals, so a null Identifier on a stored message
					// throws and the request is only logged.
					if (msg.Identifier.equals(timer_msg.Identifier))
					{
						add_new = false;
						
						pTimer_Message_Array.remove(i); // remove old message
						
						// Timeout 0 for a known Identifier cancels that timer silently.
						if (timer_msg.Timeout != 0)
						{
							timer_msg.Timeout *= 10; // change timeout to ticks of 100ms
							pTimer_Message_Array.add(timer_msg); // add new message
						}
						
						break;
					}
				}
				
				// An unmatched message is added even with Timeout 0; it goes to -1 and expires on
				// the next tick.
				if (add_new)
				{
					timer_msg.Timeout *= 10; // change timeout to ticks of 100ms
					pTimer_Message_Array.add(timer_msg); // add new message
				}
			}
			else
			{
				timer_msg.Timeout *= 10; // change timeout to ticks of 100ms
				pTimer_Message_Array.add(timer_msg); // add new message
			}
		}
		catch (Exception e)
		{
			// Write error message
			// -------------------
		
			LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error starting Timer Control service: " + e.getMessage());
		}
		
		// A restarted service is a new instance, so its list starts empty.
		return START_STICKY; // start service explicitly and stop it explicitly
	}
}
