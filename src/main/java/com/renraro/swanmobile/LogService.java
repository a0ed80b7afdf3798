package com.renraro.swanmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ipworks.IPWorksException;
import ipworks.Udpport;
import ipworks.UdpportDataInEvent;
import ipworks.UdpportErrorEvent;
import ipworks.UdpportEventListener;
import ipworks.UdpportReadyToSendEvent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Process-wide logger with one instance built when the class loads. LogServiceSetContext must run
 * before the first write, because prefs and mContext stay null until then and writeToSyslog reads
 * prefs.
 */
public class LogService {
	private SharedPreferences prefs; 	
	private Context mContext;
	private int log_counter;
	/**
	 * 33554432 = 32 * 1024 * 1024. The size is checked after each append, so a file can pass this
	 * limit by one line before it is rotated.
	 */
	private static final long MAX_FILESIZE = 33554432L;		// 32MB -> limit the size of a single logfile to this many bytes; start using new file when current reaches this size
	private static final boolean LOG_DEBUG_DEFAULT = false;	// Show debug output by default
	private static final boolean LOG_SYSLOG_DEFAULT = false;	// Show output to SysLog server by default
	private static final boolean LOGGING_TO_FILE_DEFAULT = false;	// Don't write output to log files by default
	private static final boolean LOG_DEBUG_AH_TICK_DEFAULT = false;	// Show log message for every AlarmHandler tick by default
	private static final boolean USE_SENSOR_MONITOR_DEFAULT = false;	// Write sensor status to log file by default	
	private static final boolean USE_PHONE_MONITOR_DEFAULT = false;	// Write phone status to log file by default
	private static final boolean USE_MEMORY_MONITOR_DEFAULT = false;	// Write memory usage to log file by default
	
	/** Current log settings, updated through updateSettings() **/
	public static boolean LOG_DEBUG = LOG_DEBUG_DEFAULT;		
	public static boolean LOG_SYSLOG = LOG_SYSLOG_DEFAULT;	
	public static boolean LOGGING_TO_FILE = LOGGING_TO_FILE_DEFAULT;	
	public static boolean LOG_DEBUG_AH_TICK = LOG_DEBUG_AH_TICK_DEFAULT;	
	public static boolean USE_SENSOR_MONITOR = USE_SENSOR_MONITOR_DEFAULT;		
	public static boolean USE_PHONE_MONITOR = USE_PHONE_MONITOR_DEFAULT;		
	public static boolean USE_MEMORY_MONITOR = USE_MEMORY_MONITOR_DEFAULT;		
		
	/**
	 * The current file plus three older generations: 1 is the newest rotated file and 3 the
	 * oldest.
	 */
	private static final String FILENAME = "logSwanMobile.txt";
	private static final String FILENAME1 = "logSwanMobile1.txt";
	private static final String FILENAME2 = "logSwanMobile2.txt";
	private static final String FILENAME3 = "logSwanMobile3.txt";
	
	//IPWorks UDP
	private Udpport udp;
	private Runnable rIPWorks;
	private String udpText;
	
	
	/**
	 * Created eagerly, so the constructor runs before any Context is known.
	 */
	private static final LogService log = new LogService();
	public static LogService getInstance() {return log;}
	
	private writeLog m_writeLog;
	
	/**
	 * Reads the seven flags in the fixed order that updateSettings expects and resets the line
	 * counter to 0.
	 */
	public void LogServiceSetContext(Context context)
	{
		mContext = context;		
		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		log_counter = 0;	// Counter to help keep track of multiple log lines			
		
		boolean[] settings = new boolean[7];
		
		settings[0] = prefs.getBoolean("settings_log_global_enabled", LogService.LOG_DEBUG_DEFAULT);
		settings[1] = prefs.getBoolean("settings_syslog_enabled", LogService.LOG_SYSLOG_DEFAULT);
		settings[2] = prefs.getBoolean("settings_filelog_enabled", LogService.LOGGING_TO_FILE_DEFAULT);
		settings[3] = prefs.getBoolean("settings_ahlog_enabled", LogService.LOG_DEBUG_AH_TICK_DEFAULT);
		settings[4] = prefs.getBoolean("settings_sensorlog_enabled", LogService.USE_SENSOR_MONITOR_DEFAULT);
		settings[5] = prefs.getBoolean("settings_phonelog_enabled", LogService.USE_PHONE_MONITOR_DEFAULT);
		settings[6] = prefs.getBoolean("settings_memorylog_enabled", LogService.USE_MEMORY_MONITOR_DEFAULT);
				
		updateSettings(settings);
	}
	public Context LogServiceGetContext()
	{		
		return this.mContext;
	}
	
