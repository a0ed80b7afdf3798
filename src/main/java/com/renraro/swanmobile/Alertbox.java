/*
 * Shows a full-screen alert over the lock screen with accept and reject buttons and reports the
 * choice to the starting activity as a result code equal to a ReturnCode ordinal. Its text, icon,
 * button labels, vibration and optional auto-close time come from the 'alertMessage' bundle in the
 * launching intent. A pending-alarm banner blinks through rShowNewAlarm; it is started from that
 * bundle or from PENDING_NEWALARM_STATUS broadcasts, which can also play or stop a notification
 * sound. onCreate registers the receiver and posts the handlers; onDestroy removes the callbacks,
 * stops the sound and unregisters the receiver.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/******************************************************************************************
* CLASS: Alertbox
* 
* DESCRIPTION:
* Creates an alertbox.. 
* Message.. Accept-Yes Reject-No
*
******************************************************************************************/
public class Alertbox extends Activity implements View.OnClickListener {
	private TextView tMessage;
	private Button btnaccept;
	private Button btnreject;
	/**
	 * Seconds before the box closes itself with TIMEDOUT; 0 turns the auto-close off.
	 */
	private int showtime;
	private ImageView icon;
	private int icon_res;
	private TextView newalarm;
	private boolean hide_buttons;
	/**
	 * Current blink phase of the banner, flipped on each rShowNewAlarm run.
	 */
	private boolean inverse;
	private Bundle extras;
	private View vbtnaccept;
	private View vbtnreject;
	private boolean accept_vibrate;
	private boolean reject_vibrate;
	private Vibrator pVibrator;
	/**
	 * Kept so a new sound can release the previous player and StopMediaPlayer can end it.
	 */
	private MediaPlayer pMediaPlayerPending;
	
	/**
	 * The ordinals are the result codes: ACCEPTED is 1, REJECTED is 2 and TIMEDOUT is 3.
	 * Reordering the constants changes what the caller receives. CANCELED takes the value 0 of
	 * Activity.RESULT_CANCELED, which the box gets when it ends without a button or timeout.
	 */
	public enum ReturnCode {CANCELED,ACCEPTED,REJECTED,TIMEDOUT};
	/**
	 * Sent empty with every result; only the result code carries the answer.
	 */
	private Intent resultIntent = new Intent();
	/**
	 * Created while the activity is constructed on the main thread, so both handlers run their
	 * callbacks there.
	 */
	private Handler hShowtime = new Handler();
	private Handler hShowNewAlarm = new Handler(); 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		// Show the alarm over the lock screen and "turn" the screen backlight on
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	    setContentView(R.layout.alertbox);
	    extras = getIntent().getBundleExtra("alertMessage");
	    
