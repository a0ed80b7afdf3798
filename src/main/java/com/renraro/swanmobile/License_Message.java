/*
 * Checks a LIC-category SMS for the license confirmation and, when it is found, broadcasts
 * newLicense on TIMER_CONTROL and shows a toast.
 */
package com.renraro.swanmobile;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class License_Message {
	
	private String LicenseBody;
	private String LicenseResponse;
	
	public License_Message(SMS_Message sms_message, Context context)
	{
		if (sms_message.Category == SMS_Message.SMSCategory.LIC)
	    {
			if (parseSMS(sms_message))
			{
				Intent intent = new Intent();
				intent.setAction("com.renraro.swanmobile.TIMER_CONTROL");
				intent.putExtra("newLicense", true);
				context.sendBroadcast(intent);
				Toast.makeText(context, context.getString(R.string.settings_license), Toast.LENGTH_LONG).show();
			}
	    }		
	}
	
	/**
	 * Needs exactly three § separators after the first character: the first field is skipped, the
	 * second must be SwanMobilePda and the third OK, as in §X§SwanMobilePda§OK. An extra field
	 * pushes part past 3, and any exception yields false.
	 */
	private boolean parseSMS(SMS_Message sms)
	{
		String message = sms.Messagebody;
		message = message + "§";
		boolean Valid = false;
		int i;
		int j = 0;
		int part = 0;
		
		try 
		{
			if (message.substring(0,1).equals("§"))
			{
				for (i = 1; i < message.length(); i++)
				{
					if (message.substring(i,i+1).equals("§"))
					{
						if (part == 0)
						{
							j = i;
						}
						if (part == 1)
						{
							LicenseBody = message.substring(j+1, i);
							j = i;
						}
						if (part == 2)
						{
							LicenseResponse = message.substring(j+1, i);
							j = i;
						}
						part++;
					}			
				}
			}
			if (part == 3)
			{
				if (LicenseBody.equals("SwanMobilePda") && LicenseResponse.equals("OK"))
				{
					Valid = true;
				}
			}
		}
		catch (Exception e)
		{
			
		}	
		return Valid;
	}
}
