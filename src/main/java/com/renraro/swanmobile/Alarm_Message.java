/*
 * Holds one received alarm, fills it from either an SMS text or from fields a caller has already
 * set for an IP alarm, and carries it between Android components as a Parcelable.
 * parseMessage(SMS_Message) splits a '§'-delimited text into id, timeout, name, address, phone and
 * detail fields, while parseMessage() converts fields set beforehand. Both then split a '*' phone
 * extension and a '$' camera suffix and post a main-thread timeout that raises Flags[IsTimedOut].
 * writeToParcel and CREATOR must handle the same fields in the same order. StopTimer drops the
 * handler for good, so it belongs after any parse call.
 */
package com.renraro.swanmobile;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Alarm_Message implements Parcelable{

	/**
	 * Indices into Flags, not bit masks: each constant names one boolean slot, from Navigation at
	 * 0 to IsActive at 10.
	 */
	public static final int IsActive       		= 10;
	public static final int IsHighAlarm   		= 9;
	public static final int IsNewFrontAlarm   	= 8;
	public static final int IsViaIP 	  		= 7;
	public static final int IsOnUI   	   	    = 6;
	public static final int IsTimedOut    		= 5;
	public static final int IsOldAlarm   		= 4;
	public static final int IsValid    			= 3;
	public static final int IsCalled   			= 2;
	public static final int Sound   			= 1;
	public static final int Navigation    		= 0;
	public static final int SizeOfFlags    		= 10;
	
	
	/**
	 * Used both to write ReceivedTime into a parcel and to parse it back, so a parcelled time
	 * keeps only whole seconds and both sides depend on this one pattern.
	 */
	public static final SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Set to the current time by either parse method; in a parcel copy it stays null when the
	 * stored text fails to parse.
	 */
	public Date ReceivedTime;
	public AlarmTypes Alarm_Type = AlarmTypes.UNKNOWN;
	public int Command_ID = 0;
	public byte TagSourceRcv = 0;
	public long Db_Key = 0;
	public int Alarm_ID = 0;
	public String UniqueID = "";
	public String Costumer_ID = "";	
	public String Name = "";
	public String Address = "";
	public String ClientPhoneNumber = "";
	public String ClientPhoneNumber_UI = "";
	public String ClientPhoneNumber_Ext = "";
	public String AlarmDeliveryPhoneNumber = "";
	public String Details = "";
	public String CameraInfo = "";
	public String CancelCode = "0#";
	public String ExtendCode = "1#";
	public int SoundTime = 0;
	/**
	 * Milliseconds once a parse method has run: SMS input gives hex minutes, and IP input gives
	 * minutes, or seconds when the low byte of Alarm_Flags is 1.
	 */
	public int AlarmTime = 0;
	public int Vibrate = 0;
	/**
	 * Read only by parseMessage(): 0 means AlarmTime holds minutes, and a low byte of 1 means the
	 * upper 24 bits hold the timeout in seconds.
	 */
	public int Alarm_Flags = 0;
	public AlarmStatus Status = AlarmStatus.UNKNOWN;
	/**
	 * Indexed by the constants above and written and read whole with writeBooleanArray and
	 * readBooleanArray, which fill an array of the same length, so resizing it changes the parcel
	 * layout on both sides.
	 */
	public boolean[] Flags = {false,	// Navigation to patient loc
							  false,	// Sound Alarm
							  false,	// Alarm is called
							  false,	// Alarm is Valid
							  false,	// Alarm is an old alarm
							  false,	// Alarm has been timed out - Set if no actions has been taken for the given timeout
							  false,	// Alarm is now displayed on UI
							  false,	// Via IP
							  false,	// There is a new alarm placed at the front on the list which is to be seen
							  false,	// Alarm has High Priority
							  false,	// Alarm is active and ready for actions to be made
							  false};
	
	/**
	 * One-element array so it can go through writeBooleanArray; when element 0 is true, both parse
	 * methods use Simple_Alarm_Mode_Timeout instead of the alarm's own timeout.
	 */
	public boolean[] Simple_Alarm_Mode = {false} ;
	/**
	 * Seconds: the default 600 posts the timeout after 600000 ms and sets Remaining_Time to 600.
	 */
	public int Simple_Alarm_Mode_Timeout = 600;
	/**
	 * Seconds as set when a timeout is posted; no code in this class counts it down.
	 */
	public int Remaining_Time = 0;

	/**
	 * Bound to the main looper so the timeout runs on the UI thread whatever thread parses;
	 * neither the handler nor a pending timeout is parcelled, so a copy from CREATOR starts with
	 * no timer running.
	 */
	private Handler hTimeout = new Handler(Looper.getMainLooper());
	private Runnable rTimeout = new Runnable() {
		@Override
		public void run() {
			// Marks the alarm timed out, and StopTimer clears the mark again; removeCallbacks
			// drops any further post of this same runnable still queued.
			Flags[IsTimedOut] = true;
			hTimeout.removeCallbacks(this);
			if(LogService.LOG_DEBUG)LogService.getInstance().writeToLog("DEBUG","SwanMobile","Timeout in Alarm Message");
		}
	};
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them, so an added field needs the
	 * same position in both; each valueOf throws for a name that is not a constant of its enum.
	 */
	public static final Creator<Alarm_Message> CREATOR = new Creator<Alarm_Message>() { 
        public Alarm_Message createFromParcel(Parcel in) {                        	
        	Alarm_Message amsg = new Alarm_Message();
        	amsg.Db_Key 	  		 = in.readLong();
        	amsg.Alarm_ID 	  		 = in.readInt();
        	amsg.Name 	   	   	 	 = in.readString();
        	amsg.Address 	   	   	 = in.readString();
        	amsg.ClientPhoneNumber   = in.readString();
        	amsg.ClientPhoneNumber_UI   	   	= in.readString();
        	amsg.ClientPhoneNumber_Ext   	   	= in.readString();
        	amsg.AlarmDeliveryPhoneNumber   = in.readString();
        	amsg.Details   		 	 = in.readString();
        	amsg.CameraInfo   		 = in.readString();
        	amsg.SoundTime   	  	 = in.readInt();
        	amsg.AlarmTime   	  	 = in.readInt();
        	amsg.Vibrate   			 = in.readInt();
        	// Enums are written with toString(), which for these enums gives the constant name, so
        	// valueOf can rebuild them.
        	amsg.Status   			 = AlarmStatus.valueOf(in.readString());
        	try {
				// The string is read before parsing, so a parse failure only logs and leaves
				// ReceivedTime null while the following reads stay aligned.
				amsg.ReceivedTime = DateFormat.parse(in.readString());
			} catch (ParseException e) {
				LogService.getInstance().writeToLog("ERROR","SwanMobile","Error parsing string to DateTime object");
			}
        	// Fills the existing default-sized array in place instead of replacing it.
        	in.readBooleanArray(amsg.Flags);
        	amsg.CancelCode   	 	 = in.readString();
        	amsg.ExtendCode   	   	 = in.readString();
        	in.readBooleanArray(amsg.Simple_Alarm_Mode);
        	amsg.Simple_Alarm_Mode_Timeout   		= in.readInt();
        	amsg.Remaining_Time   					= in.readInt();
        	
        	amsg.Command_ID   	  	 	= in.readInt();
        	amsg.UniqueID 	   	 	= in.readString();
        	amsg.Costumer_ID 	   	 	= in.readString();
        	amsg.TagSourceRcv 	   	 	= in.readByte();
        	amsg.Alarm_Type = AlarmTypes.valueOf(in.readString());
        	amsg.Alarm_Flags  = in.readInt();
        	
        	return amsg;
        }

		public Alarm_Message[] newArray(int size) {
            return new Alarm_Message[size];
        }
    };

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel outParcel, int flags)
	{
		outParcel.writeLong(Db_Key);
		outParcel.writeInt(Alarm_ID);
		outParcel.writeString(Name);
		outParcel.writeString(Address);
		outParcel.writeString(ClientPhoneNumber);
		outParcel.writeString(ClientPhoneNumber_UI);
		outParcel.writeString(ClientPhoneNumber_Ext);
		outParcel.writeString(AlarmDeliveryPhoneNumber);
		outParcel.writeString(Details);
		outParcel.writeString(CameraInfo);
		outParcel.writeInt(SoundTime);
		outParcel.writeInt(AlarmTime);
		outParcel.writeInt(Vibrate);
		outParcel.writeString(Status.toString());
		// Formatting drops milliseconds, so a copy's ReceivedTime can differ from the original by
		// less than a second.
		outParcel.writeString(DateFormat.format(ReceivedTime));
		outParcel.writeBooleanArray(Flags);
		outParcel.writeString(CancelCode);
		outParcel.writeString(ExtendCode);
		outParcel.writeBooleanArray(Simple_Alarm_Mode);
		outParcel.writeInt(Simple_Alarm_Mode_Timeout);
		outParcel.writeInt(Remaining_Time);
		
		outParcel.writeInt(Command_ID);
		outParcel.writeString(UniqueID);
		outParcel.writeString(Costumer_ID);
		outParcel.writeByte(TagSourceRcv);
		outParcel.writeString(Alarm_Type.toString());
		outParcel.writeInt(Alarm_Flags);
	}

    /* Parse the received sms alarm */
    public void parseMessage(SMS_Message sms_message){
    	// Expects '§id§minutes§name§address§phone§details' with id and minutes in hex; for example
    	// '§1A§5§Ann§Main St 1§555*12§Door$cam7§40§90' gives Alarm_ID 26, AlarmTime 300000 ms,
    	// Details 'Door', CameraInfo 'cam7', type ASSISTANCE_CALL and a 90 s timeout. Text not
    	// starting with '§', or with fewer than five more '§', leaves Flags[IsValid] false and
    	// posts no timer.
    	String message = sms_message.Messagebody;
    	AlarmDeliveryPhoneNumber = sms_message.Sender;
    	Status = AlarmStatus.UNKNOWN;// When we receive the Alarm it is UNKNOWN to user
		// Reset so that any exit before the phone field is handled leaves the alarm invalid.
		Flags[IsValid] = false;
    	// Stays PATIENT_CALL when the details carry no type field.
    	Alarm_Type = AlarmTypes.PATIENT_CALL; // Default old mode alarms
    	try{
	    	boolean has_timeout_in_sec = false;
	    	int alarm_tout_sec = 0;
	    	// '§' is a single UTF-16 unit, so comparing one-character substrings finds each
	    	// delimiter; j always holds the previous delimiter and each field is the text from j+1
	    	// to i.
	    	if(message.substring(0, 1).equals("§")){
    			int j=0; // start position
    			int part=0;
    			for(int i=1;i<message.length();i++){
    				if(message.substring(i, i+1).equals("§")){
    					// part counts delimiters after the first one; delimiters past the fifth
    					// field still advance part but change nothing, since the whole tail was
    					// taken at part 4.
    					if(part==0){
    						// Radix 16, so '1A' gives 26; non-hex text throws into the outer catch
    						// and the alarm stays invalid.
    						this.Alarm_ID = Integer.parseInt(message.substring(j+1, i),16);
    						// Save Position
        					j=i;
    					}
    					if(part==1){
    						this.AlarmTime = Integer.parseInt(message.substring(j+1, i),16);
    						this.AlarmTime = this.AlarmTime*1000*60; // Convert from minutes to ms
    						// Save Position
        					j=i;
    					}
    					if(part==2){
    						this.Name = message.substring(j+1, i);
    						// Save Position
        					j=i;
    					}
    					if(part==3){
    						this.Address = message.substring(j+1, i);
    						// Save Position
        					j=i;
    					}
    					if(part==4){
    						this.ClientPhoneNumber = message.substring(j+1, i);
    						this.ClientPhoneNumber_UI = this.ClientPhoneNumber;
    						// Save Position - to last field
        					j=i;
        					// Details takes everything after the phone field, including later '§'
        					// delimiters, and is then cut down from its end.
        					this.CameraInfo = "";
        					this.Details = "";
        					try{
	    	    				this.Details = message.substring(j+1, message.length());
	    	    				// We have an picture move it to the CamerInfo field
	    	    				if(this.Details.length()>0){
	    	    					// The first '§' in Details starts an optional 'type§timeout'
	    	    					// suffix; with only one '§' the suffix is dropped and no
	    	    					// timeout is read.
	    	    					if(this.Details.contains("§")){
	    	    						int prio_idx = this.Details.indexOf("§");
	    	    						if(this.Details.substring(prio_idx+1, this.Details.length()).contains("§")){
	    	    							// Alarm type
	    	    							// Index to last which will be Alarm Timeout
	    	    							int alarm_timeout_idx = this.Details.indexOf("§", prio_idx+1);
	    	    							// The text between the first and second '§' is a
	    	    							// decimal type code; a non-numeric code, or a third
	    	    							// '§' inside the timeout part, throws and the catch
	    	    							// marks the alarm invalid.
	    	    							int alarm_type = Integer.parseInt(this.Details.substring(prio_idx+1, alarm_timeout_idx));
	    	    							
	    	    							// Maps codes to AlarmTypes values, folding 0 and every
	    	    							// unlisted code into PATIENT_CALL, so fromValue never
	    	    							// gets 0 (shared by DEFAULT and UNKNOWN) and never
	    	    							// returns null here.
	    	    							switch(alarm_type){
												case 0:
												{
													alarm_type = AlarmTypes.PATIENT_CALL.value();
													break;
												}
												case 10:
												{
													alarm_type = AlarmTypes.REMOTE_ACKNOWLEDGE.value();
													break;
												}
												case 11:
												{
													alarm_type = AlarmTypes.INFO_TECH.value();
													break;
												}
												case 20:
												{
													alarm_type = AlarmTypes.PRESENCE.value();
													break;
												}
												case 30:
												{
													alarm_type = AlarmTypes.PATIENT_CALL.value();
													break;
												}
												case 31:
												{
													alarm_type = AlarmTypes.PATIENT_CALL_ACK.value();
													break;
												}
												case 40:
												{
													alarm_type = AlarmTypes.ASSISTANCE_CALL.value();
													break;
												}
												case 50:
												{
													alarm_type = AlarmTypes.ASSUALT.value();
													break;
												}
												case 51:
												{
													alarm_type = AlarmTypes.FIRE.value();
													break;
												}
												default:
													alarm_type = AlarmTypes.PATIENT_CALL.value();	
	    	    							}
	    	    							
	    	    							this.Alarm_Type = AlarmTypes.fromValue(alarm_type);
	    	    							
	    	    							// Set the Alarm Timeout
	    	    							alarm_tout_sec = Integer.parseInt(this.Details.substring(alarm_timeout_idx+1, this.Details.length()))*1000;
	    	    							// The timeout field is seconds times 1000, so '90'
	    	    							// gives 90000 ms; this marks that it replaces
	    	    							// AlarmTime as the timer delay.
	    	    							has_timeout_in_sec = true;
	    	    						}
	    	    						this.Details = this.Details.substring(0, prio_idx);
	    	    					}
	    	    					// Only the first '$' splits; later '$' characters stay inside
	    	    					// CameraInfo.
	    	    					if(this.Details.contains("$")){
		    	    					// Find the position of the first $ and take all text after ($ excluded) and save this text in new field
		    	    					int cam = this.Details.indexOf("$");
		    	    					this.CameraInfo = this.Details.substring(cam+1, this.Details.length());
		    	    					// Keep the text before the $ - if $ is the last symbol Details becomes ""
		    	    					this.Details = this.Details.substring(0,cam);
	    	    					}
	    	    				}	 
		        				// Reached only when the detail tail parsed without an exception,
		        				// making this the single place an SMS alarm becomes valid.
		        				Flags[IsValid] = true;
        					}catch(Exception e){LogService.getInstance().writeToLog("ERROR","SwanMobile","Error parsing Info field in received SMS alarm: " + e.getMessage()); Flags[IsValid] = false;}      		
    					}
    					part=part+1;
    				}
    			}
	    		
    			if(Flags[IsValid]){
		    		// Make a list of possible extensions to ClientPhonenumber
		    		if(!this.ClientPhoneNumber.equals("")){	    	    				
		    			try{
			    			// Only the first '*' splits: '555*12' gives ClientPhoneNumber_Ext
			    			// '12', ClientPhoneNumber_UI '555-12' and ClientPhoneNumber '555,12';
			    			// without a '*' the number stays as it is and ClientPhoneNumber_Ext is
			    			// not written.
			    			for(int i=0;i<this.ClientPhoneNumber.length();i++){
			    				if(this.ClientPhoneNumber.substring(i,i+1).equals("*")){
			    					this.ClientPhoneNumber_Ext = this.ClientPhoneNumber.substring(i+1, this.ClientPhoneNumber.length());
			    					this.ClientPhoneNumber = this.ClientPhoneNumber.substring(0, i);
			    					this.ClientPhoneNumber_UI = this.ClientPhoneNumber + "-" + this.ClientPhoneNumber_Ext;
			    					this.ClientPhoneNumber = this.ClientPhoneNumber + "," + this.ClientPhoneNumber_Ext;
			    					break;
			    				}
			    			}	    	    					
		    			}catch(Exception e){LogService.getInstance().writeToLog("ERROR","SwanMobile","Error parsing Client phonenumber in received alarm: " + e.getMessage());}
		    		}
		    		
		        	this.ReceivedTime = new Date(System.currentTimeMillis());
		        	this.Flags[IsCalled] = false;
		        	this.Flags[IsOldAlarm] = false;
	        		this.Flags[IsOnUI] = false; // We may have "old" alarm on UI
		        	
		        	// Cancels a timeout left by an earlier parse of this object before posting the
		        	// new one, so only one is pending; simple mode wins over both the details
		        	// timeout and AlarmTime.
		        	hTimeout.removeCallbacks(rTimeout);
		        	if(this.Simple_Alarm_Mode[0]){
		        		hTimeout.postDelayed(rTimeout, this.Simple_Alarm_Mode_Timeout*1000);
		        		this.Remaining_Time = this.Simple_Alarm_Mode_Timeout;
		        	}else{
		        		if(!has_timeout_in_sec){
		        			hTimeout.postDelayed(rTimeout, this.AlarmTime);
		        			this.Remaining_Time = this.AlarmTime/1000;
		        		}else{
		        			hTimeout.postDelayed(rTimeout, alarm_tout_sec);
		        			this.Remaining_Time = alarm_tout_sec/1000;
		        		}
		        	}	
				}
	    	}
    	}catch(Exception e){LogService.getInstance().writeToLog("ERROR","SwanMobile","Error parsing new SMS Alarm: " + e.getMessage());}
    }
    
    /**
     * For IP alarms whose fields the caller set before this call: converts AlarmTime to
     * milliseconds and applies the same phone and camera splitting as the SMS path, but reads no
     * '§' suffix and has no separate timeout.
     */
    public void parseMessage(){
    	try{    		
    		Flags[IsValid] = false;
    		this.ClientPhoneNumber_UI = this.ClientPhoneNumber;
        	this.ReceivedTime = new Date(System.currentTimeMillis());
        	
        	if(Alarm_Flags == 0){
        		// Minutes to milliseconds: an AlarmTime of 5 becomes 300000.
        		AlarmTime = AlarmTime*1000*60;
        	}else{
        	    /* Lets handle the fields */
        	    int ms;
        	    // For example, Alarm_Flags 0x5A01 has low byte 1 and (0x5A01 & 0xFFFFFF00) >> 8 =
        	    // 90, so AlarmTime becomes 90000; any other nonzero low byte leaves AlarmTime
        	    // unconverted.
        	    switch(Alarm_Flags & 0xFF){
        	    case 1:  // Timeout in seconds in the upper bits
        	        ms = (Alarm_Flags & 0xFFFFFF00)>>8;
        	        AlarmTime = ms*1000;
        	        break;
        	    default:
        	        break;
        	    }
        	}
    		// IP alarms have no delivering number, so it is cleared.
    		AlarmDeliveryPhoneNumber = "";
    		Status = AlarmStatus.UNKNOWN;
        	this.Flags[IsViaIP] = true;
        	this.Flags[IsCalled] = false; 
        	this.Flags[IsOldAlarm] = false;
        	this.Flags[IsOnUI] = false; // We may have "old" alarm on UI
			// Set last in the try, so an exception above leaves the alarm invalid and skips the
			// block below.
			Flags[IsValid] = true;
		}catch(Exception e){LogService.getInstance().writeToLog("ERROR","SwanMobile","Error parsing new IP Alarm: " + e.getMessage());}
		
		if(Flags[IsValid]){
    		// Make a list of possible extensions to ClientPhonenumber
    		if(!this.ClientPhoneNumber.equals("")){	    	    				
    			try{
	    			for(int i=0;i<this.ClientPhoneNumber.length();i++){
	    				if(this.ClientPhoneNumber.substring(i,i+1).equals("*")){
	    					this.ClientPhoneNumber_Ext = this.ClientPhoneNumber.substring(i+1, this.ClientPhoneNumber.length());
	    					this.ClientPhoneNumber = this.ClientPhoneNumber.substring(0, i);
	    					this.ClientPhoneNumber_UI = this.ClientPhoneNumber + "-" + this.ClientPhoneNumber_Ext;
	    					this.ClientPhoneNumber = this.ClientPhoneNumber + "," + this.ClientPhoneNumber_Ext;
	    					break;
	    				}
	    			}	    	    					
    			}catch(Exception e){LogService.getInstance().writeToLog("ERROR","SwanMobile","Error parsing Client phonenumber in received alarm: " + e.getMessage());}
    		}
    		// Parse possible picture in to own field
    		this.CameraInfo = "";
    		try{
				// Same '$' split as the SMS path: text after the first '$' goes to CameraInfo and
				// Details keeps the text before it.
				if(this.Details.length()>0){
					if(this.Details.contains("$")){
    					// Find the position of the first $ and take all text after ($ excluded) and save this text in new field
    					int cam = this.Details.indexOf("$");
    					this.CameraInfo = this.Details.substring(cam+1, this.Details.length());
    					// Keep the text before the $ - if $ is the last symbol Details becomes ""
    					this.Details = this.Details.substring(0,cam);
					}
				}
			}catch(Exception e){LogService.getInstance().writeToLog("ERROR","SwanMobile","Error parsing Info field in received IP alarm: " + e.getMessage());}
    		
			// Same single pending timeout as the SMS path, with simple mode taking precedence over
			// AlarmTime.
			hTimeout.removeCallbacks(rTimeout);
        	if(this.Simple_Alarm_Mode[0]){
        		hTimeout.postDelayed(rTimeout, this.Simple_Alarm_Mode_Timeout*1000);
        		this.Remaining_Time = this.Simple_Alarm_Mode_Timeout;    		
        	}else{
        		hTimeout.postDelayed(rTimeout, this.AlarmTime);
        		this.Remaining_Time = this.AlarmTime/1000;
        	}	
		}    	
    }

    /* Stop the timer when the alarm is done */
    public void StopTimer(){
    	// Clears the timed-out mark, then drops the handler and runnable; afterwards no timeout
    	// can be posted on this object, and a repeat call skips the block because hTimeout is
    	// null.
    	this.Flags[IsTimedOut] = false;
    	if(hTimeout!=null){
        	hTimeout.removeCallbacks(rTimeout);
        	hTimeout = null;
        	rTimeout = null;
    	}
    }
    
    /**
     * Written to parcels by constant name, so both ends must share these names.
     */
    public enum AlarmStatus{
    		ACCEPTED,
    		AUTO_ACCEPTED,
    		REJECTED,
    		NEW_ALARM,
    		UNKNOWN,
    		TIMEDOUT,
    		FINISHED,
    		WITHDRAWED,
    		REMOTE_ACCEPTED,
    		OFFHOOK,
    		ONHOOK,
    		OFF_UI 
    }
 
    /**
     * Codes match the type field of SMS alarms; DEFAULT and UNKNOWN share 0, so fromValue(0)
     * returns DEFAULT, the first declared, and a value with no constant returns null.
     */
    public enum AlarmTypes {

        DEFAULT(0),
    	REMOTE_ACKNOWLEDGE(10),
        INFO_TECH(11),
        PRESENCE(20),
        PATIENT_CALL(30),
        PATIENT_CALL_ACK(31),
        ASSISTANCE_CALL(40),
        ASSUALT(50),
        FIRE(51),
        UNKNOWN(0);

        private int value;

        private AlarmTypes(int value) {
                this.value = value;
        }

        public static AlarmTypes fromValue(int value) {
                for (AlarmTypes alarm_type : AlarmTypes.values()) {
                        if (alarm_type.value == value) {
                        	return alarm_type;
                        }
                }
                return null;
        }

        public int value() {
                return this.value;
        }

	}

}
