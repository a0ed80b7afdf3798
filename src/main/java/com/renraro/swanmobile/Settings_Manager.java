/*
 * Runs a started and bound service that requests a license or a setup from a system phone and
 * tracks each request until a reply or a timeout. GetLicense and GetSetup each start a timer
 * through Timer_Control and set a pending preference. They then send the request by SMS, or for
 * setup through the bound ctClientSwanMobileService when settings_use_ip_sms is "IP", broadcast a
 * SETTINGS_CONTROL intent to show a dialog, and acquire a partial wake lock. A receiver on
 * TIMER_CONTROL handles timer stops, new setups and new licenses by releasing the lock, updating
 * preferences and broadcasting dialog-hide intents. A new license chains straight into a setup
 * request to the remembered phone.
 */
package com.renraro.swanmobile;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.renraro.swanmobile.ctlink.client.ctClientSwanMobileService;

import java.util.Vector;

public class Settings_Manager extends Service implements IsettingsManagerSink
{

	public class settingsManagerBinder extends Binder
	{
		/**
		 * Binding clients pass their ctClientSwanMobileService here. Storing it is what lets a
		 * later IP setup request reach that client.
		 */
		public Settings_Manager getService(ctClientSwanMobileService ctCSMS)
		{
			ctLinkClientService = ctCSMS;
			return Settings_Manager.this;
		}
	}

	private BroadcastReceiver timeout_receiver;
	private IntentFilter intentFilter;
	
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	
	/**
	 * The last phone a license or setup was requested from. The license handler reuses it for the
	 * follow-up setup request, so it is null until onStartCommand or onSetupRequest has stored
	 * one.
	 */
	private String phone; 
	
	private PowerManager powermanager;
	private PowerManager.WakeLock wakelock;
	private settingsManagerBinder binder;
	private ctClientSwanMobileService ctLinkClientService;

