/*
 * Turns a setup SMS into stored preferences. The constructor acts only on SETUP messages and
 * parses the body into fields. When parsing succeeds, it writes all of them to the default shared
 * preferences in one commit and broadcasts a TIMER_CONTROL intent flagged as a new setup that did
 * not come over IP. An unparsable message leaves preferences untouched and sends nothing.
 */
package com.renraro.swanmobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Setting_Message
{
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	private int SoundDuration;
	private int SoundRemind;
	private int MiscSetup;
	private String PostponeCode;
	private String CancelCode;
	private String Hang;
	private String ContactPhone;
	private String Menu;
	private String SetupPhone;
	private String TaskPhone;
	private String PIN;

	public Setting_Message(SMS_Message sms, Context context)
	{
		if (sms.Category == SMS_Message.SMSCategory.SETUP)
		{
			if (parseSMS(sms))
			{
				prefs = PreferenceManager.getDefaultSharedPreferences(context);
				editor = prefs.edit();
				editor.putString("settings_sphone", SetupPhone);
				editor.putString("settings_tphone", TaskPhone);
				editor.putString("settings_cphone", ContactPhone);
				editor.putString("settings_ccode", CancelCode);
				editor.putString("settings_pcode", PostponeCode);
				editor.putString("settings_hang", Hang);
				editor.putString("settings_menu", Menu);
				editor.putString("settings_pin", PIN);
				
				editor.putInt("settings_sounddur", SoundDuration);
				editor.putInt("settings_soundrem", SoundRemind);
				editor.putInt("settings_setup", MiscSetup);
				editor.putString("settings_use_ip_sms", "SMS");
				// The commit happens before the broadcast so that the receiving side reads the new
				// values, including the forced "SMS" transport.
				editor.commit();

				Intent intent = new Intent();
				intent.setAction("com.renraro.swanmobile.TIMER_CONTROL");
				intent.putExtra("newSetup", true);
				intent.putExtra("newSetupFromIP", false);
				context.sendBroadcast(intent);
			}
		}
	}

	/**
	 * The body must start with the '\247' delimiter and hold exactly eleven delimited fields. The
	 * first field is skipped, because part 0 only records where it ends. Fields 1 to 10 then fill,
	 * in order, sound duration, remind, cancel code, postpone code, hang, contact phone, task
	 * phone, menu, misc setup and PIN.
	 */
	private boolean parseSMS(SMS_Message sms)
	{
		String data, newdata;
		boolean Valid = false;
		int k = 0;
		int part = 0;
		data = sms.Messagebody;
		// A delimiter is appended so the last field, PIN, is closed like the others. An empty body
		// becomes just this delimiter, the loop never runs, part stays 0 and the result is false.
		data += '\247';
		try
		{
			newdata = data.substring(0, 1);
			// If the first character is not the delimiter, no field is read and part stays 0, so
			// the parse fails.
			if (newdata.equals("\247"))
			{
				for (int i = 1; i < data.length(); i++)
				{
					newdata = data.substring(i, i + 1);
					if (newdata.equals("\247"))
					{
						if (part == 0)
						{
							k = i;
						}
						if (part == 1)
						{
							// The field is parsed as decimal. A non-numeric field throws
							// NumberFormatException, which the catch below absorbs, and the parse
							// returns false.
							SoundDuration = Integer.parseInt(data.substring(k + 1, i), 10);
							k = i;
						}
						if (part == 2)
						{
							SoundRemind = Integer.parseInt(data.substring(k + 1, i), 10);
							k = i;
						}
						if (part == 3)
						{
							CancelCode = data.substring(k + 1, i);
							k = i;
						}
						if (part == 4)
						{
							PostponeCode = data.substring(k + 1, i);
							k = i;
						}
						if (part == 5)
						{
							Hang = data.substring(k + 1, i);
							k = i;
						}
						if (part == 6)
						{
							newdata = data.substring(k + 1, i);
							// Leading zeros are stripped, so "00123" becomes "123"; a field made
							// only of zeros becomes empty.
							while (newdata.startsWith("0"))
							{
								newdata = newdata.substring(1);
							}
							ContactPhone = newdata;
							k = i;
						}
						if (part == 7)
						{
							newdata = data.substring(k + 1, i);
							while (newdata.startsWith("0"))
							{
								newdata = newdata.substring(1);
							}
							TaskPhone = newdata;
							k = i;
						}
						if (part == 8)
						{
							Menu = data.substring(k + 1, i);
							k = i;
						}
						if (part == 9)
						{
							// MiscSetup is read as hexadecimal, so "1F" gives 31.
							MiscSetup = Integer.parseInt(data.substring(k + 1, i), 16);
							k = i;
						}
						if (part == 10)
						{
							PIN = data.substring(k + 1, i);
							k = i;
						}

						part++;
					}
				}
			}

			newdata = sms.Sender;
			while (newdata.startsWith("0"))
			{
				newdata = newdata.substring(1);
			}
			// SetupPhone is taken from the sender, not the body, and only reaches preferences when
			// the parse succeeds.
			SetupPhone = newdata;

			// Exactly eleven delimiters after the first character mean success. Fewer fields leave
			// part below 11, and extra fields push it past 11; both fail.
			if (part == 11)
			{
				Valid = true;
			}
		}
		catch (Exception e)
		{
		}
		
		return Valid;
	}
}
