/*
 * Holds one received text message in this app's §-delimited format and passes it between
 * components as a Parcelable. The array constructor joins the parts that came from the first
 * part's sender and rewrites a leading $SYS$ into § delimiters. When the body starts with §§ it
 * undoes the letter shift, then reads the category between the first two § signs. Texts in any
 * other format leave the defaults, with Valid false.
 */
package com.renraro.swanmobile;

import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.SmsMessage;

//SMS object used to store a complete SMS message
public class SMS_Message implements Parcelable {
	/**
	 * Keyword categories come from the text between the first two § signs. ALARM is any other
	 * label that parses as a non-negative hexadecimal number, and UNKNOWN covers everything else.
	 */
	public enum SMSCategory {
		CONTACT,
		SETUP,
		ALIVE,
		GRP,
		LIC,
		SYS,
		ALARM,
		UNKNOWN
	}
	
	// Swan Mobile message.
	public String Messagebody = "";
	// Swan Mobile message category.
	public SMSCategory Category = SMSCategory.UNKNOWN;
	// Swan Mobile message sender - needed when reply needed.
	public String Sender = "";
	// Swan Mobile message marked as configured locally.
	public boolean[] LocalConfigured = {false};
	// Flag indicating a valid Swan Mobile message.
	public boolean Valid = false;
	
	public SMS_Message() {

	}
	
	public SMS_Message(SmsMessage[] Message) {
		Valid = parseSMSMessage(Message);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel outParcel, int flags) {
		// Field order here must match createFromParcel: body, sender, category name, then the flag
		// array. Valid is not written, so a recreated copy always has Valid false.
		outParcel.writeString(Messagebody);
		outParcel.writeString(Sender);
		outParcel.writeString(Category.name());
		outParcel.writeBooleanArray(LocalConfigured);
	}
	
	public static final Parcelable.Creator<SMS_Message> CREATOR = new Parcelable.Creator<SMS_Message>() {  
        public SMS_Message createFromParcel(Parcel in) {
        	SMS_Message msg = new SMS_Message();
        	msg.Messagebody = in.readString();
        	msg.Sender = in.readString();
        	msg.Category = SMSCategory.valueOf(in.readString());
        	// Reads into the existing one-element array, so the array written on the other side
        	// must also hold exactly one element.
        	in.readBooleanArray(msg.LocalConfigured);
            return msg;  
        }  
  
        public SMS_Message[] newArray(int size) {  
            return new SMS_Message[size];
        }  
    };  
    
    // Find out what message type this is (Categories or Alarm).
 	// @return Type of message.
 	private SMSCategory GetMessageType(String message) {
 		int MessageType;
 		String msgType;
 		
 		msgType = GetCategory(message);

 		if (msgType.equals("CONTACT")) {
 			return SMSCategory.CONTACT;
 		}

 		if (msgType.equals("SETUP")) {
 			return SMSCategory.SETUP;
 		}

 		if (msgType.equals("ALIVE")) {
 			return SMSCategory.ALIVE;
 		}

 		if (msgType.equals("GRP")) {
 			return SMSCategory.GRP;
 		}

 		if (msgType.equals("LIC")) {
 			return SMSCategory.LIC;
 		}

 		if (msgType.equals("SYS")) {
 			return SMSCategory.SYS;
 		}
 		
 		try {
 			// Any hex label counts as an alarm, for example §1A§ gives 26. A signed label such as
 			// -1 parses as negative and falls through to UNKNOWN, and an empty label throws and
 			// also gives UNKNOWN.
 			MessageType = Integer.parseInt(msgType, 16);
 			if (MessageType >= 0x00) {
 				return SMSCategory.ALARM;
 			}
 		}
 		catch (NumberFormatException e) {
 			return SMSCategory.UNKNOWN;
 		}
 		
 		return SMSCategory.UNKNOWN;
 	}
 	
 	// Retrieves category (subject).
 	// @return Category stripped from delimiters.
 	private String GetCategory(String message) {
 		int i;
 		String category = "";
 		
 		// Returns the text between the leading § and the next one, so §SETUP§abc yields SETUP.
 		// Without a leading § or a second §, the result stays empty.
 		if (message.startsWith("\u00A7")) {
 			for (i = 1; i < message.length(); i++) {
 				if (message.substring(i,i+1).equals("\u00A7")) {
 					category = message.substring(1, i);
 					break;
 				}
 			}
 		}
 		
 		return category;
 	}
 	
