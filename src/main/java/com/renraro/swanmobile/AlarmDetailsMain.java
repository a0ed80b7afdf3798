/*
 * Entry screen for alarm history with three buttons, each of which opens AlarmDetailsList for one
 * ALARMLIST value packed in a nested bundle. Creating the screen also sends AlarmDbService an
 * ALARMDB_CONTROL intent. The options menu's clear item empties four alarm tables through the
 * static AlarmDbService.AlarmDatabase.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class AlarmDetailsMain extends Activity implements
		View.OnClickListener {
	// Variables
	private Button btn_alarmdetails_accepted;
	private Button btn_alarmdetails_cancelled;
	private Button btn_alarmdetails_timedout;	

	
	private Intent intent;
	private Bundle bundle;
	
	/**
	 * Constants travel as strings through name() and are read back with valueOf in
	 * AlarmDetailsList, so the names must match on both sides.
	 */
	public static enum ALARMLIST {ACCEPTED,CANCELLED,TIMEDOUT};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarmdetail_main);
		
		// Init Buttons
		btn_alarmdetails_accepted = (Button) findViewById(R.id.alarmdetail_accept);
		btn_alarmdetails_accepted.setOnClickListener(this);
		btn_alarmdetails_cancelled = (Button) findViewById(R.id.alarmdetails_cancel);
		btn_alarmdetails_cancelled.setOnClickListener(this);
		btn_alarmdetails_timedout = (Button) findViewById(R.id.alarmdetail_timeout);
		btn_alarmdetails_timedout.setOnClickListener(this);		
		
		// Start AlarmDbService
		Intent alarmdb_intent = new Intent(this, AlarmDbService.class);
		alarmdb_intent.setAction("com.renraro.swanmobile.ALARMDB_CONTROL");
		// Runs on each creation of this screen. If the service is already running, startService
		// only delivers this intent to it again.
		startService(alarmdb_intent);		
	}

	@Override
	public void onResume() {
		super.onResume();		
	}
		
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Each case builds a fresh Intent and Bundle. The "AlarmList" extra is itself a Bundle
		// that holds the list name under "List".
		switch (v.getId()) {
			case R.id.alarmdetail_accept:
				intent = new Intent(this, AlarmDetailsList.class);
				bundle = new Bundle();
				bundle.putString("List",ALARMLIST.ACCEPTED.name());
				intent.putExtra("AlarmList",bundle);
				startActivity(intent);			
				break;
			case R.id.alarmdetails_cancel:
				intent = new Intent(this, AlarmDetailsList.class);
				bundle = new Bundle();
				bundle.putString("List",ALARMLIST.CANCELLED.name());				
				intent.putExtra("AlarmList",bundle);
				startActivity(intent);			
				break;
			case R.id.alarmdetail_timeout:
				intent = new Intent(this, AlarmDetailsList.class);
				bundle = new Bundle();
				bundle.putString("List",ALARMLIST.TIMEDOUT.name());				
				intent.putExtra("AlarmList",bundle);
				startActivity(intent);							
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.alarmlist_options, menu);
		
		MenuItem item = menu.findItem(R.id.alarmlist_clear_list);
		item.setIntent(new Intent(this, AlarmDetailsMain.class));
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        
        switch (item.getItemId()) {
        	// Clears the three tables that the list screens show, plus the remote-accepted table,
        	// all inside one open/close pair.
        	case R.id.alarmlist_clear_list:
        		AlarmDbService.AlarmDatabase.open();
        		AlarmDbService.AlarmDatabase.deleteAllAlarm_Messages(AlarmDbAdapter.DATABASE_TABLE_ACCEPTED);
        		AlarmDbService.AlarmDatabase.deleteAllAlarm_Messages(AlarmDbAdapter.DATABASE_TABLE_CANCELLED);
        		AlarmDbService.AlarmDatabase.deleteAllAlarm_Messages(AlarmDbAdapter.DATABASE_TABLE_TIMEDOUT);
        		AlarmDbService.AlarmDatabase.deleteAllAlarm_Messages(AlarmDbAdapter.DATABASE_TABLE_REMOTE_ACCEPTED);
        		AlarmDbService.AlarmDatabase.close();
        		break;
        }
        // Returns true for every item, whether or not it matched a case.
        return true;	
    }
}
