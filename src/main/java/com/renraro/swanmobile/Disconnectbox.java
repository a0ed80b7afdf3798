/*
 * Full-screen warning shown when the connection is lost. It takes its icon, text, button label and
 * vibration timings from the "disconnectMessage" bundle and vibrates in a repeating pattern. It
 * closes only through the OK button or when a DISCONNECT_EVENT_STATUS broadcast reports CONNECTED,
 * and back is ignored. onDestroy stops the vibration and unregisters the receiver, so both end
 * with the screen.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renraro.swanmobile.ctlink.client.ctClientSwanMobileService;

public class Disconnectbox extends Activity implements View.OnClickListener
{
	/**
	 * repeat 0 makes the pattern restart from its first entry, and delay 0 starts it at once.
	 */
	private static int                repeat = 0;
	private static long               delay = 0;
	private long                      vibrateOn, vibrateOff, vibrateSleep;
	private boolean                   mVibrateOnButton;
	private int                       icon_res;
	private View                      vbtOK;
	private Vibrator                  pVibrator;
	private TextView                  tMessage;
	private Bundle                    extras;
	private ImageView                 icon;
	private Button                    btnOK;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.warning_disconnect);
    	
    	// get extra intent
		extras = this.getIntent().getBundleExtra("disconnectMessage");

		// add OK button
		btnOK = (Button)findViewById(R.id.disconnect_ok_button);
		btnOK.setCompoundDrawablesWithIntrinsicBounds(R.drawable.accept, 0, 0, 0);
		vbtOK = findViewById(R.id.disconnect_ok_button);
		vbtOK.setOnClickListener(this);

		// add disconnect icon
		icon_res = extras.getInt("Disconnect_Icon");
		icon     = (ImageView)findViewById(R.id.disconnect_image);
		icon.setImageResource(icon_res);
		
		// add disconnected message
		tMessage    = (TextView)findViewById(R.id.warning_disconnect_text_header);
		tMessage.setText(extras.getCharSequence("Disconnect_Text"));
		
		// add OK button label
		btnOK.setText(extras.getCharSequence("Disconnect_OK_Button_Text"));
		
		// disconnect on/off vibrate times
		vibrateOn    = extras.getInt("Disconnect_Vibrate_On");
		// A missing key reads as 0; each int widens to the long milliseconds the vibration pattern
		// uses.
		vibrateOff   = extras.getInt("Disconnect_Vibrate_Off");
		vibrateSleep = extras.getInt("Disconnect_Vibrate_Sleep");

		// Check if OK button should also vibrate
		mVibrateOnButton = extras.getBoolean("Disconnect_Vibrate_OK_Button");

		// register Vibration Service			
		pVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);

		// define and register intentFilter for connection status
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.renraro.swanmobile.DISCONNECT_EVENT_STATUS");
		// The broadcastReceiver field is initialised with the instance, before onCreate runs, so
		// it is already set here.
		registerReceiver(broadcastReceiver, intentFilter);

		// start vibrate
		long[] pattern = {delay, vibrateOn, vibrateOff, vibrateOn, vibrateOff, vibrateOn, vibrateSleep};
		// Waits delay, then gives three pulses of vibrateOn separated by vibrateOff, then
		// vibrateSleep of silence, and loops until onDestroy cancels. For example, on 500, off 200
		// and sleep 2000 give a 3900 ms cycle.
		pVibrator.vibrate(pattern, repeat);
    }

	/**
	 * Back does nothing, so the user must press OK or wait for the connection to return.
	 */
	@Override
	public void onBackPressed()
	{
		// Disable normal back button behavior
	}

	@Override
	public void onDestroy()
	{
		pVibrator.cancel();
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}
	
	public void onClick(View view) 
	{
		switch (view.getId())
		{
			case R.id.disconnect_ok_button:
			{
				if (mVibrateOnButton) {
					// A 40 ms tap replaces the looping pattern before the screen finishes, and
					// onDestroy cancels whatever is left.
					pVibrator.vibrate(40);
				}
				finish();
				break;
			}
		}
		
	}

	// define BroadcastReceiver
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Bundle extras = intent.getExtras();
			if (extras != null)  {
				String connection_status = extras.getString("Connection_Update");
				if (connection_status != null) {
					// Only CONNECTED acts; DISCONNECTED and UNKNOWN leave the warning on screen.
					if (connection_status.equals(ctClientSwanMobileService.ConnectionStatus.CONNECTED.toString())) {
						Disconnectbox.this.finish();
					}
					if (connection_status.equals(ctClientSwanMobileService.ConnectionStatus.DISCONNECTED.toString())) {
					
					}
					if (connection_status.equals(ctClientSwanMobileService.ConnectionStatus.UNKNOWN.toString())) {
					
					}
				}
			}
		}
	};
}