 	// Parse SMS messages
 	private boolean parseSMSMessage(SmsMessage[] Message) {
 		boolean valid = false;
 		String body = "";
 		
 		try
        {
            SmsMessage sms = Message[0];
            String sender = sms.getDisplayOriginatingAddress();
            // Message[0] is read first, so a null or empty array throws here and is caught below.
            // That leaves body empty and the result false.
            if (Message.length == 1 || sms.isReplace())
            {
            	// Single (or replacing) message: take its body directly.
            	body = sms.getDisplayMessageBody();
            }
            else
            {
                StringBuilder bodyText = new StringBuilder();
                
                for (int i = 0; i < Message.length; i++)
                {                            
	                if (sender.equals(Message[i].getDisplayOriginatingAddress()))
	                {
	                	// Part of message combine to one message.
	                	bodyText.append(Message[i].getMessageBody());
	                }
                }
                
                body = bodyText.toString();
            }
        }
        catch (Exception e)
        {
        	LogService.getInstance().writeToLog("ERROR", "SwanMobile", "SMS Receive Error: " + e.getMessage());
        }
 		
   		// Turns every $ in the body into §, so $SYS$ok becomes §SYS§ok and is then handled like
   		// any other §-delimited message.
   		if (body.startsWith("$SYS$"))
		{
   			// $SYS$ type heartbeat message. It starts with $ but we change these in §.
 			body = body.replace('$','\u00A7');
 			
 			if (LogService.LOG_DEBUG)
 			{
				LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "$SYS$ string received - all '$' replaced by '\u00A7' " + body);
 			}
		}

 		// Only bodies starting with § are kept. A body that is a single § throws on the
 		// two-character check below; the exception is caught and the message stays invalid.
 		if (!body.equals("") && body.startsWith("\u00A7"))
 		{
 			// SwanMobile SMS found.
 			try
 			{
 				// Check if encrypted. Two Special characters starts the following substring.
 				if (body.substring(0,2).equals("\u00A7\u00A7"))
 				{
 					// Decryption leaves § unchanged, so the result still starts with §§, and
 					// dropping one § leaves a normal §CATEGORY§ body.
 					String decrypt_message = DecryptSMSMessage(body);
 					
 					// Removed first special character
 					body = decrypt_message.substring(1, decrypt_message.length());
 				}

 				if (LogService.LOG_DEBUG)
 				{
					LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SMS Message body: " + body);
 				}
 				
 				Messagebody = body;
 				// The sender stored here is the first part's originating address, not the display
 				// address used to group the parts.
 				Sender = Message[0].getOriginatingAddress();
 				Category = GetMessageType(body);

 				valid = true;
 			}
 			catch (Exception e)
 			{
				LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error decrypting new SMS Alarm: " + e.getMessage());
 			}
 		}
 		
 		return valid;
 	}
 	
 	/**
 	 * Undoes a per-position shift and copies every other character, including §, unchanged; #
 	 * becomes a space. Digits move back by i mod 5, capitals by i mod 5 plus 3, and lower-case
 	 * letters by i mod 5 plus 5, each wrapping within its own range. Here i counts from the start
 	 * of the whole body, including the §§ prefix.
 	 */
 	private String DecryptSMSMessage(String Message) {
 		char[] char_array = new char[Message.length()];
 		int unicode;

 		for (int i = 0; i < Message.length(); i++)
 		{
 			unicode = (int) Message.substring(i, i + 1).toCharArray()[0];
             
             switch (unicode)
             {
                 case 35: // # to SPACE 
                 	unicode = 32;
                 	break; 
                 case 48:
                 case 49:
                 case 50:
                 case 51:
                 case 52:
                 case 53:
                 case 54:
                 case 55:
                 case 56:
                 case 57:
                 	// Example: '1' at index 4 gives 49 - 4 = 45, which is below '0', so adding 10
                 	// wraps it to 55, which is '7'.
                 	unicode -= i % 5;
                 	if (unicode < 48)
                 	{
                 		unicode += (58 - 48);
                 	}
                 	break;
                 case 65:
                 case 66:
                 case 67:
                 case 68:
                 case 69:
                 case 70:
                 case 71:
                 case 72:
                 case 73:
                 case 74:
                 case 75:
                 case 76:
                 case 77:
                 case 78:
                 case 79:
                 case 80:
                 case 81:
                 case 82:
                 case 83:
                 case 84:
                 case 85:
                 case 86:
                 case 87:
                 case 88:
                 case 89:
                 case 90:
                 	// Example: 'B' at index 3 shifts by 6 to 60, which is below 'A', so adding 26
                 	// wraps it to 86, which is 'V'.
                 	unicode -= ((i % 5) + 3);
                 	if (unicode < 65)
                 	{
                 		unicode += (91 - 65);
                 	}
                 	break;
                 case 97:
                 case 98:
                 case 99:
                 case 100:
                 case 101:
                 case 102:
                 case 103:
                 case 104:
                 case 105:
                 case 106:
                 case 107:
                 case 108:
                 case 109:
                 case 110:
                 case 111:
                 case 112:
                 case 113:
                 case 114:
                 case 115:
                 case 116:
                 case 117:
                 case 118:
                 case 119:
                 case 120:
                 case 121:
                 case 122:
                 	// Example: 'c' at index 0 shifts by 5 to 94, which is below 'a', so adding 26
                 	// wraps it to 120, which is 'x'.
                 	unicode -= ((i % 5) + 5);
                 	if (unicode < 97)
                 	{
                 		unicode += (123 - 97);
                 	}
                 	break;
             }
           
             char_array[i] = (char)unicode;
         }

 		return String.valueOf(char_array);
 	}
}