	    // Paired with unregisterReceiver in onDestroy; removing either one breaks the pairing.
	    registerReceiver(broadcastReceiver, new IntentFilter("com.renraro.swanmobile.PENDING_NEWALARM_STATUS"));
	    showtime = extras.getInt("Alert_ShowTime");
		// For example, Alert_ShowTime 30 posts rShowTime after 30000 ms.
		if(showtime != 0){
	    	hShowtime.removeCallbacks(rShowTime);
	    	hShowtime.postDelayed(rShowTime, showtime*1000);
		}
		newalarm = (TextView)findViewById(R.id.alertbox_pendingalarm_text);
		inverse = false;
		// Alert_NewAlarm 2 shows the blinking banner silently, 1 shows it and plays the sound, and
		// 0 hides it and stops any sound; the first blink comes after 10 ms, and other values
		// leave the banner as the layout defines it.
		if(extras.getInt("Alert_NewAlarm") == 2){
			hShowNewAlarm.removeCallbacks(rShowNewAlarm);
			hShowNewAlarm.postDelayed(rShowNewAlarm, 10L);
			newalarm.setVisibility(View.VISIBLE);
		}
		if(extras.getInt("Alert_NewAlarm") == 1){
			hShowNewAlarm.removeCallbacks(rShowNewAlarm);
			hShowNewAlarm.postDelayed(rShowNewAlarm, 10L);
			newalarm.setVisibility(View.VISIBLE);
			
			/* Play the new alarm sound */
			PlayNewAlarmNotification();
		}
		if(extras.getInt("Alert_NewAlarm") == 0){
			hShowNewAlarm.removeCallbacks(rShowNewAlarm);
			newalarm.setVisibility(View.INVISIBLE);
			StopMediaPlayer();
		}
		btnaccept = (Button)findViewById(R.id.alertbox_acceptbutton);
		btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.accept1, 0, 0, 0);
		vbtnaccept = findViewById(R.id.alertbox_acceptbutton);
		vbtnaccept.setOnClickListener(this);
		
		btnreject = (Button)findViewById(R.id.alertbox_rejectbutton);
		btnreject.setCompoundDrawablesWithIntrinsicBounds(R.drawable.reject1, 0, 0, 0);
		vbtnreject = findViewById(R.id.alertbox_rejectbutton);
		vbtnreject.setOnClickListener(this);
		// Set which buttons that is visible
		hide_buttons = extras.getBoolean("Alert_HideButtons");
		// With hidden buttons the box closes itself only through rShowTime, and not at all when
		// Alert_ShowTime is 0, since back presses are ignored.
		if(hide_buttons){
			btnaccept.setVisibility(View.INVISIBLE);
			btnreject.setVisibility(View.INVISIBLE);
		}
		
		icon_res = extras.getInt("Alert_Icon");
		icon = (ImageView)findViewById(R.id.alertbox_image);
		icon.setImageResource(icon_res);
		
		tMessage = (TextView)findViewById(R.id.alertbox_text_header);
		tMessage.setText(extras.getCharSequence("Alert_Text"));
		btnaccept.setText(extras.getCharSequence("Alert_Accept_Button_Text"));
		btnreject.setText(extras.getCharSequence("Alert_Reject_Button_Text"));
		
		accept_vibrate = extras.getBoolean("Alert_Accept_Vibrate");
		reject_vibrate = extras.getBoolean("Alert_Reject_Vibrate");
		
		pVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE); 
	}
    
	@Override
	public void onBackPressed() {  
	  // Dont to anything now the user must click on a button
	}
		
	@Override
	public void onDestroy() {
		// Stops the blink and timeout chains so neither runs on a destroyed activity, and releases
		// any player.
		hShowtime.removeCallbacks(rShowTime);
		hShowNewAlarm.removeCallbacks(rShowNewAlarm);
		StopMediaPlayer();
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	/* Event handler for buttons on alertbox */
	public void onClick(View v) {
		// Each button vibrates for 40 ms when enabled, sets its result and cancels the pending
		// timeout before finishing, so rShowTime cannot later replace the result with TIMEDOUT.
		switch (v.getId()) {
			case R.id.alertbox_acceptbutton:{
				if(accept_vibrate){
					pVibrator.vibrate(40);
				}
				setResult(ReturnCode.ACCEPTED.ordinal(), resultIntent);
				hShowtime.removeCallbacks(rShowTime);
				finish();
				break;
			}
			case R.id.alertbox_rejectbutton:{
				if(reject_vibrate){
					pVibrator.vibrate(40);
				}
				setResult(ReturnCode.REJECTED.ordinal(), resultIntent);
				hShowtime.removeCallbacks(rShowTime);
				finish();
				break;
			}
		}
	}
	
	/**
	 * Handles Alarm_Update values named after AlarmHandler.AlarmVisibility: SHOW_PENDING restarts
	 * the blink, SHOW_PENDING_WITHSOUND also plays the sound, and REMOVE_PENDING hides the banner
	 * and stops the sound; other or missing values are ignored.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Bundle extras = intent.getExtras();
			if(extras != null){
				String alarm_state = extras.getString("Alarm_Update");
				if(alarm_state != null){
					if(alarm_state.equals(AlarmHandler.AlarmVisibility.SHOW_PENDING.toString())){
						hShowNewAlarm.removeCallbacks(rShowNewAlarm);
						hShowNewAlarm.postDelayed(rShowNewAlarm, 10L);
						newalarm.setVisibility(View.VISIBLE);
					}
					if(alarm_state.equals(AlarmHandler.AlarmVisibility.SHOW_PENDING_WITHSOUND.toString())){
						hShowNewAlarm.removeCallbacks(rShowNewAlarm);
						hShowNewAlarm.postDelayed(rShowNewAlarm, 10L);
						newalarm.setVisibility(View.VISIBLE);
						PlayNewAlarmNotification();
					}
					if(alarm_state.equals(AlarmHandler.AlarmVisibility.REMOVE_PENDING.toString())){
						hShowNewAlarm.removeCallbacks(rShowNewAlarm);
						newalarm.setVisibility(View.INVISIBLE);
						StopMediaPlayer();
					}
				}
			}
        }
	};
	
	/**
	 * Swaps text and background colours on each run and reposts itself every 750 ms until
	 * removeCallbacks stops it; callers remove it before each new start so only one blink chain
	 * runs.
	 */
	private Runnable rShowNewAlarm = new Runnable(){ 
		public void run(){ 
			if(!inverse){
				inverse = true;
				newalarm.setTextColor(getResources().getColor(R.color.stt_focus));
				newalarm.setBackgroundColor(getResources().getColor(R.color.transparent));
			}else{
				inverse = false;
				newalarm.setTextColor(getResources().getColor(R.color.white1));
				newalarm.setBackgroundColor(getResources().getColor(R.color.stt_focus));
			}
			hShowNewAlarm.postDelayed(this, 750L);
		} 
	}; 
	
	/**
	 * Runs once after Alert_ShowTime seconds and returns TIMEDOUT.
	 */
	private Runnable rShowTime = new Runnable(){ 
		public void run(){
			setResult(ReturnCode.TIMEDOUT.ordinal(), resultIntent);
			hShowtime.removeCallbacks(this);
			finish();
		} 
	};
	
	/**
	 * Releases any earlier player first, so a repeated alert restarts the sound instead of
	 * stacking players; the sound plays once without looping, and if create returns null the start
	 * call throws and the catch only logs.
	 */
	private void PlayNewAlarmNotification(){
		try{
			if(pMediaPlayerPending != null){
				pMediaPlayerPending.release();
				pMediaPlayerPending = null;
			}
			pMediaPlayerPending = MediaPlayer.create(this, R.raw.alarm2);
			pMediaPlayerPending.setLooping(false);
			// Makes the volume keys adjust the music stream while this activity is in front.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			pMediaPlayerPending.start (); 
		}catch(Exception e){LogService.getInstance().writeToLog("ERROR","SwanMobile","Error starting MediaPlayer: " + e.getMessage());}
	}
	
	/**
	 * Does nothing when no player exists, so onDestroy and the banner-removal paths can call it at
	 * any time.
	 */
	private void StopMediaPlayer(){
		if(pMediaPlayerPending != null){
			try{
				pMediaPlayerPending.stop(); 
		        pMediaPlayerPending.release(); 
		        pMediaPlayerPending = null; 
			}catch(Exception e){LogService.getInstance().writeToLog("ERROR","SwanMobile","Error stopping MediaPlayer: " + e.getMessage());}
		}
	}
}
