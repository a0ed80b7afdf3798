/*
 * Runs a bound, sticky Android service that takes in alarms, either as parsed SMS messages through
 * onStartCommand or as IP notifications from ctClientSwanMobileService. It fills each alarm in
 * from shared preferences and keeps it in an in-memory list ordered by alarm type. A Runnable that
 * reschedules itself every second walks that list, decrements remaining times, decides which
 * active alarm the New_Alarm activity shows, and retires timed-out alarms. User answers come back
 * as USER_ALARM_RESPONSE broadcasts; these update the list, reply by SMS or IP, and move closed
 * alarms into capped AlarmDbService tables. The receiver, the Runnable and onStartCommand run on
 * the main thread and share the list, the shown-alarm id, the UI and call flags and a
 * reference-counted wake lock.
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
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.renraro.swanmobile.ctlink.client.ctClientSwanMobileService;

import java.util.ArrayList;

/**
 * Of the IctLinkServerSink callbacks, onAlarmRequestNotification is the one that feeds alarms into
 * the list. It only receives them after addAlarmHandlerEventListener has registered this service
 * with the client service.
 */
public class AlarmHandler extends Service implements IctLinkServerSink{
	
	/**
	 * One binder instance is returned to every client, so all bound components share this same
	 * service object.
	 */
	private final alarmHandlerBinder binder = new alarmHandlerBinder();
	
	/**
	 * Binder whose accessor also hands the IP client service to AlarmHandler, making binding the
	 * only way ctLinkClientService gets set.
	 */
	public  class alarmHandlerBinder extends Binder {
				
		/**
		 * Must be called before addAlarmHandlerEventListener or delAlarmHandlerEventListener,
		 * which dereference the stored client service. The last caller's client service replaces
		 * any earlier one.
		 */
		public AlarmHandler getService(ctClientSwanMobileService ctCSMS) {
			ctLinkClientService = ctCSMS;
            return AlarmHandler.this;
        }
    }
	/**
	 * SendMessage broadcasts these names as strings through Enum.toString, so renaming a constant
	 * changes what listeners of ALARMHANDLER_EXTRA_INFO receive.
	 */
	public enum AlarmVisibility {
		REMOVE, REMOVE_WITHSOUND, SHOW_PENDING, SHOW_PENDING_WITHSOUND, REMOVE_PENDING, WITHDRAW, WITHDRAW_WITHSOUND, REMOTE_ACK,
		REMOTE_ACK_WITHSOUND,
	}
	
	/**
	 * Caps the row count of each alarm history table in RemoveAlarmFromStack; it does not limit
	 * the in-memory list.
	 */
	private static final int ALARM_STACK_SIZE = 100;
		
	/**
	 * Kept in descending order of Alarm_Type ordinal by addAlarmToQueue; alarms of equal type keep
	 * their arrival order. Only active alarms are shown or timed out by the Runnable.
	 */
	private ArrayList<Alarm_Message> newalarm_array;
	/**
	 * Service-wide, overwritten from preferences by every incoming alarm, so the most recent
	 * alarm's setting decides how ACCEPTED and AUTO_ACCEPTED answers are handled for all alarms.
	 */
	private boolean isSimpleAlarmMode;
	
	private Handler hAlarmChecker;
	
	/**
	 * Partial lock, reference counted: each alarm intake acquires once and each release drops one
	 * count, so isHeld stays true until the counts balance.
	 */
	private PowerManager.WakeLock wakelock;
	/**
	 * Acquired with a 100 ms timeout for each alarm, so it turns the screen on briefly and then
	 * lets go without an explicit release.
	 */
	private PowerManager.WakeLock wakelock_screen_up;
	private PowerManager powermanager;
	/**
	 * Alarm_ID of the alarm last handed to the UI, or -1 when none; addAlarmToQueue and
	 * RemoveAlarmFromStack read it to decide whether a pending-alarm indicator is needed.
	 */
	private int AlarmOnUI_ID;
	private BroadcastReceiver userResponseReceiver;
	private Intent alarm_info_intent;
	private Intent sms_intent;
	private SMS_Message sms_msg;
	private IntentFilter intentFilter;
	/**
	 * True from SendNewAlarm until an OFF_UI or REMOTE_ACCEPTED response arrives; while true, the
	 * Runnable shows no further alarm and only withdraws for a new front alarm.
	 */
	private boolean isUIActive;
	private boolean isIPConnected;
	/**
	 * Set on OFFHOOK and cleared on FINISHED; while true, the Runnable leaves a new front alarm
	 * pending instead of showing or withdrawing.
	 */
	private boolean isCalling;
	/**
	 * Set through the binder; used for IP replies only while isIPConnected is true, which
	 * addAlarmHandlerEventListener sets after registering with it.
	 */
	private ctClientSwanMobileService ctLinkClientService;
	
	/**
	 * Assigned in onStartCommand, onAlarmRequestNotification and setAlarmDetails. Alarms reach the
	 * list only through setAlarmDetails, so the Runnable and addAlarmToQueue never read it before
	 * it is set.
	 */
	private SharedPreferences prefs;
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	@Override
	public void onCreate() {
		
		// The list must exist before the first tick, which reads its size one second after this
		// post.
		newalarm_array = new ArrayList<Alarm_Message>();
		hAlarmChecker = new Handler();
		// Removing any pending run before posting keeps exactly one tick chain alive; the Runnable
		// reposts itself at the end of every run.
		hAlarmChecker.removeCallbacks(rAlarmCheckTimer);
		hAlarmChecker.postDelayed(rAlarmCheckTimer, 1000);
		AlarmOnUI_ID = -1;
		isSimpleAlarmMode = false;
		isIPConnected = false;
		isCalling = false;
		isUIActive = false;
		
		powermanager = (PowerManager)(this.getSystemService(POWER_SERVICE));
		// ACQUIRE_CAUSES_WAKEUP makes acquiring this lock switch the screen on, which a plain
		// screen lock would not do.
		wakelock_screen_up = powermanager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK 
	            | PowerManager.ACQUIRE_CAUSES_WAKEUP, "SwanMobile_AH");
		wakelock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SwanMobile_AH");
		// With reference counting, a release only ends the lock when it matches the last
		// outstanding acquire. Example: two alarms acquire twice, and one accept releases once, so
		// isHeld stays true.
		wakelock.setReferenceCounted(true);
		
		Intent alarmdb_intent = new Intent(this, AlarmDbService.class);
		alarmdb_intent.setAction("com.renraro.swanmobile.ALARMDB_CONTROL");
		startService(alarmdb_intent);
		
		// Receives user and UI answers for an alarm and applies them to the matching list entry by
		// Alarm_ID, since the delivered alarm is a separate object from the one in the list.
		userResponseReceiver = new BroadcastReceiver() {
	        
	    	@Override
	        public void onReceive(Context context, Intent intent) { 
	            
	    		// A broadcast without this extra is ignored entirely.
	    		Alarm_Message alarm = intent.getParcelableExtra("Alarm_Response");
	    		
	    		if (alarm != null){
	    		
	        	switch (alarm.Status) {
	    		
	        	case ACCEPTED:	
	        		// In simple mode only the status is copied to the list entry: the timer keeps
	        		// running, no wake lock count is released and no reply is sent to the sender.
	        		if (isSimpleAlarmMode == true){
	        			UpdateAlarmStatus(alarm);
	        			
	        			if (LogService.LOG_DEBUG)
	        			    LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
			        		"Alarmhandler received ACCEPTED response");
	        		}
	        		
	    			else{
	    			
		        		// The timer is stopped before the status update so the Runnable's timeout
		        		// pass cannot retire an alarm the user has already accepted.
		        		StopTimer(alarm);
	            		
	            		UpdateAlarmStatus(alarm);
	            		
	            		// Releases one count only; other queued alarms still hold their own
	            		// counts.
	            		if (wakelock.isHeld() == true){
	                        wakelock.release();
	                        if (LogService.LOG_DEBUG)
	                        	LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
	                        	"AlarmHandler Wake Lock released after user accepted alarm");
	            		}
	                    
	            		// SMS alarms are answered to AlarmDeliveryPhoneNumber through
	            		// SMS_Transmit. IP alarms are answered through the client service, but
	            		// only for non-high alarms and only while connected.
	            		if (alarm.Flags[Alarm_Message.IsViaIP] == false){
	            			
	         				sms_intent = new Intent(context, SMS_Transmit.class);
	     					sms_msg = new SMS_Message();
	     					
	     					sms_msg.Sender = alarm.AlarmDeliveryPhoneNumber;
	     					// The body is the hex Alarm_ID between section signs followed by the
	     					// suffix 1. Example: Alarm_ID 255 gives "§ff§1".
	     					sms_msg.Messagebody = "§" + Integer.toHexString(alarm.Alarm_ID) + "§1";
	     					sms_msg.Category = SMS_Message.SMSCategory.UNKNOWN;
	     					sms_msg.LocalConfigured[0] = false;
	         				
	     					sms_intent.putExtra("outSMS", sms_msg);
	         				startService(sms_intent);
	            		}
	            		
	            		else{
	            			
	            			// High alarms get no IP acceptance reply here, unlike the REJECTED
	            			// branch, which replies over IP whatever the alarm level.
	            			if (alarm.Flags[Alarm_Message.IsHighAlarm] == false && isIPConnected == true){
	            				ctLinkClientService.onAlarmResponseNotification(alarm);
	            			}	
	            		}
	            		
	            		if (LogService.LOG_DEBUG)
	        			    LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
			        		"Alarmhandler received ACCEPTED response");
	    			}
	    			
	        		break;
	        		
	        	// Same handling as ACCEPTED except that the alarm's timer is not stopped here.
	        	case AUTO_ACCEPTED:
	        		
		        	// As with ACCEPTED, simple mode only records the status and sends no reply.
		        	if (isSimpleAlarmMode == true){
		        		
		        		UpdateAlarmStatus(alarm);
		        		
		        		if (LogService.LOG_DEBUG)
		        			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
		        			"Alarmhandler received AUTO ACCEPTED response");
		        		}
		        		
