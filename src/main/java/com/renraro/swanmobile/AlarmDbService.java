package com.renraro.swanmobile;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
* Simple alarms database service. Creates the shared AlarmDbAdapter
* used by the activities for access to the alarm database
*/
public class AlarmDbService extends Service {

    /* Keyed database entry point */
    public static AlarmDbAdapter AlarmDatabase;
       
    
    //onBind - this service cannot be used to bind to other activities
    //so just return null here
	@Override
	public IBinder onBind(Intent intent) {

        // Binding is not offered, so activities reach the database through the static
        // AlarmDatabase field instead.
        return null;
	}

    //onCreate - called when the service is first created
    //not called everytime the service is intialized, but
    //when it is first instantiated
	@Override
	public void onCreate() {
		//init the database
        AlarmDatabase = new AlarmDbAdapter(this);
        
		// AlarmDatabase stays null until this service is created, and the adapter is not opened
		// here, so users must call open() before using it.
		if(LogService.LOG_DEBUG)
    		LogService.getInstance().writeToLog("DEBUG","SwanMobile","AlarmDbService created");
	}
    
    //onDestroy - android method called when this service is destroyed
	@Override    
	public void onDestroy() {
		if(LogService.LOG_DEBUG)
			LogService.getInstance().writeToLog("DEBUG","SwanMobile","AlarmDbService stopped");
		
		super.onDestroy();
	}
	
    //onStartCommand - called when the service is started using 'startService'
	//RETURN: Service.START_STICKY - the service always stays running,
    //unless explicitly stopped
	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		if(LogService.LOG_DEBUG)
    		LogService.getInstance().writeToLog("DEBUG","SwanMobile","AlarmDbService started/restarted");
    	// After the process is killed, the system recreates the service and may call this with a
    	// null intent, which this method never reads.
    	return Service.START_STICKY;
	}
	
}