	/**
	 * Registers the UDP event listener right away. The port is only made active on the first
	 * syslog send.
	 */
	private LogService () {
		SetupIPWorks();		//Get the values for IPWorks but don't create the actual UDP connection yet
		rIPWorks.run();
		m_writeLog = new writeLog();
	}
	
	/**
	 * settings needs at least 7 entries; fewer throw ArrayIndexOutOfBoundsException. The order is
	 * 0 debug, 1 syslog, 2 file, 3 AH tick, 4 sensor, 5 phone, 6 memory. The static flags are
	 * written under the instance lock, but readers read them without it.
	 */
	public synchronized void updateSettings(boolean[] settings)
	{
		LOG_DEBUG = settings[0];
		LOG_SYSLOG = settings[1];
		LOGGING_TO_FILE = settings[2];
		LOG_DEBUG_AH_TICK = settings[3];
		USE_SENSOR_MONITOR = settings[4];
		USE_PHONE_MONITOR = settings[5];
		USE_MEMORY_MONITOR = settings[6];
	}
	
	/**
	 * Queues a log entry with the given type ("DEBUG" or "ERROR"), tag and text and
	 * writes it on a background thread to the Android log and, if enabled, to the
	 * syslog server and the log file.
	 */
	public synchronized void writeToLog(String type, String tag, String text)
		{			
			logElement mlogElement = new logElement(type, tag, text);			
			m_writeLog.addLogData(mlogElement);			
			// One thread is started per queued element, so threads and entries match one for one.
			// Each run takes the head of the queue, so entries are written in the order they were
			// added, whichever thread handles them.
			Thread logThread = new Thread(m_writeLog);
			logThread.setPriority(Thread.MIN_PRIORITY);
			logThread.start();						
		}
	
private class logElement
{
	String mtype;
	String mtag;
	String mtext;
	