		        	else{
		        		
		        		// The status is copied onto the list entry first, so a later
		        		// RemoveAlarmFromStack files the alarm under the status the UI reported.
		        		UpdateAlarmStatus(alarm);
		        		
		        		if (wakelock.isHeld() == true){
		        			wakelock.release();
		        			if (LogService.LOG_DEBUG)
			        		    LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
		        				"AlarmHandler Wake Lock released after auto accepted alarm");
		        		}
		        		if (alarm.Flags[Alarm_Message.IsViaIP] == false){ 
		        		
		        			sms_intent = new Intent(context, SMS_Transmit.class);
		        			sms_msg = new SMS_Message();
		     					
		        			sms_msg.Sender = alarm.AlarmDeliveryPhoneNumber;
		        			sms_msg.Messagebody = "§" + Integer.toHexString(alarm.Alarm_ID) + "§1";
		        			sms_msg.Category = SMS_Message.SMSCategory.UNKNOWN;
		        			sms_msg.LocalConfigured[0] = false;
		        			
		        			sms_intent.putExtra("outSMS", sms_msg);
		        			startService(sms_intent);
		        		}
		        		
		        		else{
		        			
		        			if (alarm.Flags[Alarm_Message.IsHighAlarm] == false && isIPConnected == true){
		        				ctLinkClientService.onAlarmResponseNotification(alarm);
		        			}	
		        		}
		        		
