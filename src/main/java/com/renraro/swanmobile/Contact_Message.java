/*
 * Parses an incoming CONTACT-category SMS and, if it has the expected form, broadcasts the name as
 * CONTACT_UPDATE for Contact_Manager to store.
 */
package com.renraro.swanmobile;

import android.content.Context;
import android.content.Intent;

public class Contact_Message 
{
	private String ContactName;
	
	public Contact_Message (SMS_Message sms_message, Context context)
	{
		if (sms_message.Category == SMS_Message.SMSCategory.CONTACT && parseSMS(sms_message)) {
			
			Intent intent  = new Intent();
			intent.setAction("com.renraro.swanmobile.CONTACT_UPDATE");
			intent.putExtra("newContact", ContactName);
			context.sendBroadcast(intent);
		}
	}
	
	private boolean parseSMS(SMS_Message sms)
	{
		boolean Valid = false;
	    
	    String message = sms.Messagebody;
	    
	    // The body must start with a section sign and hold two fields. For §X§Anna, the appended
	    // sign gives §X§Anna§; the signs at 2 and 7 become parts 1 and 2, and the text between
	    // them, Anna, is the name. §X§ yields an empty name, meaning stopped. Other separator
	    // counts, or no leading sign, are rejected.
	    message = message + "\u00A7";
	    
		int part     = 0;
		
		try {
		    if (message.substring(0, 1).equals("\u00A7")) {
		        int j = 0;
		        for (int i=1; i < message.length(); i++) {
		            if (message.substring(i,i+1).equals("\u00A7")) {
		                if (part == 0) {
		                    j = i;
		                }
		                if (part == 1) {
		                    ContactName = message.substring(j + 1, i);
		                    j           = i;
		                }
		                part++;
		            }
		        }
		    }
		    if (part == 2) {
		        Valid = true;
		    }
		}
		catch (Exception e) {
			Valid = false;
		}
	    return Valid;
	}
}
