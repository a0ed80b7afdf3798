package com.renraro.swanmobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.text.ParsePosition;
import java.util.ArrayList;

//AlarmDbAdapter manages the SQL database and provides methods
//for performing database operations
//(Insert, update, delete, etc)
//opens or closes the alarmdata.db database


/**
* Simple alarms database access helper class. Defines the basic CRUD operations
* for the alarms, and gives the ability to list all alarms.
*/
public class AlarmDbAdapter {  
    /**
     * These column names must match the columns created in AlarmDbHelper, and the order used in
     * the query arrays fixes the cursor indexes 0 to 17 read below.
     */
    public static final String PRIMARYKEY = "_id"; 
    public static final String ALARM_ID = "alarm_id";
    public static final String NAME = "name";
    public static final String ADDRESS = "address";
    public static final String DETAILS = "details";
    public static final String CLIENTPHONENUMBER = "clientphonenumber";
    public static final String CLIENTPHONENUMBER_UI = "clientphonenumber_ui";
    public static final String CLIENTPHONENUMBER_EXT = "clientphonenumber_ext";
    public static final String ALARMDELIVERYPHONENUMBER = "alarmdeliveryphonenumber";
    public static final String CANCEL_CODE = "cancel_code";
    public static final String EXTEND_CODE = "extend_code";
    public static final String SOUND_TIME = "sound_time";
    public static final String ALARM_TIME = "alarm_time";
    public static final String VIBRATE = "vibrate";
    public static final String STATUS = "status";
    public static final String RECEIVED_TIME = "received_time";
    public static final String FLAGS = "flags";
    public static final String ALARM_TYPE = "alarm_type";

    private Context context; 
    private AlarmDbHelper dbHelper; 
    private SQLiteDatabase database; 

    //primary database tables for storing Alarm_Messages
    public static final String DATABASE_TABLE_ACCEPTED = "acceptedtable";
    public static final String DATABASE_TABLE_CANCELLED = "cancelledtable";
    public static final String DATABASE_TABLE_TIMEDOUT = "timedouttable";
    
    //other database tables for storing Alarm_Messages
    public static final String DATABASE_TABLE_REMOTE_ACCEPTED = "remoteacceptedtable";

    /**
    * Constructor - takes the context to allow the database to be
    * opened/created
    * @param context the Context within which to work
    */
    public AlarmDbAdapter(Context context) {
        this.context = context;
        dbHelper = new AlarmDbHelper(this.context); 
    }

    //open - open the database , creates it if it cannot be opened
    public AlarmDbAdapter open() throws SQLException { 
        // open must run before any other method, since database stays null until then.
        database = dbHelper.getWritableDatabase();
        return this; 
    }

    //close - close the database 
    public void close() { 
        dbHelper.close(); 
    }
    
    //createAlarm_Message - Create a new alarm using the values provided.
    //If the Alarm_Message is successfully created return the new
    //rowId else return -1 to indicate failure.
    public long createAlarm_Message(Alarm_Message alarm,String Table) {
        ContentValues initialValues = createContentValues(alarm); 
        // Table should be one of the DATABASE_TABLE_ constants, because all four share the same
        // columns. Returns -1 if the insert fails, for example when a not null column gets a null
        // value.
        return database.insert(Table, null, initialValues); 
    }

    //updateAlarm_Message - update the alarm using the rowId passed in
    //The primary key is used in the update clause
    //returns true/false to indicate success/failure.
    public boolean updateAlarm_Message(long rowId,Alarm_Message alarm,String Table) {
        ContentValues updateValues = createContentValues(alarm);
        // The numeric rowId goes straight into the where clause, e.g. rowId 5 gives "_id=5".
        return database.update(Table, updateValues, PRIMARYKEY + "=" + rowId, null) > 0; 
    }

    //deleteAlarm_Message - deletes the alarm_message specified by the rowId 
    //returns true if deleted, false otherwise
    public boolean deleteAlarm_Message(long rowId,String Table) { 
        return database.delete(Table, PRIMARYKEY + "=" + rowId, null) > 0; 
    }

    //deleteAllAlarm_Messages - deletes all alarm_messages in table 
    //returns the number of Alarms deleted
    public int deleteAllAlarm_Messages(String Table) { 
        // Passing "1" as the where clause makes delete return the number of rows removed.
        return database.delete(Table, "1", null); 
    }
    
    //fetchAllAlarms - Return a Cursor over the list of all alarms in the
    //database
    //Cursor points to all the data,used to access SQL data
    public Cursor fetchAllAlarm_Messages(String Table) {
    	// Newest alarms come first because rows are sorted by the stored received_time text. The
    	// caller owns the cursor and must close it.
    	return database.query(Table, new String[] {
                PRIMARYKEY, ALARM_ID, NAME, ADDRESS, DETAILS, 
                CLIENTPHONENUMBER,CLIENTPHONENUMBER_UI,CLIENTPHONENUMBER_EXT, ALARMDELIVERYPHONENUMBER, CANCEL_CODE, 
                EXTEND_CODE,SOUND_TIME, ALARM_TIME, VIBRATE,STATUS,RECEIVED_TIME, FLAGS,ALARM_TYPE}, null, null, null, null, RECEIVED_TIME + " DESC"); 
    }

