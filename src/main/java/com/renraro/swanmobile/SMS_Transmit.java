/*
 * Sends queued outgoing text messages from a started service, at most one message per second.
 * onStartCommand takes an SMS_Message from the outSMS extra and appends it to an in-memory list,
 * unless its LocalConfigured flag is set. A main-thread Handler runs rSendSMS every second; each
 * run removes the head of the list and sends it, split into parts, to the message's Sender on a
 * new thread. Two receivers registered in onCreate and removed in onDestroy log the sent and
 * delivered results of every part.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.SmsManager;

import java.util.ArrayList;

public class SMS_Transmit extends Service {
	/**
	 * FIFO queue shared by onStartCommand and rSendSMS, which both run on the main thread; the
	 * worker threads only see the message they were given. The queue lives only in this instance,
	 * so entries still waiting at onDestroy are lost.
	 */
	private ArrayList<SMS_Message> pSMS_TX_Array = new ArrayList<SMS_Message>();  
	private Handler hSendSMS = new Handler();  
	
	/**
	 * Actions for the per-part result intents; they must match the IntentFilters registered in
	 * onCreate.
	 */
	private String SENT = "SMS_SENT";
	private String DELIVERED = "SMS_DELIVERED";
	private BroadcastReceiver sendReceiver;
	private BroadcastReceiver deliveredReceiver;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void onCreate() {
		//Start the send loop shortly after creation.
		hSendSMS.removeCallbacks(rSendSMS);
		// The first tick runs after 100 ms; from then on rSendSMS reposts itself every second.
		hSendSMS.postDelayed(rSendSMS, 100);
		
		sendReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				// Result codes not listed here are ignored without logging.
				switch (getResultCode()) {
					case Activity.RESULT_OK:
						if (LogService.LOG_DEBUG)
				        {
							LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SMS send result RESULT_OK");
				        }
						break;
	                    
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
						if (LogService.LOG_DEBUG)
				        {
							LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SMS send result RESULT_ERROR_GENERIC_FAILURE");
				        }
						break;
	                    
					case SmsManager.RESULT_ERROR_NO_SERVICE:
						if (LogService.LOG_DEBUG)
				        {
							LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SMS send result RESULT_ERROR_NO_SERVICE");
				        }
						break;
	                    
					case SmsManager.RESULT_ERROR_NULL_PDU:
						if (LogService.LOG_DEBUG)
				        {
							LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SMS send result RESULT_ERROR_NULL_PDU");
				        }
						break;
	                    
					case SmsManager.RESULT_ERROR_RADIO_OFF:
						if (LogService.LOG_DEBUG)
				        {
							LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SMS send result RESULT_ERROR_RADIO_OFF");
				        }
						break;
				}
			}
		};
		
		registerReceiver(sendReceiver, new IntentFilter(SENT));
		
		deliveredReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) {
				switch (getResultCode())
	            {
					case Activity.RESULT_OK:
						if (LogService.LOG_DEBUG)
				        {
							LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SMS delivered result RESULT_OK");
				        }
						break;
	                    
					case Activity.RESULT_CANCELED:
						if (LogService.LOG_DEBUG)
				        {
							LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SMS delivered result RESULT_CANCELED");
				        }
						break;
	            }
			}
		};
		
		registerReceiver(deliveredReceiver, new IntentFilter(DELIVERED));
		
		if (LogService.LOG_DEBUG)
        {
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SMS Transmit service created");
        }
	}
	
	public void onDestroy() {
		hSendSMS.removeCallbacks(rSendSMS);
		// Both receivers registered in onCreate are unregistered here, together with the callback
		// removal above.
		unregisterReceiver(sendReceiver);
		unregisterReceiver(deliveredReceiver);
		
		if (LogService.LOG_DEBUG)
        {
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SMS Transmit service stopped");
        }
		
		super.onDestroy();
	}
	
	// Startup of the service occurs here! 
	public int onStartCommand(Intent i, int flags, int startid) {
		try
		{
			// A null intent, which a sticky restart can deliver, or a missing extra throws here
			// and is only logged. START_STICKY is still returned.
			SMS_Message msg = i.getExtras().getParcelable("outSMS");			
			
			// Messages flagged as locally configured are dropped, not queued.
			if (msg.LocalConfigured[0] == false)
			{
				// Alarm not locally configured so we must add it to the queue and send it.
				sendSMS(msg);
				
				if (LogService.LOG_DEBUG)
		        {
					LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SMS put on SMS out queue and send");
		        }
			}
			else
			{
				if (LogService.LOG_DEBUG)
		        {
					LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SMS not send - locally initiated");
		        }
			}
			
			if (LogService.LOG_DEBUG)
	        {
				LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SMS Transmit service started/restarted");
	        }
		}
		catch(Exception e)
		{			
			LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error starting SMS Transmit service: " + e.getMessage());
		}
	
		//Restart Service if it is aborted
		return START_STICKY;
	}
	
	//Handle incoming messages: add them to transmit queue
	private void sendSMS(SMS_Message Message) {
		pSMS_TX_Array.add(Message);

		if (LogService.LOG_DEBUG)
        {
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SMS added to SMS TX queue");
        }
	}
	
	private Runnable rSendSMS = new Runnable() {		
		public void run() {
		    // Reposting first keeps the one-second loop running even while the list is empty,
		    // until onDestroy removes it.
		    hSendSMS.postDelayed(this, 1000); //Every 1sec this handler is executed
			// Only when the TX queue is filled.
			if (!pSMS_TX_Array.isEmpty()) {
				// Each send thread keeps its own message, as the next tick takes the next one.
				final SMS_Message pSMS_Message = pSMS_TX_Array.get(0);
				
				// Send SMS in new thread.
				new Thread(new Runnable() { public void run() {
					String msgDataWhole = "";
					SmsManager sm = SmsManager.getDefault();  
					// The worker thread only reads the captured message; divideMessage splits the
					// body into parts that each fit one SMS.
					ArrayList<String> msges = sm.divideMessage(pSMS_Message.Messagebody);
					int messageCount = msges.size();
					
					ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(messageCount);
					ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(messageCount);
					
					for (int i = 0; i < messageCount; i++)
					{
						// Every part gets a broadcast with the same action and request code 0, so
						// each part's result reaches the single receiver for that action.
						sentIntents.add(PendingIntent.getBroadcast(SMS_Transmit.this, 0, new Intent(SENT), 0));
						deliveryIntents.add(PendingIntent.getBroadcast(SMS_Transmit.this, 0, new Intent(DELIVERED), 0));
						msgDataWhole += msges.get(i);
					}
					
				    try {
						if (LogService.LOG_DEBUG)
				        {
							LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SMS Transmitted: " + pSMS_Message.Sender + ": " + msgDataWhole);
				        }
						
						// The destination is the message's Sender. The call returns before the
						// outcome is known, so 'succes' below only means no exception; the real
						// result arrives later through the SENT and DELIVERED broadcasts.
						sm.sendMultipartTextMessage(pSMS_Message.Sender, null, msges, sentIntents, deliveryIntents);
						if (LogService.LOG_DEBUG)
				        {
							LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SMS send succes");
				        }
					} catch (Exception sendfailed) {
						LogService.getInstance().writeToLog("ERROR", "SwanMobile", "SMS send failed :" + sendfailed.getMessage());
					}	
				}}).start();
			
				// The head is removed right after the thread starts, so the next tick takes the
				// next message however this send ends.
				pSMS_TX_Array.remove(0);
			}
		}
	};
}
