/*
 * Runs the app's main screen. On first launch as task root it asks a startup service to start the
 * background services, reads the shared preferences, wires the main buttons and registers three
 * broadcast receivers for connection, dialog-status and system-request intents. Shared preferences
 * hold the state shared with the other services: keys such as GROUP_PENDING, CONTACT_NAME,
 * settings_use_ip_sms and ACCESS_PIN_GRANTED decide which buttons are enabled, whether a PIN
 * screen is shown and whether ctClientSwanMobileService is bound. A bind starts in ctConnect; the
 * ServiceConnection callback registers this activity as a listener and calls ctLinkConnect, and
 * onConnected then either requests a group refresh or broadcasts CONNECTED. PIN screens are
 * started for a result and matched back in onActivityResult by request code 2345 (startup), 7878
 * (exit) or 8787 (settings), while onDestroy, only in the task-root instance, unbinds, stops every
 * background service and unregisters the receivers.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renraro.swanmobile.ctlink.client.ctClientSwanMobileService;

// Interfaces such as the OnClickListener are implemented where necessary in order
// to facilitate this unit's discrete events, such as the clicking of a button or
// a broadcast from a service.
public class SwanMobile extends Activity implements View.OnClickListener, IctLinkServerSink, IctClientSwanMobileService, ISensorListener, IPhoneStateListener
{
   /**
    * Preference key for the PIN grant. AskForPIN always writes it false first, and then writes it
    * true when no PIN is required. onActivityResult writes it true after a correct startup PIN.
    * onDestroy writes it false again when the PIN check box is on.
    */
   public final static String ACCESS_PIN_GRANTED = "access_pin_granted";
   private Resources res;
   private ImageView battery_icon;
   /**
    * Last level reported through onBatteryChanged. It starts at 0, and batteryIconUpdate treats 0
    * as an unknown level.
    */
   private int batteryLevel;
   /**
    * Mirrors whether EnableUI or DisableUI ran last. While it is false, batteryIconUpdate shows
    * the unknown battery icon whatever the level is.
    */
   private boolean uiEnabled;

   /**
    * Holds the service only between onServiceConnected and onServiceDisconnected, including the
    * direct calls to onServiceDisconnected. Every caller outside the connection callback checks it
    * for null first.
    */
   private ctClientSwanMobileService  ctLinkClientService;
   /**
    * Boxed flag that becomes true in onServiceConnected, not when bindService is called. Every
    * unbind path tests it, so unbindService is only reached after a connection has been delivered.
    */
   private Boolean mIsBound;
   private Boolean mUserTerminated;
   /**
    * Recomputed on every onResume. It is false only when no system phone is stored and simple SMS
    * mode is off. The HIDE_TIMEOUT broadcast reads it.
    */
   private Boolean configured;

   private SensorMonitor sensorMonitor;
   private PhoneStateMonitor phoneState;
   /**
    * Handler, state and alarm_no together drive rTest. state starts at 10, so the first run of
    * rTest goes straight to the alarm-message branch.
    */
   private Handler hTest = new Handler();
   private int state = 10;
   private int alarm_no = 1;

   private Button alarmdetailButton;
   private Button alarmgroupButton;
   private Button contactpersonButton;
   private Button alarmButton;

   private SharedPreferences prefs;
   private SharedPreferences.Editor editor;
   private BroadcastReceiver status_receiver;
   private IntentFilter intentFilter;
   private BroadcastReceiver system_receiver;
   private IntentFilter system_intentFilter;
   private BroadcastReceiver connect_receiver;
   private IntentFilter connectionIntentFilter;
   private Vibrator pVibrator;
   private boolean isConnected;
   /**
    * Set by the CONNECT broadcast before reconnecting, so that onConnected answers with a
    * CONNECTED broadcast instead of a group refresh. onConnected clears it in both cases.
    */
   private boolean groupConnectRequest;

   // ---------------------------------------------------------------------------------
   // Constants - settings only intended to be changed by the designer
   // ---------------------------------------------------------------------------------
   public final static boolean USE_CTLINK = true;
   public final static boolean DELIVERY_REPORT = false;
   public final static boolean SHOW_BATTERY_ICON = true;
   public final static int VOLUME_ALARM_STEP_TIMEOUT = 8000;
   
   public final static float VOLUME_MIN_SET = 0.10f;
   public final static float VOLUME_SET = 0.75f;
   public final static float VOLUME_SET_ALARM = 1.00f;
   /**
    * Passed to the startup service under the "bootStartup" extra.
    */
   private static int DELAY_RESTART_TIMEOUT = 2;
   public static final String LOG_TAG = "SwanMobile";
   /**
    * Fallback PIN used only by the exit (7878) and settings (8787) checks when no settings_pin is
    * stored. The startup check (2345) reads the stored PIN with an empty default instead.
    */
   public static String STATIC_PIN_CODE = "00000000";

   private Intent intent;
   private Intent itest;

   /**
    * Single connection object shared by every bindService and unbindService call in ctConnect,
    * stopctClientSwanMobile_Service and onDestroy. A matching unbind therefore always refers to
    * the same binding.
    */
   private ServiceConnection connection =  new ServiceConnection()
   {
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Connecting SwanMobile to ctLinkSwanMobile service");
          // The bound flag is set here, once the binder has arrived, rather than at the
          // bindService call.
          mIsBound = true;
         // This is called when the connection with the service has been established, giving us the service object we can use to
         // interact with the service.  Because we have bound to a explicit service that we know is running in our own process, we 
         // can cast its IBinder to a concrete class and directly access it.
         ctClientSwanMobileService.ServiceBinder binder = (ctClientSwanMobileService.ServiceBinder)service;
         ctLinkClientService = binder.getService();
         // Both listeners are added before ctLinkConnect starts the link setup, so any onConnected
         // or sink callback that the setup triggers already finds this activity registered.
         ctLinkClientService.addctClientSwanMobileServerSinkListener(SwanMobile.this);
         ctLinkClientService.addctClientServiceListener(SwanMobile.this);
         ctLinkConnect();
      }

      // The system calls this on an unexpected loss of the service. This class also calls it
      // directly after each unbindService, because a normal unbind does not invoke it, and the
      // listeners and the reference would otherwise stay behind.
      public void onServiceDisconnected(ComponentName arg0)
      {
          if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Disconnecting SwanMobile from ctLinkSwanMobile service");
          // Remove our listeners from the service and drop the reference to it
              ctLinkClientService.delctClientSwanMobileServerSinkListener(SwanMobile.this);
              ctLinkClientService.delctClientServiceListener(SwanMobile.this);
          // Dropping the reference makes the null checks in onClick, in the About menu and in
          // getLocalIpAddress take their unbound branches.
          ctLinkClientService = null;
      }
   };


   /**
    * Self-rescheduling state machine run on hTest. Each run sends one message and usually posts
    * itself again. The new_button click restarts it at state 10 with alarm 1.
    */
   private Runnable rTest = new Runnable() {
       public void run() {
           // States 0 and 1 broadcast alarm-visibility updates on the ALARMHANDLER_EXTRA_INFO
           // action, 3000 ms apart. State 1 moves to 3, which has no case, so the next run falls
           // to default and the chain stops there.
           switch (state) {
           case 0:
                   itest = new Intent();
                   itest.setAction("com.renraro.swanmobile.ALARMHANDLER_EXTRA_INFO");
                   itest.putExtra("Alarm_Update", AlarmHandler.AlarmVisibility.SHOW_PENDING_WITHSOUND.toString());
                   sendBroadcast(itest);
                   hTest.postDelayed(this, 3000);
                   state = 1;
               
               break;          
           case 1:
                   itest = new Intent();
                   itest.setAction("com.renraro.swanmobile.ALARMHANDLER_EXTRA_INFO");
                   itest.putExtra("Alarm_Update", AlarmHandler.AlarmVisibility.REMOVE_PENDING.toString());
                   sendBroadcast(itest);
                   hTest.postDelayed(this, 3000);
                   state = 3;
               break;  
           case 2:
                   itest = new Intent();
                   itest.setAction("com.renraro.swanmobile.ALARMHANDLER_EXTRA_INFO");
                   itest.putExtra("Alarm_Update", AlarmHandler.AlarmVisibility.REMOVE_WITHSOUND.toString());
                   sendBroadcast(itest);
                   hTest.removeCallbacks(this);
                   state = 0;               
           // Trace: alarm_no 1 gives priority "3", and alarms 2 and 3 give "1". The body is a
           // §-separated record that begins with the alarm number and the priority, followed by
           // the person, address, phone and text fields.
           case 10: 
               String Priority = "1";
               if (alarm_no == 1) {
                   Priority = "3";
               }
               if (alarm_no == 2) {
                   Priority = "1";
               }
               if (alarm_no == 3) {
                   Priority = "1";
               }
               SMS_Message sms_new_alarm = new SMS_Message();
               sms_new_alarm.Sender = "+4500000001";
               sms_new_alarm.Messagebody = "§"+Integer.toString(alarm_no)+"§"+Priority+"§Jens Hansen§Eksempelvej 1 DK-0000 Eksempelby§+4500000003§Jens skal have hjælp til toiletbesøg. Alarm nummer: "+Integer.toString(alarm_no);
               sms_new_alarm.Category = SMS_Message.SMSCategory.ALARM;
               sms_new_alarm.LocalConfigured[0] = false;
               // The message reaches AlarmHandler as a started service with the SMS_RECEIVE
               // action, carried in the "SMS_NewAlarm" extra. This is the same route a received
               // alarm SMS would take into that service.
               Intent i = new Intent(SwanMobile.this, AlarmHandler.class);
               i.setAction("com.renraro.swanmobile.SMS_RECEIVE");
               i.putExtra("SMS_NewAlarm", sms_new_alarm);
               StartService(i);
              
               // Scheduling trace: after alarm 1, alarm_no is 2 and the next run is posted in 7000
               // ms. After alarm 2, alarm_no is 3 and the next run is posted in 5000 ms. After
               // alarm 3, alarm_no is 4 and a 7000 ms post is made.
               alarm_no++;
               if (alarm_no == 3) {
                   hTest.removeCallbacks(this);
                   hTest.postDelayed(this, 5000);
               } else {
                   hTest.removeCallbacks(this);
                   hTest.postDelayed(this, 7000);     
               }
               // With alarm_no at 4, the post just made is cancelled and state 11 falls to
               // default. Exactly three alarm messages are therefore sent per run of the sequence.
               if (alarm_no == 4) {
                   hTest.removeCallbacks(this);
                   state = 11; 
               }
               break;
               
           default:
           }
       }
   };
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // A duplicate instance finishes at once. Because finish() is called inside onCreate, that
      // instance never reaches onResume, which needs prefs. Its onDestroy also sees isTaskRoot
      // false, so it leaves the services and receivers of the root instance alone.
      if (!isTaskRoot()) {
          // Android launched another instance of the root activity into an existing task so just quietly finish and go away, dropping the user back
          // into the activity at the top of the stack (ie where they were)
          finish();
          LogService.getInstance().LogServiceSetContext(getApplicationContext());
          return;
      } else {
          
    	  // Ask the startup service to start the background services
    	  Intent mintent = new Intent(this, Start_SwanMobile_Service.class);
    	  // The extras tell the startup service which delay to use and that the start did not come
    	  // from a boot context.
    	  mintent.putExtra("bootStartup", DELAY_RESTART_TIMEOUT);
    	  mintent.putExtra("startContext", false);
    	  mintent.setAction("com.renraro.swanmobile.SWANMOBILE_STARTUP");
          getApplicationContext().startService(mintent);

          // prefs must be loaded here, before anything else in the activity runs, because
          // onResume, the receivers and every helper read it without a null check.
          prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
          LogService.getInstance().LogServiceSetContext(getApplicationContext());
	         
          groupConnectRequest = false;
          mIsBound = false;
          mUserTerminated = false;
          setContentView(R.layout.main);
          
          battery_icon = (ImageView)findViewById(R.id.battery_status);
          // The icon starts hidden with the unknown image. Only batteryIconUpdate makes it
          // visible, and only in IP mode.
          battery_icon.setImageResource(R.drawable.battery_unknown);
          battery_icon.setVisibility(View.INVISIBLE);
          uiEnabled = false;
          batteryLevel = 0;
          
          if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Starting SwanMobile ...");
          if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "SwanMobile created ...");
          if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "SwanMobile version is " + getSoftwareVersion());

          isConnected = false;

          // ctConnect comes before AskForPIN, but binding is asynchronous. In IP mode GetGroups
          // therefore usually returns early because isConnected is still false, and the refresh
          // happens later from onConnected instead.
          ctConnect();
          AskForPIN();

    
          if (prefs.getBoolean("system_alarm_simple_mode", false)) {
              if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Starting SwanMobile in simple alarm mode");            
          } else {
              if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Starting SwanMobile in normal alarm mode");            
          }
          // The simple-mode timeout (default 600) is only logged in this class.
          int tout = prefs.getInt("system_alarm_simple_mode_timeout", 600);
          if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Simple alarm mode timeout = "+Integer.toString(tout));
          
          
          // Ensure group and contact status is not pending
          SharedPreferences.Editor editor = prefs.edit();
          editor.putBoolean("GROUP_PENDING", false);
          editor.putInt("GROUP_PENDING_COUNT", 0);
          editor.putInt("MYGROUP_COUNT", 0);
          editor.putInt("NOTGROUP_COUNT", 0);
          editor.putBoolean("settings_license_pending", false);
          editor.putBoolean("settings_setup_pending", false);
          editor.putBoolean("CONTACT_PENDING", false);
          editor.commit();
          
          alarmdetailButton = (Button)findViewById(R.id.alarmdetails);
          alarmdetailButton.setOnClickListener(this);
          
          alarmgroupButton = (Button)findViewById(R.id.alarmgroups);
          alarmgroupButton.setOnClickListener(this);
          
          contactpersonButton = (Button)findViewById(R.id.contact_person);
          contactpersonButton.setOnClickListener(this);
   
          alarmButton = (Button)findViewById(R.id.alarmbutton);
          // alarmButton must be assigned before updateAlarmVisibility runs, because that method
          // sets its visibility directly.
          updateAlarmVisibility();
          alarmButton.setOnClickListener(this);


          // The continue, about, exit and new buttons are handled in onClick, where they inject
          // system or alarm messages. They do not open other screens.
          View continueButton = findViewById(R.id.continue_button);
          continueButton.setOnClickListener(this);

          View aboutButton = findViewById(R.id.about_button);
          aboutButton.setOnClickListener(this);

          View exitButton = findViewById(R.id.exit_button);
          exitButton.setOnClickListener(this);
          
          View newButton = findViewById(R.id.new_button);
          newButton.setOnClickListener(this);
          
          // Handles IP_CONNECT_CONTROL. CONNECT reconnects and flags the request only in IP mode
          // with group update via data; in every other case it answers CONNECTED at once.
          // CONNECT_NOW and DISCONNECT_NOW need only IP mode, while DISCONNECT also needs the
          // group-update-via-data box.
          connect_receiver = new BroadcastReceiver() {
              public void onReceive(Context context, Intent intent) 
              {
                  ConnectionState conn_state = (ConnectionState)intent.getSerializableExtra("connectionUpdate");
                  if(conn_state != null) {
                      switch(conn_state) {
                      case CONNECT:
                          if (prefs.getString("settings_use_ip_sms", "").equals("IP") && prefs.getBoolean("PREF_GROUPUPDATE_VIA_DATA_CHK_BOX", false) == true ) {
                              groupConnectRequest = true;
                              ctConnect();
                              
                          } else {
                              Intent connectivity_intent = new Intent();
                              connectivity_intent.setAction("com.renraro.swanmobile.IP_CONNECT_CONTROL");
                              // This receiver also listens on the action it sends. CONNECTED falls
                              // into the default case, so the broadcast does not loop back into
                              // another connect.
                              connectivity_intent.putExtra("connectionUpdate",ConnectionState.CONNECTED);
                              sendBroadcast(connectivity_intent);         
                          }
                          break;
                      case CONNECT_NOW:
                          if (prefs.getString("settings_use_ip_sms", "").equals("IP") ) {
                              ctConnect();
                            }
                          break;       
                      case DISCONNECT_NOW:
                          if (prefs.getString("settings_use_ip_sms", "").equals("IP") ) {
                              stopctClientSwanMobile_Service();
                          }
                          break;
                      case DISCONNECT:
                          if (prefs.getString("settings_use_ip_sms", "").equals("IP") &&  prefs.getBoolean("PREF_GROUPUPDATE_VIA_DATA_CHK_BOX", false) == true ) {
                              stopctClientSwanMobile_Service();
                          }
                          break;
                      default:
                        break;
                      }
                  }

              }
          };
          connectionIntentFilter = new IntentFilter();
          connectionIntentFilter.addAction("com.renraro.swanmobile.IP_CONNECT_CONTROL");
          registerReceiver(connect_receiver, connectionIntentFilter);
  
          // A single receiver covers the group, contact and settings control actions. Each intent
          // is checked for all three dialog extras, so one broadcast carrying several extras
          // updates every matching part of the screen.
          status_receiver = new BroadcastReceiver() {
              public void onReceive(Context context, Intent intent) 
              {
                  Group.DialogStatus ds_g = (Group.DialogStatus)intent.getSerializableExtra("GshowDialog");
                  Contact.DialogStatus ds_c = (Contact.DialogStatus)intent.getSerializableExtra("CshowDialog");
                  Settings.DialogStatus ds_s = (Settings.DialogStatus)intent.getSerializableExtra("SshowDialog");

                  if(ds_g != null) {
                      switch(ds_g) {
                      // Show and hide both just re-read the group state from preferences. The icon
                      // choice is made entirely by UpdateGroupStatus.
                      case SHOW_GETGROUP:
                          UpdateGroupStatus();
                          break;
                      case HIDE_GETGROUP:
                          UpdateGroupStatus();
                          break;
                      default:
                        break;
                      }
                  }
                  if(ds_c != null) {
                      switch(ds_c) {
                      case SHOW_GETCONTACT:
                          UpdateContactPersonStatus();
                          break;
                      case HIDE_GETCONTACT:
                          UpdateContactPersonStatus();
                          break;
                      default:
                        break;
                      }
                  }
                  if(ds_s != null) {
                      switch(ds_s) {
                      case SHOW_SETUP:
                          // Setup is open/pending so disable ui
                          DisableUI();
                          updateAlarmVisibility();
                          break;
                      // In SMS mode the link service is stopped once setup closes. AskForPIN
                      // resets the grant and may prompt for a PIN again before the group refresh.
                      case HIDE_SETUP:
                          // Setup is closed
                          if(prefs.getString("settings_use_ip_sms", "").equals("SMS") ) {
                              stopctClientSwanMobile_Service();
                            }
                          EnableUI();
                          // Check if PIN is needed
                          AskForPIN();
                          
                          UpdateGroupStatus();
                          updateAlarmVisibility();
                          break;
                      // Repeats the onResume rule: the screen is enabled only when configured is
                      // true and no setup is pending.
                      case HIDE_TIMEOUT:
                          if(configured && !prefs.getBoolean("settings_setup_pending", false)) {
                              EnableUI();
                              updateAlarmVisibility();
                              UpdateGroupStatus();
                              UpdateContactPersonStatus();
                          } else {
                              DisableUI();
                              updateAlarmVisibility();
                          }
                          break;
                      default:
                        break;
                      }
                  }

              }
          };
          intentFilter = new IntentFilter();
          intentFilter.addAction("com.renraro.swanmobile.GROUP_CONTROL");
          intentFilter.addAction("com.renraro.swanmobile.CONTACT_CONTROL");
          intentFilter.addAction("com.renraro.swanmobile.SETTINGS_CONTROL");
          registerReceiver(status_receiver, intentFilter);
    
          // SMS_CON_IP reaches ctConnect, which binds a new service or fully restarts and rebinds
          // an already bound one.
          system_receiver = new BroadcastReceiver() {
              public void onReceive(Context context, Intent intent) 
              {
                  System_Message.SystemRequest sysreq = (System_Message.SystemRequest)intent.getSerializableExtra("System_Request");
                  if(sysreq != null) {
                      switch(sysreq) {
                      case SMS_CON_IP:
                          ctConnect();
                          break;
                      default:
                        break;
                      }
                  }
              }
          };

          system_intentFilter = new IntentFilter();
          system_intentFilter.addAction("com.renraro.swanmobile.SYSTEM_REQUEST");
          registerReceiver(system_receiver, system_intentFilter);          
      }
   }
    
    @Override
    public void onStop()
    {
        super.onStop();
        if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "SwanMobile stopped ...");
    }

    /**
     * Server-sink callbacks required by the implemented interfaces. This screen ignores all of
     * them.
     */
    @Override
    public void onAlarmRequestNotification(Alarm_Message alarm_msg) {}

    @Override
    public void onArchivedAlarmResponse(String uniqueID, int costumerID,
            int listCount, Archived_Data[] archivedData) {}

    @Override
    public void onGroupUpdateResponse(GroupList groupData_My, GroupList groupData_Not) {}

    @Override
    public void onContactPersonResponse(String uniqueID, int action,
            String nameContactPerson) {}

    @Override
    public void onSetupResponse(String uniqueID, int alarmSoundDuration,
            String cancelCode, String postponeCode,
            String systemPhonenumber, String contactPhonenumber, String contactPIN, 
            String appPIN, int lowBatt, int aliveTick, int keepAliveTick) {}

    @Override
    public void onAliveAckResponse(String uniqueID) {}
    
    @Override
    public void onPhoneStatusRequest(String uniqueID){};
        
    /**
     * Stores the level and redraws the icon at once. The icon's look still depends on uiEnabled
     * and on the IP/SMS mode.
     */
    @Override
    public void onBatteryChanged(int level, boolean plugged) {
        batteryLevel = level;
        batteryIconUpdate();
    };

    /**
     * Called by the link service after ctLinkConnect. A group refresh follows unless the connect
     * was requested through the CONNECT broadcast, in which case the requester is told CONNECTED
     * instead.
     */
    @Override
    public void onConnected(){
        isConnected = true;
        if (groupConnectRequest == false) {
            GetGroups();
        } else {
            Intent connectivity_intent = new Intent();
            connectivity_intent.setAction("com.renraro.swanmobile.IP_CONNECT_CONTROL");
            connectivity_intent.putExtra("connectionUpdate",ConnectionState.CONNECTED);
            sendBroadcast(connectivity_intent);
        }
        // Cleared in both branches, so a later reconnect from another path goes back to refreshing
        // groups.
        groupConnectRequest =false;
    }
    @Override
    public void onDisconnected(){
        isConnected = false;
    }
    
    @Override
    public void onResume()
    {
       super.onResume();

       // res and pVibrator are first assigned here, so UpdateContactPersonStatus and the
       // alarm-button click only work once onResume has run.
       res = getResources();
       pVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

       String phone = prefs.getString("settings_system_phone", "");
       if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "SwanMobile resuming ...");
       // The setup is treated as missing only when no system phone is stored and simple SMS mode
       // is off. Simple SMS mode counts as configured even with no phone number.
       if(phone.equals("") && prefs.getBoolean("PREF_ENABLE_SIMPLE_SMS_MODE_CHK_BOX", false) == false) {
           Toast.makeText(this, getString(R.string.settings_missing_setup), Toast.LENGTH_LONG).show();
           configured = false;
       } else {
           configured = true;
       }
       
       // Every time we return to the view, make sure the group and contact status is up-to-date, as what goes on under the hood can only
       // be reflected here as needed.
       if(configured && !prefs.getBoolean("settings_setup_pending", false)) {
           EnableUI();
           updateAlarmVisibility();
           UpdateGroupStatus();
           UpdateContactPersonStatus();
       } else {
           DisableUI();
           updateAlarmVisibility();
       }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Only the task-root instance tears down the background layer. A duplicate instance that
        // finished in onCreate only logs.
        if (isTaskRoot() ) {
            
            if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "SwanMobile destroyed ...");

            // Check if the sensor service are running
            if(sensorMonitor != null) sensorMonitor.stop();
            if(phoneState != null) phoneState.stop();

            // With the PIN check box on, the grant is revoked so that the next start asks for the
            // PIN again.
            if(prefs.getBoolean("PREF_PIN_CHK_BOX", false) == true) {
                // Reset PIN access granted
                editor = prefs.edit();
                editor.putBoolean(ACCESS_PIN_GRANTED, false);
                editor.commit();
            }
            
          // Removing rTest stops the handler from posting messages after the activity is gone.
          hTest.removeCallbacks(rTest);
          if (mIsBound == true) {
              unbindService(connection);
              // Called by hand because unbindService does not trigger the callback. This removes
              // the two listeners and clears the service reference.
              connection.onServiceDisconnected(null);
              mIsBound = false;
          }

          // Stop services
          stopService(new Intent(this, SMS_Transmit.class));
          stopService(new Intent(this, AlarmHandler.class));
          stopService(new Intent(this, Timer_Control.class));
          stopService(new Intent(this, Settings_Manager.class));
          stopService(new Intent(this, Group_Manager.class));
          stopService(new Intent(this, Contact_Manager.class));
          stopService(new Intent(this, Start_SwanMobile_Service.class));
          stopService(new Intent(this, AlarmDbService.class));
          stopService(new Intent(this, ctClientSwanMobileService.class));
        
          // These three receivers are registered only by the task-root instance in onCreate, which
          // matches this root-only branch.
          unregisterReceiver(this.status_receiver);
          unregisterReceiver(this.system_receiver);
          unregisterReceiver(this.connect_receiver);
          if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "SwanMobile is closed");
        } else {
            // We've been called by a duplicate of this activity, so do nothing but log it.
            if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "SwanMobile is already in activity stack so close this instance");
        }
    }
    
    @Override
    public void onBackPressed()
    {
        // Don't call finish here as we are on the home screen, if the service layer still needs to be destroyed, that is dealt with in onDestroy .
        moveTaskToBack(true);
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
        if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "SwanMobile restarted ...");
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "SwanMobile started ...");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "SwanMobile paused ...");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
       super.onCreateOptionsMenu(menu);
       getMenuInflater().inflate(R.menu.options, menu);
       menu.findItem(R.id.about_menu_item).setIntent(new Intent(this, SwanMobile.class));
       menu.findItem(R.id.settings_menu_item).setIntent(new Intent(this, SwanMobile.class));

       return true;
    }

    /**
     * Menu routing. Settings and Exit are guarded by a PIN screen whose result comes back under
     * codes 8787 and 7878. About opens directly with version, license, IMSI, IP and link status.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
       super.onOptionsItemSelected(item);

       Intent intent;
       switch(item.getItemId())
       {
          case R.id.settings_menu_item:
              // If pin is needed for access
              if(prefs.getBoolean("PREF_PIN_CHK_SETTINGS_BOX", true) == true) {
                  intent = new Intent(this, PIN.class);
                  Bundle bp1 = new Bundle();
                  bp1.putBoolean("Allow", true);
                  intent.putExtra("BackPressed", bp1);
                  startActivityForResult(intent, 8787);
              } else {
                  intent = new Intent(this, Settings.class);
                  startActivity(intent);
              }              

              break;
          case R.id.about_menu_item:
              intent = new Intent(this, About.class);
              
              intent.putExtra("Version", getSoftwareVersion());
              
              // The license text shown on the About screen depends only on the
              // settings_license_valid flag.
              if(prefs.getBoolean("settings_license_valid", false) == true) {
                  intent.putExtra("License", getString(R.string.about_license_text2));    
              } else {
                  intent.putExtra("License", getString(R.string.about_license_text1));
              }
              intent.putExtra("IMSI", getIMSI());
              intent.putExtra("IP", getLocalIpAddress());
              // CT is reported as false whenever no service is bound, without asking the service.
              if(ctLinkClientService != null) {
                  intent.putExtra("CT", ctLinkClientService.isConnected());
              } else {
            
                  intent.putExtra("CT", false);
              }
              startActivity(intent);
              
              break;
          case R.id.exit_menu_item:
              // If pin is needed for exit
              if(prefs.getBoolean("PREF_PIN_CHK_EXIT_BOX", true) == true) {
                  intent = new Intent(this, PIN.class);
                  Bundle bp = new Bundle();
                  bp.putBoolean("Allow", true);
                  intent.putExtra("BackPressed", bp);
                  startActivityForResult(intent, 7878);
                  break;
              } else {
                  mUserTerminated = true;
                  finish();
              }
              break;
       }

       return true;
    }

    /**
     * The alarm details, groups and contact buttons open their screens. The alarm button asks the
     * link service to raise an alarm. The remaining buttons build SMS_Message objects by hand and
     * feed them into System_Message or into rTest.
     */
    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
        case R.id.alarmdetails:

               intent = new Intent(this, AlarmDetailsMain.class);
               startActivity(intent);
           break;
       case R.id.alarmgroups:
               intent = new Intent(this, Group.class);
            startActivity(intent);
           break;
          case R.id.contact_person:
              
            intent = new Intent(this, Contact.class);
               startActivity(intent);
           break;

       case R.id.alarmbutton: 
           
           // pVibrator comes from onResume. The vibration is 40 ms.
           pVibrator.vibrate(40);
           
           // When no service is bound, the button only vibrates and no alarm is raised.
           if (ctLinkClientService != null){
               ctLinkClientService.onRaiseAlarmNotification();                
           }
           break;
       case R.id.continue_button:
      
           // Builds a SYS message marked as locally configured and passes it, with this activity
           // as context, to System_Message. It follows the same path a received system SMS would
           // take.
           SMS_Message sms_sys1 = new SMS_Message();
           sms_sys1.Sender = "+4500000001";
           sms_sys1.Messagebody = "§SYS§CON§+4500000001§192.168.127.250§8888§UDP§7777§+4587654321§192.168.127.100§255.255.255.0§192.168.127.1§ExampleNet§DHCP_ON§IP§LIC_OFF";             
             
           sms_sys1.Category = SMS_Message.SMSCategory.SYS;
           sms_sys1.LocalConfigured[0] = true;
           
           new System_Message(sms_sys1, this);          
           
           break;
       case R.id.new_button:
           // Restarts the rTest sequence from alarm 1 after 1000 ms. Removing pending callbacks
           // first keeps at most one scheduled run.
           state = 10;
           alarm_no = 1;
           
           hTest.removeCallbacks(rTest);
           hTest.postDelayed(rTest, 1000);
           break;
       
       // Sends a SYS message of the PHO type through System_Message in the same way.
       case R.id.about_button:
           SMS_Message sms_sys3 = new SMS_Message();
           sms_sys3.Sender = "+4500000001";
           sms_sys3.Messagebody = "§SYS§PHO§+4500000002";             
             
           sms_sys3.Category = SMS_Message.SMSCategory.SYS;
           sms_sys3.LocalConfigured[0] = true;
           
           new System_Message(sms_sys3, this);          
           break;
       // Sends a second SYS CON message whose body differs from the continue button's.
       case R.id.exit_button:
           SMS_Message sms_sys2 = new SMS_Message();
           sms_sys2.Sender = "+4500000001";
           sms_sys2.Messagebody = "§SYS§CON§+4500000001§192.168.1.1§8888§UDP§7777§+4500000002§192.168.1.100§255.255.255.0§192.168.1.1§Wireless§DHCP_ON§IP§LIC_OFF";             
             
           sms_sys2.Category = SMS_Message.SMSCategory.SYS;
           sms_sys2.LocalConfigured[0] = true;
           
           new System_Message(sms_sys2, this);          
           break;
        default:
            break;
        }
    }
    
    /**
     * Results are matched by request code. 2345 is the startup PIN from AskForPIN, 7878 the exit
     * PIN and 8787 the settings PIN. Results other than RESULT_OK are ignored, so cancelling any
     * PIN screen just leaves this screen as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        String pin = "";
        if(resultCode == RESULT_OK && requestCode == 2345)
        {
            // Startup rule: an empty entry or no stored PIN both end the app. Only an exact match
            // with settings_pin grants access and triggers a group refresh; a mismatch also ends
            // the app.
            pin = data.getStringExtra("PIN");
            // We need to ensure that PIN is set before using this feature
            if(pin.equals("") || prefs.getString("settings_pin", "").equals("")) {
                Toast.makeText(this, getString(R.string.settings_wrong_pin), Toast.LENGTH_LONG).show();
                finishActivity(2345);
                mUserTerminated = true;
                finish();
            } else {
                    
                if(prefs.getString("settings_pin", "").equals(pin)) {
                    editor = prefs.edit();
                    editor.putBoolean(ACCESS_PIN_GRANTED, true);
                    editor.commit();

                    GetGroups();
                    
                } else {
                    Toast.makeText(this, getString(R.string.settings_wrong_pin), Toast.LENGTH_LONG).show();
                    finishActivity(2345);
                    mUserTerminated = true;
                    finish();
                };
            }         
        }
        // Exit rule: the entry is compared with the stored PIN, or with STATIC_PIN_CODE when none
        // is stored. A match finishes the app, while a mismatch or an empty entry only shows a
        // toast and keeps it running.
        if(resultCode == RESULT_OK && requestCode == 7878)
        {
            pin = data.getStringExtra("PIN");
            if(!(pin.equals(""))) {
                if(prefs.getString("settings_pin", STATIC_PIN_CODE).equals(pin)) {
                    finishActivity(7878);
                    mUserTerminated = true;
                    finish();
                } else {
                    // Pin is wrong
                    Toast.makeText(this, getString(R.string.settings_wrong_pin), Toast.LENGTH_LONG).show();
                    finishActivity(7878);                            
                }
            } else {
                // Pin is wrong
                Toast.makeText(this, getString(R.string.settings_wrong_pin), Toast.LENGTH_LONG).show();
                finishActivity(7878);                            
            }
        } 
        // Settings rule: the same comparison as for exit, but a match opens Settings instead of
        // finishing the app.
        if(resultCode == RESULT_OK && requestCode == 8787)
        {
            pin = data.getStringExtra("PIN");

            if(!(pin.equals(""))) {
                if(prefs.getString("settings_pin", STATIC_PIN_CODE).equals(pin)) {
                    finishActivity(8787);

                    intent = new Intent(this, Settings.class);
                    startActivity(intent);
                    
                } else {
                    // Pin is wrong
                    Toast.makeText(this, getString(R.string.settings_wrong_pin), Toast.LENGTH_LONG).show();
                    finishActivity(8787);                            
                }
            } else {
                // Pin is wrong
                Toast.makeText(this, getString(R.string.settings_wrong_pin), Toast.LENGTH_LONG).show();
                finishActivity(8787);                            
            }
        }
    }
   
    private String getLocalIpAddress() {
        String s = "0.0.0.0";
        try {
        	s = ctLinkClientService != null ? ctLinkClientService.getIPAddress() : "0.0.0.0";
        } catch (Exception e) { }
        return s;
   }
    
    private void StartService(Intent i)
    {
         startService(i);
    }
    
    /**
     * The icon is chosen in priority order: pending refresh, then more than zero own groups, then
     * none. For example, GROUP_PENDING true with MYGROUP_COUNT 3 shows the refresh icon. In simple
     * SMS mode the button is always disabled.
     */
    private void UpdateGroupStatus() {
        
        Boolean group_pending = prefs.getBoolean("GROUP_PENDING", false);
        int mygroup_count = prefs.getInt("MYGROUP_COUNT", 0);
        
        if(prefs.getBoolean("PREF_ENABLE_SIMPLE_SMS_MODE_CHK_BOX", false) == false) {
       
            if(group_pending == true) {
                alarmgroupButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alertsgrprefresh, 0, 0);
            } else if(mygroup_count > 0) {
                alarmgroupButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alertsgrpplus, 0, 0);
            } else {
                alarmgroupButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alertsgrpminus, 0, 0);
            }
            alarmgroupButton.setEnabled(true);
            alarmgroupButton.setTextColor(getResources().getColor(R.color.stt_focus));
        } else {
            alarmgroupButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.group_main1, 0, 0);
            alarmgroupButton.setEnabled(false);
            alarmgroupButton.setTextColor(getResources().getColor(R.color.stt_unfocus));
   
        }
     }
    
    private void UpdateContactPersonStatus() {
      
       // res comes from onResume, so this method must not run before the first onResume. The idle
       // string is shown when no CONTACT_NAME is stored.
       String contact_name = prefs.getString("CONTACT_NAME", res.getString(R.string.contact_person_idle));
       
       TextView tv_contactname = (TextView)findViewById(R.id.contact_person_text);
       tv_contactname.setText(contact_name);
    }

    /**
     * Enables the screen. In simple SMS mode the group and contact buttons still stay disabled, so
     * only the alarm details and alarm buttons become usable.
     */
    private void EnableUI() {
        uiEnabled = true;
        alarmdetailButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alarmdetails_main, 0, 0);
        alarmdetailButton.setEnabled(true);
        alarmdetailButton.setTextColor(getResources().getColor(R.color.stt_focus));
        
        if(prefs.getBoolean("PREF_ENABLE_SIMPLE_SMS_MODE_CHK_BOX", false) == false) {
            alarmgroupButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.group_main, 0, 0);
            alarmgroupButton.setEnabled(true);
            alarmgroupButton.setTextColor(getResources().getColor(R.color.stt_focus));
            contactpersonButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.contact_main, 0, 0);
            contactpersonButton.setEnabled(true);
            contactpersonButton.setTextColor(getResources().getColor(R.color.stt_focus));
        } else {
            alarmgroupButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.group_main1, 0, 0);
            alarmgroupButton.setEnabled(false);
            alarmgroupButton.setTextColor(getResources().getColor(R.color.stt_unfocus));
            contactpersonButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.contact_main1, 0, 0);
            contactpersonButton.setEnabled(false);
            contactpersonButton.setTextColor(getResources().getColor(R.color.stt_unfocus));
        }
        Drawable draw = getResources().getDrawable(R.drawable.button_red_color_selector_main_test);
        alarmButton.setBackgroundDrawable(draw);
        alarmButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alarmdetails_main, 0, 0);
        alarmButton.setEnabled(true);
        alarmButton.setTextColor(getResources().getColor(R.color.white));
        
        batteryIconUpdate();
    }
    
    /**
     * Disables every button and switches them to their unfocused images and colours, then redraws
     * the battery icon as unknown.
     */
    private void DisableUI() {
        uiEnabled = false;
        alarmdetailButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alarmdetails_main1, 0, 0);
        alarmdetailButton.setEnabled(false);
        alarmdetailButton.setTextColor(getResources().getColor(R.color.stt_unfocus));
        
        alarmgroupButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.group_main1, 0, 0);
        alarmgroupButton.setEnabled(false);
        alarmgroupButton.setTextColor(getResources().getColor(R.color.stt_unfocus));
        contactpersonButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.contact_main1, 0, 0);
        contactpersonButton.setEnabled(false);
        contactpersonButton.setTextColor(getResources().getColor(R.color.stt_unfocus));
        Drawable draw = getResources().getDrawable(R.drawable.button_red_color_selector_main_test1);
        alarmButton.setBackgroundDrawable(draw);
        alarmButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alarmdetails_main1, 0, 0);
        alarmButton.setEnabled(false);
        alarmButton.setTextColor(getResources().getColor(R.color.stt_unfocus));
        
        batteryIconUpdate();
    }
    
    /**
     * Refreshes groups always in SMS mode, and in any other mode only while connected, but never
     * in simple SMS mode. For example, with "IP" and isConnected false it returns, and onConnected
     * calls it again later.
     */
    private void GetGroups() {
        // Get groups again        
        if(!(prefs.getString("settings_use_ip_sms", "").equals("SMS")) && isConnected == false) {
            return;
        }
        if(prefs.getBoolean("PREF_ENABLE_SIMPLE_SMS_MODE_CHK_BOX", false)) {
            return;
        }
        
        // start service
        Intent group_intent = new Intent(this, Group_Manager.class);
        group_intent.putExtra("cmdGroups", Group.COMMAND.REFRESH.name());
        group_intent.setAction("com.renraro.swanmobile.GROUPMANAGER_CONTROL");
        startService(group_intent);  
    }
    
    /**
     * Always revokes the grant first. It prompts only after a setup has been received (either
     * timestamp non-zero) or in simple SMS mode; otherwise it leaves the grant false and requests
     * nothing.
     */
    private void AskForPIN() {
        // Reset PIN granted
        editor = prefs.edit();
        editor.putBoolean(ACCESS_PIN_GRANTED, false);
        editor.commit();
        
        if(prefs.getLong("settings_setup_received", 0) != 0 || prefs.getLong("settings_ctlink_setup_received", 0) != 0 || prefs.getBoolean("PREF_ENABLE_SIMPLE_SMS_MODE_CHK_BOX", false) == true){
            // With the PIN box on, the refresh waits for the 2345 result. Without it, access is
            // granted and the groups are requested at once.
            if(prefs.getBoolean("PREF_PIN_CHK_BOX", false) == true) {
                // We need to verify getGroups with the user by use of PIN access first
                intent = new Intent(this, PIN.class);
                Bundle b = new Bundle();
                b.putBoolean("Allow", true);
                intent.putExtra("BackPressed", b);
                startActivityForResult(intent, 2345);
            } else  {
                // Start background task to get group information from group manager
               
                editor = prefs.edit();
                editor.putBoolean(ACCESS_PIN_GRANTED, true);
                editor.commit();
            
                GetGroups();
            }
        }
    }
    
    /**
     * Returns the package's versionName, or an empty string when the package cannot be found.
     */
    private String getSoftwareVersion() {
    	String versionName = null;
        try {
         versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
         if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Package name is: " + versionName);
         
        } catch (PackageManager.NameNotFoundException ex) {
         LogService.getInstance().writeToLog("ERROR", LOG_TAG, "Package name not found");
         versionName = "";
        }
        return versionName;
    }

    /**
     * Returns "n/a" when the subscriber ID is null or when the telephony call throws.
     */
    private String getIMSI() {
        TelephonyManager mTelephonyMgr = null;
        String imsi = "n/a";
        try {
        	mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        	imsi = mTelephonyMgr.getSubscriberId();
        	if(imsi == null) { imsi =  "n/a"; } 
        } catch (Exception e) { }
        return imsi;
    }
    
    /**
     * Returns early when no system phone is stored and no system_request flag is set. It binds
     * only in IP mode with the DHCP preference on, which defaults to true. When a service is
     * already bound, it unbinds, stops and rebinds it, so a fresh service instance is created.
     */
    private void ctConnect() {
        
        if(prefs.getString("settings_system_phone", "").equals("") && prefs.getBoolean("system_request", false) == false) {
            return;
        }
        if(prefs.getString("settings_use_ip_sms", "").equals("IP") && prefs.getBoolean("settings_use_dhcp", true) == true) {
            if(ctLinkClientService == null) {
                // NOT CONNECTED - Connect service
                final Intent intent = new Intent(this, ctClientSwanMobileService.class);
                bindService(intent, connection, Context.BIND_AUTO_CREATE);                
            } else {
                // Already connected - restart and rebind the service
                if(mIsBound == true) {
                    unbindService(connection);
                    connection.onServiceDisconnected(null);
                    mIsBound = false;
                    stopService(new Intent(this, ctClientSwanMobileService.class));
                    ctLinkClientService = null;
                    final Intent intent = new Intent(this, ctClientSwanMobileService.class);
                    bindService(intent, connection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Called only from onServiceConnected, so the service reference is set. UDP passes an empty
     * address; any other transport passes the stored system IP, with loopback as the fallback.
     */
    private void ctLinkConnect() {
        if(prefs.getString("settings_udp_tcp", "UDP").equals("UDP")) {
                    ctLinkClientService.ctSetupConnection("");
        } else {
                    ctLinkClientService.ctSetupConnection(prefs.getString("settings_system_ip", "127.0.0.1"));
        }
    }    
    
    /**
     * Values carried in the "connectionUpdate" extra of IP_CONNECT_CONTROL. In this class
     * CONNECTED is only sent, while the other four are handled by connect_receiver.
     */
    public enum ConnectionState
    {
        CONNECT,DISCONNECT,CONNECTED,CONNECT_NOW,DISCONNECT_NOW;
    }

    // Control the Visibility of the specific alarm button
    private void updateAlarmVisibility() {
        // The alarm button is shown only when settings_extra_button is 1 and the mode is IP.
        // INVISIBLE keeps its layout space, so the other buttons do not shift.
        if (prefs.getInt("settings_extra_button", 0) == 1 && prefs.getString("settings_use_ip_sms", "").equals("IP")) {
            alarmButton.setVisibility(View.VISIBLE);
        } else {
            alarmButton.setVisibility(View.INVISIBLE);
        }        
        
    }
    
    // Stop the ctClientSwanMobile_service and unbind from service
    private void stopctClientSwanMobile_Service() {
        // Unbinds only when bound, but always stops the service, so a started but unbound instance
        // is stopped too.
        if(mIsBound == true) {
            unbindService(connection);
            connection.onServiceDisconnected(null);
            mIsBound = false;
        }
        stopService(new Intent(this, ctClientSwanMobileService.class));                        
    }
    
    // Update battery icon state
    private void batteryIconUpdate() {
        // In SMS mode the icon is simply hidden. In IP mode every check runs in turn and the last
        // match wins. For example, with thresholds ok 60, warning 40 and low 20, level 70 or 50
        // shows the full icon, 30 shows warning and 10 shows critical. Level 0 is overridden to
        // unknown at the end.
        if (prefs.getString("settings_use_ip_sms", "").equals("IP")) {                 
            if(uiEnabled == false ) {
                battery_icon.setImageResource(R.drawable.battery_unknown);
            } else {
                if(batteryLevel >= prefs.getInt("settings_ok_batt_level", Settings.BATTERY_OK) ) {
                    battery_icon.setImageResource(R.drawable.battery_ok_full);
                    
                } 
                if( batteryLevel >= prefs.getInt("settings_warning_batt_level", Settings.BATTERY_WARNING) && batteryLevel < prefs.getInt("settings_ok_batt_level", Settings.BATTERY_OK)) {
                    battery_icon.setImageResource(R.drawable.battery_ok_full);
                }
                if( batteryLevel >= prefs.getInt("settings_low_batt_level", Settings.BATTERY_LOW) && batteryLevel < prefs.getInt("settings_warning_batt_level", Settings.BATTERY_WARNING)) {
                    battery_icon.setImageResource(R.drawable.battery_warning_full);
                }
                if( batteryLevel < prefs.getInt("settings_low_batt_level", Settings.BATTERY_LOW) ) {
                    battery_icon.setImageResource(R.drawable.battery_critical_full);
                }
                if( batteryLevel == 0 ) {
                    battery_icon.setImageResource(R.drawable.battery_unknown);
                }
            }
            // SHOW_BATTERY_ICON is a compile-time constant set to true, so in IP mode the icon is
            // always made visible.
            if (SHOW_BATTERY_ICON == true) {
                battery_icon.setVisibility(View.VISIBLE);
            }
        } else {
            battery_icon.setVisibility(View.INVISIBLE);
        }
    }

    // ---------------------------------------------------------------------------------
    // ISensorListener / IPhoneStateListener
    // Callbacks from the sensor and phone state monitors
    // ---------------------------------------------------------------------------------
	@Override
	public void onRSSIChanged(String signalStrength) {
		
	}

	/**
	 * Sensor and phone-state callbacks required by ISensorListener and IPhoneStateListener. This
	 * screen ignores location, service state, temperature, light and proximity.
	 */
	@Override
	public void onLocationChanged(String Cid, String Lac) {
		
	}

	@Override
	public void onServiceStateChanged(int state) {
	}

	/**
	 * Only logs the level and charging state. The on-screen icon is driven by onBatteryChanged
	 * instead.
	 */
	@Override
	public void onBatteryLevelChanged(int level, boolean plugged) {    
		if(plugged) {
			if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Batterylevel = " + Integer.toString(level, 10) + " and charging");
		} else {
			if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Batterylevel = " + Integer.toString(level, 10) + " and on battery");
		}
	}

	@Override
	public void onTemperatureChanged(float temp) {
	}

	@Override
	public void onLightChanged(float lux) {
	}

	@Override
	public void onProximityChanged(float cm) {
	}
   
}
