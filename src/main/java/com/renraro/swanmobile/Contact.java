/*
 * Lets the user start or stop a contact-person session and mirrors its state from shared
 * preferences. Start first asks for a PIN through the PIN activity, stores it under CONTACT_PIN
 * and sends CONTACT_START to Contact_Manager. Stop sends CONTACT_STOP directly, so it relies on
 * the PIN stored by an earlier start. The service answers by writing CONTACT_PENDING and
 * CONTACT_NAME and broadcasting CONTACT_CONTROL, which this activity turns into showing or hiding
 * a wait dialog and swapping which button is enabled. prefs and res are loaded in onResume, and
 * the dialog and buttons read them from there.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

@SuppressWarnings("unused")
public class Contact extends Activity implements View.OnClickListener
{
	/**
	 * Preference keys shared with Contact_Manager: the active contact's name, the PIN sent with
	 * every request, and whether a request still awaits its answer.
	 */
	public static final String	CONTACT_NAME                      = "CONTACT_NAME";
	public static final String	CONTACT_PIN                       = "CONTACT_PIN";
	public static final String	CONTACT_PENDING                   = "CONTACT_PENDING";
	
	private IntentFilter        intentFilter;
	private Intent              intent, contact_intent;
	private ProgressDialog      wait_dialog;
	private BroadcastReceiver   contact_receiver;
	private SharedPreferences   prefs;
	private SharedPreferences.Editor editor;
	private Resources           res;
	
	// Define buttons
	private Button              btn_contact_start, btn_contact_stop;

	/**
	 * Travels as the serializable "CshowDialog" extra of CONTACT_CONTROL broadcasts;
	 * Contact_Manager sends SHOW after it sends a request and HIDE after an answer or a timeout.
	 */
	public enum DialogStatus {
		SHOW_GETCONTACT, HIDE_GETCONTACT
	}
	
	/**
	 * Passed by name() in the "cmdContact" extra and rebuilt with valueOf in Contact_Manager, so
	 * renaming a constant changes the value that crosses between them.
	 */
	public enum COMMAND
	{
		CONTACT_START,
		CONTACT_STOP
	}
	
	 @Override
    public void onCreate(Bundle savedInstanceState)
    {		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact);
        
        btn_contact_start     = (Button)findViewById(R.id.contact_start);
        btn_contact_start.setOnClickListener(this);
        btn_contact_stop      = (Button)findViewById(R.id.contact_stop);
        btn_contact_stop.setOnClickListener(this);
        
        // Define BroadcastReceiver
		contact_receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Broadcasts without this extra are ignored; SHOW refreshes the buttons before
				// showing the dialog, while HIDE dismisses the dialog only if one was ever created
				// and then refreshes.
				DialogStatus cshowDialog = (DialogStatus)intent.getSerializableExtra("CshowDialog");
				if (cshowDialog != null) {
					switch (cshowDialog) {
						case SHOW_GETCONTACT: {
							UpdateButtons();
							ShowContactDialog();
							break;
						}
						case HIDE_GETCONTACT: {
							if (wait_dialog != null) {
								wait_dialog.dismiss();
							}
							UpdateButtons();
							break;
						}
					}
				}
			}
		};
		// register intentFilter
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.renraro.swanmobile.CONTACT_CONTROL");
		// Stays registered until onDestroy, so updates arrive even while the screen is paused.
		registerReceiver(contact_receiver, intentFilter);
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	res  = getResources();
    	
    	// Each return to the screen shows the dialog again if a request is still pending, for
    	// example after leaving before the answer arrived.
    	ShowContactDialog();
    	UpdateButtons();
    }
    
	private void endActivity()
	{
		// Also closes a PIN activity started with the same request code 1236, then closes this
		// screen.
		finishActivity(1236);
		finish();
	}
    
	@Override
	public void onDestroy()
	{
		unregisterReceiver(contact_receiver);
		super.onDestroy();
	}
    
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.contact_start:
			{
				// The "BackPressed" bundle with Allow=true goes to PIN; its result returns in
				// onActivityResult under request code 1236.
				intent = new Intent(Contact.this, PIN.class);
				Bundle b = new Bundle();
				b.putBoolean("Allow", true);
				intent.putExtra("BackPressed", b);
				startActivityForResult(intent, 1236);
				break;
			}
			case R.id.contact_stop:
			{
				// No PIN prompt here; Contact_Manager sends the stop only if a PIN is already
				// stored.
				contact_intent  = new Intent(this, Contact_Manager.class);
				contact_intent.putExtra("cmdContact", COMMAND.CONTACT_STOP.name());
				contact_intent.setAction("com.renraro.swanmobile.CONTACTMANAGER_CONTROL");
				startService(contact_intent);
				break;
			}
		}
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		contact_intent  = new Intent(this, Contact_Manager.class);
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for request 1236 counts; an empty PIN sends nothing and keeps the PIN
		// stored earlier.
		if (resultCode == Activity.RESULT_OK && requestCode == 1236) {
			String pin = data.getStringExtra("PIN");
			if (!pin.equals("") ) {
				// Committed before the service starts because Contact_Manager reads the PIN back
				// from preferences, not from the intent.
				editor = prefs.edit();
				editor.putString(CONTACT_PIN, pin);
				editor.commit();
				contact_intent.putExtra("cmdContact", COMMAND.CONTACT_START.name());
				contact_intent.setAction("com.renraro.swanmobile.CONTACTMANAGER_CONTROL");
				startService(contact_intent);
			}
		}
	}
	
	/**
	 * Returns the pending flag; the same ProgressDialog instance is reused on every call.
	 */
	private boolean ShowContactDialog()
	{
		Boolean contact_pending = prefs.getBoolean(CONTACT_PENDING, false);
		
		if (contact_pending) {
			if (wait_dialog == null) {
				wait_dialog = new ProgressDialog(this);
			}
			
			wait_dialog.setMessage(getString(R.string.contact_get_person));
			wait_dialog.setIndeterminate(false);
			
			wait_dialog.setCancelable(true);
			wait_dialog.setOwnerActivity(this);
			wait_dialog.show();
			
			// Cancelling the dialog closes the whole screen through endActivity, not just the
			// dialog.
			wait_dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					endActivity();
				}
			});
		}
		return contact_pending;
	}
	
	private void UpdateButtons()
	{
		// A missing name counts as idle, so with no stored name start is enabled and stop
		// disabled.
		String contactname = prefs.getString(CONTACT_NAME, res.getString(R.string.contact_person_idle));
		
		// After an error answer no contact person is active either, so a new start is offered.
		if (contactname.equals(res.getString(R.string.contact_person_idle)) || contactname.equals(res.getString(R.string.contact_get_person_error))) {
			btn_contact_start.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.contact_start, 0, 0);
			btn_contact_start.setEnabled(true);
			btn_contact_start.setTextColor(getResources().getColor(R.color.stt_focus));
		
			btn_contact_stop.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.contact_stop1, 0, 0);
			btn_contact_stop.setEnabled(false);
			btn_contact_stop.setTextColor(getResources().getColor(R.color.stt_unfocus));
		}
		else {
			btn_contact_start.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.contact_start1, 0, 0);
			btn_contact_start.setEnabled(false);
			btn_contact_start.setTextColor(getResources().getColor(R.color.stt_unfocus));
		
			btn_contact_stop.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.contact_stop, 0, 0);
			btn_contact_stop.setEnabled(true);
			btn_contact_stop.setTextColor(getResources().getColor(R.color.stt_focus));
		}
	}
}
