/*
 * Background service that carries a contact-person start or stop request to the server and records
 * the answer. onStartCommand checks the stored phone, PIN and pending flag. SendRequest then
 * starts a timeout timer and sends the command over the ctLink client when isIPConnected is set,
 * or as an SMS otherwise; it also sets CONTACT_PENDING, tells the Contact screen to show its
 * dialog and takes a wake lock. The answer comes through onContactPersonResponse, a CONTACT_UPDATE
 * broadcast or the timer's stop message. All three meet in updateContactPerson, which stores the
 * name, clears the flag, hides the dialog, plays a sound and releases the lock. A binder client
 * must call getService before the listener methods, because those use the ctLink client that
 * getService stores.
 */
package com.renraro.swanmobile;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.renraro.swanmobile.ctlink.client.ctClientSwanMobileService;

public class Contact_Manager extends Service implements IctLinkServerSink
{
	private contactPersonManagerBinder	binder = new contactPersonManagerBinder();
	private ctClientSwanMobileService									ctLinkClientService;
	/**
	 * Set by the add and del listener methods; it picks the IP path and the shorter timeout in
	 * SendRequest.
	 */
	private boolean				                        isIPConnected;
	private BroadcastReceiver                           timeout_receiver;
	private IntentFilter                                intentFilter;
	private MediaPlayer                                 pMediaPlayer;
	private AudioManager                                audioManager;
	private PowerManager.WakeLock                       wakelock;
	private PowerManager                                powermanager;
	private SharedPreferences                           prefs;
	private SharedPreferences.Editor                    editor;
	private int                                         volume_org;
	
	public Contact_Manager()
	{
	}

	public IBinder onBind(Intent i)
	{
		return binder;
	}
	