		        		if (LogService.LOG_DEBUG)
		        			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
		        			"Alarmhandler received ACCEPTED response");
		        	}
		        	
		        	break;
	        			        		
	        	case REJECTED:
	        		
	        		// Order matters: the status must reach the list entry before
	        		// RemoveAlarmFromStack, which chooses the cancelled table from that entry's
	        		// Status.
	        		StopTimer(alarm);
	        		
	        		UpdateAlarmStatus(alarm);
	        		
	        		// Removal also persists the alarm and may broadcast REMOVE_PENDING when one
	        		// active alarm is left.
	        		RemoveAlarmFromStack(alarm);
	        		
	        		AlarmOnUI_ID = -1;
	            	
	        		// The SMS reply uses suffix 0 instead of 1. Example: Alarm_ID 26 gives
	        		// "§1a§0".
	        		if (alarm.Flags[Alarm_Message.IsViaIP] == false){
	        			
		        		sms_intent = new Intent(context, SMS_Transmit.class);
		    			sms_msg = new SMS_Message();
		    					
		    			sms_msg.Sender = alarm.AlarmDeliveryPhoneNumber;
		    			sms_msg.Messagebody = "§" + Integer.toHexString(alarm.Alarm_ID) + "§0";
		    			sms_msg.Category = SMS_Message.SMSCategory.UNKNOWN;
		    			sms_msg.LocalConfigured[0] = false;
		    			
		    			sms_intent.putExtra("outSMS", sms_msg);
		    			startService(sms_intent);
		    		}
		    		
	        		else{
	        			
		    			// Unlike the accept paths, rejections of high alarms are also reported
		    			// over IP.
		    			if (isIPConnected == true){
		    				ctLinkClientService.onAlarmResponseNotification(alarm);
		    				}
		    			
		    			}
	            	if (LogService.LOG_DEBUG)
	    			    LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
	            		"Alarmhandler received REJECTED response");
	            	
	        		break;
	        		
	        	// Only clears the shown-alarm id. The Runnable's timeout pass does the stopping,
	        	// status change, removal and timeout reply.
	        	case TIMEDOUT:
	        		
	        		AlarmOnUI_ID = -1;
	        		
	        		if (LogService.LOG_DEBUG)
	        			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
	                    "Alarmhandler received TIMEDOUT response");
	        		
	        		break;
	        		
	        	case FINISHED:
	        		
	        		// Rewriting the status sends acknowledgement alarms into the remote accepted
	        		// table instead of the accepted table when they are removed below.
	        		if (alarm.Alarm_Type == Alarm_Message.AlarmTypes.PATIENT_CALL_ACK)
	        			alarm.Status = Alarm_Message.AlarmStatus.REMOTE_ACCEPTED;
	        		
	        		UpdateAlarmStatus(alarm);
	        		
	        		RemoveAlarmFromStack(alarm);
	        		
	        		AlarmOnUI_ID = -1;
	        		
	        		// Ends the call state set by OFFHOOK, so the Runnable may again show or
	        		// withdraw a pending front alarm.
	        		isCalling = false;
	
	        		if (LogService.LOG_DEBUG)
	        			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
	                    "Alarmhandler received FINISHED response");
	        		
	        		break;
	        		
	        	case OFF_UI:
	        		
	        		// Frees the UI so the next tick can show the first active alarm not yet on the
	        		// UI.
	        		isUIActive = false;
	        		if (LogService.LOG_DEBUG)
	        			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
	                    "Alarmhandler received OFF_UI response");
	    			
	        		break;
	        		
	        	case OFFHOOK:
	        		
	        		// Pauses front-alarm handling in the Runnable until FINISHED arrives.
	        		isCalling = true;
	        		
	        		break;
	        		
	        	case REMOTE_ACCEPTED:
	        		
	        		// Activates the first list entry with this Alarm_ID, so the Runnable starts
	        		// counting and displaying it. Entries queued by a remote acknowledgement start
	        		// inactive and are only activated here.
	        		isUIActive = false;
	
	        		for (int i=0; i<newalarm_array.size(); i++){
	             		
	     	        	Alarm_Message amsg = newalarm_array.get(i);
	     	        
	     	        	if (amsg.Alarm_ID == alarm.Alarm_ID){
	     	        		
	     	        		amsg.Flags[Alarm_Message.IsActive] = true;
	     	        		break;
	     	        	}
	     	        }
	        		if (LogService.LOG_DEBUG)
	        			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
	                    "Alarmhandler received REMOTE_ACCEPTED response");
	        		
	    			break;
	        	}
	    		} 
	        } 
	    };
		// Only the user response action is registered; it matches the action that onDestroy
		// unregisters with the same receiver.
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.renraro.swanmobile.USER_ALARM_RESPONSE");
		registerReceiver(userResponseReceiver, intentFilter);
		if (LogService.LOG_DEBUG)
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
		    "AlarmHandler service created");
		
   	 }
	@Override
    public void onDestroy() {
		
		// Each alarm's own timer is stopped before the list is dropped, since the list is the only
		// place this service keeps them.
		for (int i=0; i<newalarm_array.size(); i++){
			
			Alarm_Message al = newalarm_array.get(i);
			al.StopTimer();
		}
		newalarm_array.clear();
		newalarm_array = null;
		// The Runnable is unscheduled before its field is nulled, so no later tick can run against
		// the nulled list.
		hAlarmChecker.removeCallbacks(rAlarmCheckTimer);
		rAlarmCheckTimer = null;
		// Unregistering here pairs with the registration in onCreate; responses that arrive
		// afterwards are no longer delivered to this service.
		unregisterReceiver(userResponseReceiver);
		// Counted once per alarm, so every count is released.
		while (wakelock.isHeld() == true){
			wakelock.release();
			if (LogService.LOG_DEBUG)
			    LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
			    "AlarmHandler Wake Lock released");
		}
		isIPConnected = false;
		if (LogService.LOG_DEBUG)
		    LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
		    "AlarmHandler service stopped");
		
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startid){
		
		try{
			    if (LogService.LOG_DEBUG)
		 	    	LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
		 	    	"AlarmHandler service started/restarted");
		            
		 	    // An intent may carry a new SMS alarm, an alarm whose IsCalled flag must be
		 	    // written back to the database, or both; each is handled independently.
		 	    Bundle extras = intent.getExtras();
	        	
	            if (extras != null){
	            	
	            	SMS_Message sms_message = extras.getParcelable("SMS_NewAlarm");
	            	Alarm_Message updated_alarm = extras.getParcelable("AlarmToUpdate");
	            	
	            	if (sms_message != null){
		            			            	
		            	// SMS messages of other categories are ignored.
		            	if (sms_message.Category == SMS_Message.SMSCategory.ALARM){
	            		
		            		Alarm_Message alarm_message = new Alarm_Message();
		            		
		            		// The SMS path fills in simple mode and its timeout before parsing, so
		            		// parseMessage sees them; setAlarmDetails later sets the remaining
		            		// fields again from the same preferences.
		            		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		 					String phone = prefs.getString("settings_system_phone", "");
		 					
		            		alarm_message.Flags[Alarm_Message.IsViaIP] = false;
			            	
		            		alarm_message.Simple_Alarm_Mode_Timeout = prefs.getInt
		            				("system_alarm_simple_mode_timeout", 600);
		            		
		            		if (prefs.getBoolean("system_alarm_simple_mode", false)){
		            			
		            			isSimpleAlarmMode = true;
		            			alarm_message.Simple_Alarm_Mode[0] = true;
		            		}
		            		
		            		else{
		            			
		            			isSimpleAlarmMode = false;
		            			alarm_message.Simple_Alarm_Mode[0] = false;
		            		}
		            		
		            		// Parsing decides IsValid, which the next check requires along with a
		            		// configured system phone, a granted access PIN and no pending setup.
		            		alarm_message.parseMessage(sms_message);

		            		if (alarm_message.Flags[Alarm_Message.IsValid] == true && !phone.equals("")
		            				&& prefs.getBoolean("access_pin_granted", false) && 
		            				!prefs.getBoolean("settings_setup_pending", false)){
		            			
				 	        	// Takes one wake lock count here; setAlarmDetails takes another
				 	        	// for the types it queues, so an SMS alarm can hold two counts.
				 	        	wakelock.acquire();
				 	            if (LogService.LOG_DEBUG)
				 	            	LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
				 	            	"AlarmHandler Wake Lock acquired");
		            			
		            			if (prefs.getBoolean("PREF_NAVIGATION_CHK_BOX", false) == true){
			         				
		            				alarm_message.Flags[Alarm_Message.Navigation] = true;
		            			}
			         			
			         			else{
			         				
		            				alarm_message.Flags[Alarm_Message.Navigation] = false;
			         			}
			         			
		         				// Defaults apply when the settings were never saved: cancel code
		         				// "0#", extend code "5#".
		         				alarm_message.CancelCode = prefs.getString("settings_ccode", "0#");
		         				alarm_message.ExtendCode = prefs.getString("settings_pcode", "5#");
		         				
		         				// In simple mode the sound time equals the simple-mode timeout
		         				// (default 600); otherwise it is settings_sounddur (default 20).
		         				if (isSimpleAlarmMode)
		         					alarm_message.SoundTime = alarm_message.Simple_Alarm_Mode_Timeout;
		         				else
		         					alarm_message.SoundTime = prefs.getInt("settings_sounddur", 20);
		         				
		         				if (prefs.getBoolean("PREF_SOUND_CHK_BOX", true)){
		         					
		            				alarm_message.Flags[Alarm_Message.Sound] = true;
		         				}
			         			
			         			else{
			         				
		            				alarm_message.Flags[Alarm_Message.Sound] = false;
			         			}
		         				
			         			if (prefs.getBoolean("PREF_VIBRATE_CHK_BOX", false) == true){
			         				
				         			alarm_message.Vibrate = prefs.getInt("settings_vibrate", 4);
			         			}
				         			
				         		else
				         			alarm_message.Vibrate = 0;
				         			
		         				setAlarmDetails(alarm_message);
		            		}	
		            	}
	            	}
	                // Writes the IsCalled flag of an alarm that has already been stored back into
	                // its history table.
	                if (updated_alarm != null){
	                	
	                	Alarm_Message al;
	             		String table = "";
	             		
	            		AlarmDbService.AlarmDatabase.open();
	                    
	             		// Only REJECTED, TIMEDOUT and FINISHED map to a history table, matching
	             		// where RemoveAlarmFromStack stored the alarm for that status.
	             		switch (updated_alarm.Status){
	     				
	             		case REJECTED:
	     					table = AlarmDbAdapter.DATABASE_TABLE_CANCELLED;
	     					break;
	     				case TIMEDOUT:
	     					table = AlarmDbAdapter.DATABASE_TABLE_TIMEDOUT;
	     					break;
	     				case FINISHED:
	     					table = AlarmDbAdapter.DATABASE_TABLE_ACCEPTED;
	     					break;
	     	        	}
	             		// Reads the stored row by Db_Key, changes only IsCalled and writes the row
	             		// back, leaving the other stored fields as they were.
	             		al = AlarmDbService.AlarmDatabase.fetchAlarm_Message(updated_alarm.Db_Key, table);
	            		al.Flags[Alarm_Message.IsCalled] = updated_alarm.Flags[Alarm_Message.IsCalled];
	                    AlarmDbService.AlarmDatabase.updateAlarm_Message(updated_alarm.Db_Key, al, table);
	                    if (LogService.LOG_DEBUG)
		        			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
		        			"Updated:  Alarm no: " + Long.toString(updated_alarm.Db_Key) + " in " + table);
		                     
	                    AlarmDbService.AlarmDatabase.close();
	                }
	            }
			}
			catch (Exception e) {
				
				// Logged at ERROR level whatever LOG_DEBUG is set to, so intake failures always
				// reach the log.
				LogService.getInstance().writeToLog("ERROR", "SwanMobile", 
				"Error starting Alarm Handler service: " + e.getMessage());
			}
	        return START_STICKY;
	}
	/**
	 * Registers this service as a sink with the client service and enables IP replies; requires
	 * getService to have been called through the binder first.
	 */
	public void addAlarmHandlerEventListener(){
		
		ctLinkClientService.addctClientSwanMobileServerSinkListener(this);
		isIPConnected = true;
	}
	/**
	 * Unregisters from the client service and disables IP replies; SMS replies are not affected.
	 */
	public void delAlarmHandlerEventListener(){
		
		ctLinkClientService.delctClientSwanMobileServerSinkListener(this);
		isIPConnected = false;
	}
	@Override
	public void onAlarmRequestNotification(Alarm_Message alarm_message) {
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		alarm_message.Simple_Alarm_Mode_Timeout = prefs.getInt
				("system_alarm_simple_mode_timeout", 600);
		
		if (prefs.getBoolean("system_alarm_simple_mode", false)){
			
			isSimpleAlarmMode = true;
			alarm_message.Simple_Alarm_Mode[0] = true;
		}
		
		else{
			
			isSimpleAlarmMode = false;
			alarm_message.Simple_Alarm_Mode[0] = false;
		}
		// Parses without an SMS argument, working from the fields the IP message already filled
		// in.
		alarm_message.parseMessage();
		setAlarmDetails(alarm_message);
	}
	@Override
	public void onArchivedAlarmResponse(String uniqueID, int costumerID,
			int listCount, Archived_Data[] archivedData) {
		
	}
	@Override
	public void onGroupUpdateResponse(GroupList groupData_My, GroupList groupData_Not) {
		
	}
	@Override
	public void onContactPersonResponse(String uniqueID, int action, String nameContactPerson) {
		
	}
	@Override
	public void onSetupResponse(String uniqueID, int alarmSoundDuration,
			String cancelCode, String postponeCode, String systemPhonenumber,
			String contactPhonenumber, String contactPIN, String appPIN,
			int lowBatt, int aliveTick, int keepAliveTick) {
		
	}
	@Override
	public void onAliveAckResponse(String uniqueID) {
		
	}
	@Override
	public void onPhoneStatusRequest(String uniqueID) {
		
	}
    /**
     * Runs once a second on the main-thread Handler. Three passes: count down active alarms,
     * update the display for the first active alarm, then retire timed-out alarms. It reposts
     * itself at the end.
     */
    private Runnable rAlarmCheckTimer = new Runnable(){
		
        // Shared loop index for all three passes; each pass resets it, and the third pass also
        // decrements it after a removal.
        int i;
		
		public void run() {	
			
	        // Remaining_Time stops at zero and is never decremented below it; inactive alarms are
	        // not counted down.
	        if (newalarm_array.size() > 0){
	        
	        	for (i=0; i<newalarm_array.size(); i++){
	        			        		
	        		Alarm_Message amsg = newalarm_array.get(i);
	        		
	                if (amsg.Flags[Alarm_Message.IsActive] == true){
	        		
	                	if (amsg.Remaining_Time > 0){
	                	
	                		amsg.Remaining_Time = amsg.Remaining_Time - 1;
	                	}
	                
	                	if (LogService.LOG_DEBUG)
	                		LogService.getInstance().writeToLog("DEBUG", "SwanMobile",
	        	            "Remaining time on Alarm no. " + Integer.toString(amsg.Alarm_ID) + ": " + 
	        	            		Integer.toString(amsg.Remaining_Time));
	                }
	        	}	
	        }
	        
	        // Only the first active alarm in list order is examined, because every branch below
	        // ends in a break.
	        if (newalarm_array.size() > 0){
	        	
	        	for (i=0; i<newalarm_array.size(); i++){
	        		
	        		Alarm_Message amsg = newalarm_array.get(i);
	                	
	                if (amsg.Flags[Alarm_Message.IsActive] == true){          
			                
	        			String onUIText;
	        			
	        			if (amsg.Flags[Alarm_Message.IsOnUI] == false) 
	        				onUIText = "false"; 
	        			else 
	        				onUIText = "true";
	        			
	        			if (LogService.LOG_DEBUG)
	        				LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
	        				"R1:  " + onUIText + "  " + Integer.toString(AlarmOnUI_ID));
		            	
	        			// A front alarm is one that addAlarmToQueue inserted at index 0 ahead of
	        			// every other alarm while active.
	        			if (amsg.Flags[Alarm_Message.IsNewFrontAlarm] == true){ 
            				
	        				// With another alarm already on screen, the new front alarm is not
	        				// started again; the UI is told to withdraw, and the front alarm's id
	        				// becomes the shown id.
	        				if (isUIActive == true){ 
		            			
	        					// During a call nothing changes, and the alarm stays a new front
	        					// alarm until a later tick after FINISHED clears isCalling.
	        					if (isCalling == false){
		            			
	        						// Only the first active alarm after the front alarm is marked
	        						// as off the UI.
	        						if (newalarm_array.size() > i+1){
		            				
	        							for (int j=i+1; j<newalarm_array.size(); j++){
		            			
	        								Alarm_Message queuedAlarm = newalarm_array.get(j);
	        				
	        								if (queuedAlarm.Flags[Alarm_Message.IsActive] == true){
		             			
	        									queuedAlarm.Flags[Alarm_Message.IsOnUI] = false; // Update pending alarm to show it's added to the pending list
	        									break; // Since we now have a showing alarm, all other pending alarms should not be showing either
	        								}
	        							}
	        						}
		            			
	        						// Sound preference defaults to true, so without a saved
	        						// setting the WITHSOUND variant is broadcast.
	        						if (prefs.getBoolean("PREF_SOUND_CHK_BOX", true) == true)
	        							SendMessage(AlarmVisibility.WITHDRAW_WITHSOUND); 
	        						else
	        							SendMessage(AlarmVisibility.WITHDRAW);
		            			
	        						amsg.Flags[Alarm_Message.IsNewFrontAlarm] = false; // Update showing alarm to indicate it's no longer pending
	        						AlarmOnUI_ID = amsg.Alarm_ID;
	        					}
	        						break; // There is a showing alarm on UI so we break out of the for loop  
		            		}
	        				
	        				else if (isCalling == false){
	        					
	        					// With the UI free and no call, the front alarm is shown at once.
	        					amsg.Flags[Alarm_Message.IsOnUI] = true;  // Update pending alarm to show it's removed from pending list
	        					amsg.Flags[Alarm_Message.IsNewFrontAlarm] = false; // Update showing alarm to indicate it's no longer pending
		             			AlarmOnUI_ID = amsg.Alarm_ID;
		             			SendNewAlarm(amsg);
	        				}
	        				break; // There is no showing alarm on UI so we break out of the for loop  
		            	}
	        			
	        			else if (isUIActive == false && amsg.Flags[Alarm_Message.IsOnUI] == false){
	        				
	        				// A non-front alarm is shown only when the UI is free and the alarm is
	        				// not already marked as on the UI, so one alarm is never started
	        				// twice.
	        				amsg.Flags[Alarm_Message.IsOnUI] = true;  // Update pending alarm to show it's removed from pending list
	            			AlarmOnUI_ID = amsg.Alarm_ID;
	            			SendNewAlarm(amsg);
	        			}
	        			break; // This is an unpending alarm on UI so we break out of the for loop
	                }
	        	}
	        }
	        
	        else if (wakelock.isHeld() == true){
	        	
	        	// One count per tick while the list is empty: with three outstanding counts the
	        	// lock is fully released after three idle ticks.
	        	wakelock.release();
	            if (LogService.LOG_DEBUG)
	            	LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
	            	"AlarmHandler Wake Lock released");
	        }
	        
	        // Timeouts are handled after the display pass, so an alarm that times out in this tick
	        // may already have been shown by the pass above.
	        for (i=0; i<newalarm_array.size(); i++){
	        	            	
                Alarm_Message amsg = newalarm_array.get(i);
	                
                if (amsg.Flags[Alarm_Message.IsActive] == true){          
                	            	
                	String timedOutText;
                	
                	if (amsg.Flags[Alarm_Message.IsTimedOut] == true) 
                		timedOutText = "true"; 
                	else
                		timedOutText = "false";
                	
                	if (LogService.LOG_DEBUG)
                		LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
                		"R2:  Alarm no: " + Integer.toString(amsg.Alarm_ID) + "  Timeout: " + timedOutText);
	            	
                	if (amsg.Flags[Alarm_Message.IsTimedOut] == true){
                	
                		// The UI is only told to remove an alarm that is marked as on the UI; a
                		// queued alarm that times out is dropped silently.
                		if (amsg.Flags[Alarm_Message.IsOnUI] == true){
                			
	            			if (prefs.getBoolean("PREF_SOUND_CHK_BOX", true) == true)
		            			SendMessage(AlarmVisibility.REMOVE_WITHSOUND);
	            			else
		                        SendMessage(AlarmVisibility.REMOVE);
                		}
	            			
		            	// Stops the first alarm in the list with this id and type, which in this
		            	// loop is this entry unless an earlier entry shares both.
		            	StopTimer(amsg);
		            		
	            		// Acknowledgement alarms keep their status, so removal files them by that
	            		// status, for example REMOTE_ACCEPTED, and not as timed out.
	            		if (amsg.Alarm_Type != Alarm_Message.AlarmTypes.PATIENT_CALL_ACK)
	            			amsg.Status = Alarm_Message.AlarmStatus.TIMEDOUT;
		             
		            	UpdateAlarmStatus(amsg);
		            	
		            	RemoveAlarmFromStack(amsg);
		            	// The removal shifts the next alarm down to this index.
		            	i--;
	            		
		            	// Timeout replies go only to non-high alarms outside simple mode, by SMS
		            	// with suffix TOUT or over IP when connected.
		            	if (isSimpleAlarmMode == false && amsg.Flags[Alarm_Message.IsHighAlarm] == false)
	        				SendTimeOutMessage(amsg);
                	}
	            }
	        }
					        
	        // Reposting before the final log keeps the one-second cadence; onDestroy is the only
	        // place the chain is stopped.
	        hAlarmChecker.postDelayed(this, 1000);
	        
	        if (LogService.LOG_DEBUG_AH_TICK)
        	    LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
        	    "R3:  Alarm stack: " + Integer.toString(newalarm_array.size()));
	        
		}
	};
	/**
	 * Matches on both Alarm_ID and Alarm_Type, whereas UpdateAlarmStatus and RemoveAlarmFromStack
	 * match Alarm_ID only; only the first match is stopped.
	 */
	private void StopTimer(Alarm_Message alarm){
      	
       	for (int i=0; i<newalarm_array.size(); i++){
      		
    		Alarm_Message al = newalarm_array.get(i);
    		
       		if (al.Alarm_ID == alarm.Alarm_ID){
       			
       			if (al.Alarm_Type == alarm.Alarm_Type){
       				
         			al.StopTimer();
       			
       				break;
       			}
       		}
       	}
	}
	/**
	 * Inserts an alarm by Alarm_Type ordinal, highest first. A remote acknowledgement instead
	 * retires the matching alarm and may be queued as an acknowledgement alarm in its place.
	 */
	private void addAlarmToQueue(Alarm_Message alarm){
		
		alarm.Flags[Alarm_Message.IsNewFrontAlarm] = false; 
		boolean add_new_alarm = true; 
		
		// A remote acknowledgement is queued only when the matching NEW_ALARM entry is on the UI.
		// It is dropped when the entry is not on the UI, has another status, or is missing.
		if (alarm.Alarm_Type == Alarm_Message.AlarmTypes.REMOTE_ACKNOWLEDGE){
			
			add_new_alarm = false;
			
			if (LogService.LOG_DEBUG)
				LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
				"Alarm is remote acknowledged");
			
    		// Only the first entry with the same Alarm_ID is considered; the loop breaks there
    		// whatever its status.
    		for (int i=0; i<newalarm_array.size(); i++){
    			
    			Alarm_Message amsg = newalarm_array.get(i);
    			
    			if (alarm.Alarm_ID == amsg.Alarm_ID){
    				
    				if (amsg.Status == Alarm_Message.AlarmStatus.NEW_ALARM){
    					
    					if (LogService.LOG_DEBUG)
    						LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
    						"Remove alarm from UI and/or alarm stack due to remote acknowledgement");
    					
    	        		// An alarm being shown must be replaced on screen, so the acknowledgement
    	        		// is kept and the UI is notified below.
    	        		if (amsg.Flags[Alarm_Message.IsOnUI] == true){ 
    	        			
    	        			add_new_alarm = true;
    						// Restarts the tick chain, so the next display pass runs a full second
    						// from now and not partway through the current second.
    						hAlarmChecker.removeCallbacks(rAlarmCheckTimer);
    						hAlarmChecker.postDelayed(rAlarmCheckTimer, 1000);
    	        			
    						StopTimer(amsg);
    	        			
    						amsg.Status = Alarm_Message.AlarmStatus.REMOTE_ACCEPTED;
    	                 
    	        			UpdateAlarmStatus(amsg);
    	        			
    	        			RemoveAlarmFromStack(amsg); 
    	        			
    	        			// The incoming message changes type before it is inserted, so it sorts
    	        			// and is later filed as PATIENT_CALL_ACK and not as
    	        			// REMOTE_ACKNOWLEDGE.
    	        			alarm.Alarm_Type = Alarm_Message.AlarmTypes.PATIENT_CALL_ACK;
    	        			
    	        			if (prefs.getBoolean("PREF_SOUND_CHK_BOX", true) == true)
    	        				SendMessage(AlarmVisibility.REMOTE_ACK_WITHSOUND); 
    	        			else
    	        				SendMessage(AlarmVisibility.REMOTE_ACK);
    	        		}
    					
    					else{
    						
    						// Not shown, so the alarm is only stopped, marked remotely accepted
    						// and moved to the remote accepted table, with no UI notice.
    						StopTimer(amsg);
    						
    						amsg.Status = Alarm_Message.AlarmStatus.REMOTE_ACCEPTED;
	                 
    						UpdateAlarmStatus(amsg);
	                		 
    						RemoveAlarmFromStack(amsg);
    					}
    				}
    				break;
    			}
    		}
        }
		
		// Every new alarm starts with IsNewFrontAlarm false; only insertion at index 0 of an
		// active alarm sets it.
		if (add_new_alarm == true){ // The alarm is to be placed on the alarm stack
			
			if (LogService.LOG_DEBUG)
				LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
				"Handle newly added alarm on alarm stack (1)");
    		if (newalarm_array.size() > 0){
        		
    			// Scans from the end toward the front for the last entry whose ordinal is not
    			// lower than the new one and inserts after it. Example: ordinals [5,3,1] with a
    			// new 3 become [5,3,3,1]; a new 7 passes every entry and goes to index 0.
    			for (int i=newalarm_array.size()-1; i>=0; i--){
    				
    				if (LogService.LOG_DEBUG)
    					LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
    					"Handle newly added alarm on alarm stack (2)");
        			
            		Alarm_Message alarmInQueue = newalarm_array.get(i);
            		
        			if (alarm.Alarm_Type.ordinal() > alarmInQueue.Alarm_Type.ordinal()){
        				
        				if (LogService.LOG_DEBUG)
        					LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
        					"Handle newly added alarm on alarm stack (6)");
        				
        				// Index 0 is reached only when the new alarm outranks every queued alarm.
        				if (i == 0){
        					
        					if (alarm.Flags[Alarm_Message.IsActive] == true){
        						
        						if (LogService.LOG_DEBUG)
        							LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
        							"Handle newly added alarm on alarm stack (7)");
        						
                 			    // Marks the alarm so the next tick either shows it or withdraws
                 			    // the currently shown one.
                 			    alarm.Flags[Alarm_Message.IsNewFrontAlarm] = true; 	
    		            		newalarm_array.add(0, alarm);
    		            		
    		            		// During a call the new front alarm cannot be shown, so the UI is
    		            		// only told that an alarm is pending.
    		            		if (isCalling == true){ 
    		            			
    		            			if (prefs.getBoolean("PREF_SOUND_CHK_BOX", true) == true)
    		            				SendMessage(AlarmVisibility.SHOW_PENDING_WITHSOUND); 
    		            			else
    		            				SendMessage(AlarmVisibility.SHOW_PENDING);
    		            			
    		            			if (LogService.LOG_DEBUG)
    		         			    	LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
    		         			    	"Handle newly added alarm on alarm stack (8)");	
    		            		}
    		            		
    		            		// A new active front alarm removes the first acknowledgement alarm
    		            		// in the list, storing it as remotely accepted.
    		            		for (int j=0; j<newalarm_array.size(); j++){
    		            			
    		            			if (LogService.LOG_DEBUG)
    		         			    	LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
    		         			    	"Handle newly added alarm on alarm stack (9)");
    		            				
    		            			Alarm_Message queuedAlarm = newalarm_array.get(j);
    		            	        		
    		            			if (queuedAlarm.Alarm_Type == Alarm_Message.AlarmTypes.PATIENT_CALL_ACK){
    		            			
    		            				queuedAlarm.Status = Alarm_Message.AlarmStatus.REMOTE_ACCEPTED;
    		            				
    		            				UpdateAlarmStatus(queuedAlarm);
    		    	                		        
    		            				RemoveAlarmFromStack(queuedAlarm);
    		    	            		
    		            				if (LogService.LOG_DEBUG)
    		             			    	LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
    		             			    	"Handle newly added alarm on alarm stack (10)");
    		            				break;
    		            			}
    		            		}
    		            		break;
        					}
        					else{
        						
        						if (LogService.LOG_DEBUG)
        							LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
        							"Handle newly added alarm on alarm stack (11)");
        						
    		            		// An inactive alarm can take the front without any UI notice,
    		            		// since the Runnable ignores inactive alarms.
    		            		newalarm_array.add(0, alarm);
    		            		break;
        					}
        				}
        				else{
        					
        					continue;
        				}
        			}
        			else{
        			
        				if (LogService.LOG_DEBUG)
        					LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
        					"Handle newly added alarm on alarm stack (3)");
        			
            			// Equal or lower-ranked alarms land behind every alarm of equal or higher
            			// rank.
            			newalarm_array.add(i+1, alarm); 			
        			
            			if (alarm.Flags[Alarm_Message.IsActive] == true){
        		
            				if (LogService.LOG_DEBUG)
            					LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
            					"Handle newly added alarm on alarm stack (4)");
        		
            				// A queued active alarm gets a pending notice only while some alarm is
            				// recorded as shown.
            				if (AlarmOnUI_ID != -1){
        					
            					if (LogService.LOG_DEBUG)
            						LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
            						"Handle newly added alarm on alarm stack (5)");
            					
            					if (prefs.getBoolean("PREF_SOUND_CHK_BOX", true) == true)
	        						SendMessage(AlarmVisibility.SHOW_PENDING_WITHSOUND); 
	        					else
	        						SendMessage(AlarmVisibility.SHOW_PENDING);
            				}
            			}
        			
                		break;
        			}
        		}
            }
            
    		else{
    		
    			// With an empty list the alarm is appended without a front-alarm mark, so the
    			// Runnable shows it through its non-front branch.
    			newalarm_array.add(alarm);
    			
    			if (LogService.LOG_DEBUG)
    				LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
    				"Handle newly added alarm on alarm stack (12)");
    		}
    	}
	}
	/**
	 * Queues an alarm only when it is valid, a system phone is configured, the access PIN is
	 * granted and no setup is pending. It sets NEW_ALARM status as soon as the first two hold,
	 * even if the PIN checks then stop it.
	 */
	private void setAlarmDetails(Alarm_Message alarm_message){
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String phone = prefs.getString("settings_system_phone", "");
		
		if (alarm_message.Flags[Alarm_Message.IsValid] == true && !phone.equals("")){
   		
			alarm_message.Status = Alarm_Message.AlarmStatus.NEW_ALARM;

    		// Each listed type gets the same preference-derived settings and differs only in
    		// IsHighAlarm and IsActive. Types not listed here are never queued.
    		if (alarm_message.Alarm_Type == Alarm_Message.AlarmTypes.DEFAULT
    				&& prefs.getBoolean("access_pin_granted", false) && 
    				!prefs.getBoolean("settings_setup_pending", false)){
    			
        		// Each queued alarm takes one wake lock count, matched later by accept releases or
        		// by idle ticks.
        		wakelock.acquire();
        		// Wakes the screen for 100 ms; the timeout lets the lock go without an explicit
        		// release.
        		wakelock_screen_up.acquire(100);
        		if (LogService.LOG_DEBUG)
        			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
        			"AlarmHandler Wake Lock acquired (1)");
        		
				// Default alarms start inactive, so they are neither shown nor timed out until a
				// REMOTE_ACCEPTED response activates them.
				alarm_message.Flags[Alarm_Message.IsHighAlarm] = false;
	            alarm_message.Flags[Alarm_Message.IsActive] = false;
        		
        		if (prefs.getBoolean("PREF_NAVIGATION_CHK_BOX", false) == true)
   					alarm_message.Flags[Alarm_Message.Navigation] = true;
   				else
   					alarm_message.Flags[Alarm_Message.Navigation] = false;
   			
   				alarm_message.CancelCode = prefs.getString("settings_ccode", "0#");
   				alarm_message.ExtendCode = prefs.getString("settings_pcode", "5#");
		         					
    			// High alarms use their own AlarmTime as sound time; simple mode overrides that.
    			// Example: simple mode with a timeout of 600 gives 600 even for a high alarm.
    			if (isSimpleAlarmMode)
			        alarm_message.SoundTime = alarm_message.Simple_Alarm_Mode_Timeout;
   				else if (alarm_message.Flags[Alarm_Message.IsHighAlarm])
   						alarm_message.SoundTime = alarm_message.AlarmTime;
   					 else	 
	   		         alarm_message.SoundTime = prefs.getInt("settings_sounddur", 20);
    							
   				if (prefs.getBoolean("PREF_SOUND_CHK_BOX", true))
   			 		alarm_message.Flags[Alarm_Message.Sound] = true;
   				else
   				 	alarm_message.Flags[Alarm_Message.Sound] = false;
   					
   				if (prefs.getBoolean("PREF_VIBRATE_CHK_BOX", false) == true)
   					alarm_message.Vibrate = prefs.getInt("settings_vibrate", 4);
   				else
   					alarm_message.Vibrate = 0;
   					
				addAlarmToQueue(alarm_message);
    		}
    		
    		// INFO_TECH alarms start active and normal level, so the next tick can show them.
    		if (alarm_message.Alarm_Type == Alarm_Message.AlarmTypes.INFO_TECH && 
    				prefs.getBoolean("access_pin_granted", false) && 
    				!prefs.getBoolean("settings_setup_pending", false)){
    			
        		wakelock.acquire();
        		wakelock_screen_up.acquire(100);
        		if (LogService.LOG_DEBUG)
        			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
        			"AlarmHandler Wake Lock acquired (2)");
        		
				alarm_message.Flags[Alarm_Message.IsHighAlarm] = false;
	            // IsHighAlarm is set to false just above, so the sound time comes from simple mode
	            // or settings_sounddur.
	            alarm_message.Flags[Alarm_Message.IsActive] = true;
        		
        		if (prefs.getBoolean("PREF_NAVIGATION_CHK_BOX", false) == true)
   					alarm_message.Flags[Alarm_Message.Navigation] = true;
   				else
   					alarm_message.Flags[Alarm_Message.Navigation] = false;
   			
   				alarm_message.CancelCode = prefs.getString("settings_ccode", "0#");
   				alarm_message.ExtendCode = prefs.getString("settings_pcode", "5#");
		         					
    			if (isSimpleAlarmMode)
			        alarm_message.SoundTime = alarm_message.Simple_Alarm_Mode_Timeout;
   				else if (alarm_message.Flags[Alarm_Message.IsHighAlarm])
   						alarm_message.SoundTime = alarm_message.AlarmTime;
   					 else	 
	   		         alarm_message.SoundTime = prefs.getInt("settings_sounddur", 20);
    							
   				if (prefs.getBoolean("PREF_SOUND_CHK_BOX", true))
   			 		alarm_message.Flags[Alarm_Message.Sound] = true;
   				else
   				 	alarm_message.Flags[Alarm_Message.Sound] = false;
   					
   				if (prefs.getBoolean("PREF_VIBRATE_CHK_BOX", false) == true)
   					alarm_message.Vibrate = prefs.getInt("settings_vibrate", 4);
   				else
   					alarm_message.Vibrate = 0;
   					
				addAlarmToQueue(alarm_message);
    		}
    		
    		// Remote acknowledgements start inactive and high level; addAlarmToQueue decides
    		// whether they are queued at all.
    		if (alarm_message.Alarm_Type == Alarm_Message.AlarmTypes.REMOTE_ACKNOWLEDGE && 
    				prefs.getBoolean("access_pin_granted", false) && 
    				!prefs.getBoolean("settings_setup_pending", false)){
    			
        		wakelock.acquire();
        		wakelock_screen_up.acquire(100);
        		if (LogService.LOG_DEBUG)
        			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
        			"AlarmHandler Wake Lock acquired (3)");
        		
				// Being high level, the acknowledgement gets AlarmTime as sound time outside
				// simple mode and sends no timeout reply.
				alarm_message.Flags[Alarm_Message.IsHighAlarm] = true;
	            alarm_message.Flags[Alarm_Message.IsActive] = false;
        		
        		if (prefs.getBoolean("PREF_NAVIGATION_CHK_BOX", false) == true)
   					alarm_message.Flags[Alarm_Message.Navigation] = true;
   				else
   					alarm_message.Flags[Alarm_Message.Navigation] = false;
   			
   				alarm_message.CancelCode = prefs.getString("settings_ccode", "0#");
   				alarm_message.ExtendCode = prefs.getString("settings_pcode", "5#");
		         					
    			if (isSimpleAlarmMode)
			        alarm_message.SoundTime = alarm_message.Simple_Alarm_Mode_Timeout;
   				else if (alarm_message.Flags[Alarm_Message.IsHighAlarm])
   						alarm_message.SoundTime = alarm_message.AlarmTime;
   					 else	 
	   		         alarm_message.SoundTime = prefs.getInt("settings_sounddur", 20);
    							
   				if (prefs.getBoolean("PREF_SOUND_CHK_BOX", true))
   			 		alarm_message.Flags[Alarm_Message.Sound] = true;
   				else
   				 	alarm_message.Flags[Alarm_Message.Sound] = false;
   					
   				if (prefs.getBoolean("PREF_VIBRATE_CHK_BOX", false) == true)
   					alarm_message.Vibrate = prefs.getInt("settings_vibrate", 4);
   				else
   					alarm_message.Vibrate = 0;
   					
   				addAlarmToQueue(alarm_message);
    		}
    		
    		// Presence alarms are active and normal level, with the same handling as INFO_TECH.
    		if (alarm_message.Alarm_Type == Alarm_Message.AlarmTypes.PRESENCE && 
    				prefs.getBoolean("access_pin_granted", false) && 
    				!prefs.getBoolean("settings_setup_pending", false)){
    			
        		wakelock.acquire();
        		wakelock_screen_up.acquire(100);
        		if (LogService.LOG_DEBUG)
        			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
        			"AlarmHandler Wake Lock acquired (4)");
        		
				alarm_message.Flags[Alarm_Message.IsHighAlarm] = false;
	            alarm_message.Flags[Alarm_Message.IsActive] = true;
        		
        		if (prefs.getBoolean("PREF_NAVIGATION_CHK_BOX", false) == true)
   					alarm_message.Flags[Alarm_Message.Navigation] = true;
   				else
   					alarm_message.Flags[Alarm_Message.Navigation] = false;
   			
   				alarm_message.CancelCode = prefs.getString("settings_ccode", "0#");
   				alarm_message.ExtendCode = prefs.getString("settings_pcode", "5#");
		         					
    			if (isSimpleAlarmMode)
			        alarm_message.SoundTime = alarm_message.Simple_Alarm_Mode_Timeout;
   				else if (alarm_message.Flags[Alarm_Message.IsHighAlarm])
   						alarm_message.SoundTime = alarm_message.AlarmTime;
   					 else	 
	   		         alarm_message.SoundTime = prefs.getInt("settings_sounddur", 20);
    							
   				if (prefs.getBoolean("PREF_SOUND_CHK_BOX", true))
   			 		alarm_message.Flags[Alarm_Message.Sound] = true;
   				else
   				 	alarm_message.Flags[Alarm_Message.Sound] = false;
   					
   				if (prefs.getBoolean("PREF_VIBRATE_CHK_BOX", false) == true)
   					alarm_message.Vibrate = prefs.getInt("settings_vibrate", 4);
   				else
   					alarm_message.Vibrate = 0;
   					
   				addAlarmToQueue(alarm_message);
    		}
    		
    		// Patient calls are active and normal level. This does not cover PATIENT_CALL_ACK,
    		// which is only created by addAlarmToQueue.
    		if (alarm_message.Alarm_Type == Alarm_Message.AlarmTypes.PATIENT_CALL && 
    				prefs.getBoolean("access_pin_granted", false) && 
    				!prefs.getBoolean("settings_setup_pending", false)){
    			
        		wakelock.acquire();
        		wakelock_screen_up.acquire(100);
        		if (LogService.LOG_DEBUG)
        			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
        			"AlarmHandler Wake Lock acquired (5)");
        		
				alarm_message.Flags[Alarm_Message.IsHighAlarm] = false;
	            alarm_message.Flags[Alarm_Message.IsActive] = true;
        		
        		if (prefs.getBoolean("PREF_NAVIGATION_CHK_BOX", false) == true)
   					alarm_message.Flags[Alarm_Message.Navigation] = true;
   				else
   					alarm_message.Flags[Alarm_Message.Navigation] = false;
   			
   				alarm_message.CancelCode = prefs.getString("settings_ccode", "0#");
   				alarm_message.ExtendCode = prefs.getString("settings_pcode", "5#");
		         					
    			if (isSimpleAlarmMode)
			        alarm_message.SoundTime = alarm_message.Simple_Alarm_Mode_Timeout;
   				else if (alarm_message.Flags[Alarm_Message.IsHighAlarm])
   						alarm_message.SoundTime = alarm_message.AlarmTime;
   					 else	 
	   		         alarm_message.SoundTime = prefs.getInt("settings_sounddur", 20);
    							
   				if (prefs.getBoolean("PREF_SOUND_CHK_BOX", true))
   			 		alarm_message.Flags[Alarm_Message.Sound] = true;
   				else
   				 	alarm_message.Flags[Alarm_Message.Sound] = false;
   					
   				if (prefs.getBoolean("PREF_VIBRATE_CHK_BOX", false) == true)
   					alarm_message.Vibrate = prefs.getInt("settings_vibrate", 4);
   				else
   					alarm_message.Vibrate = 0;
   					
   				addAlarmToQueue(alarm_message);
    		}
    		
    		// Assistance calls are active and normal level.
    		if (alarm_message.Alarm_Type == Alarm_Message.AlarmTypes.ASSISTANCE_CALL && 
    				prefs.getBoolean("access_pin_granted", false) && 
    				!prefs.getBoolean("settings_setup_pending", false)){
    			
        		wakelock.acquire();
        		wakelock_screen_up.acquire(100);
        		if (LogService.LOG_DEBUG)
        			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
        			"AlarmHandler Wake Lock acquired (6)");
        		
				alarm_message.Flags[Alarm_Message.IsHighAlarm] = false;
	            alarm_message.Flags[Alarm_Message.IsActive] = true;
        		
        		if (prefs.getBoolean("PREF_NAVIGATION_CHK_BOX", false) == true)
   					alarm_message.Flags[Alarm_Message.Navigation] = true;
   				else
   					alarm_message.Flags[Alarm_Message.Navigation] = false;
   			
   				alarm_message.CancelCode = prefs.getString("settings_ccode", "0#");
   				alarm_message.ExtendCode = prefs.getString("settings_pcode", "5#");
		         					
    			if (isSimpleAlarmMode)
			        alarm_message.SoundTime = alarm_message.Simple_Alarm_Mode_Timeout;
   				else if (alarm_message.Flags[Alarm_Message.IsHighAlarm])
   						alarm_message.SoundTime = alarm_message.AlarmTime;
   					 else	 
	   		         alarm_message.SoundTime = prefs.getInt("settings_sounddur", 20);
    							
   				if (prefs.getBoolean("PREF_SOUND_CHK_BOX", true))
   			 		alarm_message.Flags[Alarm_Message.Sound] = true;
   				else
   				 	alarm_message.Flags[Alarm_Message.Sound] = false;
   					
   				if (prefs.getBoolean("PREF_VIBRATE_CHK_BOX", false) == true)
   					alarm_message.Vibrate = prefs.getInt("settings_vibrate", 4);
   				else
   					alarm_message.Vibrate = 0;
   					
   				
   				addAlarmToQueue(alarm_message);
    		}
    		
    		// Assault alarms are active and high level, so they get no timeout reply and no IP
    		// acceptance reply.
    		if (alarm_message.Alarm_Type == Alarm_Message.AlarmTypes.ASSUALT && 
    				prefs.getBoolean("access_pin_granted", false) && 
    				!prefs.getBoolean("settings_setup_pending", false)){
    			
        		wakelock.acquire();
        		wakelock_screen_up.acquire(100);
        		if (LogService.LOG_DEBUG)
        			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
        			"AlarmHandler Wake Lock acquired (7)");
        		
				alarm_message.Flags[Alarm_Message.IsHighAlarm] = true;
	            alarm_message.Flags[Alarm_Message.IsActive] = true;
        		
        		if (prefs.getBoolean("PREF_NAVIGATION_CHK_BOX", false) == true)
   					alarm_message.Flags[Alarm_Message.Navigation] = true;
   				else
   					alarm_message.Flags[Alarm_Message.Navigation] = false;
   			
   				alarm_message.CancelCode = prefs.getString("settings_ccode", "0#");
   				alarm_message.ExtendCode = prefs.getString("settings_pcode", "5#");
		         					
    			if (isSimpleAlarmMode)
			        alarm_message.SoundTime = alarm_message.Simple_Alarm_Mode_Timeout;
   				else if (alarm_message.Flags[Alarm_Message.IsHighAlarm])
   						alarm_message.SoundTime = alarm_message.AlarmTime;
   					 else	 
	   		         alarm_message.SoundTime = prefs.getInt("settings_sounddur", 20);
    							
   				if (prefs.getBoolean("PREF_SOUND_CHK_BOX", true))
   			 		alarm_message.Flags[Alarm_Message.Sound] = true;
   				else
   				 	alarm_message.Flags[Alarm_Message.Sound] = false;
   					
   				if (prefs.getBoolean("PREF_VIBRATE_CHK_BOX", false) == true)
   					alarm_message.Vibrate = prefs.getInt("settings_vibrate", 4);
   				else
   					alarm_message.Vibrate = 0;
   					
   				addAlarmToQueue(alarm_message);
    		}
    		
    		// Fire alarms are active and high level, like assault alarms.
    		if (alarm_message.Alarm_Type == Alarm_Message.AlarmTypes.FIRE && 
    				prefs.getBoolean("access_pin_granted", false) && 
    				!prefs.getBoolean("settings_setup_pending", false)){
    			
        		wakelock.acquire();
        		wakelock_screen_up.acquire(100);
        		if (LogService.LOG_DEBUG)
        			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
        			"AlarmHandler Wake Lock acquired (8)");
        		
				alarm_message.Flags[Alarm_Message.IsHighAlarm] = true;
	            alarm_message.Flags[Alarm_Message.IsActive] = true;
        		
        		if (prefs.getBoolean("PREF_NAVIGATION_CHK_BOX", false) == true)
   					alarm_message.Flags[Alarm_Message.Navigation] = true;
   				else
   					alarm_message.Flags[Alarm_Message.Navigation] = false;
   			
   				alarm_message.CancelCode = prefs.getString("settings_ccode", "0#");
   				alarm_message.ExtendCode = prefs.getString("settings_pcode", "5#");
		         					
    			if (isSimpleAlarmMode)
			        alarm_message.SoundTime = alarm_message.Simple_Alarm_Mode_Timeout;
   				else if (alarm_message.Flags[Alarm_Message.IsHighAlarm])
   						alarm_message.SoundTime = alarm_message.AlarmTime;
   					 else	 
	   		         alarm_message.SoundTime = prefs.getInt("settings_sounddur", 20);
    							
   				if (prefs.getBoolean("PREF_SOUND_CHK_BOX", true))
   			 		alarm_message.Flags[Alarm_Message.Sound] = true;
   				else
   				 	alarm_message.Flags[Alarm_Message.Sound] = false;
   					
   				if (prefs.getBoolean("PREF_VIBRATE_CHK_BOX", false) == true)
   					alarm_message.Vibrate = prefs.getInt("settings_vibrate", 4);
   				else
   					alarm_message.Vibrate = 0;
   				
   				if (LogService.LOG_DEBUG)
		        	LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
		        	"Alarm added to alarm queue");
   				
   				addAlarmToQueue(alarm_message);
    		}
	 	}
	}
	/**
	 * Sends the timeout reply through the same channel the alarm arrived on; IP replies are
	 * skipped while disconnected.
	 */
	private void SendTimeOutMessage(Alarm_Message alarm){
		
		if (alarm.Flags[Alarm_Message.IsViaIP] == false){
			
			sms_intent = new Intent(this, SMS_Transmit.class);
			sms_msg = new SMS_Message();
					
			sms_msg.Sender = alarm.AlarmDeliveryPhoneNumber;
			// Example: Alarm_ID 10 gives "§a§TOUT".
			sms_msg.Messagebody = "§" + Integer.toHexString(alarm.Alarm_ID) + "§" + "TOUT";
			sms_msg.Category = SMS_Message.SMSCategory.UNKNOWN;
			sms_msg.LocalConfigured[0] = false;
			
			sms_intent.putExtra("outSMS", sms_msg);
			startService(sms_intent);
		}
		
		else{
			
			if (isIPConnected == true)
				ctLinkClientService.onAlarmResponseNotification(alarm);
		}
	}
	/**
	 * Broadcasts a display instruction for the UI; the extra carries the constant's name, for
	 * example "REMOVE_PENDING".
	 */
	private void SendMessage(AlarmVisibility notification){
	
		alarm_info_intent = new Intent();
		
		alarm_info_intent.setAction("com.renraro.swanmobile.ALARMHANDLER_EXTRA_INFO");
		// The constant's name is broadcast as a plain string, not the enum value.
		alarm_info_intent.putExtra("Alarm_Update", notification.toString());
		sendBroadcast(alarm_info_intent);
	}
	/**
	 * Starts the New_Alarm activity for one alarm and marks the UI as busy until OFF_UI or
	 * REMOTE_ACCEPTED arrives.
	 */
	private void SendNewAlarm(Alarm_Message alarm){
		
		// Set before the start so the next tick cannot start another alarm.
		isUIActive = true;
		
		Intent i = new Intent(this, New_Alarm.class);
		i.setAction("com.renraro.swanmobile.ALARMHANDLER_NEWALARM");
		i.putExtra("AlarmHandler_NewAlarm", alarm);
		
		// Counts every list entry, including inactive ones. Example: one shown alarm plus one
		// inactive acknowledgement alarm gives true.
		if (newalarm_array.size() > 1)
			i.putExtra("AlarmHandler_QueuedAlarm", true);
		else
			i.putExtra("AlarmHandler_QueuedAlarm", false);
		
		// A Service has no activity task of its own, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}
	/**
	 * Copies only Status and IsCalled onto the first list entry with the same Alarm_ID; with no
	 * match nothing happens.
	 */
	private void UpdateAlarmStatus(Alarm_Message alarm){
		
		for (int i=0; i<newalarm_array.size(); i++){
    		
    		Alarm_Message al = newalarm_array.get(i);
    	        	
    		if (al.Alarm_ID == alarm.Alarm_ID){
    		
    			al.Flags[Alarm_Message.IsCalled] = alarm.Flags[Alarm_Message.IsCalled];	
    			al.Status = alarm.Status;	
    			break;
    		}
    	}
     }
	/**
	 * Removes the first entry with this Alarm_ID, first writing it to the history table that its
	 * status selects; other statuses are removed without being stored.
	 */
	private void RemoveAlarmFromStack(Alarm_Message alarm){
           		
		for (int i=0; i<newalarm_array.size(); i++){
    		
			// Reset each iteration but used only in the iteration that finds the match.
			int active_alarm_cnt = 0;
    		Alarm_Message al = newalarm_array.get(i);
    			
    		if (al.Alarm_ID == alarm.Alarm_ID){
    			
    			int j;
    			
    			// The stored copy is marked old and silenced, with no UI, sound or vibration, so a
    			// record read back from history carries no alert settings.
    			al.Flags[Alarm_Message.IsOldAlarm] = true;
    			
    			al.Flags[Alarm_Message.IsOnUI] = false;
    			al.Flags[Alarm_Message.Sound] = false;
	 			al.Vibrate = 0;
    			long rowid;
    			
    			if (al.Status == Alarm_Message.AlarmStatus.FINISHED){
    				
    				AlarmDbService.AlarmDatabase.open();
                    rowid = AlarmDbService.AlarmDatabase.createAlarm_Message(al, AlarmDbAdapter.DATABASE_TABLE_ACCEPTED);
        			if (LogService.LOG_DEBUG)
        				LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
                    	"Alarm inserted in accepted alarm table with row id: " + Long.toString(rowid));
        			// Keeps each table near ALARM_STACK_SIZE rows by deleting the row
        			// ALARM_STACK_SIZE ids below the new one. Example: new row 150 in a table of
        			// 101 rows deletes row 50.
        			if (AlarmDbService.AlarmDatabase.fetchCount(AlarmDbAdapter.DATABASE_TABLE_ACCEPTED) > ALARM_STACK_SIZE){
        			 	AlarmDbService.AlarmDatabase.deleteAlarm_Message(rowid - ALARM_STACK_SIZE, AlarmDbAdapter.DATABASE_TABLE_ACCEPTED);
                    	if (LogService.LOG_DEBUG)
                    		LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
                    		"Alarm deleted in accepted alarm table with row id: " + Long.toString(rowid - ALARM_STACK_SIZE));
        			}
                    AlarmDbService.AlarmDatabase.close();
    			}
    			if (al.Status == Alarm_Message.AlarmStatus.REJECTED){
    				
    				AlarmDbService.AlarmDatabase.open();
                    rowid = AlarmDbService.AlarmDatabase.createAlarm_Message(al, AlarmDbAdapter.DATABASE_TABLE_CANCELLED);
        			if (LogService.LOG_DEBUG)
        				LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
                    	"Alarm inserted in cancelled alarm table with row id: " + Long.toString(rowid));
        			if (AlarmDbService.AlarmDatabase.fetchCount(AlarmDbAdapter.DATABASE_TABLE_CANCELLED) > ALARM_STACK_SIZE){
        				AlarmDbService.AlarmDatabase.deleteAlarm_Message(rowid - ALARM_STACK_SIZE, AlarmDbAdapter.DATABASE_TABLE_CANCELLED);
                    	if (LogService.LOG_DEBUG)
                    		LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
                    		"Alarm deleted in cancelled alarm table with row id: " + Long.toString(rowid - ALARM_STACK_SIZE));
        			}
                    AlarmDbService.AlarmDatabase.close();
                }			 
                if (al.Status == Alarm_Message.AlarmStatus.TIMEDOUT){
                	
                	AlarmDbService.AlarmDatabase.open();
                	rowid = AlarmDbService.AlarmDatabase.createAlarm_Message(al, AlarmDbAdapter.DATABASE_TABLE_TIMEDOUT);
                	if (LogService.LOG_DEBUG)
                		LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
                    	"Alarm inserted in timedout alarm table with row id: " + Long.toString(rowid));
                	if (AlarmDbService.AlarmDatabase.fetchCount(AlarmDbAdapter.DATABASE_TABLE_TIMEDOUT) > ALARM_STACK_SIZE){
                		AlarmDbService.AlarmDatabase.deleteAlarm_Message(rowid - ALARM_STACK_SIZE,AlarmDbAdapter.DATABASE_TABLE_TIMEDOUT);
                    	if (LogService.LOG_DEBUG)
                    		LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
                    		"Alarm deleted in timedout alarm table with row id: " + Long.toString(rowid - ALARM_STACK_SIZE));
                	}
                    AlarmDbService.AlarmDatabase.close();
                }
                // Acknowledgement alarms and alarms retired by a remote acknowledgement end up in
                // this table.
                if (al.Status == Alarm_Message.AlarmStatus.REMOTE_ACCEPTED){
                	
                	AlarmDbService.AlarmDatabase.open();
                	rowid = AlarmDbService.AlarmDatabase.createAlarm_Message(al, AlarmDbAdapter.DATABASE_TABLE_REMOTE_ACCEPTED);
                	if (LogService.LOG_DEBUG)
                		LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
                    	"Alarm inserted in remote accepted alarm table with row id: " + Long.toString(rowid));
                	if (AlarmDbService.AlarmDatabase.fetchCount(AlarmDbAdapter.DATABASE_TABLE_REMOTE_ACCEPTED) > ALARM_STACK_SIZE){
                		AlarmDbService.AlarmDatabase.deleteAlarm_Message(rowid - ALARM_STACK_SIZE,AlarmDbAdapter.DATABASE_TABLE_REMOTE_ACCEPTED);
                    	if (LogService.LOG_DEBUG)
                    		LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
                    		"Alarm deleted in remote accepted alarm table with row id: " + Long.toString(rowid - ALARM_STACK_SIZE));
                	}
                    AlarmDbService.AlarmDatabase.close();
                }
                // Removing shifts later entries down one index, which the Runnable's timeout pass
                // corrects for with i--.
                newalarm_array.remove(i);
                if (LogService.LOG_DEBUG)
     		 	    LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
                    "Remove: Alarm no: " + Integer.toString(alarm.Alarm_ID) + " at index: " + Integer.toString(i)); 
                    	            	
    			// Counts active alarms left after the removal to decide whether the pending
    			// indicator should go.
    			for (j=0; j<newalarm_array.size(); j++){
    				
    				Alarm_Message queuedAlarm = newalarm_array.get(j);
     	        	
    				if (queuedAlarm.Flags[Alarm_Message.IsActive] == true)
    					active_alarm_cnt++;
    			}
    			// Exactly one active alarm left while an alarm is recorded as shown means nothing
    			// is pending behind it, so the UI is told to remove the pending indicator.
    			if (active_alarm_cnt == 1 && AlarmOnUI_ID != -1)
                    SendMessage(AlarmVisibility.REMOVE_PENDING);
   		
    			break;
    		}
		}	
    }
}
