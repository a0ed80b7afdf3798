package com.renraro.swanmobile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//AlarmDbHelper is a subclass of the Android SQLiteOpenHelper class
//Handles creating and upgrading the application's database
public class AlarmDbHelper extends SQLiteOpenHelper {

    //DATABASE_CREATE - Static variables that store the statement used to 
    //create the database
    private static final String DATABASE_CREATE_TABLE = "create table ";
    /**
     * All four tables get this identical column list. The not null rule means every text field of
     * an Alarm_Message must be set before an insert, or the insert fails.
     */
    private static final String DATABASE_CREATE_COLUMNS =   
            "(_id integer primary key autoincrement,"+ 
            "alarm_id INTEGER not null," + 
            "name TEXT not null," + 
            "address TEXT not null," +
            "details TEXT not null," +
            "clientphonenumber TEXT not null," +
            "clientphonenumber_ui TEXT not null," +
            "clientphonenumber_ext TEXT not null," +
            "alarmdeliveryphonenumber TEXT not null," +
            "cancel_code TEXT not null," +
            "extend_code TEXT not null," +
            "sound_time INTEGER not null," +
            "alarm_time INTEGER not null," +
            "vibrate INTEGER not null," +
            "status TEXT not null," +
            "received_time TEXT not null," +
            "flags INTEGER not null," +
            "alarm_type TEXT not null)";

    //DATABASE_NAME and DATABASE_VERSION used by all of our Table data
    private static final String DATABASE_NAME = "alarmdata.db"; 
    /**
     * Raising this calls onUpgrade, which makes no schema change, so existing databases keep their
     * old tables unless upgrade steps are added there.
     */
    private static final int DATABASE_VERSION = 1;
    
    //Constructor - takes and passes a context object to the superclass
    //always calls super(); which is used to initialize the base class
    public AlarmDbHelper(Context context) { 
        super(context, DATABASE_NAME, null, DATABASE_VERSION); 
    }
    
    //onCreate - called to create the database
    @Override
    public void onCreate(SQLiteDatabase database) { 
        // Runs only when alarmdata.db does not exist yet, creating the four alarm tables with the
        // same schema.
        database.execSQL(DATABASE_CREATE_TABLE+AlarmDbAdapter.DATABASE_TABLE_ACCEPTED+DATABASE_CREATE_COLUMNS);
        database.execSQL(DATABASE_CREATE_TABLE+AlarmDbAdapter.DATABASE_TABLE_CANCELLED+DATABASE_CREATE_COLUMNS);
        database.execSQL(DATABASE_CREATE_TABLE+AlarmDbAdapter.DATABASE_TABLE_TIMEDOUT+DATABASE_CREATE_COLUMNS);
        database.execSQL(DATABASE_CREATE_TABLE+AlarmDbAdapter.DATABASE_TABLE_REMOTE_ACCEPTED+DATABASE_CREATE_COLUMNS);
    }
    
    //onUpgrade - called when upgrading the database
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) { 
    	
    }
}
