/*
 * Shows a screen with three buttons that each open AlarmDetailsList, telling it which alarm list
 * to show, and starts AlarmDbService when created. The activity is the click listener for all
 * three buttons; onClick picks the list by view id and passes the enum constant's name inside a
 * nested Bundle.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class PresenceMain extends Activity implements View.OnClickListener{

	/**
	 * The constant names, not ordinals, travel in the extras, so renaming a constant changes the
	 * string the receiving activity sees.
	 */
	public enum ALARMLIST { ACCEPTED , CANCELLED , TIMEDOUT; };
	private Button btn_alarmdetails_accepted;
	private Button btn_alarmdetails_cancelled;
	private Button btn_alarmdetails_timedout;
	private Intent intent;
	/**
	 * Both fields are reassigned on each click and keep only the last request built.
	 */
	private Bundle bundle;
	   /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.alarmdetail_main);
        
        btn_alarmdetails_accepted = (Button)findViewById(R.id.alarmdetail_accept);
		btn_alarmdetails_accepted.setOnClickListener(this);
		
		btn_alarmdetails_cancelled = (Button)findViewById(R.id.alarmdetails_cancel);
		btn_alarmdetails_cancelled.setOnClickListener(this);
		
		btn_alarmdetails_timedout = (Button)findViewById(R.id.alarmdetail_timeout);
		btn_alarmdetails_timedout.setOnClickListener(this);
		
        //Use service to access alarm database
		Intent alarmdb_intent  = new Intent(this,AlarmDbService.class);
		// The action is set on an explicit intent, and startService runs on every onCreate,
		// including when the activity is recreated.
		alarmdb_intent.setAction("com.renraro.swanmobile.ALARMDB_CONTROL");
    	startService(alarmdb_intent);    	
    }
    @Override
    public void onResume() {
    	super.onResume();
    }
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    }
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.alarmdetail_accept:
			intent = new Intent(this, AlarmDetailsList.class);
			bundle = new Bundle();
			// Example: tapping accept sends the extra "AlarmList" holding a Bundle whose "List"
			// entry is "ACCEPTED".
			bundle.putString("List", ALARMLIST.ACCEPTED.name());
			intent.putExtra("AlarmList", bundle);
			this.startActivity(intent);
			break;

		case R.id.alarmdetails_cancel:
			intent = new Intent(this, AlarmDetailsList.class);
			bundle = new Bundle();
			bundle.putString("List", ALARMLIST.CANCELLED.name());
			intent.putExtra("AlarmList", bundle);
			this.startActivity(intent);

			break;

		case R.id.alarmdetail_timeout:
			intent = new Intent(this, AlarmDetailsList.class);
			bundle = new Bundle();
			bundle.putString("List", ALARMLIST.TIMEDOUT.name());
			intent.putExtra("AlarmList", bundle);
			this.startActivity(intent);
			break;

		// Clicks from any other view are ignored.
		default:
			break;
		}
	}
}
