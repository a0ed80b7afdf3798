/*
 * Receives incoming SMS broadcasts, rebuilds the message from its PDUs and hands messages in this
 * app's format to their handler. Parts are grouped by the first part's display address and parsed
 * into an SMS_Message. On success the broadcast is aborted, so later receivers do not get it. The
 * category then picks a handler object or, for alarms, a start request to AlarmHandler.
 */
package com.renraro.swanmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

//Handle the reception of all SMS messages.
public class SMS_Receive extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	Bundle bundle = intent.getExtras();
        Object[] pdus = (Object[])bundle.get("pdus");
        int count = 0;
        SMS_Message msg = null;
        
        SmsMessage[] msgs = new SmsMessage[pdus.length];
        SmsMessage[] msgsFromSender = null;
        
        // Check if LogService context is filled!
    	if (LogService.getInstance().LogServiceGetContext() == null)
    	{
    		// Logging goes through LogService, so its context is supplied here before any log call
    		// below.
    		LogService.getInstance().LogServiceSetContext(context);
    	}
        
        try {
            for (int n=0; n<pdus.length; n++)
                msgs[n] = SmsMessage.createFromPdu((byte[])pdus[n]);
            
            // When the first part has no display address, msgsFromSender stays null. The
            // SMS_Message constructor then catches the failure and returns an invalid message, so
            // nothing is dispatched.
            if (msgs[0].getDisplayOriginatingAddress()!=null && (!msgs[0].getDisplayOriginatingAddress().equals(""))) {
	             //Long sms message, collect all parts from the same sender.
		        for (int n=0; n<msgs.length; n++) {
		            if (msgs[0].getDisplayOriginatingAddress().equals(msgs[n].getDisplayOriginatingAddress())) 
		                count++;
		        }
		        
		        // Two passes: the first counts matching parts to size the array, and the second
		        // fills it in arrival order.
		        msgsFromSender = new SmsMessage[count];
		        count = 0;
		        
		        for (int n=0; n<msgs.length; n++) {
		            if (msgs[0].getDisplayOriginatingAddress().equals(msgs[n].getDisplayOriginatingAddress())) 
		                msgsFromSender[count++] = msgs[n];
		        }
            }
            
            // Create new alarm object from sms message.
	        msg = new SMS_Message(msgsFromSender);
        }
        catch (Exception e) {
        	LogService.getInstance().writeToLog("ERROR", "SwanMobile", "SMS Receive Error: " + e.getMessage());
        }
        
        if (msg != null)
        {
	        // Invalid messages are left for other receivers, since the broadcast is aborted only
	        // on this branch.
	        if (msg.Valid)
	        {
	        	// Stop SMS broadcasting.
	        	this.abortBroadcast();
	        	
	        	if (LogService.LOG_DEBUG)
	        	{
					LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "New SMS Received: " + msg.Sender + ": " + msg.Messagebody);
	        	}
	        	
	        	// ALIVE has no case of its own and, like UNKNOWN, ends at default without action.
	        	switch(msg.Category) {
	        		case CONTACT:
	        			// Handle SMS contact message.
	        			new Contact_Message(msg, context);
	        			break;
	        		case SETUP:
	        			// Handle SMS settings message.
	        			new Setting_Message(msg, context);
	        			break;
	        		case GRP:
	        			// Handle SMS group message.
	        			new Group_Message(msg, context);
	        			break;
	        		case LIC:
	        			// Handle SMS licence message.
	        			new License_Message(msg, context);
	        			break;
	        		case SYS:
	        			// Handle SMS system(heartbeat) message.
	        			new System_Message(msg, context);
	        			break;
	        		case ALARM:
	        			// Alarm message SMS.
	                	Intent alarm_intent;
	                	// The message travels to AlarmHandler as a Parcelable extra, so its Valid
	                	// flag is false on arrival.
	                	alarm_intent = new Intent(context, AlarmHandler.class);
	                	alarm_intent.setAction("com.renraro.swanmobile.SMS_RECEIVE");
	                	alarm_intent.putExtra("SMS_NewAlarm", msg);
	                    context.startService(alarm_intent);
	        			break;
	        		case UNKNOWN:
	        			// Do nothing!
	        		default:
	        			break;
	        	}
	        }
        }
    }
}
