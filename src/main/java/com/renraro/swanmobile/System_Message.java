/*
 * Handles an incoming SMS of category SYS. The constructor does all the work and the object is
 * kept only for its side effects. parseSMS splits the body on section signs into a subcategory and
 * its values, storing them in fields. The constructor then acts on those fields: it writes them to
 * the default SharedPreferences, and depending on the subcategory it starts Settings_Manager,
 * updates LogService, broadcasts a system request or sends a reply through SMS_Transmit. When
 * parsing fails, a single error reply is sent back to the sender instead.
 */
package com.renraro.swanmobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renraro.swanmobile.SMS_Message.SMSCategory;

public class System_Message
{
	//Common
	private String Subcategory;
	/**
	 * Filled by the CON message. If parsing fails it is set to "unknown" so the error reply still
	 * has text to show.
	 */
	private String unit_phonenumber;
	
	
	
	//Simple Alarm Mode message
	private String AlarmMode;
	/**
	 * Simple Alarm Mode flag, set from an ON or OFF value; any other value leaves it unchanged and
	 * makes parsing fail.
	 */
	private boolean mode;
	private boolean test_subscription;
	private String SetupPhone;
	private String SubscriptionMode;
	
	
	
	//Configuration message
	private String system_ip_addr;
	/**
	 * The port fields are parsed from the raw ip_port and udp_port strings; on a parse error they
	 * fall back to 8888 and 7777.
	 */
	private int ip_port_no;
	private int udp_port_no;
	private String ip_port;
	private String udp_port;
	private String udp_tcp;
	private String system_phonenumber;
	
	private String own_ip_addr;
	private String own_ip_mask;
	private String own_default_gateway;
	private String wlan_ssid;
	private boolean use_dhcp;
	private String ip_sms;
	private boolean use_licensing;
	
	//Simple Alarm Mode timeout
	private int sam_timeout;
	private String TimeOut;
	
	
	
	//Logging configuration
	private boolean log_global_enabled;
	private boolean log_syslog_enabled;
	private boolean log_file_enabled;
	private boolean log_ah_tick_enabled;
	private boolean log_sensor_enabled;
	private boolean log_phone_enabled;
	private boolean log_memory_enabled;
	private String syslog_ip;
	private int syslog_port;
	
	
	
	private SMS_Message sms_msg;
	private Intent sms_intent;
	
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	
	/**
	 * The string constants are keys in the default SharedPreferences shared with other components;
	 * renaming one splits the writers here from their readers.
	 */
	public static final String SYSTEM_REQUEST = "system_request";
	public static final String SYSTEM_REQUEST_SYSTEM_PHONE = "system_request_system_phone";
	public static final String SYSTEM_ALARM_SIMPLE_MODE = "system_alarm_simple_mode";
	public static final String SYSTEM_TESTSUBSCRIPTION_MODE = "system_testsubscription_mode";
	public static final String SYSTEM_ALARM_SIMPLE_MODE_TIMEOUT= "system_alarm_simple_mode_timeout"; 
	
	/**
	 * Only SMS_CON_IP is broadcast from this class, as the System_Request extra.
	 */
	public enum SystemRequest { SMS_CON_IP, SMS_CON_SMS, SMS_SAM, SMS_SAT, SMS_PHO };
	