    //fetchAlarm_Message_Cursor - return a Cursor positioned at the alarm_message that
    //matches the given rowId points to ONE Alarm_message
    public Cursor fetchAlarm_Message_Cursor(long rowId, String Table) throws SQLException {
    	Cursor cursor = database.query(Table, new String[] {
                PRIMARYKEY, ALARM_ID, NAME, ADDRESS, DETAILS, 
                CLIENTPHONENUMBER,CLIENTPHONENUMBER_UI,CLIENTPHONENUMBER_EXT, ALARMDELIVERYPHONENUMBER, CANCEL_CODE,
                EXTEND_CODE,SOUND_TIME, ALARM_TIME, VIBRATE,STATUS,RECEIVED_TIME,FLAGS,ALARM_TYPE}, 
            		PRIMARYKEY + "=" + rowId, null, null, null, RECEIVED_TIME + " DESC"); 
    	// When no row matches, moveToFirst fails and the cursor is empty, so the caller must check
    	// the count or position before reading.
    	if (cursor != null) 
    		cursor.moveToFirst(); 
		return cursor; 
    }

    //fetchAlarm_Message - return an Alarm_Message that
    //matches the given rowId points to ONE Alarm_message
    //an empty Alarm_Message is returned if no row matches
    public Alarm_Message fetchAlarm_Message(long rowId, String Table) throws SQLException {
    	// This object is returned unchanged when no row matches, so the caller gets a default
    	// Alarm_Message rather than null.
    	Alarm_Message a = new Alarm_Message();
    	Cursor cursor = database.query(Table, new String[] {
                PRIMARYKEY, ALARM_ID, NAME, ADDRESS, DETAILS, 
                CLIENTPHONENUMBER,CLIENTPHONENUMBER_UI,CLIENTPHONENUMBER_EXT, ALARMDELIVERYPHONENUMBER, CANCEL_CODE, 
                EXTEND_CODE,SOUND_TIME, ALARM_TIME, VIBRATE,STATUS,RECEIVED_TIME, FLAGS,ALARM_TYPE}, 
            		PRIMARYKEY + "=" + rowId, null, null, null, null); 
        if (cursor.moveToFirst()) {	
        	a.Db_Key = cursor.getLong(0);
        	a.Alarm_ID = cursor.getInt(1);
        	a.Name = cursor.getString(2);
        	a.Address =  cursor.getString(3);
        	a.Details =  cursor.getString(4);
        	a.ClientPhoneNumber =  cursor.getString(5);
        	a.ClientPhoneNumber_UI =  cursor.getString(6);
        	a.ClientPhoneNumber_Ext =  cursor.getString(7);
        	a.AlarmDeliveryPhoneNumber =  cursor.getString(8);
        	a.CancelCode =  cursor.getString(9);
        	a.ExtendCode =  cursor.getString(10);
        	a.SoundTime =  cursor.getInt(11);
        	a.AlarmTime =  cursor.getInt(12);
        	a.Vibrate =  cursor.getInt(13);
        	// valueOf throws if the stored text is not a constant name. Rows are written with
        	// name(), so renaming a constant breaks reading older rows.
        	a.Status = Alarm_Message.AlarmStatus.valueOf(cursor.getString(14));
        	// Parsing with a ParsePosition returns null rather than throwing when the text does
        	// not match DateFormat.
        	a.ReceivedTime = Alarm_Message.DateFormat.parse(cursor.getString(15),new ParsePosition(0));
        	// The length of the default Flags array of a new Alarm_Message decides how many bits
        	// are read back.
        	a.Flags = convertIntToBooleanArray(cursor.getInt(16),a.Flags.length);
        	a.Alarm_Type = Alarm_Message.AlarmTypes.valueOf(cursor.getString(17));
        }
    	if(cursor != null && !cursor.isClosed())
    		cursor.close();
        return a; 
    }

    //fetchCount - return the number of alarms in a Table
    public long fetchCount(String Table) {
    	// The table name is concatenated into the SQL, so it must be a known table constant.
    	String sql ="SELECT COUNT(*) FROM " + Table;
    	SQLiteStatement statement = database.compileStatement(sql);
    	long count = statement.simpleQueryForLong();
    	statement.close();
    	return count;
    }
    
