/*
 * Shows a status screen whose version, license, IMSI, IP and connection text come from the
 * launching intent's extras, then keeps the connection label and IP current from broadcasts. Two
 * receivers registered in onCreate share the activity's TextViews. One closes the screen when a
 * settings-control broadcast asks to hide the setup. The other rewrites the connection label and
 * IP on connect or disconnect events. Both are unregistered in onDestroy, so registration stays
 * paired with the activity's lifetime.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renraro.swanmobile.ctlink.client.ctClientSwanMobileService;

public class About extends Activity implements View.OnClickListener{
	private TextView tVersion;
	private TextView tLicense;
	private TextView tIMSI;
	private TextView tIP;
	private TextView tCT;

	private BroadcastReceiver status_receiver;
	private IntentFilter intentFilter;
	
	private BroadcastReceiver connection_receiver;
	private IntentFilter intentFilterConn;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        // The launching intent must carry extras including an IMSI value, because equals is called
        // on that value directly.
        Bundle extras = getIntent().getExtras();
		tVersion = (TextView)findViewById(R.id.about_version_text);
		tLicense = (TextView)findViewById(R.id.about_license_text);
		tIMSI = (TextView)findViewById(R.id.about_imsi_text);
		tIP = (TextView)findViewById(R.id.about_ip_text);
		tCT = (TextView)findViewById(R.id.about_ct_text);
		tVersion.setText(extras.getString("Version"));
		tLicense.setText(extras.getString("License"));
		// The literal "n/a" marks an unavailable IMSI, which is shown as the localized error
		// string instead of the raw value.
		if (!extras.getString("IMSI").equals("n/a"))
			tIMSI.setText(extras.getString("IMSI"));
		else
			tIMSI.setText(R.string.about_imsi_error);
		tIP.setText(extras.getString("IP"));
		// A missing CT extra reads as false, so the screen then shows disconnected.
		if (extras.getBoolean("CT"))
			tCT.setText(R.string.about_ct_connected);
		else
			tCT.setText(R.string.about_ct_disconnected);
		
		//Register a broadcast receiver
		status_receiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				//close this screen when the settings control asks to hide the setup
				Settings.DialogStatus ds_s = (Settings.DialogStatus)intent.getSerializableExtra("SshowDialog");
		    	// Broadcasts without the SshowDialog extra are ignored, and of the statuses only
		    	// HIDE_SETUP closes the screen.
		    	if (ds_s != null){
		    		switch (ds_s){
		    			case HIDE_SETUP :
		    				About.this.finish();
		    				break;
	    				default:
	    					break;
		    		}
		        }
			}
		};
		
		//register the intentFilter for control functions
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.renraro.swanmobile.SETTINGS_CONTROL");
		registerReceiver(status_receiver, intentFilter);
		
		connection_receiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle extras = intent.getExtras();
				if(extras != null){
					String disconnect_state = extras.getString("Connection_Update");
					String ip_addr = extras.getString("IP_Addr");
					if(disconnect_state != null){
						// The status arrives as the enum constant's string form, so it is matched
						// against toString() of CONNECTED or DISCONNECTED; any other value,
						// UNKNOWN included, leaves both labels unchanged.
						if(disconnect_state.equals(ctClientSwanMobileService.ConnectionStatus.CONNECTED.toString()))
						{
							tCT.setText(R.string.about_ct_connected);
							tIP.setText(ip_addr);
						}
						if(disconnect_state.equals(ctClientSwanMobileService.ConnectionStatus.DISCONNECTED.toString()))
						{
							tCT.setText(R.string.about_ct_disconnected);
							tIP.setText(ip_addr);
						}
						if(disconnect_state.equals(ctClientSwanMobileService.ConnectionStatus.UNKNOWN.toString()))
						{
						}
					}
				}
			}
		};
		intentFilterConn = new IntentFilter();
		intentFilterConn.addAction("com.renraro.swanmobile.DISCONNECT_EVENT_STATUS");
		registerReceiver(connection_receiver, intentFilterConn);
    }
    
	/*====================================================================*/
	@Override
	public void onBackPressed() {
		finish();
	}
    
	/*====================================================================*/
	@Override
	public void onDestroy() {
		// These calls mirror the two registerReceiver calls in onCreate; without them the
		// receivers would outlive the activity and keep updating its views.
		unregisterReceiver(status_receiver);
		unregisterReceiver(connection_receiver);
		super.onDestroy();
	}
	
	/*====================================================================*/
	@Override
	public void onClick(View v) {
	}
}