	public System_Message(SMS_Message Message, Context mcontext)
	{		
		// Messages of any other category are ignored entirely, so no reply is sent for them.
		if (Message.Category == SMSCategory.SYS)
		{
			if (parseSMS(Message))
			{
				// The subcategory branches are independent ifs, but a parsed Subcategory matches
				// at most one of them. Each branch commits its own preference edit before starting
				// any other component.
				if (Subcategory.equals("PHO"))
				{
					prefs= PreferenceManager.getDefaultSharedPreferences(mcontext);
					editor=prefs.edit();
					editor.putString(System_Message.SYSTEM_REQUEST_SYSTEM_PHONE, SetupPhone);
					// SYSTEM_REQUEST is set true here and in the CON branch, in the same commit as
					// the phone number, so a reader sees both together.
					editor.putBoolean(System_Message.SYSTEM_REQUEST, true);
					editor.commit();
						
					Intent s_intent=new Intent(mcontext, Settings_Manager.class);
					s_intent.putExtra("getLicense", SetupPhone);
					mcontext.startService(s_intent);
					if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "New License/Setup request received");
				}
				
				
				
				if (Subcategory.equals("SAM"))
				{
					prefs= PreferenceManager.getDefaultSharedPreferences(mcontext);
					editor=prefs.edit();
					editor.putBoolean(System_Message.SYSTEM_ALARM_SIMPLE_MODE, mode);
					editor.commit();
					if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Simple Alarm Mode state updated");
				}
				
				
				
				
				if (Subcategory.equals("SAT"))
				{
					prefs= PreferenceManager.getDefaultSharedPreferences(mcontext);
					editor=prefs.edit();
					// sam_timeout has already been limited by parseSMS to 15..1200 seconds, with
					// out-of-range values replaced by 600.
					editor.putInt(System_Message.SYSTEM_ALARM_SIMPLE_MODE_TIMEOUT, sam_timeout);
					editor.commit();
					if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Simple Alarm Mode Timeout updated");
				}
				
				
				
				
				if (Subcategory.equals("SUB"))
				{
					prefs= PreferenceManager.getDefaultSharedPreferences(mcontext);
					editor=prefs.edit();
					editor.putBoolean(System_Message.SYSTEM_TESTSUBSCRIPTION_MODE, test_subscription);
					editor.commit();
					if (test_subscription) 
					{
						if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Test subscription enabled");
					}
					else
					{
						if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Test subscription disabled");
					}
				}
				
				
				
				
				
				if (Subcategory.equals("LOG"))
				{
					prefs= PreferenceManager.getDefaultSharedPreferences(mcontext);
					editor=prefs.edit();
					editor.putString("settings_syslog_ipadress", syslog_ip);
					editor.putInt("settings_syslog_port", syslog_port);
					editor.putBoolean("settings_log_global_enabled", log_global_enabled);
					editor.putBoolean("settings_syslog_enabled", log_syslog_enabled);
					editor.putBoolean("settings_filelog_enabled", log_file_enabled);
					editor.putBoolean("settings_ahlog_enabled", log_ah_tick_enabled);
					editor.putBoolean("settings_sensorlog_enabled", log_sensor_enabled);
					editor.putBoolean("settings_phonelog_enabled", log_phone_enabled);
					editor.putBoolean("settings_memorylog_enabled", log_memory_enabled);
					editor.commit();
					
					// The array order must stay global, syslog, file, AH, sensor, phone, memory,
					// matching the order the preferences are written in just above.
					boolean[] log_settings={log_global_enabled, log_syslog_enabled, log_file_enabled, log_ah_tick_enabled, log_sensor_enabled, log_phone_enabled, log_memory_enabled};
					LogService.getInstance().updateSettings(log_settings);
					
					sms_intent=new Intent(mcontext, SMS_Transmit.class);
					sms_msg = new SMS_Message();
					sms_msg.Sender=Message.Sender;					
					sms_msg.Messagebody="Log settings updated succesfully";
					sms_msg.Category=SMSCategory.UNKNOWN;
					// The reply copies LocalConfigured[0] from the incoming message, whereas the
					// error reply below always sets it to false.
					sms_msg.LocalConfigured[0]=Message.LocalConfigured[0];
					sms_intent.putExtra("outSMS", sms_msg);
					mcontext.startService(sms_intent);
					
					if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "LOG settings updated");
				}
				
				
				
				
				
				
				if (Subcategory.equals("CON"))
				{
					prefs= PreferenceManager.getDefaultSharedPreferences(mcontext);
					editor=prefs.edit();
					editor.putString("settings_unit_phone", unit_phonenumber);
					editor.putString("settings_system_ip", system_ip_addr);
					editor.putString("settings_udp_tcp", udp_tcp);
					editor.putInt("settings_system_ip_port", ip_port_no);
					editor.putInt("settings_system_udp_port", udp_port_no);
					editor.putString(System_Message.SYSTEM_REQUEST_SYSTEM_PHONE, system_phonenumber);
					editor.putString("settings_own_ip", own_ip_addr);
					editor.putString("settings_own_mask", own_ip_mask);
					editor.putString("settings_own_default_gateway", own_default_gateway);
					editor.putString("settings_wlan_ssid", wlan_ssid);
					editor.putBoolean("settings_use_dhcp", use_dhcp);
					editor.putString("settings_use_ip_sms", ip_sms);
					editor.putBoolean("settings_use_licensing", use_licensing);
					editor.putBoolean(System_Message.SYSTEM_REQUEST, true);
					editor.commit();
					
					// parseSMS only reports success when ip_sms is IP or SMS, so exactly one of
					// the two following branches runs.
					if (ip_sms.equals("SMS"))
					{
						// With licensing on, Settings_Manager is asked for a license; with it off,
						// the license flags are written as valid and not pending before settings
						// are requested, so the commit happens before the service starts.
						if (use_licensing)
						{
							Intent s_intent=new Intent(mcontext, Settings_Manager.class);
							s_intent.putExtra("getLicense", system_phonenumber);
							mcontext.startService(s_intent);
						}
						else
						{
							editor=prefs.edit();
							editor.putBoolean("settings_license_valid", true);
							editor.putBoolean("settings_license_pending", false);
							editor.commit();
							
							Intent s_intent=new Intent(mcontext, Settings_Manager.class);
							s_intent.putExtra("getSettings", system_phonenumber);
							mcontext.startService(s_intent);
						}
						if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SMS mode configured and started");
					}
						
					if (ip_sms.equals("IP"))
					{					
						editor=prefs.edit();
						editor.putBoolean("settings_license_valid", true);
						editor.putBoolean("settings_license_pending", false);
						editor.commit();
						
						// An implicit broadcast with this action tells receivers that IP mode has
						// been configured, and a confirmation SMS then goes back to the sender.
						Intent s_intent=new Intent();
						s_intent.setAction("com.renraro.swanmobile.SYSTEM_REQUEST");
						s_intent.putExtra("System_Request", SystemRequest.SMS_CON_IP);
						mcontext.sendBroadcast(s_intent);
					
						sms_intent=new Intent(mcontext, SMS_Transmit.class);
						sms_msg = new SMS_Message();
						sms_msg.Sender=Message.Sender;					
						sms_msg.Messagebody="Configuration stored succesfully from " + unit_phonenumber;
						sms_msg.Category=SMSCategory.UNKNOWN;
						sms_msg.LocalConfigured[0]=Message.LocalConfigured[0];
						sms_intent.putExtra("outSMS", sms_msg);
						mcontext.startService(sms_intent);
						if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "IP mode configured and started");
					}
					if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Configuration SMS received and handled");
				}
			}
			
			
			
			
			
			else
			{
				sms_intent=new Intent(mcontext, SMS_Transmit.class);
				sms_msg = new SMS_Message();
				sms_msg.Sender=Message.Sender;
				// unit_phonenumber is still null unless parsing got as far as the CON phone field.
				if (unit_phonenumber==null) unit_phonenumber="unknown";
				
				// "LOG".equals is used because Subcategory stays null when the body is empty or
				// malformed before the subcategory field.
				if ("LOG".equals(Subcategory))
				{					
					sms_msg.Messagebody="Error - Log settings not updated";
				}
				else
				{
					sms_msg.Messagebody="Configuration error from " + unit_phonenumber;
				}
				sms_msg.Category=SMSCategory.UNKNOWN;
				sms_msg.LocalConfigured[0]=false;
				sms_intent.putExtra("outSMS", sms_msg);
				mcontext.startService(sms_intent);
			}
		}
	}
	
	/**
	 * Returns true only when the subcategory's fields pass its checks; an unknown subcategory, a
	 * body not starting with a section sign, or any exception returns false. For example,
	 * "§SYS§SAM§ON" becomes "§SYS§SAM§ON§"; the fourth section sign is at index 11, so part 2
	 * yields AlarmMode "ON" and the method returns true.
	 */
	private boolean parseSMS(SMS_Message Message)
	{ 
		String message = Message.Messagebody;
		// Appending a section sign closes the last field, so every value ends at a delimiter,
		// including the final one.
		message = message + '\u00A7';
		int i,j;
		boolean dhcp_valid=false;
		int part=0;
		int valid_count=0;
		boolean Valid=false;
		
		try
		{
			// The first field, between index 0 and the first section sign found from index 1, is
			// skipped; part 0 only records that position in j.
			if (message.substring(0, 1).equals("\u00A7"))
			{			
				j=0;
				// j always holds the index of the previous delimiter, so each field is
				// message.substring(j+1, i), and part counts delimiters found after index 0.
				for (i = 1; i < message.length(); i++)
				{
					if (message.substring(i, i+1).equals("\u00A7"))
					{
						if (part==0) j=i;
						if (part==1) 
						{
							Subcategory=message.substring(j+1,i);
							j=i;
						}
						if (part==2) 
						{
							        if (Subcategory.equals("PHO"))
							        {
							        	SetupPhone=message.substring(j+1,i);
										j=i;
										Valid=true;
							        }
							        if (Subcategory.equals("SAM"))
							        {
							        	AlarmMode=message.substring(j+1,i);
										j=i;
										Valid=AlarmMode.equals("ON") || AlarmMode.equals("OFF");
										if (AlarmMode.equals("ON")) mode=true;
										if (AlarmMode.equals("OFF")) mode=false;
							        }
							        if (Subcategory.equals("SAT"))
							        {
							        	TimeOut=message.substring(j+1,i);
										j=i;
										Valid=true;
										try
										{
											sam_timeout=Integer.parseInt(TimeOut, 10);
											// Values outside the range are not rejected, e.g. "5"
											// or "5000" both store 600 and still count as valid;
											// only non-numeric text fails.
											if ((sam_timeout<15) || (sam_timeout>1200)) sam_timeout=600;
										}
										catch (Exception e) { Valid=false; LogService.getInstance().writeToLog("ERROR", "SwanMobile", e.getMessage()); }
							        }
							        if (Subcategory.equals("SUB"))
							        {
							        	SubscriptionMode=message.substring(j+1,i);
										j=i;
										Valid=SubscriptionMode.equals("ON") || SubscriptionMode.equals("OFF");
										if (SubscriptionMode.equals("ON")) test_subscription=true;
										if (SubscriptionMode.equals("OFF")) test_subscription=false;
							        }
							        if (Subcategory.equals("LOG"))
							        {
							        	// LOG takes the rest of the body at once, without the
							        	// appended section sign, and parses it with indexOf. The
							        	// later delimiters still advance part but store nothing,
							        	// because the part>1 block only handles CON.
							        	String logstring=message.substring(j+1, message.length()-1);
										j=i;
										Valid=true;
										
										
										int valid_cnt = 0;
										try
										{
											int indexStart = logstring.indexOf("\u00A7", 0);
											// logstring is expected to hold nine
											// section-sign-separated fields: syslog IP, port, then
											// seven ON/OFF flags. A missing delimiter gives -1
											// from indexOf, and the resulting substring exception
											// is caught and marks the message invalid.
											int indexEnd = logstring.indexOf("\u00A7", indexStart + 1);
										
											//Syslog target configuration
									    	syslog_ip=logstring.substring(0, indexStart);                           //IP adress
									    	syslog_port=Integer.parseInt(logstring.substring((indexStart+1), indexEnd)); //Port Number
										
									    	//Global Logging enabling/disabling
									    	indexStart=indexEnd;
									    	indexEnd=logstring.indexOf("\u00A7", indexStart + 1);
									    	String enable=logstring.substring((indexStart+1), indexEnd);
									    	if (enable.equals("ON"))
									    	{
									    		log_global_enabled=true;
									    		valid_cnt++;
									    	}
									    	if (enable.equals("OFF"))
									    	{
									    		log_global_enabled=false;
									    		valid_cnt++;
									    	}
										
									    	//Syslog logging enabling/disabling
									    	indexStart=indexEnd;
									    	indexEnd=logstring.indexOf("\u00A7", indexStart + 1);
									    	enable=logstring.substring((indexStart+1), indexEnd);
									    	if (enable.equals("ON"))
									    	{
									    		log_syslog_enabled=true;
									    		valid_cnt++;
									    	}
									    	if (enable.equals("OFF"))
									    	{
									    		log_syslog_enabled=false;
									    		valid_cnt++;
									    	}
										
									    	//File logging enabling/disabling
									    	indexStart=indexEnd;
									    	indexEnd=logstring.indexOf("\u00A7", indexStart + 1);
									    	enable=logstring.substring((indexStart+1), indexEnd);
									    	if (enable.equals("ON"))
									    	{
									    		log_file_enabled=true;
									    		valid_cnt++;
									    	}
									    	if (enable.equals("OFF"))
									    	{
									    		log_file_enabled=false;
									    		valid_cnt++;
									    	}
										
									    	//AH Communication logging enabling/disabling
									    	indexStart=indexEnd;
									    	indexEnd=logstring.indexOf("\u00A7", indexStart + 1);
									    	enable=logstring.substring((indexStart+1), indexEnd);
									    	if (enable.equals("ON"))
									    	{
									    		log_ah_tick_enabled=true;
									    		valid_cnt++;
									    	}
									    	if (enable.equals("OFF"))
									    	{
									    		log_ah_tick_enabled=false;
									    		valid_cnt++;
									    	}
										
									    	//Sensor logging enabling/disabling
									    	indexStart=indexEnd;
									    	indexEnd=logstring.indexOf("\u00A7", indexStart + 1);
									    	enable=logstring.substring((indexStart+1), indexEnd);
									    	if (enable.equals("ON"))
									    	{
									    		log_sensor_enabled=true;
									    		valid_cnt++;
									    	}
									    	if (enable.equals("OFF"))
									    	{
									    		log_sensor_enabled=false;
									    		valid_cnt++;
									    	}
										
									    	//Phone logging enabling/disabling
									    	indexStart=indexEnd;
									    	indexEnd=logstring.indexOf("\u00A7", indexStart + 1);
									    	enable=logstring.substring((indexStart+1), indexEnd);
									    	if (enable.equals("ON"))
									    	{
									    		log_phone_enabled=true;
									    		valid_cnt++;
									    	}
									    	if (enable.equals("OFF"))
									    	{
									    		log_phone_enabled=false;
									    		valid_cnt++;
									    	}
									    	
									    	
									    	//Memory logging enabling/disabling
									    	indexStart=indexEnd;
									    	// The last flag has no trailing delimiter inside
									    	// logstring, so it runs to the end of the string.
									    	enable=logstring.substring(indexStart+1, logstring.length());
									    	if (enable.equals("ON"))
									    	{
									    		log_memory_enabled=true;
									    		valid_cnt++;
									    	}
									    	if (enable.equals("OFF"))
									    	{
									    		log_memory_enabled=false;
									    		valid_cnt++;
									    	}
										
									    	
									    	// Each of the seven flags adds one only when it is
									    	// exactly ON or OFF, so any other value leaves the
									    	// count short and rejects the whole message, even
									    	// though some flags may already have changed.
									    	if (valid_cnt!=7) Valid=false;
									    	
									    }
									    catch (Exception e) 
										{
									    	Valid=false;
									    	LogService.getInstance().writeToLog("ERROR", "SwanMobile", e.getMessage());
									    }
							        }
							    	// CON sets no Valid at part 2; its result is decided only at
							    	// part 14, so a message with fewer fields returns false.
							    	if (Subcategory.equals("CON"))
							    	{
							    		unit_phonenumber=message.substring(j+1,i);
										j=i;
							    	}
						}
						if (part>1)
						{
							if (Subcategory.equals("CON"))
						    {
							        if (part==3)
							    	{
							        	system_ip_addr=message.substring(j+1,i);
										// An empty system IP field defaults to 127.0.0.1.
										if (system_ip_addr.equals("")) system_ip_addr="127.0.0.1";
										j=i;
							    	}
							        if (part==4)
							    	{
							        	ip_port=message.substring(j+1,i);
										j=i;
										// The default is set before parsing, so a non-numeric port
										// logs an error but keeps 8888 and does not invalidate the
										// message.
										ip_port_no=8888;
										try
										{
											ip_port_no=Integer.parseInt(ip_port, 10);
										}
										catch (Exception e) { LogService.getInstance().writeToLog("ERROR", "SwanMobile", e.getMessage()); }
							    	}
							        if (part==5)
							    	{
							        	udp_tcp=message.substring(j+1,i);
										j=i;
							    	}
							        if (part==6)
							    	{
							        	udp_port=message.substring(j+1,i);
										j=i;
										udp_port_no=7777;
										try
										{
											udp_port_no=Integer.parseInt(udp_port, 10);
										}
										catch (Exception e) { LogService.getInstance().writeToLog("ERROR", "SwanMobile", e.getMessage()); }
							    	}
							        if (part==7)
							    	{
							        	system_phonenumber=message.substring(j+1,i);
										j=i;
							    	}
							        
							        if (part==8)
							    	{
							        	own_ip_addr=message.substring(j+1,i);
										j=i;
							    	}
							        if (part==9)
							    	{
							        	own_ip_mask=message.substring(j+1,i);
										j=i;
							    	}
							        if (part==10)
							    	{
							        	own_default_gateway=message.substring(j+1,i);
										j=i;
							    	}
							        if (part==11)
							    	{
							        	wlan_ssid=message.substring(j+1,i);
										j=i;
							    	}
							        if (part==12)
							    	{
							        	String dhcp=message.substring(j+1,i);
										j=i;
										// dhcp_valid records whether the field was exactly DHCP_ON
										// or DHCP_OFF; any other text still leaves use_dhcp false
										// but fails the check at part 14.
										use_dhcp=false;
							        	if (dhcp.equals("DHCP_ON"))
							        	{
							        		use_dhcp=true;
							        		dhcp_valid=true;
							        	}
							        	if (dhcp.equals("DHCP_OFF"))
							        	{
							        		use_dhcp=false;
							        		dhcp_valid=true;
							        	}
							    	}
							        if (part==13)
							    	{
							        	ip_sms=message.substring(j+1,i);
										j=i;										
							    	}
							        if (part==14)
							    	{
							        	String licensing=message.substring(j+1,i);
										j=i;
										// Unrecognized licensing text leaves use_licensing true
										// but fails the validity count.
										use_licensing=true;
							        	if (licensing.equals("LIC_ON"))
							        	{
							        		use_licensing=true;
							        	}
							        	if (licensing.equals("LIC_OFF"))
							        	{
							        		use_licensing=false;
							        	}
							        	
							        	// Six checks must all pass: unit phone not empty, TCP or
							        	// UDP, system phone not empty, a valid DHCP token, IP or
							        	// SMS, and LIC_ON or LIC_OFF. Own IP, mask, gateway and
							        	// SSID are not checked, and any fields after part 14 are
							        	// ignored.
							        	if (!unit_phonenumber.equals("")) valid_count++;
							        	if (udp_tcp.equals("TCP") || udp_tcp.equals("UDP")) valid_count++;
							        	if (!system_phonenumber.equals("")) valid_count++;
							        	if (dhcp_valid) valid_count++;
							        	if (ip_sms.equals("IP") || ip_sms.equals("SMS")) valid_count++;
							        	if (licensing.equals("LIC_ON") || licensing.equals("LIC_OFF")) valid_count++;
							        	
							        	if (valid_count==6) Valid=true;
							    	}						            
						    }
						}
						part++;
					}
				}
			}
		}
		catch(Exception e)
		{
			
		}
		// The outer catch swallows exceptions, so this returns whatever Valid was before the
		// failure.
		return Valid;
	}
}
