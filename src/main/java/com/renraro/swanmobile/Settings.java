/*
 * Hosts the app's settings screen: it inflates the preference list, keeps entry summaries and
 * enabled states in step with SharedPreferences, and starts setup and license requests.
 * Setup-phone requests go to the Settings_Manager service, and the IP link setup is built locally
 * as a SYS message. A broadcast receiver on the SETTINGS_CONTROL action shows or hides a shared
 * ProgressDialog while requests are pending. The pending and valid flags in SharedPreferences are
 * the shared state that decides which request a click starts and which dialog onResume reopens.
 * prefs is only assigned in onResume, so handlers that read it rely on the activity having
 * resumed.
 */
package com.renraro.swanmobile;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.renraro.swanmobile.SMS_Message.SMSCategory;

import java.util.Date;

public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	// Constants
	public static final int BATTERY_LOW = 20;
	/**
	 * Percent thresholds alongside BATTERY_LOW; none is read in this class.
	 */
	public static final int BATTERY_OK = 90;
	public static final int BATTERY_WARNING = 40;
	public static final int BATTERY_FULL = 100;
	/**
	 * The PREF_ keys passed to findPreference below must match keys in R.xml.settings;
	 * findPreference returns null for an unknown key, and the casts and calls that follow would
	 * then fail.
	 */
	public static final String PREF_DISCONNECT_NOTIFICATION_DELAY = "PREF_DISCONNECT_NOTIFICATION_DELAY";
	public static final String PREF_DISCONNECT_VIBRATE_OK_BUTTON = "PREF_DISCONNECT_VIBRATE_OK_BUTTON";
	public static final String PREF_DISCONNECT_VIBRATE_ON = "PREF_DISCONNECT_VIBRATE_ON";
	public static final String PREF_DISCONNECT_VIBRATE_OFF = "PREF_DISCONNECT_VIBRATE_OFF";
	public static final String PREF_SETUP_PHONE = "PREF_SETUP_PHONE";
	public static final String PREF_SETUP_UPDATE = "PREF_SETUP_UPDATE";
	public static final String PREF_CTLINK_IPADDRESS = "PREF_CTLINK_IPADDRESS";
	public static final String PREF_CTLINK_PORT = "PREF_CTLINK_PORT";
	public static final String PREF_OWN_PHONE = "PREF_OWN_PHONE";
	public static final String PREF_CTLINK_UPDATE = "PREF_CTLINK_UPDATE";
	public static final String PREF_ENABLE_SIMPLE_SMS_MODE_CHK_BOX = "PREF_ENABLE_SIMPLE_SMS_MODE_CHK_BOX";
	public static final String PREF_PIN_CHK_BOX = "PREF_PIN_CHK_BOX";
	public static final String PREF_SHOW_INFO_DIALBACK_CHK_BOX = "PREF_SHOW_INFO_DIALBACK_CHK_BOX";
	public static final String PREF_GROUPUPDATE_VIA_DATA_CHK_BOX = "PREF_GROUPUPDATE_VIA_DATA_CHK_BOX";
	public static final String PREF_PIN_CHK_SETTINGS_BOX = "PREF_PIN_CHK_SETTINGS_BOX";
	public static final String PREF_PIN_CHK_EXIT_BOX = "PREF_PIN_CHK_EXIT_BOX";
	public static final String PREF_DISCONNECT_VIBRATE_SLEEP = "PREF_DISCONNECT_VIBRATE_SLEEP";
	public static final String PREF_SOUND_CHK_BOX = "PREF_SOUND_CHK_BOX";
	public static final String PREF_VOLUME_SETTING = "PREF_VOLUME_SETTING";
	public static final String SETTINGS_NAVIGATION = "settings_navigate";
	/**
	 * Holds "SMS" or "IP"; every read here defaults to "SMS", so a missing value counts as SMS
	 * mode.
	 */
	public static final String SETTINGS_USE_IP_SMS = "settings_use_ip_sms";
	public static final String SETTINGS_SETUP = "settings_setup";
	public static final String SETTINGS_MENU = "settings_menu";
	public static final String SETTINGS_SETUP_PHONE = "settings_sphone";
	public static final String SETTINGS_CONTACT_PHONE = "settings_cphone";
	public static final String SETTINGS_UNIT_PHONE = "settings_unit_phone";
	public static final String SETTINGS_TASK_PHONE = "settings_tphone";
	public static final String SETTINGS_SYSTEM_PHONE = "settings_system_phone";
	public static final String SETTINGS_SOUND_DURATION = "settings_sounddur";
	public static final String SETTINGS_SOUND_REMIND = "settings_soundrem";
	public static final String SETTINGS_POSTPONE_CODE = "settings_pcode";
	public static final String SETTINGS_CANCEL_CODE = "settings_ccode";
	public static final String SETTINGS_EXTRA_BUTTON = "settings_extra_button";
	public static final String SETTINGS_ALIVE_TICK = "settings_alive_tick";
	public static final String SETTINGS_NATIVE_ALIVE_TICK = "settings_native_alive_tick";
	public static final String SETTINGS_KEEPALIVE_TICK = "settings_keepalive_tick";
	public static final String SETTINGS_HANG = "settings_hang";
	public static final String SETTINGS_VIBRATE = "settings_vibrate";
	public static final String SETTINGS_CRYPTO = "settings_crypto";
	public static final String SETTINGS_PIN = "settings_pin";
	public static final String SETTINGS_CONTACT_PIN = "settings_contact_pin";
	public static final String SETTINGS_LICENSE_VALID = "settings_license_valid";
	public static final String SETTINGS_LICENSE_PENDING = "settings_license_pending";
	public static final String SETTINGS_LAST_SETUP_RECEIVED = "settings_setup_received";
	public static final String SETTINGS_LAST_CTLINK_SETUP_RECEIVED = "settings_ctlink_setup_received";
	/**
	 * Has the same key string as SETTINGS_SETUP_PENDING, so the IP setup and SMS setup pending
	 * states are one stored flag; writing either one changes both.
	 */
	public static final String SETTINGS_IP_SETUP_PENDING = "settings_setup_pending";
	public static final String SETTINGS_SETUP_PENDING = "settings_setup_pending";
	public static final String SETTINGS_FILELOG_ENABLED = "settings_filelog_enabled";
	public static final String SETTINGS_MEMORYLOG_ENABLED = "settings_memorylog_enabled";
	public static final String SETTINGS_SENSORLOG_ENABLED = "settings_sensorlog_enabled";
	public static final String SETTINGS_PHONELOG_ENABLED = "settings_phonelog_enabled";
	public static final String SETTINGS_SYSLOG_ENABLED = "settings_syslog_enabled";
	public static final String SETTINGS_SYSLOG_IPADDRESS = "settings_syslog_ipadress";
	public static final String SETTINGS_SYSLOG_PORT = "settings_syslog_port";
	public static final String SETTINGS_AHLOG_ENABLED = "settings_ahlog_enabled";
	public static final String SETTINGS_LOG_GLOBAL_ENABLED = "settings_log_global_enabled";
	public static final String SETTINGS_LOCATION_TYPE = "settings_location_type";
	public static final String SETTINGS_SYSTEM_IP = "settings_system_ip";
	public static final String SETTINGS_SYSTEM_IP_PORT = "settings_system_ip_port";
	public static final String SETTINGS_SYSTEM_UDP_PORT = "settings_system_udp_port";
	public static final String SETTINGS_UDP_TCP = "settings_udp_tcp";
	public static final String SETTINGS_WARNING_BATT_LEVEL="settings_warning_batt_level";
	public static final String SETTINGS_OK_BATT_LEVEL="settings_ok_batt_level";
	public static final String SETTINGS_LOW_BATT_LEVEL="settings_low_batt_level";
	public static final String SETTINGS_USE_LICENSING="settings_use_licensing";
	public static final String SETTINGS_USE_DHCP="settings_use_dhcp";
	public static final String SETTINGS_OWN_IP="settings_own_ip";
	public static final String SETTINGS_OWN_MASK="settings_own_mask";
	public static final String SETTINGS_OWN_DEFAULT_GATEWAY="settings_own_default_gateway";
	public static final String SETTINGS_USE_VOIP="settings_use_voip";
	public static final String SETTINGS_SIP_DEFAULT_GATEWAY="settings_sip_default_gateway";
	public static final String SETTINGS_WLAN_SSID="settings_wlan_ssid";
	public static final String SETTINGS_SIP_USERNAME="settings_sip_username";
	public static final String SETTINGS_SIP_PASSWORD="settings_sip_password";
	public static final String SETTINGS_SIP_DOMAIN="settings_sip_domain";
	
	
	/**
	 * Assigned in onResume rather than onCreate; every click handler and summary helper reads it.
	 */
	private SharedPreferences prefs;
	/**
	 * Created lazily by the first Show*Dialog call, then reused by all three show methods and
	 * dismissed by timeout_receiver; a null or hidden dialog means no request is shown as waiting.
	 */
	private ProgressDialog wait_dialog;
	
	// Intent
	private Intent intent;
	
	private SharedPreferences.Editor editor;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it keeps receiving while the
	 * activity is paused, unlike the SharedPreferences listener.
	 */
	private BroadcastReceiver timeout_receiver;
	private IntentFilter intentFilter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any findPreference call, because those lookups search the hierarchy that
		// this line inflates.
		addPreferencesFromResource(R.xml.settings);
		
		Preference prefSetup = findPreference(PREF_SETUP_UPDATE);
		prefSetup.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				EditTextPreference mSetupPhone = (EditTextPreference) getPreferenceScreen().findPreference(PREF_SETUP_PHONE);
				// A null or empty setup number stops here with a toast; no request is started.
				if(mSetupPhone.getText() != null && !mSetupPhone.getText().equals("")) {
					// A new request starts only when neither a setup nor a license request is
					// already pending.
					if(!prefs.getBoolean(SETTINGS_SETUP_PENDING, false) && !prefs.getBoolean(SETTINGS_LICENSE_PENDING, false)) {
						// A dialog that exists but is still showing means a request is in
						// progress, so the click is ignored; a null or dismissed dialog allows a
						// new request.
						if(wait_dialog == null) {
							// License comes first: without SETTINGS_LICENSE_VALID the click asks
							// for a license, and only a later click asks for the setup.
							if(prefs.getBoolean(SETTINGS_LICENSE_VALID, false)) {
								GetSetup(mSetupPhone.getText());
							} else {
								GetLicense(mSetupPhone.getText());	
							}
						} else {
							if(!wait_dialog.isShowing()){
								if(prefs.getBoolean(SETTINGS_LICENSE_VALID, false)){
									GetSetup(mSetupPhone.getText());
								} else {
									GetLicense(mSetupPhone.getText());
								}
							}
						}
					} else {
						// Both checks run on their own, so if both flags are set both show methods
						// run; they share one dialog, so the license message set last is the one
						// seen.
						if(prefs.getBoolean(SETTINGS_SETUP_PENDING, false)) {
							ShowSetupDialog();
						}
						if(prefs.getBoolean(SETTINGS_LICENSE_PENDING, false)) {
							ShowLicenseDialog();
						}

					}
				} else {
					ShowMissingPhoneToast();
				}
				return true;
			}
		});
		
		Preference prefIPSetup = findPreference(PREF_CTLINK_UPDATE);
		prefIPSetup.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				EditTextPreference mIPAddress = (EditTextPreference) getPreferenceScreen().findPreference(PREF_CTLINK_IPADDRESS);
				EditTextPreference mPort = (EditTextPreference) getPreferenceScreen().findPreference(PREF_CTLINK_PORT);
				EditTextPreference mOwnPhone = (EditTextPreference) getPreferenceScreen().findPreference(PREF_OWN_PHONE);
				// The nested checks test IP address, then port, then own phone, so only the first
				// missing field gets a toast.
				if(mIPAddress.getText() != null && !mIPAddress.getText().equals("")) {
					if(mPort.getText() != null && !mPort.getText().equals("")) {
						if(mOwnPhone.getText() != null && !mOwnPhone.getText().equals("")) {
							// Because this key equals SETTINGS_SETUP_PENDING, a pending SMS setup
							// also blocks an IP setup request.
							if(!prefs.getBoolean(SETTINGS_IP_SETUP_PENDING, false)){
								if(wait_dialog == null) {
									GetIPSetup(mOwnPhone.getText(), mIPAddress.getText(), mPort.getText());
								} else {
									if(!wait_dialog.isShowing()){
										GetIPSetup(mOwnPhone.getText(), mIPAddress.getText(), mPort.getText());
									}
								}

							} else {
								if(prefs.getBoolean(SETTINGS_IP_SETUP_PENDING, false)) {
									ShowIPSetupDialog();
								}
							}
						} else {
							ShowMissingOwnPhoneToast();
						}
					} else {
						ShowMissingPortToast();
					}
				} else {
					ShowMissingIPAddressToast();
				}
				return true;
			}
		});
		
		Preference prefSMSModeOnly = findPreference(PREF_ENABLE_SIMPLE_SMS_MODE_CHK_BOX);
		prefSMSModeOnly.setOnPreferenceClickListener( new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				CheckBoxPreference mSMSOnly = (CheckBoxPreference) getPreferenceScreen().findPreference(PREF_ENABLE_SIMPLE_SMS_MODE_CHK_BOX);
				// For a CheckBoxPreference the value is toggled before the click listener runs, so
				// isChecked() gives the state the user just picked.
				if(mSMSOnly.isChecked() == true )
				{
					EditTextPreference mSYSTEMPHONE = (EditTextPreference) getPreferenceScreen().findPreference(PREF_SETUP_PHONE);
					// Simple SMS mode locks all setup-phone and IP link entries, so neither kind
					// of remote setup can be started.
					mSYSTEMPHONE.setEnabled(false);
					
					Preference mSMSUPDATE = findPreference(PREF_SETUP_UPDATE);
					mSMSUPDATE.setEnabled(false);

					EditTextPreference mCTIP = (EditTextPreference) getPreferenceScreen().findPreference(PREF_CTLINK_IPADDRESS);
					mCTIP.setEnabled(false);

					EditTextPreference mCTPORT = (EditTextPreference) getPreferenceScreen().findPreference(PREF_CTLINK_PORT);
					mCTPORT.setEnabled(false);

					EditTextPreference mOWNPHONE = (EditTextPreference) getPreferenceScreen().findPreference(PREF_OWN_PHONE);
					mOWNPHONE.setEnabled(false);
					
					Preference mCTUPDATE = findPreference(PREF_CTLINK_UPDATE);
					mCTUPDATE.setEnabled(false);

					// Marks the license as valid and not pending and grants PIN access without
					// contacting the system, so later checks of these flags pass.
					editor = prefs.edit();
					editor.putString(SETTINGS_USE_IP_SMS, "SMS");
					editor.putString(SETTINGS_SYSTEM_PHONE, "+4512345678");
					editor.putBoolean(SETTINGS_LICENSE_VALID, true);
					editor.putBoolean(SETTINGS_LICENSE_PENDING, false);
					editor.putBoolean("access_pin_granted", true);
					editor.commit();
					// Built-in default setup applied locally in simple SMS mode
					String alarmSoundDuration = "30";
					String alarmRemindingInterval = "30";
					String cancelCode = "0#";
					String postponeCode = "1#";
					String automaticHangup = "1";
					String contactPersonPhone = "+4512345678";
					String taskReportingPhone = "+4512345678";
					String menu = "1";
					String misc = "1";
					String pin = "1234";
					// Stops any Settings_Manager run before the local setup message is fed in.
					Settings.this.stopService(new Intent(Settings.this.getApplicationContext(), Settings_Manager.class));
					
					SMS_Message sms_auto_config = new SMS_Message();
					sms_auto_config.Sender = "+4512345678";
					// Fields follow "§SETUP§" in the order sound duration, remind interval, cancel
					// code, postpone code, hangup, contact phone, task phone, menu, misc, pin,
					// each separated by §; here that gives "§SETUP§30§30§0#§1#§1§…" up to the pin.
					sms_auto_config.Messagebody = "§SETUP§"+alarmSoundDuration+"§"+alarmRemindingInterval+"§"+cancelCode+
					"§"+postponeCode+"§"+automaticHangup+"§"+contactPersonPhone+"§"+taskReportingPhone+"§"+menu+"§"+misc+"§"+pin;
					sms_auto_config.Category = SMSCategory.SETUP;
					sms_auto_config.LocalConfigured[0] = true;
					// The object is not kept, so all of its effect must happen inside the
					// constructor, which gets this message as if it had arrived from the Sender
					// number.
					new Setting_Message(sms_auto_config, getApplicationContext());
				} else {
					EditTextPreference mSYSTEMPHONE = (EditTextPreference) getPreferenceScreen().findPreference(PREF_SETUP_PHONE);
					mSYSTEMPHONE.setEnabled(true);
					// Leaving simple mode clears every setup field, both on the entries and in the
					// stored keys written below, so the user has to enter them again.
					mSYSTEMPHONE.setText(null);

					Preference mSMSUPDATE = findPreference(PREF_SETUP_UPDATE);
					mSMSUPDATE.setEnabled(true);

					EditTextPreference mCTIP = (EditTextPreference) getPreferenceScreen().findPreference(PREF_CTLINK_IPADDRESS);
					mCTIP.setEnabled(true);
					mCTIP.setText(null);

					EditTextPreference mCTPORT = (EditTextPreference) getPreferenceScreen().findPreference(PREF_CTLINK_PORT);
					mCTPORT.setEnabled(true);
					mCTPORT.setText(null);

					EditTextPreference mOWNPHONE = (EditTextPreference) getPreferenceScreen().findPreference(PREF_OWN_PHONE);
					mOWNPHONE.setEnabled(true);
					mOWNPHONE.setText(null);

					Preference mCTUPDATE = findPreference(PREF_CTLINK_UPDATE);
					mCTUPDATE.setEnabled(true);

					editor = prefs.edit();
					editor.putString(SETTINGS_USE_IP_SMS, "SMS");
					editor.putString(SETTINGS_SYSTEM_PHONE, null);

					editor.putString(PREF_SETUP_PHONE, null);
					// A zero timestamp makes UpdateSetupReceivedTime show the "not received" text.
					editor.putLong(SETTINGS_LAST_SETUP_RECEIVED, 0);
					
					editor.putString(PREF_CTLINK_IPADDRESS, null);
					editor.putString(PREF_CTLINK_PORT, null);
					editor.putString(PREF_OWN_PHONE, null);
					editor.putLong(SETTINGS_LAST_CTLINK_SETUP_RECEIVED, 0);

					// Drops the license, so the next setup click asks for a license again.
					editor.putBoolean(SETTINGS_LICENSE_VALID, false);
					editor.putBoolean(SETTINGS_LICENSE_PENDING, false);
					editor.commit();
					// The refresh is called by hand because these texts were changed in code; it
					// also runs before any listener callback could do it.
					UpdateSetupSummary();
					UpdateSetupIPAddressSummary();
					UpdateSetupIPPortSummary();
					UpdateSetupOwnPhoneSummary();
				}
				return true;
			}
		});

		Preference prefGroupOverIPOnly = findPreference(PREF_GROUPUPDATE_VIA_DATA_CHK_BOX);
		prefGroupOverIPOnly.setOnPreferenceClickListener( new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				CheckBoxPreference mGroupOverIP = (CheckBoxPreference) getPreferenceScreen().findPreference(PREF_GROUPUPDATE_VIA_DATA_CHK_BOX);
				// Checking the box broadcasts DISCONNECT_NOW and unchecking it broadcasts
				// CONNECT_NOW on the IP_CONNECT_CONTROL action.
				if(mGroupOverIP.isChecked() == true )
				{	
					Intent connectivity_intent = new Intent();
					connectivity_intent.setAction("com.renraro.swanmobile.IP_CONNECT_CONTROL");
					connectivity_intent.putExtra("connectionUpdate", SwanMobile.ConnectionState.DISCONNECT_NOW);
					sendBroadcast(connectivity_intent);
				} else {
					Intent connectivity_intent = new Intent();
					connectivity_intent.setAction("com.renraro.swanmobile.IP_CONNECT_CONTROL");
					connectivity_intent.putExtra("connectionUpdate", SwanMobile.ConnectionState.CONNECT_NOW);
					sendBroadcast(connectivity_intent);
				}
				return true;
			}
		});

        timeout_receiver = new BroadcastReceiver() {
        	@Override
            public void onReceive(Context context, Intent intent) {
        		// Any intent without this extra, or with a value of another type, leaves ds null
        		// and is ignored.
        		DialogStatus ds = (DialogStatus) intent.getSerializableExtra("SshowDialog");
        		
        		EditTextPreference mSP = (EditTextPreference) getPreferenceScreen().findPreference(PREF_SETUP_PHONE);
        		
        		if (ds != null) {
        			switch (ds) {
        			case HIDE_ALL:
        				// Every hide case enables the setup-phone entry again, except in IP mode,
        				// where onResume also keeps it disabled.
        				if(prefs.getString(SETTINGS_USE_IP_SMS,"SMS").equals("IP")){
        					mSP.setEnabled(false);
        				} else {
        					mSP.setEnabled(true);
        				}
        				if(wait_dialog != null){
        					wait_dialog.dismiss();
        				}
        				break;
        			case HIDE_LICENSE:
        				if(prefs.getString(SETTINGS_USE_IP_SMS,"SMS").equals("IP")){
        					mSP.setEnabled(false);
        				} else {
        					mSP.setEnabled(true);
        				}
        				if(wait_dialog != null){
        					wait_dialog.dismiss();
        				}
        				break;
        			case HIDE_SETUP:
        				if(prefs.getString(SETTINGS_USE_IP_SMS,"SMS").equals("IP")){
        					mSP.setEnabled(false);
        				} else {
        					mSP.setEnabled(true);
        				}
        				if(wait_dialog != null){
        					wait_dialog.dismiss();
        				}
        				// Only HIDE_SETUP also closes the settings screen, after the dialog has
        				// been dismissed.
        				finish();
        				break;
        			case HIDE_TIMEOUT:
        				if(prefs.getString(SETTINGS_USE_IP_SMS,"SMS").equals("IP")){
        					mSP.setEnabled(false);
        				} else {
        					mSP.setEnabled(true);
        				}
        				if(wait_dialog != null){
        					wait_dialog.dismiss();
        				}
        				break;
        			// SHOW_LICENSE and SHOW_SETUP go through the show methods, which do nothing
        			// unless the matching pending flag is already stored.
        			case SHOW_LICENSE:
        				ShowLicenseDialog();
        				break;
        			case SHOW_SETUP:
        				ShowSetupDialog();
        				break;
        			}
        		}
        	}
        };

       	// The action string must match the one used by whoever sends the DialogStatus broadcasts.
       	intentFilter = new IntentFilter();
       	intentFilter.addAction("com.renraro.swanmobile.SETTINGS_CONTROL");    
        registerReceiver(timeout_receiver, intentFilter);
	}

	// Toast methods

	private void ShowMissingPhoneToast() {
		Toast.makeText(Settings.this, getString(R.string.settings_missing_setup_toast), Toast.LENGTH_LONG).show();
	}

	private void ShowMissingIPAddressToast() {
		Toast.makeText(Settings.this, getString(R.string.settings_missing_ipsetup_toast), Toast.LENGTH_LONG).show();
	}

	private void ShowMissingPortToast() {
		Toast.makeText(Settings.this, getString(R.string.settings_missing_portsetup_toast), Toast.LENGTH_LONG).show();
	}

	private void ShowMissingOwnPhoneToast() {
		Toast.makeText(Settings.this, getString(R.string.settings_missing_ownphone_toast), Toast.LENGTH_LONG).show();
	}

	
	// Dialog methods
	
	private void ShowSetupDialog() {
		// Without the pending flag this does nothing, so a stale SHOW_SETUP broadcast or an
		// onResume call cannot open the dialog.
		if(prefs.getBoolean(SETTINGS_SETUP_PENDING, false)) {
			EditTextPreference mSetupPhone = (EditTextPreference) getPreferenceScreen().findPreference(PREF_SETUP_PHONE);
			// The setup-phone entry stays disabled while waiting; a hide case in timeout_receiver
			// enables it again.
			mSetupPhone.setEnabled(false);
			if(wait_dialog == null) {
				wait_dialog = new ProgressDialog(Settings.this);
			}
			wait_dialog.setMessage(getString(R.string.settings_get_setup));
			wait_dialog.setIndeterminate(false);
			// Cancelling only hides the dialog; the pending flag stays set, so onResume or a later
			// click shows the dialog again.
			wait_dialog.setCancelable(true);
			wait_dialog.setOwnerActivity(Settings.this);

			wait_dialog.show();
		}
	}

	private void ShowLicenseDialog() {
		// Same flow as ShowSetupDialog, but keyed on SETTINGS_LICENSE_PENDING and showing the
		// license message.
		if(prefs.getBoolean(SETTINGS_LICENSE_PENDING, false)) {
			EditTextPreference mSetupPhone = (EditTextPreference) getPreferenceScreen().findPreference(PREF_SETUP_PHONE);
			mSetupPhone.setEnabled(false);
			if(wait_dialog == null) {
				wait_dialog = new ProgressDialog(Settings.this);
			}
			wait_dialog.setMessage(getString(R.string.settings_get_license));
			wait_dialog.setIndeterminate(false);
			wait_dialog.setCancelable(true);
			wait_dialog.setOwnerActivity(Settings.this);

			wait_dialog.show();
		}
		
	}	

	private void ShowIPSetupDialog() {
		// Tests SETTINGS_SETUP_PENDING, which shares its stored key with
		// SETTINGS_IP_SETUP_PENDING, and reuses the setup message text.
		if(prefs.getBoolean(SETTINGS_SETUP_PENDING, false)) {
			EditTextPreference mSetupPhone = (EditTextPreference) getPreferenceScreen().findPreference(PREF_SETUP_PHONE);
			mSetupPhone.setEnabled(false);
			if(wait_dialog == null) {
				wait_dialog = new ProgressDialog(Settings.this);
			}
			wait_dialog.setMessage(getString(R.string.settings_get_setup));
			wait_dialog.setIndeterminate(false);
			wait_dialog.setCancelable(true);
			wait_dialog.setOwnerActivity(Settings.this);

			wait_dialog.show();
		}
	}

	// Really setup methods
	
	private void GetIPSetup(String Phone, String IPAddress, String Port) {
		SMS_Message sms = new SMS_Message();
		sms.Sender = Phone;
		// For phone P, address A and port N the body is
		// "§SYS§CON§P§A§N§TCP§7777§P§§§§§DHCP_ON§IP§LIC_OFF"; the own phone number fills both the
		// sender and two fields.
		sms.Messagebody = "§SYS§CON§"+Phone+"§"+IPAddress+"§"+Port+"§TCP§7777§"+Phone+"§§§§§DHCP_ON§IP§LIC_OFF";
		sms.Category = SMSCategory.SYS;
		sms.LocalConfigured[0] = true;
		// Like the simple-mode setup, this hands the message to a constructor whose object is not
		// kept, so the IP setup is applied locally and not sent over SMS.
		new System_Message(sms, Settings.this);
	}
	
	private void GetSetup(String Phone) {
		// The extra name tells Settings_Manager which request this is; GetLicense uses the same
		// service with "getLicense".
		Intent intent = new Intent(this, Settings_Manager.class);
		intent.putExtra("getSettings", Phone);
		startService(intent);
	}

	private void GetLicense(String Phone) {
		Intent intent = new Intent(this, Settings_Manager.class);
		intent.putExtra("getLicense", Phone);
		startService(intent);
	}
	
	/**
	 * Values arrive as the "SshowDialog" extra of a SETTINGS_CONTROL broadcast; SHOW_* open the
	 * wait dialog and HIDE_* dismiss it, with HIDE_SETUP also finishing the activity.
	 */
	public enum DialogStatus {
		SHOW_SETUP,
		SHOW_LICENSE,
		HIDE_SETUP,
		HIDE_LICENSE,
		HIDE_ALL,
		HIDE_TIMEOUT;
	}
	
	
	// Inherited methods

	@Override
	public void onBackPressed() {
		// Finishes at once, with no other handling on back.
		finish();
	}
	
	@Override
	public void onResume() {
		// The lookups run before super.onResume; they only need the hierarchy built in onCreate.
		EditTextPreference mEditTextSetupPhone = (EditTextPreference) getPreferenceScreen().findPreference(PREF_SETUP_PHONE);
		Preference mSetupPhoneUpdate = getPreferenceScreen().findPreference(PREF_SETUP_UPDATE);
		
		super.onResume();
		// Every resume fetches the default SharedPreferences again and stores it in prefs for the
		// handlers.
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The IP/SMS branch below sets this entry again, so its result is the enabled state that
		// remains.
		if(prefs.getBoolean(SETTINGS_SETUP_PENDING, false) || prefs.getBoolean(SETTINGS_LICENSE_PENDING, false)) {
			mEditTextSetupPhone.setEnabled(false);
		} else {
			mEditTextSetupPhone.setEnabled(true);
		}

		CheckBoxPreference cb = (CheckBoxPreference) getPreferenceScreen().findPreference(PREF_GROUPUPDATE_VIA_DATA_CHK_BOX);
		// In IP mode the SMS setup entries are locked and the group-over-data checkbox is enabled;
		// in SMS mode it is the other way round.
		if(prefs.getString(SETTINGS_USE_IP_SMS,"SMS").equals("IP")){
			mEditTextSetupPhone.setEnabled(false);
			mSetupPhoneUpdate.setEnabled(false);
			cb.setEnabled(true);
		} else {
			mEditTextSetupPhone.setEnabled(true);
			mSetupPhoneUpdate.setEnabled(true);
			cb.setEnabled(false);
		}

		CheckBoxPreference mSMSOnly = (CheckBoxPreference) getPreferenceScreen().findPreference(PREF_ENABLE_SIMPLE_SMS_MODE_CHK_BOX);
		// Enabled states are not saved with preference values, so simple SMS mode has to lock its
		// entries again on every resume.
		if(mSMSOnly.isChecked() == true )
		{
			EditTextPreference mSYSTEMPHONE = (EditTextPreference) getPreferenceScreen().findPreference(PREF_SETUP_PHONE);
			mSYSTEMPHONE.setEnabled(false);
			
			Preference mSMSUPDATE = findPreference(PREF_SETUP_UPDATE);
			mSMSUPDATE.setEnabled(false);

			EditTextPreference mCTIP = (EditTextPreference) getPreferenceScreen().findPreference(PREF_CTLINK_IPADDRESS);
			mCTIP.setEnabled(false);

			EditTextPreference mCTPORT = (EditTextPreference) getPreferenceScreen().findPreference(PREF_CTLINK_PORT);
			mCTPORT.setEnabled(false);

			EditTextPreference mOWNPHONE = (EditTextPreference) getPreferenceScreen().findPreference(PREF_OWN_PHONE);
			mOWNPHONE.setEnabled(false);
			
			Preference mCTUPDATE = findPreference(PREF_CTLINK_UPDATE);
			mCTUPDATE.setEnabled(false);
		}

		// An empty key makes UpdatePreferenceSummary refresh every text summary and not just one.
		UpdatePreferenceSummary("", prefs);
		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
		// Reopens the wait dialog if a request was still pending when the screen left; each call
		// checks its own flag.
		ShowSetupDialog();
		ShowLicenseDialog();		
	}

	@Override
	protected void onPause() {
		if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Preference paused ...");		
		
		super.onPause();
		// Pairs with the registration in onResume, so summaries are only updated while the screen
		// is in front.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Preference destroyed ...");		

		// Must happen before the activity goes away, because the receiver was registered on this
		// activity's context.
		unregisterReceiver(timeout_receiver);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// Called for every changed key, including keys this activity wrote itself through editor.
		UpdatePreferenceSummary(key, sp);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK with request code 4321, the PIN prompt started from
		// UpdatePreferenceSummary, is handled; any other result leaves the box as it is.
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case 4321:
				String pin = data.getStringExtra("PIN");
				// An empty entry or an empty stored PIN is a failure: the PIN checkbox is checked
				// again and a wrong-PIN toast is shown.
				if (pin.equals("") || prefs.getString(SETTINGS_PIN, "").equals("")) {
					CheckBoxPreference cb = (CheckBoxPreference) getPreferenceScreen().findPreference(PREF_PIN_CHK_BOX);
					cb.setChecked(true);
					Toast.makeText(Settings.this, getString(R.string.settings_wrong_pin), Toast.LENGTH_LONG).show();
				} else {
					// A non-matching PIN likewise turns protection back on; a matching one leaves
					// the box unchecked.
					if (!prefs.getString(SETTINGS_PIN, "").equals(pin)) {
						CheckBoxPreference cb = (CheckBoxPreference) getPreferenceScreen().findPreference(PREF_PIN_CHK_BOX);
						cb.setChecked(true);
						Toast.makeText(Settings.this, getString(R.string.settings_wrong_pin), Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
		}
	}

	private void UpdatePreferenceSummary(String Key, SharedPreferences SharedPref) {
		// The two received-time summaries are rebuilt on every call, whatever key changed.
		UpdateSetupReceivedTime();
		UpdateIPSetupReceivedTime();
		
		// Empty key is the full refresh used by onResume; any other key refreshes only its own
		// summary.
		if (Key.equals("")) 
		{
			UpdateSetupSummary();
			UpdateSetupIPAddressSummary();
			UpdateSetupIPPortSummary();			
			UpdateSetupOwnPhoneSummary();
		} 
		else 
		{
			if (Key.equals(PREF_SETUP_PHONE)) {
				UpdateSetupSummary();
			}
			if(Key.equals(PREF_PIN_CHK_BOX)) {
				// Turning PIN protection off opens the PIN activity with request code 4321;
				// turning it on needs no check.
				if(!prefs.getBoolean(PREF_PIN_CHK_BOX, false)) {
					intent = new Intent(this, PIN.class);
					Bundle b = new Bundle();
					b.putBoolean("Allow", true);
					intent.putExtra("BackPressed", b);
					startActivityForResult(intent, 4321);
				}					
			}
			
			if(Key.equals(PREF_SOUND_CHK_BOX)) {
				if(!prefs.getBoolean(PREF_SOUND_CHK_BOX, false)) {
					if(LogService.LOG_DEBUG){
						LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Sound disabled by user");	
					}
				} else {
					if(LogService.LOG_DEBUG){
						LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Sound enabled by user");	
					}
				}
			}
			
			if(Key.equals(PREF_VOLUME_SETTING)) {
				DialogPreference mDP = (DialogPreference) getPreferenceScreen().findPreference(PREF_VOLUME_SETTING);
				// Defaults to 0 if the value is missing.
				int value = SharedPref.getInt(PREF_VOLUME_SETTING, 0);
				// The title string takes the value as a format argument, so for 70 it shows the
				// slider title with 70 in it.
				mDP.setTitle(getString(R.string.settings_slider_title, value));
			}		
			
			if (Key.equals(PREF_CTLINK_IPADDRESS)) {
				UpdateSetupIPAddressSummary();
			}

			if (Key.equals(PREF_CTLINK_PORT)) {
				UpdateSetupIPPortSummary();
			}
			
			if (Key.equals(PREF_OWN_PHONE)) {
				UpdateSetupOwnPhoneSummary();
			}
		}
	}
	
	private void UpdateSetupSummary() {
		EditTextPreference mEditTextSetupPhone = (EditTextPreference) getPreferenceScreen().findPreference(PREF_SETUP_PHONE);
		// Only null gets the default summary; an empty string is shown as an empty summary.
		if(mEditTextSetupPhone.getText() == null) {
			mEditTextSetupPhone.setSummary(getString(R.string.settings_setup_phone_summary));	
		} else {
			mEditTextSetupPhone.setSummary(mEditTextSetupPhone.getText());
		}
	}
	
	private void UpdateSetupIPAddressSummary() {
		EditTextPreference mEditTextSetupIPAddress = (EditTextPreference) getPreferenceScreen().findPreference(PREF_CTLINK_IPADDRESS);
		if(mEditTextSetupIPAddress.getText() == null) {
			mEditTextSetupIPAddress.setSummary(getString(R.string.settings_ctlink_ipaddress_summary));	
		} else {
			mEditTextSetupIPAddress.setSummary(mEditTextSetupIPAddress.getText());
		}
	}

	private void UpdateSetupIPPortSummary() {
		EditTextPreference mEditTextSetupIPPort = (EditTextPreference) getPreferenceScreen().findPreference(PREF_CTLINK_PORT);
		if(mEditTextSetupIPPort.getText() == null) {
			mEditTextSetupIPPort.setSummary(getString(R.string.settings_ctlink_port_summary));	
		} else {
			mEditTextSetupIPPort.setSummary(mEditTextSetupIPPort.getText());
		}
	}

	private void UpdateSetupOwnPhoneSummary() {
		EditTextPreference mEditTextSetupOwnPhone = (EditTextPreference) getPreferenceScreen().findPreference(PREF_OWN_PHONE);
		if(mEditTextSetupOwnPhone.getText() == null) {
			mEditTextSetupOwnPhone.setSummary(getString(R.string.settings_own_phone_summary));	
		} else {
			mEditTextSetupOwnPhone.setSummary(mEditTextSetupOwnPhone.getText());
		}
	}

	private void UpdateSetupReceivedTime() {
		Preference mUpdateTime = getPreferenceScreen().findPreference(PREF_SETUP_UPDATE);
		long time = prefs.getLong(SETTINGS_LAST_SETUP_RECEIVED, 0);
		// Zero means no setup received yet, which is also what the stored value is reset to when
		// simple SMS mode is turned off.
		if(time == 0) {
			mUpdateTime.setSummary(getString(R.string.settings_update_time_summary) + " " + getString(R.string.settings_update_time_summary_1));
		} else {
			Date date = new Date(time);
			// The stored value is taken as epoch milliseconds and formatted with
			// Alarm_Message.DateFormat after the summary text.
			mUpdateTime.setSummary(getString(R.string.settings_update_time_summary) + " " + Alarm_Message.DateFormat.format(date));
		}
	}

	private void UpdateIPSetupReceivedTime() {
		Preference mUpdateTime = getPreferenceScreen().findPreference(PREF_CTLINK_UPDATE);
		// Same as UpdateSetupReceivedTime, but for the IP link update entry and its own timestamp
		// key.
		long time = prefs.getLong(SETTINGS_LAST_CTLINK_SETUP_RECEIVED, 0);
		if(time == 0) {
			mUpdateTime.setSummary(getString(R.string.settings_ctlink_update_summary) + " " + getString(R.string.settings_update_time_summary_1));
		} else {
			Date date = new Date(time);
			mUpdateTime.setSummary(getString(R.string.settings_ctlink_update_summary) + " " + Alarm_Message.DateFormat.format(date));
		}
	}
}