    //fetchAll - Return a list of all of the alarm managed by
    //the database instance
    public ArrayList<Alarm_Message> fetchAll(String Table) {
    	ArrayList<Alarm_Message> list = new ArrayList<Alarm_Message>();
    	Cursor cursor = database.query(Table, new String[] {
    			PRIMARYKEY, ALARM_ID, NAME, ADDRESS, DETAILS, 
    			CLIENTPHONENUMBER,CLIENTPHONENUMBER_UI,CLIENTPHONENUMBER_EXT, ALARMDELIVERYPHONENUMBER, CANCEL_CODE, 
    			EXTEND_CODE,SOUND_TIME, ALARM_TIME, VIBRATE,STATUS,RECEIVED_TIME, FLAGS,ALARM_TYPE}, 
    			null, null, null, null, RECEIVED_TIME + " DESC");
    	if (cursor.moveToFirst()) {	
    		do {
    			Alarm_Message a = new Alarm_Message();
    			a.Db_Key = cursor.getLong(0);
    			a.Alarm_ID = cursor.getInt(1);
    			a.Name = cursor.getString(2);
    			a.Address =  cursor.getString(3);
    			a.Details =  cursor.getString(4);
    			a.ClientPhoneNumber =  cursor.getString(5);
    			a.ClientPhoneNumber_UI =  cursor.getString(6);
    			a.ClientPhoneNumber_Ext =  cursor.getString(7);
    			a.AlarmDeliveryPhoneNumber =  cursor.getString(8);
    			a.CancelCode =  cursor.getString(9);
    			a.ExtendCode =  cursor.getString(10);
    			a.SoundTime =  cursor.getInt(11);
    			a.AlarmTime =  cursor.getInt(12);
    			a.Vibrate =  cursor.getInt(13);
    			a.Status = Alarm_Message.AlarmStatus.valueOf(cursor.getString(14));
    			a.ReceivedTime = Alarm_Message.DateFormat.parse(cursor.getString(15),new ParsePosition(0));
    			a.Flags = convertIntToBooleanArray(cursor.getInt(16),a.Flags.length);
    			a.Alarm_Type = Alarm_Message.AlarmTypes.valueOf(cursor.getString(17));
    			list.add(a);
    		} while (cursor.moveToNext());
    	}
    	if(cursor != null && !cursor.isClosed())
    		cursor.close();
    	return list;
    }
    
    //createContentValues - values - set of values that map Strings(columns) to values
    //Convert the Alarm into an object that SQLite can understand (ContentValues)
    private ContentValues createContentValues(Alarm_Message alarm) {

    	ContentValues values = new ContentValues();
    	values.put(ALARM_ID, alarm.Alarm_ID);
    	values.put(NAME, alarm.Name);
    	values.put(ADDRESS, alarm.Address);
    	values.put(DETAILS, alarm.Details);    	
    	values.put(CLIENTPHONENUMBER, alarm.ClientPhoneNumber);    	
    	values.put(CLIENTPHONENUMBER_UI, alarm.ClientPhoneNumber_UI);
    	values.put(CLIENTPHONENUMBER_EXT, alarm.ClientPhoneNumber_Ext);
    	values.put(ALARMDELIVERYPHONENUMBER, alarm.AlarmDeliveryPhoneNumber);
    	values.put(CANCEL_CODE, alarm.CancelCode);
    	values.put(EXTEND_CODE, alarm.ExtendCode);    	
    	values.put(SOUND_TIME, alarm.SoundTime);
    	values.put(ALARM_TIME, alarm.AlarmTime);    	
    	values.put(VIBRATE, alarm.Vibrate);
    	// Both enums are stored by name() and read back with valueOf in the fetch methods.
    	values.put(STATUS,alarm.Status.name());    	
    	values.put(RECEIVED_TIME,Alarm_Message.DateFormat.format(alarm.ReceivedTime));
    	values.put(FLAGS,convertBooleanArrayToInt(alarm.Flags));    	
    	values.put(ALARM_TYPE,alarm.Alarm_Type.name());
    	return values;
    }

    /**
     * bits[0] ends up as the lowest bit. For example, {true,false,true,true} gives 0b1101 = 13.
     * Only 32 flags fit, and with more the highest-index ones are shifted out.
     */
    private int convertBooleanArrayToInt(boolean[] bits){
    	int b = 0;
    	for(int i=0;i<bits.length;i++){  
  	      b = (b << 1);
  	      if(bits[bits.length-1-i])  
  	         b |= 0x1;  
  	  }  
 	  return b;  
    }
    
    /**
     * This is the inverse of convertBooleanArrayToInt, where bit i becomes b[i]. For example, 13
     * with Size 4 gives {true,false,true,true}, and bits above Size are ignored.
     */
    private boolean[] convertIntToBooleanArray(int data, int Size){
    	boolean[] b = new boolean[Size];
    	for(int i=0; i<Size;i++){
    		if((data & 0x01) > 0)
    			b[i] = true;
    		else
    			b[i] = false;
    		data = (data >> 1);	
    	}
    	
    	return b;  
       }
}