	private Vector<IctLinkServerSource> eventlisteners = 
		new Vector<IctLinkServerSource>();
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onCreate()
	{
		binder = new settingsManagerBinder();
		
		powermanager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// Keeps the CPU running while a request awaits its answer. It is acquired in GetLicense
		// and GetSetup and released by the receiver or onDestroy.
		wakelock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"SwanMobile_SM");
		// Held while a request is pending: a repeated request while pending does not add a count.
		wakelock.setReferenceCounted(false);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		timeout_receiver = new BroadcastReceiver()
		{
			
			@Override
			public void onReceive(Context context, Intent intent)
			{
				boolean qualified = false;
				Intent s_intent = null;
				
				Timer_Message timer_msg = intent.getParcelableExtra("stopTimer");
				boolean newsetup = intent.getBooleanExtra("newSetup", false);
				boolean newsetupFromIP = intent.getBooleanExtra("newSetupFromIP", false);
				boolean newlicense = intent.getBooleanExtra("newLicense", false);

				if (timer_msg != null)
				{
					// Only stops of this service's own two timers count; stops of other timers
					// sent on the same action are ignored.
					if ((timer_msg.Identifier.equals("OnTimeout_Settings")) || (timer_msg.Identifier.equals("OnTimeout_License")))
					{
						qualified = true;
					}
				}
				
				// s_intent is built here for every case that sends it later, so the license and
				// timeout branches below use it without a null check.
				if (qualified || newsetup || newlicense)
				{
					s_intent = new Intent();
					s_intent.setAction("com.renraro.swanmobile.SETTINGS_CONTROL");

					// Any outcome ends the wait. The isHeld check matters because releasing an
					// unheld wake lock throws.
					if (wakelock.isHeld())
					{
						wakelock.release();
						if (LogService.LOG_DEBUG)
							LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Settings_Manager Wake Lock released");
					}
				}
				
				if (newlicense)
				{
					editor = prefs.edit();
					editor.putBoolean("settings_license_valid", true);
					editor.putBoolean("settings_license_pending", false);
					editor.putString("settings_use_ip_sms", "SMS");
					editor.commit();
					
					// HIDE_LICENSE is sent before the setup request, which in turn broadcasts
					// SHOW_SETUP and acquires the wake lock again.
					s_intent.putExtra("SshowDialog", Settings.DialogStatus.HIDE_LICENSE);
					sendBroadcast(s_intent);

					// A valid license was received - request the setup next
					GetSetup(phone);

					if (LogService.LOG_DEBUG)
						LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "New valid License received");
				}
				
				if (newsetup)
					onNewSetupReceived(context, newsetupFromIP);

				// A stop of either timer hides the same timeout dialog; the code does not tell
				// here which request timed out.
				if (qualified)
				{
					s_intent.putExtra("SshowDialog", Settings.DialogStatus.HIDE_TIMEOUT);
					sendBroadcast(s_intent);
				}
			}
		};

		intentFilter = new IntentFilter();
		intentFilter.addAction("com.renraro.swanmobile.TIMER_CONTROL");
		// The receiver is registered in onCreate and unregistered in onDestroy, so it lives
		// exactly as long as the service.
		registerReceiver(timeout_receiver, intentFilter);
		
		if (LogService.LOG_DEBUG)
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Settings_Manager created");
	}

	@Override
	public void onDestroy()
	{
		if (wakelock.isHeld())
		{
			wakelock.release();
			if (LogService.LOG_DEBUG)
				LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Settings_Manager Wake Lock released");
		}
				
		unregisterReceiver(timeout_receiver);
		if (LogService.LOG_DEBUG)
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Settings_Manager service stopped");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid)
	{
		Bundle extras;

		try
		{
			if (LogService.LOG_DEBUG)
				LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Settings_Manager service started/restarted");

			// On a sticky restart the system may pass a null intent. The resulting exception is
			// caught and logged, and the service still returns START_STICKY.
			extras = intent.getExtras();
			if (extras != null)
			{
				String gL = extras.getString("getLicense");
				String gS = extras.getString("getSettings");

				// If both extras are present, both requests go out and phone ends up as the setup
				// phone, because gS is stored last.
				if (gL != null)
				{
					GetLicense(gL);
					phone = gL;
				}
				
				if (gS != null)
				{
					GetSetup(gS);
					phone = gS;
				}
			}			

		}
		catch (Exception e)
		{
			LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error starting Settings Manager service: " + e.getMessage());
		}
		return START_STICKY;
	}
	
	public void addSettingsManagerEventListener(IctLinkServerSource ctel)
	{
		eventlisteners.add(ctel);
	}
	
	public void delSettingsManagerEventListener(IctLinkServerSource ctel)
	{
		eventlisteners.remove(ctel);
	}
 
	/**
	 * Entry point for callers that hold the service through the binder. It works like a
	 * getSettings start, without the license step.
	 */
	public void onSetupRequest(String systemPhone)
	{
		GetSetup(systemPhone);
		phone = systemPhone;
	}

	
	private void GetLicense(String Phone)
	{
		Timer_Message msg = new Timer_Message();

		msg.Identifier = "OnTimeout_License";
		// Names the pending flag that is set to true just below, pairing it with this timer.
		msg.Preference = "settings_license_pending";
		msg.Timeout = 120;

		Intent timer_intent = new Intent(this, Timer_Control.class);
		timer_intent.setAction("com.renraro.swanmobile.TIMER_CONTROL");
		timer_intent.putExtra("startTimer", msg);
		startService(timer_intent);

		//To start SMS transmission at phone level
		Intent sms_intent = new Intent(this, SMS_Transmit.class);
		SMS_Message sms_msg = new SMS_Message();
		sms_msg.Sender = Phone;
		sms_msg.Messagebody = "\247LIC\247" + "SwanMobilePda";
		sms_msg.Category = SMS_Message.SMSCategory.LIC;
		sms_msg.LocalConfigured[0] = false; //Do not redirect to server app
		sms_intent.putExtra("outSMS", sms_msg);
		startService(sms_intent);
		
		editor = prefs.edit();
		editor.putBoolean("settings_license_pending", true);
		editor.commit();

		Intent intent = new Intent();
		intent.setAction("com.renraro.swanmobile.SETTINGS_CONTROL");
		intent.putExtra("SshowDialog", Settings.DialogStatus.SHOW_LICENSE);
		sendBroadcast(intent);

		wakelock.acquire();
		if (LogService.LOG_DEBUG)
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Settings_Manager Wake Lock acquired");
	}
	
	private void GetSetup(String Phone)
	{
		Timer_Message msg = new Timer_Message();

		msg.Identifier = "OnTimeout_Settings";
		msg.Preference = "settings_setup_pending";
		msg.Timeout = 120;

		Intent timer_intent = new Intent(this, Timer_Control.class);
		timer_intent.setAction("com.renraro.swanmobile.TIMER_CONTROL");
		timer_intent.putExtra("startTimer", msg);
		startService(timer_intent);

		editor = prefs.edit();
		editor.putBoolean("settings_setup_pending", true);
		editor.commit();

		// Setting_Message and the license handler both store "SMS" here, so after either of them
		// the next setup request goes by SMS.
		if (prefs.getString("settings_use_ip_sms", "SMS").equals("IP"))
		{
			// The client service is only set once it has bound to this service
			if (ctLinkClientService != null)
				ctLinkClientService.onSetupNotification();
		}
		else //default to SMS if anything else in settings_use_ip_sms
		{
			//To start SMS transmission at phone level
			Intent sms_intent = new Intent(this, SMS_Transmit.class);
			SMS_Message sms_msg = new SMS_Message();
			sms_msg.Sender = Phone;
			sms_msg.Messagebody = "Swansetup";
			sms_msg.Category = SMS_Message.SMSCategory.SETUP;
			sms_msg.LocalConfigured[0] = false; //Do not redirect to server app
			sms_intent.putExtra("outSMS", sms_msg);
			startService(sms_intent);
		}
		
		Intent intent = new Intent();
		intent.setAction("com.renraro.swanmobile.SETTINGS_CONTROL");
		intent.putExtra("SshowDialog", Settings.DialogStatus.SHOW_SETUP);
		sendBroadcast(intent);

		// Acquired only after the request and the dialog broadcast have gone out; the receiver or
		// onDestroy releases it.
		wakelock.acquire();
		if (LogService.LOG_DEBUG)
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Settings_Manager Wake Lock acquired");

	}
		
	private void onNewSetupReceived(Context context, boolean fromIP)
	{
		Intent intent = new Intent();
		intent.setAction("com.renraro.swanmobile.SETTINGS_CONTROL");
		editor = prefs.edit();
		
		// IP and SMS setups store their receive time under separate keys, so each transport keeps
		// its own last-received timestamp.
		if (fromIP)
			editor.putLong("settings_ctlink_setup_received", System.currentTimeMillis());
		else
			editor.putLong("settings_setup_received", System.currentTimeMillis());
		editor.putBoolean("settings_setup_pending", false);
		
		// When a system request is flagged, its phone becomes both the system phone and
		// PREF_SETUP_PHONE, and the flag is cleared. Otherwise the system phone is copied from
		// PREF_SETUP_PHONE, defaulting to an empty string.
		if (prefs.getBoolean("system_request", false))
		{
			editor.putString("settings_system_phone", prefs.getString("system_request_system_phone", ""));
			editor.putString("PREF_SETUP_PHONE", prefs.getString("system_request_system_phone", ""));
			editor.putBoolean("system_request",false);
		}
		else
		{
			editor.putString("settings_system_phone", prefs.getString("PREF_SETUP_PHONE", ""));
			
		}
		editor.commit();
		intent.putExtra("SshowDialog", Settings.DialogStatus.HIDE_SETUP);
		sendBroadcast(intent);
			
		// Uses the context passed in from onReceive, since this runs inside the broadcast
		// receiver.
		Toast mToast = Toast.makeText(context, context.getString(R.string.settings_new_setup), Toast.LENGTH_LONG);
	    mToast.show();
			
		if (LogService.LOG_DEBUG)
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "New valid Setup received");
	}
}