	public void onCreate()
	{
		isIPConnected      = false;
		audioManager       = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		volume_org         = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		powermanager       = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// A partial lock keeps the CPU running while an answer is awaited; with reference
		// counting, each acquire needs its own release.
		wakelock           = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SwanMobile_CM");
		wakelock.setReferenceCounted(true);
		
		// defines BroadcastReceiver
		timeout_receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				updateContactPerson(context, intent);
			}
		};
		
		// register intentFilter
		intentFilter = new IntentFilter();
		// TIMER_CONTROL delivers the timer's stop message and CONTACT_UPDATE delivers names parsed
		// from SMS answers; both go to updateContactPerson.
		intentFilter.addAction("com.renraro.swanmobile.TIMER_CONTROL");
		intentFilter.addAction("com.renraro.swanmobile.CONTACT_UPDATE");
		registerReceiver(timeout_receiver, intentFilter);
		
		if(LogService.LOG_DEBUG) {
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Contact_Manager service created");
		}
	}
	
	public void onDestroy()
	{
		isIPConnected = false;
		if(pMediaPlayer != null) {
			pMediaPlayer.release();
			pMediaPlayer = null;
		}
		// Releases a lock that is still held because no answer or timeout arrived before the
		// service ended.
		if(wakelock.isHeld()) {
			wakelock.release();
			
			if (LogService.LOG_DEBUG) {
				LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Contact_Manager Wake Lock released");
			}
		}
		unregisterReceiver(timeout_receiver);
		
		if(LogService.LOG_DEBUG) {
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Contact_Manager service stopped");
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startid)
	{
		if(LogService.LOG_DEBUG) {
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Contact_Manager service started/restarted");
		}
		
		try {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// valueOf throws for a missing or unknown name; the catch below logs this and the
				// service keeps running.
				Contact.COMMAND command = Contact.COMMAND.valueOf(extras.getString("cmdContact"));
				if (command != null) {
					prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					String phone            = prefs.getString("settings_system_phone","");
					String contact_pin      = prefs.getString(Contact.CONTACT_PIN,"");
					Boolean contact_pending = prefs.getBoolean(Contact.CONTACT_PENDING,false);
					// A request goes out only with a configured system phone number, a stored PIN
					// and no request already pending. Because the pending flag blocks new requests
					// until it is cleared, each wake-lock acquire is paired with one release.
					if (!phone.equals("") && !contact_pending && !contact_pin.equals("")) {
						switch (command) {
							case CONTACT_START:
								SendRequest(phone, contact_pin, command);
								break;
							case CONTACT_STOP:
								SendRequest(phone, contact_pin, command);
								break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error starting Contact Manager service: " + e.getMessage());
		}
		// START_STICKY asks the system to recreate the service after it has been killed.
		return START_STICKY;
	}
	
	public class contactPersonManagerBinder extends Binder
	{
		/**
		 * Stores the caller's ctLink client, which SendRequest and the listener methods use later,
		 * so this call must come first.
		 */
		public Contact_Manager getService(ctClientSwanMobileService ctCSMS)
		{
			ctLinkClientService = ctCSMS;
			return Contact_Manager.this;
		}
	}
	
	public void addContactManagerEventListener(IctLinkServerSource ctel)
	{
		isIPConnected = true;
		// Registers this service as sink so server answers reach onContactPersonResponse; the ctel
		// argument is not used.
		ctLinkClientService.addctClientSwanMobileServerSinkListener(this);
	}
	
	public void delContactManagerEventListener(IctLinkServerSource ctel)
	{
		isIPConnected = false;
		ctLinkClientService.delctClientSwanMobileServerSinkListener(this);
	}
	
	public void onAlarmRequestNotification(Alarm_Message am) {
	}
	
	public void onArchivedAlarmResponse(String uniqueID, int costumerID, int listCount, Archived_Data[] archivedData) {
	}
	
	public void onGroupUpdateResponse(GroupList group_my, GroupList group_not) {
	}

	/**
	 * Turns the server action into the text updateContactPerson expects: action 0 gives ""
	 * (stopped), 2 gives the error string, and any other value gives the name. For example, action
	 * 1 with name "Anna" stores "Anna" and plays the start sound.
	 */
	public void onContactPersonResponse(String uniqueID, int action, String name)
	{
		Context context = getApplicationContext();
		String contactName = "";
		if (action != 0)
		{
			contactName = name;
		}
		Intent intent = new Intent();
		if (action == 2) {
			intent.putExtra("newContact", context.getString(R.string.contact_get_person_error));
		}
		else {
			intent.putExtra("newContact", contactName);
		}
		updateContactPerson(context, intent);
	}

	public void onSetupResponse(String uniqueID, int alarmSoundDuration, String cancelCode, String postponeCode, String systemPhonenumber, String contactPhonenumber, String contactPIN, String appPIN, int lowBatt, int aliveTick, int keepAliveTick) {
	}
	
	public void onAliveAckResponse(String uniqueID) {
	}
	
	public void onPhoneStatusRequest(String uniqueID) {
	}
		
	private void SendRequest(String Phone, String PIN, Contact.COMMAND Command) {
		// The identifier and preference key let updateContactPerson recognise this timer's stop
		// message; the Timeout is 15 on the IP path and 120 on the SMS path.
		Timer_Message tm  = new Timer_Message();
		tm.Identifier     = "OnTimeout_Contact";
		tm.Preference     = "CONTACT_PENDING";
		if (isIPConnected) {
			tm.Timeout    = 15;
		}
		else {
			tm.Timeout    = 120;
		}
		Intent timer_intent = new Intent(this, Timer_Control.class);
		timer_intent.setAction("com.renraro.swanmobile.TIMER_CONTROL");
		timer_intent.putExtra("startTimer", tm);
		startService(timer_intent);

		if (!isIPConnected) {
			Intent sms_intent   = new Intent(this, SMS_Transmit.class);
			SMS_Message sms_msg = new SMS_Message();
			switch (Command) {
				case CONTACT_START: {
					// Fields are separated by the section sign, so PIN 1234 gives
					// §CONTACT§START§1234.
					sms_msg.Messagebody = "\u00A7CONTACT\u00A7START\u00A7" + PIN;
					break;
				}
				case CONTACT_STOP: {
					sms_msg.Messagebody = "\u00A7CONTACT\u00A7STOP\u00A7" + PIN;
					break;
				}
			}
			sms_msg.Sender           = Phone;
			sms_msg.Category         = SMS_Message.SMSCategory.CONTACT;
			sms_msg.LocalConfigured[0] = false;
			sms_intent.putExtra("outSMS", sms_msg);
			startService(sms_intent);
		}
		else {
			// On the IP link start is coded 1 and stop 0.
			int code = 0;
			switch (Command) {
				case CONTACT_START: { code = 1; break;}
				case CONTACT_STOP: { code = 0; break;}
			}
			ctLinkClientService.onContactPersonNotification(code, PIN);
		}

		prefs         = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		editor        = prefs.edit();
		// Set only after sending, so onStartCommand refuses further requests until
		// updateContactPerson clears the flag.
		editor.putBoolean(Contact.CONTACT_PENDING, true);
		editor.commit();
		
		// broadcast a dialog
		Intent intent  = new Intent();
		intent.setAction("com.renraro.swanmobile.CONTACT_CONTROL");
		intent.putExtra("CshowDialog", Contact.DialogStatus.SHOW_GETCONTACT);
		sendBroadcast(intent);
		// Held until updateContactPerson or onDestroy releases it.
		wakelock.acquire();
		if (LogService.LOG_DEBUG) {
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Contact_Manager Wake Lock acquired");
		}
	}
	
	private void updateContactPerson(Context context, Intent intent)
	{
		// Acts only on a stop message from the contact timer or on a newContact extra; other
		// TIMER_CONTROL traffic is ignored. A timeout alone clears the pending flag and hides the
		// dialog but leaves CONTACT_NAME unchanged.
		Timer_Message timer_msg = intent.getParcelableExtra ("stopTimer");
		String newcontact = intent.getStringExtra("newContact");
		Boolean decision  = false;
		
		if (timer_msg != null) {
		    if (timer_msg.Identifier.equals("OnTimeout_Contact")) {
		    	decision = true;
		    }
		}
		if (decision || (newcontact != null)) {
			prefs         = PreferenceManager.getDefaultSharedPreferences(context);
			editor        = prefs.edit();
			if (newcontact != null) {
				// An empty name means the contact ended; it is stored as the idle text, which
				// makes Contact enable start again.
				if (newcontact.equals("")) {
					newcontact = getResources().getString(R.string.contact_person_idle);
					if (prefs.getBoolean("PREF_SOUND_CHK_BOX", true)) {
						playnotification(R.raw.contactstop);
					}
				}
				else if (newcontact.equals(context.getString(R.string.contact_get_person_error))) {
					if (prefs.getBoolean("PREF_SOUND_CHK_BOX", true)) {
						playnotification(R.raw.contactstop);
					}
				}
				else {
					if (prefs.getBoolean("PREF_SOUND_CHK_BOX", true)) {
						playnotification(R.raw.contactstart);
					}
				}
				editor.putString(Contact.CONTACT_NAME, newcontact);
			}
			// Cleared on every outcome, whether name, error or timeout, so that a new request can
			// be sent.
			editor.putBoolean(Contact.CONTACT_PENDING, false);
			editor.commit();
			Intent c_intent = new Intent();
			c_intent.setAction("com.renraro.swanmobile.CONTACT_CONTROL");
			c_intent.putExtra("CshowDialog", Contact.DialogStatus.HIDE_GETCONTACT);
			sendBroadcast(c_intent);
			if (wakelock.isHeld()) {
				wakelock.release();
				if (LogService.LOG_DEBUG) {
					LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Contact_Manager Wake Lock released");
				}
			}
		}
	}
	
	// helper method
	private void playnotification(int wav_resource)
	{
		// Sets the music volume to the user's stored level, capped at the fraction VOLUME_SET of
		// the maximum, plays the raw resource once, and restores the volume read at entry when
		// playback completes.
		try {
			audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			int volume_org  = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int volume_max  = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int volume_user = prefs.getInt("PREF_VOLUME_SETTING", audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			// For example, with a maximum of 15 and VOLUME_SET at 0.5, a setting of 12 exceeds the
			// fraction and becomes 7.
			if ((float)volume_user/volume_max > SwanMobile.VOLUME_SET) {
				volume_user = (int)((float)volume_max * SwanMobile.VOLUME_SET);
			}
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume_user, 0);
			// Any earlier player is released first so that only one sound plays at a time.
			if(pMediaPlayer != null) {
				pMediaPlayer.release();
				pMediaPlayer = null;
			}
			pMediaPlayer = MediaPlayer.create(this, wav_resource);
			pMediaPlayer.setLooping(false);
			pMediaPlayer.start();
			pMediaPlayer.setOnCompletionListener(
				new MediaPlayer.OnCompletionListener()
				{
					public void onCompletion(MediaPlayer mp)
					{
						// Restores the local volume_org read at the start of this call, not the
						// field set in onCreate.
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume_org, 0);
						if(LogService.LOG_DEBUG)
						{
							LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Contact_Manager Sound notification completed");
						}
					}				
				}
			);
		}
		catch (Exception e)
		{
			LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error starting MediaPlayer: " + e.getMessage());
		}
	}
}
