/*
 * Shows one incoming alarm inside the New_Alarm tab host and drives its whole life cycle from
 * arrival to close. onCreate mutes the music stream, reads the Alarm_Message, picks simple or full
 * mode and starts sound, vibration and blinking through Handler runnables. Button clicks, Alertbox
 * results and a BroadcastReceiver for phone-state and AlarmHandler updates move the private STATE
 * machine forward, and every change is reported as a USER_ALARM_RESPONSE broadcast carrying the
 * updated message. Every exit goes through endActivity, and onDestroy then stops the sound,
 * restores the saved volume and sends a final OFF_UI status.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AlarmDetailTab extends Activity implements View.OnClickListener {

	/**
	 * The alarm being shown; its Status and Flags are changed in place and the whole object is
	 * re-sent in every response broadcast.
	 */
	private Alarm_Message amsg;
	private TextView tName;
	private TextView tAddress;
	private TextView tDetails;
	private TextView tPhone;
	private TextView newalarm;
	/**
	 * Toggled by rShowNewAlarm to switch the pending-alarm banner between its two colour schemes.
	 */
	private boolean inverse;
	/**
	 * True while another alarm is pending behind this one; it decides whether accepting starts the
	 * termination timeout and what getNewAlarmStatus reports.
	 */
	private boolean isnewalarm;
	/**
	 * True while the looping alarm sound plays, so a pending-alarm notice does not start a second
	 * sound over it.
	 */
	private boolean sound_active;
	/**
	 * Keeps rNewAlarmTimeout from being scheduled twice; cleared only when the pending alarm is
	 * removed.
	 */
	private boolean isTimeOutRunning;
	/**
	 * Set when the alarm is removed or withdrawn so that onDestroy waits for the one-shot removal
	 * sound to finish.
	 */
	private boolean finish_flag;
	/**
	 * Set by playnotification; onDestroy only waits for a sound that is not looping, because a
	 * looping sound never completes.
	 */
	private boolean isSoundLooping;
	private Button btnaccept;
	private Button btnreject;
	private View vbtnaccept;
	private View vbtnreject;
	private Intent alert_intent;
	private Intent alertbox_pending_newalarm;
	private Intent alarm_response;
	private Vibrator pVibrator;
	private Bundle b;
	/**
	 * Each Handler owns one runnable, so removeCallbacks on one never cancels another timer.
	 */
	private Handler hSoundtime = new Handler();
	private Handler hSoundVolume = new Handler();
	private Handler hShowNewAlarm = new Handler();
	private Handler hVibrate = new Handler();
	private Handler hNewAlarmTimeout = new Handler();
	/**
	 * Current step of the alarm dialog; clicks, Alertbox results and broadcasts all branch on it.
	 */
	private STATE pState;
	private MediaPlayer pMediaPlayer;
	private AudioManager audioManager;
	private New_Alarm parent;
	private SharedPreferences prefs;
	/**
	 * Music-stream volume before onCreate muted it; StopMediaPlayer writes it back.
	 */
	private int volume_org;
	/**
	 * Current step of the volume ramp, reset to 0 whenever a looping sound starts.
	 */
	private int volume_step;
	/**
	 * Simple mode shows one accept/remove button and no call step; it is on when the preference is
	 * set or the alarm is a high alarm.
	 */
	private boolean isSimpleAlarmMode;
	/**
	 * True when the alarm arrived while another was already queued, which makes the pending banner
	 * show from the start.
	 */
	private boolean isQueuedAlarm;
	
	/**
	 * Address text used to build the navigation URI when the address is tapped.
	 */
	private String sGoogleAddress;
	
	/**
	 * Milliseconds an accepted alarm stays open once a new alarm is pending; e.g. 30000 ms is 30
	 * s.
	 */
	private static final int ALARM_TIMEOUT = 30000;

	/**
	 * Normal flow is NEWALARM, then ACCEPTED, then CALLING, CONNECTED and CALLED as the phone goes
	 * off hook and back to idle; REJECTED, TIMEDOUT and the WITHDRAWED states are end states.
	 */
	private enum STATE { NEWALARM, ACCEPTED, REJECTED, TIMEDOUT, CALLING, CALLED, CONNECTED, WITHDRAWED, WITHDRAWED_SOUND }

	/**
	 * Receives both phone-state changes (extra "state") and AlarmHandler updates (extra
	 * "Alarm_Update"); one intent may carry either, and each is handled independently.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() 
	{ 
		public void onReceive(Context context, Intent intent) 
		{ 
			Bundle extras = intent.getExtras();
			if(extras != null)
			{
				// Only one of these two extras is expected per intent; the other stays null and
				// its block is skipped.
				String ring_state = extras.getString("state");
				String alarm_state = extras.getString("Alarm_Update");
				if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","Received ring state: " + ring_state + "  Received alarm_state: " + alarm_state);
				if(ring_state != null)
				{
					if(ring_state.equals(TelephonyManager.EXTRA_STATE_RINGING))
					{
						if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","Phone Ringing Event");
					}
					// Off hook only counts as a connected call when this tab started the call,
					// i.e. the state is CALLING.
					if(ring_state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
					{
						if(pState == STATE.CALLING)
							pState = STATE.CONNECTED;
						if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","Phone Offhook Event");
					}
					// Returning to idle after a connected call ends the alarm: it is marked as
					// called and closed.
					if (ring_state.equals(TelephonyManager.EXTRA_STATE_IDLE))
					{
						if(pState == STATE.CONNECTED)
						{
							pState = STATE.CALLED;
							amsg.Flags[Alarm_Message.IsCalled] = true;

							// Old alarms are reported to the AlarmHandler service for a status
							// update instead of sending a FINISHED response.
							if(amsg.Flags[Alarm_Message.IsOldAlarm])
							{
								Intent old_alarm_status_intent = new Intent(AlarmDetailTab.this, AlarmHandler.class);
								old_alarm_status_intent.setAction("com.renraro.swanmobile.OLD_ALARM_STATUS");
								old_alarm_status_intent.putExtra("AlarmToUpdate", amsg);
								startService(old_alarm_status_intent);
								endActivity();
							}
							else
							{
								// Example: accept, call, the phone goes off hook, then idle; the
								// states run CALLING, CONNECTED, CALLED and the alarm is reported
								// FINISHED.
								amsg.Status = Alarm_Message.AlarmStatus.FINISHED;
								alarm_response.putExtra("Alarm_Response", amsg);
								sendBroadcast(alarm_response);
								endActivity();
							}
						}
						if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","Phone Idle Event");
					}
					
				}
				if(alarm_state != null)
				{
					// Another alarm is waiting: start the blinking banner and pass the pending
					// status on to any open Alertbox via PENDING_NEWALARM_STATUS.
					if (alarm_state.equals(AlarmHandler.AlarmVisibility.SHOW_PENDING.toString()))
					{
						isnewalarm = true;
						hShowNewAlarm.removeCallbacks(rShowNewAlarm);
						hShowNewAlarm.postDelayed(rShowNewAlarm, 10);
						newalarm.setVisibility(View.VISIBLE);
						alertbox_pending_newalarm.setAction("com.renraro.swanmobile.PENDING_NEWALARM_STATUS");
						alertbox_pending_newalarm.putExtra("Alarm_Update", AlarmHandler.AlarmVisibility.SHOW_PENDING.toString());
						sendBroadcast(alertbox_pending_newalarm);
						// An accepted live alarm is ended ALARM_TIMEOUT ms later so the pending
						// alarm can be shown; a running timer is not restarted.
						if(pState == STATE.ACCEPTED && amsg.Flags[Alarm_Message.IsOldAlarm] == false && isTimeOutRunning == false)
						{
							isTimeOutRunning = true;
							hNewAlarmTimeout.removeCallbacks(rNewAlarmTimeout);
							hNewAlarmTimeout.postDelayed(rNewAlarmTimeout, ALARM_TIMEOUT);
						}
					}
					// Same as SHOW_PENDING, but plays the new-alarm sound when this alarm's own
					// sound is not playing; the forwarded status is always plain SHOW_PENDING.
					if (alarm_state.equals(AlarmHandler.AlarmVisibility.SHOW_PENDING_WITHSOUND.toString()))
					{
						isnewalarm = true;
						hShowNewAlarm.removeCallbacks(rShowNewAlarm);
						hShowNewAlarm.postDelayed(rShowNewAlarm, 10);
						newalarm.setVisibility(View.VISIBLE);
						if(sound_active == false)
						{
							PlayNewAlarmNotification();
							alertbox_pending_newalarm.setAction("com.renraro.swanmobile.PENDING_NEWALARM_STATUS");
							alertbox_pending_newalarm.putExtra("Alarm_Update", AlarmHandler.AlarmVisibility.SHOW_PENDING.toString());
							sendBroadcast(alertbox_pending_newalarm);
						}
						else
						{
							alertbox_pending_newalarm.setAction("com.renraro.swanmobile.PENDING_NEWALARM_STATUS");
							alertbox_pending_newalarm.putExtra("Alarm_Update", AlarmHandler.AlarmVisibility.SHOW_PENDING.toString());
							sendBroadcast(alertbox_pending_newalarm);
						}
						if(pState == STATE.ACCEPTED && amsg.Flags[Alarm_Message.IsOldAlarm] == false && isTimeOutRunning == false)
						{
							isTimeOutRunning = true;
							hNewAlarmTimeout.removeCallbacks(rNewAlarmTimeout);
							hNewAlarmTimeout.postDelayed(rNewAlarmTimeout, ALARM_TIMEOUT);
						}
					}
					// The pending alarm has gone, so the termination timer is cancelled and the
					// banner hidden.
					if (alarm_state.equals(AlarmHandler.AlarmVisibility.REMOVE_PENDING.toString()))
					{
						isTimeOutRunning = false;
						hNewAlarmTimeout.removeCallbacks(rNewAlarmTimeout);						
						isnewalarm = false;
						hShowNewAlarm.removeCallbacks(rShowNewAlarm);
						newalarm.setVisibility(View.INVISIBLE);
						alertbox_pending_newalarm.setAction("com.renraro.swanmobile.PENDING_NEWALARM_STATUS");
						alertbox_pending_newalarm.putExtra("Alarm_Update", AlarmHandler.AlarmVisibility.REMOVE_PENDING.toString());
						sendBroadcast(alertbox_pending_newalarm);
					}
					// Removal by the handler: an alarm still unanswered, or accepted in simple
					// mode, is reported TIMEDOUT before the tab closes.
					if (alarm_state.equals(AlarmHandler.AlarmVisibility.REMOVE_WITHSOUND.toString()))
					{
						// A full-mode accepted alarm is not reported here; onDestroy then reports
						// it as OFF_UI.
						if(pState == STATE.NEWALARM || (pState == STATE.ACCEPTED && isSimpleAlarmMode == true))
						{
							pState = STATE.TIMEDOUT;
							amsg.Status = Alarm_Message.AlarmStatus.TIMEDOUT;
							alarm_response.putExtra("Alarm_Response", amsg);
							sendBroadcast(alarm_response);
							if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","Alarm timed out");
						}
						hShowNewAlarm.removeCallbacks(rShowNewAlarm);
						newalarm.setVisibility(View.INVISIBLE);
						// The removal sound plays only if the alarm sound is silent; finish_flag
						// makes onDestroy wait for it to end.
						if(sound_active == false)
						{
							PlayRemoveAlarmNotification();						
						}
						finish_flag = true;
						endActivity();
					}
					// Like REMOVE_WITHSOUND but without the removal sound.
					if (alarm_state.equals(AlarmHandler.AlarmVisibility.REMOVE.toString()))
					{
						if(pState == STATE.NEWALARM || (pState == STATE.ACCEPTED && isSimpleAlarmMode == true))
						{
							pState = STATE.TIMEDOUT;
							amsg.Status = Alarm_Message.AlarmStatus.TIMEDOUT;
							alarm_response.putExtra("Alarm_Response", amsg);
							sendBroadcast(alarm_response);
							if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","Alarm timed out");
						}
						hShowNewAlarm.removeCallbacks(rShowNewAlarm);
						newalarm.setVisibility(View.INVISIBLE);						
						finish_flag = true;
						endActivity();
					}
					// The player is stopped and sound_active cleared first, so the removal sound
					// always plays here.
					if (alarm_state.equals(AlarmHandler.AlarmVisibility.WITHDRAW_WITHSOUND.toString()))
					{
						StopMediaPlayer();
						sound_active = false;
						// Withdrawal only changes the state of an open alarm; other states close
						// without a state change.
						if(pState == STATE.NEWALARM || pState == STATE.ACCEPTED)
						{
							pState = STATE.WITHDRAWED_SOUND;
							if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","Alarm withdrawed");
						}
						hShowNewAlarm.removeCallbacks(rShowNewAlarm);
						newalarm.setVisibility(View.INVISIBLE);
						if(sound_active == false)
						{
							PlayRemoveAlarmNotification();						
						}
						finish_flag = true;
						endActivity();
					}
					if (alarm_state.equals(AlarmHandler.AlarmVisibility.WITHDRAW.toString()))
					{
						if(pState == STATE.NEWALARM || pState == STATE.ACCEPTED)
						{
							StopMediaPlayer();
							sound_active = false;
							pState = STATE.WITHDRAWED;
							if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","Alarm withdrawd");
						}
						hShowNewAlarm.removeCallbacks(rShowNewAlarm);
						newalarm.setVisibility(View.INVISIBLE);
						finish_flag = true;
						endActivity();
					}
					// A remote acknowledgement only acts while the alarm is unanswered; later
					// states ignore it.
					if (alarm_state.equals(AlarmHandler.AlarmVisibility.REMOTE_ACK_WITHSOUND.toString()))
					{
						if(pState == STATE.NEWALARM)
						{
							pState = STATE.WITHDRAWED_SOUND;
							StopMediaPlayer();
							sound_active = false;
							hShowNewAlarm.removeCallbacks(rShowNewAlarm);
							newalarm.setVisibility(View.INVISIBLE);
							if(sound_active == false)
							{
								PlayRemoveAlarmNotification();
							}
							finish_flag = true;
							// REMOTE_ACCEPTED survives onDestroy, which otherwise overwrites the
							// status with OFF_UI.
							amsg.Status = Alarm_Message.AlarmStatus.REMOTE_ACCEPTED;
							endActivity();
							if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","Alarm remote accepted");
						}
					}
					// Silent variant of REMOTE_ACK_WITHSOUND.
					if (alarm_state.equals(AlarmHandler.AlarmVisibility.REMOTE_ACK.toString()))
					{
						if(pState == STATE.NEWALARM)
						{
							pState = STATE.WITHDRAWED;
							StopMediaPlayer();
							sound_active = false;
							hShowNewAlarm.removeCallbacks(rShowNewAlarm);
							newalarm.setVisibility(View.INVISIBLE);
							finish_flag = true;
							amsg.Status = Alarm_Message.AlarmStatus.REMOTE_ACCEPTED;
							endActivity();
							if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","Alarm remote accepted");
						}
					}
				}
				if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","Leaving Broadcast receiver");
			}
		} 
	};

	/**
	 * Fires ALARM_TIMEOUT ms after a pending alarm appears while this one is accepted, and reports
	 * this alarm FINISHED so the tab closes.
	 */
	private Runnable rNewAlarmTimeout = new Runnable() {
		
		@Override
		public void run() 
		{
			if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","Alarm terminated due to pending new alarm");
			// The runnable is not re-posted, so this only clears any duplicate posting.
			hNewAlarmTimeout.removeCallbacks(this);
			pVibrator.vibrate(40);
			amsg.Status = Alarm_Message.AlarmStatus.FINISHED;
			alarm_response.putExtra("Alarm_Response", amsg);
			sendBroadcast(alarm_response);
			endActivity();
		}
	};
	
	/**
	 * Ends the alarm sound once its allowed sound time has run out; StopMediaPlayer also restores
	 * the saved volume.
	 */
	private Runnable rSoundTime = new Runnable()
	{
		@Override
		public void run() 
		{
			StopMediaPlayer();
			sound_active = false;			
		}
	};

	/**
	 * Raises the music volume one step per run until volume_max, spreading the ramp over
	 * VOLUME_ALARM_STEP_TIMEOUT; example: with volume_max 6 it runs every
	 * VOLUME_ALARM_STEP_TIMEOUT/6 ms and sets 1, 2 … 6.
	 */
	private Runnable rSoundVolume = new Runnable()
	{
		@Override
		public void run() 
		{
			// volume_max is the stored volume preference, defaulting to the stream maximum, scaled
			// by VOLUME_SET_ALARM and truncated to int.
			int volume_max = (int) (SwanMobile.VOLUME_SET_ALARM * prefs.getInt("PREF_VOLUME_SETTING", audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
			volume_step++;
			if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","Volume_Step = " + Integer.toString(volume_step) + "  " + "Volume_max = " + Integer.toString(volume_max));
			// A zero maximum stops the ramp at once and avoids dividing by zero below.
			if(volume_max > 0)
			{
				if(volume_step <= volume_max)
				{
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume_step, 0);
					if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","Updates volume");
				}
				// After reaching the maximum it keeps rescheduling without changing the volume
				// until StopMediaPlayer removes it.
				hSoundVolume.postDelayed(this,SwanMobile.VOLUME_ALARM_STEP_TIMEOUT/volume_max);
			}
		}
	};

	/**
	 * Blinks the pending-alarm banner in the parent tab host by swapping text and background
	 * colours.
	 */
	private Runnable rShowNewAlarm = new Runnable() 
	{
		public void run() 
		{
			if(inverse == false)
			{
				inverse = true;
				newalarm.setTextColor(getResources().getColor(R.color.stt_focus));
				newalarm.setBackgroundColor(getResources().getColor(R.color.transparent));
			}
			else
			{
				inverse = false;
				newalarm.setTextColor(getResources().getColor(R.color.white1));
				newalarm.setBackgroundColor(getResources().getColor(R.color.stt_focus));
			}
			// Re-posts itself every 750 ms, so one full blink cycle takes 1.5 s; only
			// removeCallbacks stops it.
			hShowNewAlarm.postDelayed(this, 750);
		}
	};

	/**
	 * Vibrates for 1 s every 2 s, amsg.Vibrate times; example: Vibrate 3 gives pulses at about 0.1
	 * s, 2.1 s and 4.1 s after onCreate.
	 */
	private Runnable rVibrate = new Runnable() 
	{
		public void run() 
		{
			pVibrator.vibrate(1000);
			amsg.Vibrate--;
			// The counter is counted down on the message itself, so it reaches 0 after the last
			// pulse.
			if(amsg.Vibrate == 0)
				hVibrate.removeCallbacks(this);
			else
				hVibrate.postDelayed(this, 2000);
		}
	};

	/**
	 * Reads the alarm from the "NewAlarm" extra and sets state, buttons, sounds and timers for it;
	 * the activity must be started inside a New_Alarm parent.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_alarm_detail);
        // The music stream is muted first and its old level kept in volume_org; every
        // StopMediaPlayer call, including the one in onDestroy, restores it.
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE); 
        volume_org = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		Bundle extras = getIntent().getExtras();
		amsg = extras.getParcelable("NewAlarm");
		isQueuedAlarm = extras.getBoolean("QueuedAlarm");
		// A high alarm forces simple mode even when the preference is off.
		if(prefs.getBoolean("system_alarm_simple_mode", false) == true)
		{
			isSimpleAlarmMode = true;
		}
		else
		{
			isSimpleAlarmMode = false;
			if(amsg.Flags[Alarm_Message.IsHighAlarm] == true)
				isSimpleAlarmMode = true;
		}
		isTimeOutRunning = false;
		
		// The receiver is registered here and unregistered in onDestroy, so updates arrive only
		// while this tab exists.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intentFilter.addAction("com.renraro.swanmobile.ALARMHANDLER_EXTRA_INFO");
		registerReceiver(broadcastReceiver, intentFilter);
		
		// The pending-alarm banner belongs to the parent's layout, not this tab's, so it is looked
		// up through the parent activity.
		parent = (New_Alarm)getParent();
		
		newalarm = (TextView)parent.findViewById(R.id.newalarm_pendingalarm_text);
		
		// Reused for every PENDING_NEWALARM_STATUS broadcast; its action and extra are set before
		// each send.
		alertbox_pending_newalarm = new Intent();

		// Reused for every response; each send re-puts the current amsg so the latest Status goes
		// out.
		alarm_response = new Intent();
		alarm_response.setAction("com.renraro.swanmobile.USER_ALARM_RESPONSE");
		btnaccept = (Button) findViewById(R.id.newalarm_acceptbutton);
		btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.accept, 0, 0, 0);
		vbtnaccept = findViewById(R.id.newalarm_acceptbutton);
		vbtnaccept.setOnClickListener(this);
		btnreject = (Button) findViewById(R.id.newalarm_rejectbutton);
		btnreject.setCompoundDrawablesWithIntrinsicBounds(R.drawable.reject, 0, 0, 0);
		vbtnreject = findViewById(R.id.newalarm_rejectbutton);
		vbtnreject.setOnClickListener(this);
		if(isSimpleAlarmMode == true)
		{
			btnreject.setVisibility(View.GONE);
			btnaccept.setText(R.string.newalarmaccept_button_simple);
		}
		else
		{
			btnreject.setVisibility(View.VISIBLE);
			btnaccept.setText(R.string.newalarmaccept_button);
		}
		
		if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","AlarmDetailTab created");				
		if(amsg != null)
		{
			inverse = false;
			isnewalarm = false;
			sound_active = false;
			finish_flag = false;
			// Old alarms skip sound and vibration and open directly as ACCEPTED.
			if(amsg.Flags[Alarm_Message.IsOldAlarm] == false)
			{
				// Vibration starts after 100 ms, after onResume has assigned pVibrator.
				if(amsg.Vibrate > 0)
				{
					hVibrate.removeCallbacks(rVibrate);
					hVibrate.postDelayed(rVibrate, 100);
				}
				// A message that is already accepted reopens in the ACCEPTED state with a one-shot
				// reminder sound.
				if(amsg.Status == Alarm_Message.AlarmStatus.ACCEPTED)
				{
					pState = STATE.ACCEPTED;
					if(amsg.Flags[Alarm_Message.Sound] == true)
					{
						if(isSimpleAlarmMode == true)
							PlayRepeatedAlarmNotification();
						else
							PlayRepeatedAlarmNotification();
					}
					// Without a client number there is nothing to call, so in full mode the call
					// button is shown disabled with the break button beside it.
					if(amsg.ClientPhoneNumber.length() == 0)
					{	
						if(isSimpleAlarmMode == true)
						{
							btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.accept, 0, 0, 0);
							btnaccept.setText(R.string.newalarmaccept_button_simple_remove);
						}
						else
						{
							btnaccept.setText(R.string.newalarmcall_button);
							btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_call2, 0, 0, 0);
							btnaccept.setEnabled(false);
							btnreject.setText(R.string.newalarmbreak_button);
						}
					}
					else
					{
						// The call button is only enabled when the SIM is ready; otherwise it is
						// shown disabled.
						TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						int sim_state = mTelephonyMgr.getSimState();
						if(isSimpleAlarmMode == true)
						{
							btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.accept, 0, 0, 0);
							btnaccept.setText(R.string.newalarmaccept_button_simple_remove);
						}
						else
						{
							if(sim_state == TelephonyManager.SIM_STATE_READY)
							{
								btnaccept.setText(R.string.newalarmcall_button);
								btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_call, 0, 0, 0);
								btnaccept.setEnabled(true);
								btnreject.setText(R.string.newalarmbreak_button);
							}
							else
							{
								btnaccept.setText(R.string.newalarmcall_button);
								btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_call2, 0, 0, 0);
								btnaccept.setEnabled(false);
								btnreject.setText(R.string.newalarmbreak_button);
							}
						}							
					}
				}
				else
				{
					// Any other status is treated as a fresh, unanswered alarm.
					pState = STATE.NEWALARM;
					// A queued alarm shows the pending banner at once and forwards SHOW_PENDING,
					// just as the receiver does for that update.
					if(isQueuedAlarm == true)
					{
						isnewalarm = true;
						hShowNewAlarm.removeCallbacks(rShowNewAlarm);
						hShowNewAlarm.postDelayed(rShowNewAlarm, 10);
						newalarm.setVisibility(View.VISIBLE);
						alertbox_pending_newalarm.setAction("com.renraro.swanmobile.PENDING_NEWALARM_STATUS");
						alertbox_pending_newalarm.putExtra("Alarm_Update", AlarmHandler.AlarmVisibility.SHOW_PENDING.toString());
						sendBroadcast(alertbox_pending_newalarm);
					}
					// In simple mode the looping sound plays until 2 s before the alarm's
					// remaining time ends; example: Remaining_Time 10 stops it after 8000 ms.
					if(amsg.Flags[Alarm_Message.Sound] == true)
					{
						if(isSimpleAlarmMode == true)
						{
							if(amsg.Remaining_Time > 2)
							{
								if(amsg.Flags[Alarm_Message.IsHighAlarm] == true)
								{
									// A high alarm of type PATIENT_CALL_ACK is accepted
									// automatically with a one-shot sound instead of a looping
									// alarm.
									if(amsg.Alarm_Type != Alarm_Message.AlarmTypes.PATIENT_CALL_ACK)
									{
										playnotification(R.raw.high_alarm, true);
										volume_step = 0;
										sound_active = true;
										hSoundtime.removeCallbacks(rSoundTime);
										// Looping sounds start at volume 0; rSoundVolume raises
										// them from 100 ms on.
										hSoundtime.postDelayed(rSoundTime, (amsg.Remaining_Time - 2) * 1000);
										hSoundVolume.removeCallbacks(rSoundVolume);
										hSoundVolume.postDelayed(rSoundVolume,100);
									}
									else
									{
										// Auto acceptance mirrors a user accept: state ACCEPTED,
										// status AUTO_ACCEPTED broadcast, and the termination
										// timer if a pending alarm already exists.
										PlayRemoteAcknowledgeAlarmNotification();
										btnaccept.setText(R.string.newalarmaccept_button_simple);
										hNewAlarmTimeout.removeCallbacks(rNewAlarmTimeout);
										if(isnewalarm == true && isTimeOutRunning == false)
										{
											isTimeOutRunning = true;
											hNewAlarmTimeout.removeCallbacks(rNewAlarmTimeout);
											hNewAlarmTimeout.postDelayed(rNewAlarmTimeout, ALARM_TIMEOUT);
										}
										pState = STATE.ACCEPTED;
										amsg.Status = Alarm_Message.AlarmStatus.AUTO_ACCEPTED;
										alarm_response.putExtra("Alarm_Response", amsg);
										sendBroadcast(alarm_response);
										if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","Alarm accepted by remote user");									
									}
								}									
								else
								{
									playnotification(R.raw.alarm, true);
									volume_step = 0;
									sound_active = true;
									hSoundtime.removeCallbacks(rSoundTime);
									hSoundtime.postDelayed(rSoundTime, (amsg.Remaining_Time - 2) * 1000);
									hSoundVolume.removeCallbacks(rSoundVolume);
									hSoundVolume.postDelayed(rSoundVolume,100);
								}
								if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","Soundtime: " + Integer.toString(amsg.SoundTime));									
							}
						}
						else
						{
							// Full mode plays for SoundTime when the alarm lasts longer, otherwise
							// until 2 s before it ends; example: SoundTime 20, Remaining_Time 12
							// gives 10 s of sound.
							if(amsg.Remaining_Time > amsg.SoundTime)
							{
								if(amsg.Flags[Alarm_Message.IsHighAlarm] == true)
								{
									if(amsg.Alarm_Type != Alarm_Message.AlarmTypes.PATIENT_CALL_ACK)
									{
										playnotification(R.raw.high_alarm, true);
										volume_step = 0;
										sound_active = true;
										hSoundtime.removeCallbacks(rSoundTime);
										hSoundtime.postDelayed(rSoundTime, amsg.SoundTime * 1000);
										hSoundVolume.removeCallbacks(rSoundVolume);
										hSoundVolume.postDelayed(rSoundVolume,100);
									}
									else
									{
										PlayRemoteAcknowledgeAlarmNotification();
										btnaccept.setText(R.string.newalarmaccept_button_simple);
										hNewAlarmTimeout.removeCallbacks(rNewAlarmTimeout);
										if(isnewalarm == true && isTimeOutRunning == false)
										{
											isTimeOutRunning = true;
											hNewAlarmTimeout.removeCallbacks(rNewAlarmTimeout);
											hNewAlarmTimeout.postDelayed(rNewAlarmTimeout, ALARM_TIMEOUT);
										}
										pState = STATE.ACCEPTED;
										amsg.Status = Alarm_Message.AlarmStatus.AUTO_ACCEPTED;
										alarm_response.putExtra("Alarm_Response", amsg);
										sendBroadcast(alarm_response);
										if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","Alarm accepted by remote user");									
									}
								}									
								else
								{
									playnotification(R.raw.alarm, true);
									volume_step = 0;
									sound_active = true;
									hSoundtime.removeCallbacks(rSoundTime);
									hSoundtime.postDelayed(rSoundTime, amsg.SoundTime * 1000);
									hSoundVolume.removeCallbacks(rSoundVolume);
									hSoundVolume.postDelayed(rSoundVolume,100);
								}
								if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","Soundtime: " + Integer.toString(amsg.SoundTime));									
							}
							else if(amsg.Remaining_Time > 2)
							{
								// With Remaining_Time of 2 or less no sound is started at all.
								playnotification(R.raw.alarm, true);
								volume_step = 0;
								sound_active = true;
								hSoundtime.removeCallbacks(rSoundTime);
								hSoundtime.postDelayed(rSoundTime, (amsg.Remaining_Time - 2) * 1000);
								hSoundVolume.removeCallbacks(rSoundVolume);
								hSoundVolume.postDelayed(rSoundVolume,100);
								if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","Soundtime: " + Integer.toString(amsg.SoundTime));									
							}
						}
					}
				}
			}
			else
			{
				// Old alarms get the ACCEPTED layout directly; the simple-mode button text here
				// differs from the fresh accepted case.
				pState = STATE.ACCEPTED;
				if(amsg.ClientPhoneNumber.length() == 0)
				{
					if(isSimpleAlarmMode == true)
					{
						btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.accept, 0, 0, 0);
						btnaccept.setText(R.string.newalarmaccept_button_simple);
					}
					else
					{
						btnaccept.setText(R.string.newalarmcall_button);
						btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_call2, 0, 0, 0);
						btnaccept.setEnabled(false);
						btnreject.setText(R.string.newalarmbreak_button);
					}
				}
				else
				{
					TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
					int sim_state = mTelephonyMgr.getSimState();
					if(isSimpleAlarmMode == true)
					{
						btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.accept, 0, 0, 0);
						btnaccept.setText(R.string.newalarmaccept_button_simple);
					}
					else
					{
						if(sim_state == TelephonyManager.SIM_STATE_READY)
						{
							btnaccept.setText(R.string.newalarmcall_button);
							btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_call, 0, 0, 0);
							btnaccept.setEnabled(true);
							btnreject.setText(R.string.newalarmbreak_button);
						}
						else
						{
							btnaccept.setText(R.string.newalarmcall_button);
							btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_call2, 0, 0, 0);
							btnaccept.setEnabled(false);
							btnreject.setText(R.string.newalarmbreak_button);
						}
					}						
				}
			}
			tName = (TextView) findViewById(R.id.newalarmname_text);
			tAddress = (TextView) findViewById(R.id.newalarmaddress_text);
			tDetails = (TextView) findViewById(R.id.newalarmdetails_text);
			tPhone = (TextView) findViewById(R.id.newalarmphone_text);
			tName.setText(amsg.Name);
			tAddress.setText(amsg.Address);
			tDetails.setText(amsg.Details);
			tPhone.setText(amsg.ClientPhoneNumber_UI);
			
			// With the navigation preference on, the address is shown blue and underlined and
			// opens turn-by-turn navigation when tapped.
			if(prefs.getBoolean("PREF_NAVIGATION_CHK_BOX", false) == true)
			{ 
				View vtAddress = findViewById(R.id.newalarmaddress_text);
				vtAddress.setOnClickListener(this);
				
				tAddress.setTextColor(getResources().getColor(R.color.blue));
				// The address is read back from the view before the underline span replaces its
				// text.
				sGoogleAddress = (String)tAddress.getText();
				SpannableString contentUnderline = new SpannableString(sGoogleAddress);
				contentUnderline.setSpan(new UnderlineSpan(), 0, contentUnderline.length(), 0);
		        tAddress.setText(contentUnderline);
		        // Bold on touch down gives press feedback; the navigation intent is only sent on
		        // touch up.
		        tAddress.setOnTouchListener(new View.OnTouchListener()
		        {
		        	@Override
		        	public boolean onTouch(View v, MotionEvent event) 
		        	{
		        		if(event.getAction() == MotionEvent.ACTION_DOWN)
		        		{
		        			tAddress.setTypeface(Typeface.DEFAULT_BOLD);
		        		}
		        		if(event.getAction() == MotionEvent.ACTION_UP)
		        		{
		        			pVibrator.vibrate(40);
		        			tAddress.setTypeface(Typeface.DEFAULT);
		        			// A missing navigation app only logs an error; the tab stays open.
		        			Intent gi = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + sGoogleAddress));
		        			try 
		    		        {
		        				startActivity(gi);
		    		        } 
		    		        catch (ActivityNotFoundException ae) 
		    		        {
		    		        	LogService.getInstance().writeToLog("ERROR","SwanMobile","Navigation failed: " + ae.getMessage());
		    		        }				        					        
		        		}
		        		return true;
		        	}
		        });					    
			}
			else
			{
				tAddress.setTextColor(getResources().getColor(R.color.black1));
			}
		}
		else
		{
			endActivity();
		}		
	}

	/**
	 * The back key is ignored, so the alarm can only be left through its buttons or a broadcast.
	 */
	@Override
	public void onBackPressed() 
	{
		return;  //Do nothing 
	}
	
    /**
     * pVibrator is first assigned here, and clicks, rVibrate and the timeout all rely on it, so
     * onResume must run before any of them.
     */
    @Override
    public void onResume() 
    {
        pVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    	pVibrator.vibrate(40);
    	super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) 
    {
    	super.onSaveInstanceState(savedInstanceState);
    }
    
	/**
	 * Final cleanup for every exit path: stops sound and timers, unregisters the receiver and
	 * sends the closing status.
	 */
	@Override
	public void onDestroy() 
	{
		if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","AlarmDetailTab onDestroy called");
		if(pMediaPlayer != null)
		{
			if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","AlarmDetailTab wait for pMediaPlayer to finish");
			// A looping sound never completes, so only wait for one-shot notifications
			while (finish_flag && !isSoundLooping && pMediaPlayer.isPlaying())
			{
			}
		}
		// Also restores the volume muted in onCreate when no sound was played
		StopMediaPlayer();
		// Clearing the handlers' runnables prevents them from running on the destroyed activity.
		sound_active = false;
		hSoundtime.removeCallbacks(rSoundTime);
		hSoundVolume.removeCallbacks(rSoundVolume);
		hShowNewAlarm.removeCallbacks(rShowNewAlarm);
		hVibrate.removeCallbacks(rVibrate);
		unregisterReceiver(broadcastReceiver);
		audioManager = null;
		// Whatever status was sent before, the last broadcast marks the alarm OFF_UI unless it was
		// accepted remotely.
		if(amsg.Status != Alarm_Message.AlarmStatus.REMOTE_ACCEPTED)
			amsg.Status = Alarm_Message.AlarmStatus.OFF_UI;
		alarm_response.putExtra("Alarm_Response", amsg);
		sendBroadcast(alarm_response);
		if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","AlarmDetailTab destroyed");
		super.onDestroy();		
	}

	/**
	 * Handles the Alertbox started with request code 1234; result codes are compared by the
	 * ordinal of Alertbox.ReturnCode, and what a result means depends on the state when it
	 * returns.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (pState)
		{
		case NEWALARM:			
			// In NEWALARM the box asked whether to reject, so ACCEPTED from the box confirms the
			// rejection.
			if(resultCode == Alertbox.ReturnCode.ACCEPTED.ordinal())
			{
				if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","Alertbox result returned ok");
				StopMediaPlayer();
				pVibrator.vibrate(40);
				sound_active = false;
				hSoundtime.removeCallbacks(rSoundTime);
				pState = STATE.REJECTED;
				amsg.Status = Alarm_Message.AlarmStatus.REJECTED;
				alarm_response.putExtra("Alarm_Response", amsg);
				sendBroadcast(alarm_response);
				if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","Alarm rejected by user");
				endActivity();
			}
			
			if(resultCode == Alertbox.ReturnCode.REJECTED.ordinal()) 
			{
				if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","Alertbox result returned canceled");
			}

			if(resultCode == Alertbox.ReturnCode.TIMEDOUT.ordinal()) 
			{
				if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","Alertbox result returned timedout");
			}
			break;
			
		// In CALLING the box was the dial-back info with hidden buttons, which closes by itself
		// and returns TIMEDOUT; the call is placed only then.
		case CALLING:
			if(resultCode == Alertbox.ReturnCode.TIMEDOUT.ordinal())
			{
				if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","Alertbox result returned timedout");
				try 
		        {
		        	Intent callIntent = new Intent(Intent.ACTION_CALL);
		        	callIntent.setData(Uri.parse("tel:" + amsg.ClientPhoneNumber));
		        	startActivity(callIntent);
		        	if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","Calling progressing ...");
		        } 
		        catch (ActivityNotFoundException ae) 
		        {
		        	LogService.getInstance().writeToLog("ERROR","SwanMobile","Call failed: " + ae.getMessage());
		        }														
			}
			break;
			
		// In ACCEPTED the box asked whether to terminate, so ACCEPTED from the box finishes the
		// alarm.
		case ACCEPTED:
			if(resultCode == Alertbox.ReturnCode.ACCEPTED.ordinal())
			{
				if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","Alertbox result returned ok");
				hNewAlarmTimeout.removeCallbacks(rNewAlarmTimeout);
				pVibrator.vibrate(40);
				amsg.Status = Alarm_Message.AlarmStatus.FINISHED;
				alarm_response.putExtra("Alarm_Response", amsg);
				sendBroadcast(alarm_response);
				endActivity();
			}
			
			if(resultCode == Alertbox.ReturnCode.REJECTED.ordinal()) 
			{
				if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","Alertbox result returned canceled");
			}

			if(resultCode == Alertbox.ReturnCode.TIMEDOUT.ordinal()) 
			{
				if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","Alertbox result returned timedout");
			}
			break;
		}
	}
	
	/**
	 * Accept and reject buttons; what each does depends on pState and the mode.
	 */
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.newalarm_acceptbutton:
			switch(pState)
			{
			// Accepting a fresh alarm always stops sound and vibration and broadcasts ACCEPTED.
			case NEWALARM:
				// Simple mode stays open after accepting so the same button can later remove the
				// alarm.
				if(isSimpleAlarmMode == true)
				{
					StopMediaPlayer();
					hVibrate.removeCallbacks(rVibrate);
					sound_active = false;
					pVibrator.vibrate(40);
					btnaccept.setText(R.string.newalarmaccept_button_simple_remove);
					hNewAlarmTimeout.removeCallbacks(rNewAlarmTimeout);
					// If an alarm is already pending, accepting starts the ALARM_TIMEOUT countdown
					// that closes this one.
					if(isnewalarm == true && isTimeOutRunning == false)
					{
						isTimeOutRunning = true;
						hNewAlarmTimeout.removeCallbacks(rNewAlarmTimeout);
						hNewAlarmTimeout.postDelayed(rNewAlarmTimeout, ALARM_TIMEOUT);
					}
					pState = STATE.ACCEPTED;
					amsg.Status = Alarm_Message.AlarmStatus.ACCEPTED;
					alarm_response.putExtra("Alarm_Response", amsg);
					sendBroadcast(alarm_response);
					if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","Alarm accepted by user");
				}
				else
				{
					// Full mode sends ACCEPTED and then decides whether a call can follow.
					hNewAlarmTimeout.removeCallbacks(rNewAlarmTimeout);
					if(isnewalarm == true && isTimeOutRunning == false)
					{
						isTimeOutRunning = true;
						hNewAlarmTimeout.removeCallbacks(rNewAlarmTimeout);
						hNewAlarmTimeout.postDelayed(rNewAlarmTimeout, ALARM_TIMEOUT);
					}
					StopMediaPlayer();
					hVibrate.removeCallbacks(rVibrate);
					sound_active = false;
					pVibrator.vibrate(40);
					pState = STATE.ACCEPTED;
					amsg.Status = Alarm_Message.AlarmStatus.ACCEPTED;
					alarm_response.putExtra("Alarm_Response", amsg);
					sendBroadcast(alarm_response);
					if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","Alarm accepted by user");
					// With no number, or with the SIM not ready, a FINISHED response follows the
					// ACCEPTED one and the tab closes; example order: ACCEPTED, FINISHED, then
					// OFF_UI from onDestroy.
					if(amsg.ClientPhoneNumber.length() == 0)
					{
						amsg.Status = Alarm_Message.AlarmStatus.FINISHED;
						alarm_response.putExtra("Alarm_Response", amsg);
						sendBroadcast(alarm_response);
						endActivity();
					}
					else
					{
						// A ready SIM turns the accept button into the call button and the state
						// stays ACCEPTED.
						TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						if(mTelephonyMgr.getSimState() == TelephonyManager.SIM_STATE_READY)
						{
							btnaccept.setText(R.string.newalarmcall_button);
							btnreject.setText(R.string.newalarmbreak_button);
							btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_call, 0, 0, 0);
						}
						else
						{
							amsg.Status = Alarm_Message.AlarmStatus.FINISHED;
							alarm_response.putExtra("Alarm_Response", amsg);
							sendBroadcast(alarm_response);
							endActivity();
						}		
					}				
				}
				break;
			// Pressing the button again after accepting either removes the alarm (simple mode) or
			// starts the dial-back call.
			case ACCEPTED:
			case CALLED:
				if(isSimpleAlarmMode == true)
				{
					pVibrator.vibrate(40);
					hNewAlarmTimeout.removeCallbacks(rNewAlarmTimeout);
					amsg.Status = Alarm_Message.AlarmStatus.FINISHED;
					alarm_response.putExtra("Alarm_Response", amsg);
					sendBroadcast(alarm_response);
					endActivity();
				}
				else
				{
					// The timeout is cancelled so an ongoing call is not cut short by a pending
					// alarm.
					hNewAlarmTimeout.removeCallbacks(rNewAlarmTimeout);
					pVibrator.vibrate(40);
					pState = STATE.CALLING;
					// OFFHOOK is sent only as a one-time notice; the previous status is put back
					// so later responses carry it.
					Alarm_Message.AlarmStatus as = amsg.Status; 
					amsg.Status = Alarm_Message.AlarmStatus.OFFHOOK;
					alarm_response.putExtra("Alarm_Response", amsg);
					sendBroadcast(alarm_response);
					amsg.Status = as;
					// The info box is shown by default; the call itself starts from
					// onActivityResult when the box times out.
					if(prefs.getBoolean("PREF_SHOW_INFO_DIALBACK_CHK_BOX", true))
					{
						b = new Bundle();
						b.putInt("Alert_Icon", R.drawable.alert);
						// The cancel code is always included; the extend code line is added only
						// when ExtendCode is non-empty.
						if(amsg.ExtendCode.equals(""))
							b.putString("Alert_Text", getString(R.string.newalarm_dialup_info_text) + " " + tName.getText() + "\n\n" + getString(R.string.newalarm_dialup_info_text1) + " " + amsg.CancelCode + " " + getString(R.string.newalarm_dialup_info_text2));
						else
							b.putString("Alert_Text", getString(R.string.newalarm_dialup_info_text) + " " + tName.getText() + "\n\n" + getString(R.string.newalarm_dialup_info_text1) + " " + amsg.CancelCode + " " + getString(R.string.newalarm_dialup_info_text2) + getString(R.string.newalarm_dialup_info_text1) + " " + amsg.ExtendCode + " " + getString(R.string.newalarm_dialup_info_text3));
						b.putString("Alert_Accept_Button_Text", getString(R.string.newalarm_alert_accept_btn_text));
						b.putString("Alert_Reject_Button_Text", getString(R.string.newalarm_alert_reject_btn_text));
						b.putBoolean("Alert_Accept_Vibrate", false);
						b.putBoolean("Alert_Reject_Vibrate", false);
						// A show time of 5 with hidden buttons makes the box close on its own with
						// TIMEDOUT.
						b.putInt("Alert_ShowTime", 5);			
						b.putBoolean("Alert_HideButtons", true);
						b.putInt("Alert_NewAlarm", getNewAlarmStatus());
						alert_intent = new Intent(this, Alertbox.class);
						alert_intent.putExtra("alertMessage", b);
						startActivityForResult(alert_intent, 1234);
					}
					else
					{
						try 
						{
							Intent callIntent = new Intent(Intent.ACTION_CALL);
							callIntent.setData(Uri.parse("tel:" + amsg.ClientPhoneNumber));
							startActivity(callIntent);
							if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","Calling progressing ...");
						} 
						catch (ActivityNotFoundException ae) 
						{
							LogService.getInstance().writeToLog("ERROR","SwanMobile","Call failed: " + ae.getMessage());
						}				
					}
				}				
				break;
			default:
				break;
			}
			break;
			
		// Reject asks for confirmation through an Alertbox whose result is handled in
		// onActivityResult.
		case R.id.newalarm_rejectbutton:
			switch(pState)
			{
			// Rejecting a fresh alarm opens a confirmation box with show time 0 and visible
			// buttons.
			case NEWALARM:
				pVibrator.vibrate(40);
				b = new Bundle();
				b.putInt("Alert_Icon", R.drawable.alert);
				b.putString("Alert_Text", getString(R.string.newalarm_alert_reject_text));
				b.putString("Alert_Accept_Button_Text", getString(R.string.newalarm_alert_accept_btn_text));
				b.putString("Alert_Reject_Button_Text", getString(R.string.newalarm_alert_reject_btn_text));
				b.putBoolean("Alert_Accept_Vibrate", false);
				b.putBoolean("Alert_Reject_Vibrate", false);
				// getNewAlarmStatus tells the box whether an alarm is pending behind this one.
				b.putInt("Alert_ShowTime", 0);			
				b.putBoolean("Alert_HideButtons", false);
				b.putInt("Alert_NewAlarm", getNewAlarmStatus());
				alert_intent = new Intent(this, Alertbox.class);
				alert_intent.putExtra("alertMessage", b);
				startActivityForResult(alert_intent, 1234);
				break;

			// For live alarms the reject button asks to terminate; old alarms close without a
			// response.
			case CALLING:
			case ACCEPTED:
				pVibrator.vibrate(40);
				// Old alarms close here without a confirmation box or response broadcast.
				if(amsg.Flags[Alarm_Message.IsOldAlarm] == false)
				{
					b = new Bundle();
					b.putInt("Alert_Icon", R.drawable.alert);
					b.putString("Alert_Text", getString(R.string.newalarm_alert_terminate_text));
					b.putString("Alert_Accept_Button_Text", getString(R.string.newalarm_alert_accept_btn_text));
					b.putString("Alert_Reject_Button_Text", getString(R.string.newalarm_alert_reject_btn_text));
					b.putBoolean("Alert_Accept_Vibrate", false);
					b.putBoolean("Alert_Reject_Vibrate", false);
					b.putInt("Alert_ShowTime", 0);			
					b.putBoolean("Alert_HideButtons", false);
					b.putInt("Alert_NewAlarm", getNewAlarmStatus());
					alert_intent = new Intent(this, Alertbox.class);
					alert_intent.putExtra("alertMessage", b);
					startActivityForResult(alert_intent, 1234);
				}
				else
					endActivity();
				break;
	
			// After a call the reject button finishes a live alarm at once without a confirmation
			// box.
			case CALLED:
			case CONNECTED:
				pVibrator.vibrate(40);
				if(amsg.Flags[Alarm_Message.IsOldAlarm] == false)
				{
					amsg.Status = Alarm_Message.AlarmStatus.FINISHED;
					alarm_response.putExtra("Alarm_Response", amsg);
					sendBroadcast(alarm_response);
					endActivity();
				}
				else
					endActivity();
				break;
			}
			break;
		}
	}

	/**
	 * The four wrappers below each pick a sound resource and play it once, never looping.
	 */
	private void PlayRemoteAcknowledgeAlarmNotification()
	{
		playnotification(R.raw.remoteack, false);
	}
	
	private void PlayRepeatedAlarmNotification()
	{
		playnotification(R.raw.alarm1, false);
	}	

	private void PlayNewAlarmNotification()
	{
		playnotification(R.raw.alarm2, false);
	}

	private void PlayRemoveAlarmNotification()
	{
		playnotification(R.raw.reject1, false);
	}

	/**
	 * Returns 2 whenever isnewalarm is true, whatever sound_active is, and 0 otherwise; the value
	 * is passed to Alertbox as "Alert_NewAlarm".
	 */
	private int getNewAlarmStatus()
	{
		if(isnewalarm && !sound_active || isnewalarm && sound_active) 
			return 2;
		else if(isnewalarm)
			return 0;
		else 
			return 0;
	}
	
	/**
	 * Common exit: cancels the timers, closes any open Alertbox and finishes; sound and receiver
	 * cleanup happen later in onDestroy.
	 */
	private void endActivity()
	{
		hVibrate.removeCallbacks(rVibrate);
		hShowNewAlarm.removeCallbacks(rShowNewAlarm);
		hSoundtime.removeCallbacks(rSoundTime);
		hNewAlarmTimeout.removeCallbacks(rNewAlarmTimeout);
		// 1234 is the request code of every Alertbox started here, so this closes whichever one is
		// open.
		finishActivity(1234);
		finish();
	}
	
	/**
	 * Stops and releases any player, then restores the saved volume and cancels the sound timer
	 * and volume ramp; with no player it only does the latter.
	 */
	private void StopMediaPlayer()
	{
		if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","AlarmDetailTab alarm StopMediaPlayer called");		
		if(pMediaPlayer != null)
		{
			try 
			{
				pMediaPlayer.setOnCompletionListener(null);
				pMediaPlayer.stop();
				pMediaPlayer.release();
				pMediaPlayer = null;
			} 
			catch (Exception e) 
			{
				LogService.getInstance().writeToLog("ERROR","SwanMobile","Error stopping MediaPlayer: " + e.getMessage());
			}
		}
		// Runs even without a player, which is how onDestroy restores the volume muted in
		// onCreate.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume_org, 0);
		hSoundtime.removeCallbacks(rSoundTime);
		hSoundVolume.removeCallbacks(rSoundVolume);
	}
	
	/**
	 * Plays a sound resource, replacing any sound already playing; looping sounds start silent and
	 * rely on rSoundVolume to ramp up.
	 */
	private void playnotification(int wav_resource, boolean looping)
	{
		try 
		{
			// The call state is checked before every sound so an alarm never plays loudly over a
			// phone call.
			TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			
			// During a call only a short quiet notification is played
			if(mTelephonyMgr.getCallState() != TelephonyManager.CALL_STATE_IDLE)
			{
				if(pMediaPlayer != null)
				{
					pMediaPlayer.setOnCompletionListener(null);
					pMediaPlayer.release();
					pMediaPlayer = null;
				}
				
				// During a call the requested resource and looping flag are ignored; the alarm2
				// sound plays once.
				pMediaPlayer = MediaPlayer.create(this, R.raw.alarm2);
				
				isSoundLooping = false;

				// Volume is a fraction VOLUME_MIN_SET of the stream maximum, truncated to int.
				int volume = (int) (SwanMobile.VOLUME_MIN_SET * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
				
				pMediaPlayer.setLooping(false);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
				pMediaPlayer.start();
				
				pMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
				{
					public void onCompletion(MediaPlayer arg0) 
					{
					}
				}); 
				return;
			}			

			// The previous player is released before a new one is created, so only one sound plays
			// at a time.
			if(pMediaPlayer != null)
			{
				pMediaPlayer.setOnCompletionListener(null);
				pMediaPlayer.release();
				pMediaPlayer = null;
			}
			
			pMediaPlayer = MediaPlayer.create(this, wav_resource);
			
			int volume;
			// Looping sounds start at volume 0 and isSoundLooping tells onDestroy not to wait for
			// them.
			if(looping == true)
			{
				isSoundLooping = true;
				volume = 0;
				pMediaPlayer.setLooping(true);
				if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","Sound Looping enabled");
			}
			else
			{
				isSoundLooping = false;
				// One-shot sounds play at once at the fraction VOLUME_SET of the maximum volume.
				volume = (int) (SwanMobile.VOLUME_SET * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
				pMediaPlayer.setLooping(false);
				if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","Sound Looping diabled");
			}

			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
			pMediaPlayer.start();
			if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","AlarmDetailTab alarm sound pMediaPlayer started");
			
			// The completion listener only logs; cleanup happens in StopMediaPlayer.
			pMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
			{
				public void onCompletion(MediaPlayer arg0) 
				{			
					if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","AlarmDetailTab alarm sound OnCompletionListener called");					
					if(isSoundLooping == false)
					{
						if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","AlarmDetailTab alarm sound notification completed");
					}
				}
			}); 
				
		} 
		catch (Exception e) 
		{
			LogService.getInstance().writeToLog("ERROR","SwanMobile","Error starting MediaPlayer: " + e.getMessage());
		}
	}
}