	logElement(String type, String tag, String text)
	{
		mtype = type;
		mtag = tag;
		mtext = text;
	}
}



//
// method to write data to the syslog server
//
private void writeToSyslog(logElement Data)
	{		
		String text = Data.mtext;
		String type = Data.mtype;
		String tag = Data.mtag;
		
		// Syslog priority = facility * 8 + severity. User facility (1) with debug (7) gives <15>;
		// with error (3) it gives <11>.
		String pri = "";				
    	try  {    		
    		    		    		
    		//Standard format: time, phone name, tag, text
			// One instant for every field of the time stamp
			java.util.Calendar now = java.util.Calendar.getInstance();
			int year = now.get(java.util.Calendar.YEAR);
			// Locale.US keeps the month abbreviation in English, such as "Jan", whatever the
			// device language.
			String smonth = now.getDisplayName(java.util.Calendar.MONTH,java.util.Calendar.SHORT, java.util.Locale.US);
			int day = now.get(java.util.Calendar.DAY_OF_MONTH);
			int hour = now.get(java.util.Calendar.HOUR_OF_DAY);
			int min = now.get(java.util.Calendar.MINUTE);
			int sec = now.get(java.util.Calendar.SECOND);
			int msec = now.get(java.util.Calendar.MILLISECOND);
			
			//set the requested time
			String time = smonth + " " + String.format("%02d %02d:%02d:%02d.%03d %04d", day, hour, min, sec, msec, year);
			
    		// The counter runs 1..9999 once writing starts, so four digits always fit: 42 becomes
    		// "0042".
    		String sCounter = String.format("%04d", log_counter);
    		if (text == null) {pri = "<15>"; text = "nothing";}
    		if (type.equals("DEBUG")) {pri = "<15>";}
    		if (type.equals("ERROR")) {pri = "<11>";}
    		
    		//Send via IPWorks UDP
			if (!udp.isActive())
			{
				// The port is activated on first use and then left active for later sends.
				udp.setActive(true);
			}

    	udp.setRemoteHost(prefs.getString("settings_syslog_ipadress","127.0.0.1"));    	
    	udp.setRemotePort(prefs.getInt("settings_syslog_port", 514));
    	// Line layout: <pri>Mon dd hh:mm:ss.mmm yyyy phone tag: nnnn-text
    	udpText = pri+time+" "+prefs.getString("settings_unit_phone", "unknown")+" "+tag+": "+sCounter+"-"+text;    	
		udp.send(udpText.getBytes());
    	    	
    	
    	} catch (IPWorksException e) {
    		android.util.Log.e("SwanMobile", "IPWorks UDP error in LogService: " + e.toString());
				
		}    	
   	        	    	        	    	            	    	    	
    }

/**
 * Always writes to the Android log. Only when LOGGING_TO_FILE is set does it also append to the
 * file and rotate it.
 */
private void updateLog(logElement Data)
	{		
		String text = Data.mtext;
		String type = Data.mtype;
		String tag = Data.mtag;
		
		String sCounter = String.format("%04d", log_counter);
		text = sCounter + " " + text;
    	if (text == null) {text = "nothing";}
    	if (type.equals("DEBUG")) { android.util.Log.d(tag, text); }
    	if (type.equals("ERROR")) { android.util.Log.e(tag, text); }

    	//If the parameters are set to log to file....	    	        		    	   
    	if (LOGGING_TO_FILE)
    	{
    		long usedMemInMB;
    		long maxHeapSizeInMB;
    		if (USE_MEMORY_MONITOR) {
	       		   Runtime runtime = Runtime.getRuntime();    					    
    		       // Bytes are converted to MiB by integer division by 1048576 (1024 * 1024), so
    		       // 3,000,000 bytes shows as 2.
    		       usedMemInMB=(runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
    		       maxHeapSizeInMB=runtime.maxMemory() / 1048576L;
	    			text += " - Used heap: " + Long.toString(usedMemInMB,10) + " -- Max heap: " + Long.toString(maxHeapSizeInMB, 10);
	    	}
	    	
    		// When external storage is not mounted writable, the file line is skipped with no
    		// error logged.
    		if (isExternalStorageWritable() == true)
    		{
    			   File root = android.os.Environment.getExternalStorageDirectory();    			   
    			   File file = new File(root, FILENAME); 
    			   
    			   if (!file.exists())
    			   {
    				   try
    				   {
    				   file.createNewFile();
    				   }
    				   catch (IOException e)
    				   {
    					   android.util.Log.e("SwanMobile", "Error creating log file");
    				   }
    			   }

    			   try
    			   {
    						// Create a date string for the log line
    						java.util.Calendar now = java.util.Calendar.getInstance();
    						int year = now.get(java.util.Calendar.YEAR);
    						// Calendar.MONTH is zero-based, so the date string adds 1 (January is
    						// 0 and prints as 01).
    						int month = now.get(java.util.Calendar.MONTH);
    						int day = now.get(java.util.Calendar.DAY_OF_MONTH);
    						int hour = now.get(java.util.Calendar.HOUR_OF_DAY);
    						int min = now.get(java.util.Calendar.MINUTE);
    						int sec = now.get(java.util.Calendar.SECOND);
    						int msec = now.get(java.util.Calendar.MILLISECOND);
    						//set the requested time
    						String time = String.format("%02d-%02d-%04d  %02d:%02d:%02d:%03d", day, month + 1, year, hour, min, sec, msec);    						
    					 
    				         // The file is opened in append mode and closed after every line, so
    				         // file.length() below includes the line just written.
    				         BufferedWriter buf = new BufferedWriter(new FileWriter(file, true)); 
    				         buf.append(time+" - "+text);
    				         buf.newLine();
    				         buf.close();

    				         long filesize = file.length();
    				         // At most three older files are kept. When all three exist, the
    				         // content of logSwanMobile3 is overwritten. The deleted current file
    				         // is created again on the next write.
    				         if (filesize > MAX_FILESIZE)
    				         {    				        	 
    				        	 // Shift the older log files up by one, move the current file to 1 and clear the current file
    				        	 File file1 = new File(root, FILENAME1);
    				        	 
    				        	 File file2 = new File(root, FILENAME2);
    				        	 
    				        	 File file3 = new File(root, FILENAME3);
    							   
    						   
    							   // Each branch copies from the oldest slot toward the newest, so
    							   // no file is overwritten before its content has moved up.
    							   if (!file1.exists()) // if there is no file1, copy file to file1 and clear the new file file
    							   {
    								   try
    								   {
    								   file1.createNewFile();
    								   copy(file, file1);
    								   file.delete();
    								   }
    								   catch (IOException e)
    								   {
    									   android.util.Log.e("SwanMobile", "Error creating/copying log file");
    								   }
    							   }
    							   else if (!file2.exists()) // if there is no file2, copy 1 to 2, file to 1, and clear current file
    							   {
    								   try
    								   {
    								   file2.createNewFile();
    								   copy(file1, file2);
    								   copy(file, file1);
    								   file.delete();
    								   }
    								   catch (IOException e)
    								   {
    									   android.util.Log.e("SwanMobile", "Error creating/copying log file");
    								   }
    							   }    							
    							   else if (!file3.exists()) // if there is no file3, copy 2 to 3, 1 to 2, file to 1, and clear current file
    							   {
    								   try
    								   {
    								   file3.createNewFile();
    								   copy(file2, file3);
    								   copy(file1, file2);
    								   copy(file, file1);
    								   file.delete();
    								   }
    								   catch (IOException e)
    								   {
    									   android.util.Log.e("SwanMobile", "Error creating/copying log file");
    								   }
    							   } 				        	 
    				        	 else // keep 3 last files, then just write over the last one
    				        	 {
    				        		 try
    				        		 {
    				        		 copy(file2, file3);
        				        	 copy(file1, file2);
        				        	 copy(file, file1);
        				        	 file.delete();
        				        	 }
        				        	 catch (IOException e)
    								   {
    									   android.util.Log.e("SwanMobile", "Error creating/copying log file");
    								   }
    				        	 }
				         	}
    			   } catch (IOException e)
    			   {
    				   android.util.Log.e("SwanMobile", "Error writing to log file");
    			   }
    		}
    	}
    	
    }

//Copy a file and overwrite whatever is in the destination file
private static void copy( File src, File dst ) throws IOException {
	// dst is always emptied first. IOExceptions inside are logged here and passed on to the
	// caller, which then keeps the source file.
	try
	{
		dst.delete();
		dst.createNewFile();
		
		FileInputStream inStream = new FileInputStream(src);
		FileOutputStream outStream = new FileOutputStream(dst);
		
		FileChannel inChannel = inStream.getChannel();
	    FileChannel outChannel = outStream.getChannel();

	    inChannel.transferTo(0, inChannel.size(), outChannel);
	    
	    inStream.close();
	    outStream.close();
	}
	catch (IOException e)
	{
		android.util.Log.e("SwanMobile", "Error copying log files");
		throw e;
	}
}


    
//Checks if external storage is available for read and write 
private static boolean isExternalStorageWritable() {
    // MEDIA_MOUNTED means read and write access. MEDIA_MOUNTED_READ_ONLY and every other state
    // give false.
    String state = android.os.Environment.getExternalStorageState();
    if (android.os.Environment.MEDIA_MOUNTED.equals(state)) 
    {
        return true;
    }
    return false;
}	

//set up the baseline for IPWorks but don't start anything
private void SetupIPWorks()
{
	//Runtime license for the IPWorks UDP component
	udp = new Udpport();
	udp.setRuntimeLicense("YOUR_IPWORKS_RUNTIME_LICENSE");	

	   rIPWorks = new Runnable() {
		   public void run()
		   {
		try {
			udp.addUdpportEventListener(new UdpportEventListener() {
				
				@Override
				public void readyToSend(UdpportReadyToSendEvent udparg) {
				}
				
				@Override
				public void error(UdpportErrorEvent udparg) {
				}
				
				@Override
				public void dataIn(UdpportDataInEvent udparg) {
				}
			}
			);
		}

		catch (Exception e)
		{			
		}		
	}
	};	
}

/**
 * Queue of pending entries. Adding and each access inside run lock the singleton, while run itself
 * locks this object, so only one run executes at a time.
 */
private class writeLog implements Runnable {
	
	ArrayList<logElement> logData = new ArrayList<logElement>();
	
	writeLog ()
	{		
	}
	
	public void addLogData (logElement Data)
	{
		synchronized(log)
		{
		logData.add(Data);
		}
	}
	
		@Override
		public synchronized void run() {
			
			// Counts once per started thread, queue empty or not, and wraps from 9999 back to 1.
			log_counter++;
    		if (log_counter == 10000) {log_counter = 1;}  		
			
			if (logData.size() > 0)
			{
			//Also write to SysLog if current task parameters are set to do so
	        if (LOG_SYSLOG) 
	        { 
		    synchronized(log)
		    {
		    // Syslog is sent before the Android and file output. The head entry is removed only
		    // after both have used it.
		    writeToSyslog(logData.get(0));
		    }
		    }	        		    	   
	    	
		synchronized(log)
	    {
		updateLog(logData.get(0));	
	    }
		
		synchronized(log)
		{
		logData.remove(0);
		}
			}
		
		}
		
	
}
	 	            
}
