package com.renraro.swanmobile;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * Alarm screen with a details tab and a history tab. It requires the intent extras
 * "AlarmHandler_NewAlarm" (an Alarm_Message) and "AlarmHandler_QueuedAlarm".
 */
public class New_Alarm extends TabActivity {

	private TextView tHeader;
	private TabHost tabHost;
	private ImageView iconHeader;
	private TextView clock;
	private TextView newalarm;
	private Handler hUpdateClock = new Handler();
	private SharedPreferences prefs;	
	
	/**
	 * Shows HH:mm and posts itself again every second until onDestroy removes it.
	 */
	private Runnable rUpdateClock = new Runnable(){
		public void run(){
		int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
		int min = java.util.Calendar.getInstance().get(java.util.Calendar.MINUTE);
		clock.setText(String.format("%02d:%02d", hour, min));
		hUpdateClock.postDelayed(this, 1000);
		}
		};
	
	// Our handler for received Intents. This will be called whenever an Intent
	// with the action "com.renraro.swanmobile.ALARMHANDLER_EXTRA_INFO" is broadcasted.
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
	  @Override
	  public void onReceive(Context context, Intent intent) {
	    // Get extra data included in the Intent
	    Bundle extras = intent.getExtras();
	  }
	};	
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Resources res = getResources();
        
    	//Adjust the window to grab focus and always shows upon turning the display on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		// DISMISS_KEYGUARD only removes a non-secure keyguard. A secure lock stays until the user
		// unlocks, but SHOW_WHEN_LOCKED still shows this window over it.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
       
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.new_alarm);       
                
        if (LogService.LOG_DEBUG) {LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "New_Alarm created");}	
        
        //Get Preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        //Check preference for the screen lock and show over it if set
        if (prefs.getBoolean("PREF_SCREENLOCK_CHK_BOX", false) == true)
        {
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        else
        {
        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
              
        //Bundle to get info and send out to detail tab and history tab
        Bundle extras = getIntent().getExtras();
        // If the intent has no extras, or no alarm under this key, this throws
        // NullPointerException here or at the Alarm_Type check below. A missing queued flag reads
        // as false.
        Alarm_Message amsg = extras.getParcelable("AlarmHandler_NewAlarm");
        Boolean isQueuedAlarm = extras.getBoolean("AlarmHandler_QueuedAlarm");
        
		Intent intent_detailtab = new Intent(this, AlarmDetailTab.class);
		intent_detailtab.putExtra("NewAlarm", amsg);	//Send the alarm info to the AlarmDetailTab
		intent_detailtab.putExtra("QueuedAlarm", isQueuedAlarm);	//Send the whether or not the alarm was queued to the AlarmDetailTab

		Intent intent_cameratab = new Intent(this, AlarmHistoryTab.class);
		// The history tab receives only the alarm, not the queued flag.
		intent_cameratab.putExtra("NewAlarm", amsg);	//Send the alarm info to the AlarmHistoryTab   
		
	    // Register our broadcast receiver to receive and handle Intents sent when extra alarm info is received
		IntentFilter intentFilter = new IntentFilter();
		  intentFilter.addAction("com.renraro.swanmobile.ALARMHANDLER_EXTRA_INFO");
		// Paired with unregisterReceiver in onDestroy. Unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		registerReceiver(broadcastReceiver, intentFilter);
		
		clock = (TextView) findViewById(R.id.newalarm_clock_text);		
		// Removing first ensures only one clock loop is running. The first tick comes after 100
		// ms.
		hUpdateClock.removeCallbacks(rUpdateClock);
		hUpdateClock.postDelayed(rUpdateClock, 100);		
			        
        
        //Configure the header icon and text based on the alarm type
        if (amsg.Alarm_Type == Alarm_Message.AlarmTypes.ASSUALT) {
        iconHeader = (ImageView) findViewById(R.id.newalarm_icon);
        iconHeader.setImageResource(R.drawable.assault);	
        tHeader = (TextView) findViewById(R.id.newalarm_header_text);
        tHeader.setText(getString(R.string.newalarm_assault_header));	
        }
        
        if (amsg.Alarm_Type == Alarm_Message.AlarmTypes.FIRE) {
        iconHeader = (ImageView) findViewById(R.id.newalarm_icon);
        iconHeader.setImageResource(R.drawable.fire);
        tHeader = (TextView) findViewById(R.id.newalarm_header_text);
        tHeader.setText(getString(R.string.newalarm_fire_header));
        }

        if (amsg.Alarm_Type == Alarm_Message.AlarmTypes.PATIENT_CALL_ACK) {
        iconHeader = (ImageView) findViewById(R.id.newalarm_icon);
        iconHeader.setImageResource(R.drawable.alarm_person_accepted);
        tHeader = (TextView) findViewById(R.id.newalarm_header_text);
        tHeader.setText(getString(R.string.newalarm_remote_ack_header));
        }
        
        //Set pending alarm text
        newalarm = (TextView) findViewById(R.id.newalarm_pendingalarm_text);
        newalarm.setVisibility(TextView.INVISIBLE);      
                    
        
        //Setup the tabs
        this.setupTabHost();
		// The order of the setupTab calls fixes the indexes: 0 is details, 1 is history.
		// setCurrentTab(0) opens details.
		this.setupTab(new TextView(this), res.getString(R.string.newalarmtab_details), intent_detailtab, R.layout.tabs_bg_alarm);
        this.setupTab(new TextView(this), res.getString(R.string.newalarmtab_history), intent_cameratab, R.layout.tabs_bg_history);
		tabHost.setCurrentTab(0);    
}
    
    @Override
    public void onDestroy() 
    {
		hUpdateClock.removeCallbacks(rUpdateClock);
		rUpdateClock = null;
		
    	unregisterReceiver(broadcastReceiver);
    	if (LogService.LOG_DEBUG) {LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "New_Alarm destroyed");}
    	
    	super.onDestroy();
    }
    
    // method that configures the tab host
    private void setupTabHost()
    {
	  tabHost = (TabHost)findViewById(android.R.id.tabhost);
	  // setup() is required before addTab when the TabHost is obtained through findViewById.
	  tabHost.setup();
	  tabHost.getTabWidget().setDividerDrawable(R.drawable.divider);	  
    }

    
    // method that creates a tab; layout is the layout xml file used for the tab background
    private void setupTab(final View view, final String tag, Intent tab_intent, int layout) 
    {
      View tabview = createTabView(tabHost.getContext(), tag, layout);
      //TabSpec setContent - we want to return an Intent so use setIntent here
      TabHost.TabSpec tabContent = tabHost.newTabSpec(tag).setIndicator(tabview).setContent(new TabHost.TabContentFactory() 
      {
    	        // The setContent(tab_intent) call below replaces this factory, so the tab shows
    	        // the activity started by the intent.
    	        public View createTabContent(String tag) {return view;}
      }); 
      //Append the intent
      tabContent.setContent(tab_intent);
      tabHost.addTab(tabContent);
    }
    
    // method to set tab widget properties
    private static View createTabView(final Context context, final String text, int layout) {
    	// With a null root, the layout params of the XML root element are not applied.
    	View view = LayoutInflater.from(context).inflate(layout, null);
    	TextView tv = (TextView) view.findViewById(R.id.tabsText);
    	tv.setText(text);
    	return view;
    }
}
