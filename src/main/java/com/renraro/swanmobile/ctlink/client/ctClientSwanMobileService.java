/*
 * Runs as an Android service that links the phone to a remote server through a bound ctClient
 * service. It turns local events into outgoing packets, and incoming packets into listener
 * callbacks, stored settings and notifications. ctSetupConnection binds ctClient and four helper
 * managers. Once ctClient is bound, its connection callback configures it from shared preferences
 * and connects; onConnected and onDisconnected then drive the isConnected flag, the status-bar
 * entry, sounds and DISCONNECT_EVENT_STATUS broadcasts. Manager and monitor callbacks draw a fresh
 * command ID and call a private builder that sends only while connected. onDataReceived
 * acknowledges packets or clears acknowledged ones from ctClient's queue, then parses the payload
 * by subtype.
 */
package com.renraro.swanmobile.ctlink.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.renraro.swanmobile.AlarmHandler;
import com.renraro.swanmobile.Alarm_Message;
import com.renraro.swanmobile.Contact_Manager;
import com.renraro.swanmobile.Disconnectbox;
import com.renraro.swanmobile.GroupItem;
import com.renraro.swanmobile.GroupList;
import com.renraro.swanmobile.Group_Manager;
import com.renraro.swanmobile.IPhoneStateListener;
import com.renraro.swanmobile.ISensorListener;
import com.renraro.swanmobile.IctClientSwanMobileService;
import com.renraro.swanmobile.IctLinkServerSink;
import com.renraro.swanmobile.IctLinkServerSource;
import com.renraro.swanmobile.LogService;
import com.renraro.swanmobile.PhoneStateMonitor;
import com.renraro.swanmobile.R;
import com.renraro.swanmobile.SensorMonitor;
import com.renraro.swanmobile.Settings;
import com.renraro.swanmobile.Settings_Manager;
import com.renraro.swanmobile.SwanMobile;
import com.dravavia.ctlink.client.IctClientListener;
import com.dravavia.ctlink.client.ctClient;
import com.dravavia.ctlink.client.ctClientMessage;
import com.dravavia.ctlink.client.ctHeader;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implements four listener interfaces, so one instance receives ctClient link events, manager
 * requests, sensor readings and phone-state changes. It also fans connection state out to its own
 * two listener lists.
 */
public class ctClientSwanMobileService extends Service implements IctLinkServerSource, IctClientListener, ISensorListener, IPhoneStateListener
{
    // ctClient
    private ctClient                    mctClientService;
    /**
     * Set in onServiceConnected rather than when bindService is called, so doUnbindServices skips
     * a binding that was requested but never completed.
     */
    private boolean                     mIsBound_CL;
    /**
     * Address stored by ctSetupConnection. The empty string selects ctClient's no-argument
     * Connect; any other value is passed to Connect(String).
     */
    private String                      mIPAddress = "";

    // AlarmHandler
    private AlarmHandler                 mAlarmHandlerService;
    /**
     * Same rule as mIsBound_CL, for the alarm handler binding.
     */
    private boolean                      mIsBound_AM;

    // GroupManager
    private Group_Manager                mGroupManagerService;
    /**
     * Same rule as mIsBound_CL, for the group manager binding.
     */
    private boolean                      mIsBound_GM;

    // ContactPersonManager
    private Contact_Manager              mContactPersonManagerService;
    /**
     * Same rule as mIsBound_CL, for the contact manager binding.
     */
    private boolean                      mIsBound_CM;

    // SettingsManager
    private Settings_Manager             mSettingsManagerService;
    /**
     * Same rule as mIsBound_CL, for the settings manager binding; onConnected also checks it
     * before asking that manager for a setup.
     */
    private boolean                      mIsBound_SM;

    // Internal
    private boolean                      isConnected;
    private SharedPreferences            prefs;
    /**
     * Remembers that a low-battery packet went out, so onBatteryLevelChanged reports only
     * crossings of the threshold, not every reading below it.
     */
    private boolean                      lowBatterySend;
    /**
     * Last level from onBatteryLevelChanged, reported in phone-status packets; it is 0 until the
     * first reading arrives.
     */
    private int                          batteryLevel;
    /**
     * 1 while plugged in and 0 otherwise, as set by onBatteryLevelChanged, and sent in
     * phone-status packets.
     */
    private byte                         powerStatus;
    /**
     * Last signal-strength text from onRSSIChanged; it stays empty until the first update.
     */
    private String                       rssiGSM;
    /**
     * Formatted by onLocationChanged and sent both as the GSM alarm location and in phone status;
     * it stays empty until the first update.
     */
    private String                       cellGSM;
    /**
     * Command ID counter shared by every outgoing notification. Callers pre-increment it, so the
     * first ID is 1, and as a Java short it wraps from 32767 to -32768.
     */
    private short                        mCommand_ID_Client;
    private NotificationManager          mNotificationManager;
    private PowerManager                 powermanager;
    /**
     * Partial wake lock acquired in onCreate and released in onDestroy, so the CPU keeps running
     * while the screen is off.
     */
    private PowerManager.WakeLock        wakelock;
    /**
     * Posted by onDisconnected on hNotificationDelay. When it fires, it shows the full disconnect
     * notice, including the Disconnectbox activity, and clears mNotifyDelayRunning so the next
     * onConnected posts its own notification.
     */
    private Runnable                     rNotificationDelayTimer = new Runnable()
    {
        @Override
        public void run()
        {
            sendDisconnectNotification(true);
            mNotifyDelayRunning = false;
            if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "ctClientSwanMobileService Delayed notification broadcasted"); }
        }
    };
    /**
     * Created in onCreate, which runs on the main thread, so the delayed runnable runs there as
     * well.
     */
    private Handler                      hNotificationDelay;
    /**
     * True while a delayed disconnect notification is pending. onConnected reads it to suppress
     * the connect notification and sound when the link came back before the disconnect was ever
     * shown.
     */
    private boolean                      mNotifyDelayRunning;
    /**
     * Counter appended as four bytes to each UDP keep-alive payload; it is incremented before use,
     * so the first packet carries 1.
     */
    private int                          udp_keepalive_count;
    /**
     * Counts application-layer alive ticks that were sent while connected; it travels in the last
     * field of the tick's phone-status packet.
     */
    private int                          tcp_keepalive_count;
    /**
     * Only one notification sound is kept at a time; playnotification releases the previous player
     * before creating the next one.
     */
    private MediaPlayer                  pMediaPlayer;
    /** The user's music volume from before the notification sounds capped it. */
    private int                          volume_org;
    private AudioManager                 audioManager;
    /**
     * Crypto byte copied into every outgoing packet. It is loaded from settings_crypto in onCreate
     * and replaced while a setup response is parsed.
     */
    private byte                         mCrypto;
    /**
     * Created in onCreate, but started only when ctClient binds and stopped when that binding goes
     * away.
     */
    private SensorMonitor                sensorMonitor;
    private PhoneStateMonitor            phoneState;
    /**
     * Rebuilt from scratch on every UDP keep-alive; see updateAndSendKeepAliveCount.
     */
    private byte[]		                 udp_keepalive_packet;
    /**
     * Retry count set on every outgoing packet, acknowledgements included: 0 in test-subscription
     * mode, SEND_RETRY_COUNT otherwise. It is fixed when onCreate runs.
     */
    private int                          pSEND_RETRY_COUNT;
    /**
     * Executor with a single worker thread that runs the application alive tick; onDestroy shuts
     * it down for good.
     */
    private ScheduledThreadPoolExecutor  tTasks;
    /**
     * Built by AliveTick(true) and null when ticks are disabled, so it must be set before it is
     * handed to scheduleAtFixedRate.
     */
    private Runnable                     tAPPAliveTimeout;
    /**
     * Handle to the scheduled tick, kept so that a new setup response or onDestroy can cancel it.
     */
    private ScheduledFuture<?>           fAPPAliveTimeout;


    // Broadcast
    private static final String          TCP_ALIVE_TICK_ACTION = "SwanMobile_TCP_Alive_Tick";

    /**
     * toString of these names is sent as the Connection_Update extra, so renaming a constant
     * changes what broadcast receivers see; UNKNOWN is never sent by this class.
     */
    public enum ConnectionStatus
    {
        CONNECTED,
        DISCONNECTED,
        UNKNOWN
    }

    /**
     * Local binder: clients in the same process get the service instance itself and call its
     * public methods directly.
     */
    public class ServiceBinder extends Binder
    {
        public ctClientSwanMobileService getService()
        {
            return ctClientSwanMobileService.this;
        }
    }

    /**
     * Configures ctClient from preferences as soon as the binding completes and then connects, so
     * every successful bind also starts a connection attempt.
     */
    private ServiceConnection mctClientConnection = new ServiceConnection()
    {
       @Override
       public void onServiceConnected(ComponentName className, IBinder service)
       {
           if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Connecting ctClientSwanMobileService to ctClient service"); }
           mIsBound_CL = true;
           mctClientService = ((ctClient.ctClientBinder)service).getService();
           // set log to true
           mctClientService.setEnableLog(true);
           // Registered before Connect is called, so this instance is already a listener when
           // connection events begin.
           mctClientService.addctClientEventListener(ctClientSwanMobileService.this);
           mctClientService.setClientType(CLIENT_TYPE);
           // Defaults when a key is missing: UDP keep-alive tick 0, TCP port 8888, UDP port 7777
           // and server alive tick 25. An accepted setup response later overwrites both ticks.
           mctClientService.setUDPKeepAliveTick(prefs.getInt("settings_keepalive_tick", 0));
           mctClientService.setIP_Remote_Port(prefs.getInt("settings_system_ip_port", 8888));
           mctClientService.setUDP_Remote_Port(prefs.getInt("settings_system_udp_port", 7777));
           mctClientService.setConnectRetry(-1);
           mctClientService.setctServerAliveTick(prefs.getInt("settings_native_alive_tick", 25));

           // Row 0 holds message types and row 1 holds subtypes, paired column by column. In
           // test-subscription mode the eight inbound subtypes are registered under CLIENT_TYPE;
           // otherwise a single 0/0 pair is registered.
           int [][] reg;
           if (prefs.getBoolean("system_testsubscription_mode", false))
           {
               reg = new int [][] {
                       {CLIENT_TYPE, CLIENT_TYPE, CLIENT_TYPE, CLIENT_TYPE, CLIENT_TYPE, CLIENT_TYPE, CLIENT_TYPE, CLIENT_TYPE},
                       {ALARMREQUESTNOTIFICATION, ARCHIVEDALARMRESPONSE, GROUPUPDATERESPONSE, CONTACTPERSONRESPONSE, SETUPRESPONSE, ALIVEACKNOWLEDGERESPONSE, PHONESTATUSREQUEST, CTLINK_ACK_SERVER_TO_CLIENT_SUBTYPE},
               };
           }
           else
           {
               reg = new int [][] {
                       {0},
                       {0},
               };
           }
           mctClientService.setRegistration(reg);

           // An empty address calls the no-argument Connect; otherwise the address saved by
           // ctSetupConnection is used.
           if (mIPAddress.equals(""))
           {
           mctClientService.Connect();
           }
           else
           {
           	mctClientService.Connect(mIPAddress);
           }

           // Monitor callbacks lead to sends through mctClientService, which is assigned earlier
           // in this callback.
           if (sensorMonitor != null) { sensorMonitor.start(); }
           if (phoneState != null) { phoneState.start(); }
       }

       @Override
       public void onServiceDisconnected(ComponentName className)
       {
           if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Disconnecting ctClientSwanMobileService from ctClient service"); }
           // doUnbindServices also calls this directly, because the platform does not call
           // onServiceDisconnected after an explicit unbind. The listener is removed before the
           // reference is dropped.
           mctClientService.delctClientEventListener(ctClientSwanMobileService.this);
           mctClientService = null;
           if (sensorMonitor != null) { sensorMonitor.stop(); }
           if (phoneState != null) { phoneState.stop(); }
       }
    };
    /**
     * The four manager connections share one pattern. Connecting sets the bound flag, takes the
     * instance from the binder with this service passed in, and registers a listener.
     * Disconnecting removes the listener and drops the reference.
     */
    private ServiceConnection mAlarmHandlerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Connecting ctClientSwanMobileService to Alarm Handler service"); }
            mIsBound_AM = true;
            mAlarmHandlerService = ((AlarmHandler.alarmHandlerBinder)service).getService(ctClientSwanMobileService.this);
            mAlarmHandlerService.addAlarmHandlerEventListener();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Disconnecting ctClientSwanMobileService from Alarm Handler service"); }
            mAlarmHandlerService.delAlarmHandlerEventListener();
            mAlarmHandlerService = null;
        }
    };
    private ServiceConnection mGroupManagerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Connecting ctClientSwanMobileService to Group Manager service"); }
            mIsBound_GM = true;
            mGroupManagerService = ((Group_Manager.groupManagerBinder)service).getService(ctClientSwanMobileService.this);
            mGroupManagerService.addGroupManagerEventListener(ctClientSwanMobileService.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Disconnecting ctClientSwanMobileService from Group Manager service"); }
            mGroupManagerService.delGroupManagerEventListener(ctClientSwanMobileService.this);
            mGroupManagerService = null;
        }
    };
    private ServiceConnection mContactPersonManagerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Connecting ctClientSwanMobileService to Contact Manager service"); }
            mIsBound_CM = true;
            mContactPersonManagerService = ((Contact_Manager.contactPersonManagerBinder)service).getService(ctClientSwanMobileService.this);
            mContactPersonManagerService.addContactManagerEventListener(ctClientSwanMobileService.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Disconnecting ctClientSwanMobileService from Contact Manager service"); }
            mContactPersonManagerService.delContactManagerEventListener(ctClientSwanMobileService.this);
            mContactPersonManagerService = null;
        }
    };
    private ServiceConnection mSettingsManagerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Connecting ctClientSwanMobileService to Settings Manager service"); }
            mIsBound_SM = true;
            mSettingsManagerService = ((Settings_Manager.settingsManagerBinder)service).getService(ctClientSwanMobileService.this);
            mSettingsManagerService.addSettingsManagerEventListener(ctClientSwanMobileService.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Disconnecting ctClientSwanMobileService from Settings Manager service"); }
            mSettingsManagerService.delSettingsManagerEventListener(ctClientSwanMobileService.this);
            mSettingsManagerService = null;
        }
    };

    /**
     * Message type placed on every packet sent here. Incoming packets must carry it before they
     * are acknowledged or matched against the send queue.
     */
    private static final short CLIENT_TYPE                               = 525;
    /**
     * Subtypes 10000 and 10001 mark acknowledgements in each direction: onDataReceived sends the
     * first and consumes the second.
     */
    private static final short CTLINK_ACK_CLIENT_TO_SERVER_SUBTYPE      = 10000;
    private static final short CTLINK_ACK_SERVER_TO_CLIENT_SUBTYPE      = 10001;
    /**
     * Outbound subtypes 1 to 5, 100 and 200 to 203 are set by the builder methods below.
     */
    private static final short ALARMRESPONSENOTIFICATION_SUBTYPE        = 1;
    private static final short ARCHIVEDALARMNOTIFICATION_SUBTYPE        = 2;
    private static final short GROUPUPDATENOTIFICATION_SUBTYPE          = 3;
    private static final short CONTACTPERSONNOTIFICATION_SUBTYPE        = 4;
    private static final short RAISEALARMNOTIFICATION_SUBTYPE           = 5;
    private static final short CONNECTNOTIFICATION_SUBTYPE              = 100;
    private static final short SETUPNOTIFICATION_SUBTYPE                = 200;
    private static final short ALIVENOTIFICATION_SUBTYPE                = 201;
    private static final short PHONESTATUSNOTIFICATION_SUBTYPE          = 202;
    private static final short BATTERYSTATUSNOTIFICATION_SUBTYPE        = 203;
    /**
     * Inbound subtypes from 5001 upward are registered in test-subscription mode; onDataReceived
     * dispatches four of them plus PHONESTATUSREQUEST.
     */
    private static final short ALARMREQUESTNOTIFICATION                 = 5001;
    private static final short ARCHIVEDALARMRESPONSE                    = 5002;
    private static final short GROUPUPDATERESPONSE                      = 5003;
    private static final short CONTACTPERSONRESPONSE                    = 5004;
    private static final short SETUPRESPONSE                            = 5200;
    private static final short ALIVEACKNOWLEDGERESPONSE                 = 5201;
    private static final short PHONESTATUSREQUEST                       = 5202;
    /**
     * Preference key for the connection counter. onConnected increments it, an accepted setup
     * response resets it to 1, and phone-status packets report it.
     */
    public  static final String SWANMOBILESERVICE_CONNECTION_COUNT      = "swanmobile_connection_count";
    /**
     * Serves both as the notification ID, so the foreground, connect and disconnect entries
     * replace one another, and as the tag-source byte of every packet.
     */
    private static final int CONNECTION_ID								= 1;
    /**
     * Retries per packet outside test-subscription mode. SEND_RETRY_TIMEOUT is passed unchanged to
     * setRetryTimeOut.
     */
    private static final int SEND_RETRY_COUNT							= 5;
    private static final int SEND_RETRY_TIMEOUT							= 5;

    /**
     * Vector methods are synchronized one call at a time; the dispatch loops read size once and
     * then index up to it.
     */
    private Vector<IctLinkServerSink> serversink_listeners = new Vector<IctLinkServerSink>();
    private Vector<IctClientSwanMobileService> ctclient_service_listeners = new Vector<IctClientSwanMobileService>();

    private ServiceBinder binder = new ServiceBinder();

    /**
     * Ordinals are stored under settings_location_type and sent as the location type, so
     * reordering the constants changes both meanings.
     */
    private enum LOCATION
    {
        NO_LOCATION,
        GPS,
        NFC,
        GSM
    }
    /**
     * Only NORMAL_ALARM exists; its ordinal, 0, is the alarm type in every raise-alarm packet.
     */
    private enum ALARM_TYPE
    {
        NORMAL_ALARM
    }

    public IBinder onBind(Intent arg0)
    {
        return binder;
    }

    /**
     * Resets state, reads mode-dependent settings, takes the wake lock and arms the alive tick. No
     * binding happens here; the connection waits for ctSetupConnection.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        isConnected = false;
        mIsBound_CL = false;
        mIsBound_AM = false;
        mIsBound_GM = false;
        mIsBound_CM = false;
        mIsBound_SM = false;
        lowBatterySend = false;
        batteryLevel = 0;
        powerStatus = 0;
        rssiGSM = "";
        cellGSM = "";
        // All counters start at 0, so the first command ID, UDP keep-alive count and TCP alive
        // count sent are each 1.
        mCommand_ID_Client = 0;
        udp_keepalive_count = 0;
        tcp_keepalive_count = 0;
        mNotifyDelayRunning = false;
        // Test-subscription mode sends every packet with zero retries.
        if (prefs.getBoolean("system_testsubscription_mode", false))
        {
            pSEND_RETRY_COUNT = 0;
        }
        else
        {
            pSEND_RETRY_COUNT = SEND_RETRY_COUNT;
        }

        tTasks = new ScheduledThreadPoolExecutor(1);

        // Restoring the crypto byte from settings_crypto lets the value from the last accepted
        // setup response survive a restart.
        mCrypto = (byte)prefs.getInt("settings_crypto", 0);
        sensorMonitor = new SensorMonitor(this, this);
        phoneState = new PhoneStateMonitor(this, this);
        powermanager = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        // The lock is not reference counted, so the single release in onDestroy frees it however
        // often it was acquired.
        wakelock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ctClientSwanMobileService");
        wakelock.setReferenceCounted(false);
        wakelock.acquire();
        if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "ctClientSwanMobileService wakelock acquired"); }

        // The no-argument Handler binds to the main looper, because onCreate runs there;
        // onDisconnected posts to it and onConnected cancels from it.
        hNotificationDelay = new Handler();

        // AliveTick(true) must come first, because it creates tAPPAliveTimeout and scheduling a
        // null Runnable throws. With a stored tick of 60, the first phone status goes out after 5
        // s and then every 60 s. The 1000L keeps the product in long arithmetic.
        if (prefs.getInt("settings_alive_tick", 0) > 0)
        {
            AliveTick(true);
        	fAPPAliveTimeout = tTasks.scheduleAtFixedRate(tAPPAliveTimeout, 5000, prefs.getInt("settings_alive_tick", 0) * 1000L, TimeUnit.MILLISECONDS);
        	if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Application layer Alive tick started with stored timeout parameter"); }
        }
        else
        {
			AliveTick(false);
			if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Application layer Alive tick stopped due to stored timeout = 0"); }
        }

        // Notification init
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Show foreground only when using IP connection
        if (prefs.getString("settings_use_ip_sms", "").equals("IP"))
        {
            // Starts the service in the foreground with the disconnected icon; later entries reuse
            // CONNECTION_ID and replace this one in place. With any other value of
            // settings_use_ip_sms, no foreground entry is posted.
            int icon = R.drawable.tunstalldisconnect;
            CharSequence tickerText = getString(R.string.notification_content_disconnected);
            long when = System.currentTimeMillis();
            Notification notification = new Notification(icon, tickerText, when);
            Context context = getApplicationContext();
            CharSequence contentTitle = getString(R.string.notification_content_title);
            CharSequence contentText = getString(R.string.notification_content_disconnected);
            Intent notificationIntent = new Intent(this, SwanMobile.class);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // SINGLE_TOP with the launcher action avoids starting a second copy of the activity
            // when it is already on top.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
            // FLAG_NO_CLEAR keeps the entry from being removed by the user's clear-all.
            notification.flags = Notification.FLAG_NO_CLEAR;
            startForeground(CONNECTION_ID, notification);
        }

        if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "CTLinkClientService service started"); }
    }

    /**
     * Cancels the pending disconnect notice first, because that runnable uses
     * mNotificationManager, which is nulled further down.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        hNotificationDelay.removeCallbacks(rNotificationDelayTimer);
        rNotificationDelayTimer = null;
        hNotificationDelay = null;
        // cancel(true) also interrupts a tick that is running at that moment.
        if (fAPPAliveTimeout != null)
        {
        	fAPPAliveTimeout.cancel(true);
        	fAPPAliveTimeout = null;
        }
        // Unbinding runs each connection's disconnect callback, which removes this service as a
        // listener from ctClient and the managers.
        doUnbindServices();
        mNotificationManager.cancelAll();
        mNotificationManager = null;
        if (pMediaPlayer != null)
        {
            pMediaPlayer.release();
            pMediaPlayer = null;
        }
        // purge drops cancelled tasks and shutdownNow stops the worker. The executor cannot be
        // reused, so ticks resume only in a newly created service.
        tTasks.purge();
        tTasks.shutdownNow();
        if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "CTLinkClientService service stopped"); }
        if (wakelock.isHeld())
        {
           	if (LogService.LOG_DEBUG) {    LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "ctClientSwanMobileService wakelock released"); }
            wakelock.release();
        }
    }

    /**
     * Returns the literal "<Version not found>" when the package lookup fails; the result goes
     * into phone-status packets.
     */
    public String getAppVersion()
    {
    	String fPackageName = getPackageName();
        String fVersionName = "<Version not found>";
        try
        {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(fPackageName, 0);
            fVersionName = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {}
        return fVersionName;
    }
    
    public boolean isConnected()
    {
    	return isConnected;
    }

    /**
     * Asks ctClient for its local address, which the connect and disconnect broadcasts carry.
     * ctClient must be bound, because mctClientService is dereferenced without a check.
     */
    public String getIPAddress()
    {
        return mctClientService.getLocalIP();
    }

    /**
     * Stores the address before branching, so both paths use it. While connected, ctClient
     * disconnects and reconnects at once. Otherwise all services are bound, and ctClient's
     * connection callback connects with mIPAddress.
     */
    public void ctSetupConnection(String ipaddress)
    {
        mIPAddress = ipaddress;
        if (isConnected)
        {
            mctClientService.Disconnect();
            if (mIPAddress.equals(""))
            {
                mctClientService.Connect();
            }
            else
            {
                mctClientService.Connect(mIPAddress);
            }
        }
        else
        {
            doBindServices();
        }
    }
    
    /**
     * Sinks receive parsed alarm requests, group lists and contact responses from onDataReceived.
     */
    public void addctClientSwanMobileServerSinkListener(IctLinkServerSink ctel)
    {
        serversink_listeners.add(ctel);
        if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Add Server Sink Listener in ctClientSwanMobileService"); }
    }

    public void delctClientSwanMobileServerSinkListener(IctLinkServerSink ctel)
    {
        serversink_listeners.remove(ctel);
        if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Remove Server Sink Listener in ctClientSwanMobileService"); }
    }

    /**
     * Service listeners receive connect and disconnect events and every battery reading.
     */
    public void addctClientServiceListener(IctClientSwanMobileService ctcl)
    {
        ctclient_service_listeners.add(ctcl);
        if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Add Service Listener in ctClientSwanMobileService"); }
    }

    public void delctClientServiceListener(IctClientSwanMobileService ctcl)
    {
        ctclient_service_listeners.remove(ctcl);
        if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Remove Service Listener in ctClientSwanMobileService"); }
    }

    /**
     * Maps the stored index to a LOCATION, falling back to NO_LOCATION when it is out of range.
     * Index 3 selects GSM and sends cellGSM, 0 sends "Unknown", 1 or 2 sends "Not supported", and
     * 9 or -1 behave like 0.
     */
    @Override
    public void onRaiseAlarmNotification()
    {
        LOCATION[] locations = LOCATION.values();
        int location_index = prefs.getInt("settings_location_type", LOCATION.NO_LOCATION.ordinal());
        LOCATION location_type = (location_index >= 0 && location_index < locations.length) ? locations[location_index] : LOCATION.NO_LOCATION;
        String location;
        switch (location_type)
        {
            case NO_LOCATION:
                location = "Unknown";
                break;
            case GSM:
                location = cellGSM;
                break;
            case GPS:
            case NFC:
            default:
                location = "Not supported";
        }
        // The pre-increment gives each alarm a new command ID, which also becomes the tag ID that
        // an incoming acknowledgement is matched against.
        raiseAlarmNotification(ALARM_TYPE.NORMAL_ALARM.ordinal(), location_type.ordinal(), location, ++mCommand_ID_Client);
    }

    /**
     * Answers a server alarm request. ACCEPTED, REJECTED and TIMEDOUT become 0, 1 and 2, and any
     * other status becomes -1, all sent as a byte. The request's command ID and tag source are
     * reused instead of drawing a new ID, so the reply carries the request's identity.
     */
    @Override
    public void onAlarmResponseNotification(Alarm_Message alarm_message)
    {
        // The stored ID is narrowed to a short to match the command-ID element of the packet.
        short command_id = (short)alarm_message.Command_ID;
        int alarmID = alarm_message.Alarm_ID;
        int action;
        switch (alarm_message.Status)
        {
            case ACCEPTED:
                action = 0;
                break;
            case REJECTED:
                action = 1;
                break;
            case TIMEDOUT:
                action = 2;
                break;
            default:
                action = -1;
        }
        byte tagsource = alarm_message.TagSourceRcv;
        alarmResponseNotification(command_id, alarmID, action, tagsource);
    }

    /**
     * Draws a new command ID; the customer ID and action are sent exactly as given.
     */
    @Override
    public void onArchivedAlarmNotification(int costumerID, int action)
    {
        archivedAlarmNotification(++mCommand_ID_Client, costumerID, action);
    }

    /**
     * update becomes 1 or 0 for its byte field. Either list may be null; groupUpdateNotification
     * handles that case.
     */
    @Override
    public void onGroupUpdateNotification(int type, int action, boolean update, ArrayList<GroupItem> mylist, ArrayList<GroupItem> notlist)
    {
        int upd;
        if (update)
        {
            upd = 1;
        }
        else
        {
            upd = 0;
        }
        groupUpdateNotification(++mCommand_ID_Client, type, action, upd, mylist, notlist);
    }

    @Override
    public void onContactPersonNotification(int action, String contactPIN)
    {
        contactPersonNotification(++mCommand_ID_Client, action, contactPIN);
    }

    @Override
    public void onSetupNotification()
    {
        if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Setup Notification request received from Settings Manager"); }
        setupNotification(++mCommand_ID_Client);
    }

    /**
     * Sends a battery packet only when the level crosses the low threshold. With a threshold of
     * 20, readings of 19 and then 18 send one packet with status 1, and a later 20 sends one with
     * status 0. Level and plug state are always stored, and every service listener hears every
     * reading.
     */
    @Override
    public void onBatteryLevelChanged(int level, boolean plugged)
    {
        batteryLevel = level;
        byte power = (plugged) ? (byte)1 : (byte)0;
        powerStatus = power;
        int lowbatt;
        // Settings.BATTERY_FULL applies until a setup response stores settings_low_batt_level.
        if (level < prefs.getInt("settings_low_batt_level", Settings.BATTERY_FULL))
        {
            lowbatt = 1;
        }
        else
        {
            lowbatt = 0;
        }
        // The flag flips whether or not the packet went out, because the builder sends only while
        // connected.
        if (lowbatt == 1 && !lowBatterySend)
        {
            batteryStatusNotification(lowbatt, power, ++mCommand_ID_Client);
            lowBatterySend = true;
        }
        if (lowbatt == 0 && lowBatterySend)
        {
            batteryStatusNotification(lowbatt, power, ++mCommand_ID_Client);
            lowBatterySend = false;
        }

        int size = ctclient_service_listeners.size();
        for (int i=0; i<size; i++)
        {
        	ctclient_service_listeners.get(i).onBatteryChanged(level, plugged);
        }
    }

    /**
     * Temperature, light and proximity readings, and service-state changes, are accepted and
     * ignored.
     */
    @Override
    public void onTemperatureChanged(float temp)
    {
    }

    @Override
    public void onLightChanged(float lux)
    {
    }

    @Override
    public void onProximityChanged(float cm)
    {
    }

    @Override
    public void onServiceStateChanged(int state)
    {
    }

    /**
     * Stored only; the value goes out with the next phone-status packet.
     */
    @Override
    public void onRSSIChanged(String signalStrength)
    {
        rssiGSM = signalStrength;
    }

    /**
     * Cid 1234 and Lac 56 give "CID = 1234;LAC = 56", the text sent as the GSM location and cell
     * field.
     */
    @Override
    public void onLocationChanged(String Cid, String Lac)
    {
        cellGSM = "CID = " + Cid + ";" + "LAC = " + Lac;
    }

    /**
     * BIND_AUTO_CREATE creates each service if needed. The connection objects run as each bind
     * completes, and only ctClient's callback starts the link.
     */
    private void doBindServices()
    {
        // Bind ctClient
        bindService(new Intent(this, ctClient.class), mctClientConnection, Context.BIND_AUTO_CREATE);
        // Bind Settings Manager
        bindService(new Intent(this, Settings_Manager.class), mSettingsManagerConnection, Context.BIND_AUTO_CREATE);
        // Bind Alarm Handler
        bindService(new Intent(this, AlarmHandler.class), mAlarmHandlerConnection, Context.BIND_AUTO_CREATE);
        // Bind Group Manager
        bindService(new Intent(this, Group_Manager.class), mGroupManagerConnection, Context.BIND_AUTO_CREATE);
        // Bind Contact Person Manager
        bindService(new Intent(this, Contact_Manager.class), mContactPersonManagerConnection, Context.BIND_AUTO_CREATE);
    }
    /**
     * Only connections whose onServiceConnected has run are unbound. Each disconnect callback is
     * invoked by hand and its flag cleared, so calling this twice does nothing the second time.
     */
    private void doUnbindServices()
    {
        if (mIsBound_CL)
        {
            unbindService(mctClientConnection);
            mctClientConnection.onServiceDisconnected(null);
            mIsBound_CL = false;
        }
        if (mIsBound_SM)
        {
            unbindService(mSettingsManagerConnection);
            mSettingsManagerConnection.onServiceDisconnected(null);
            mIsBound_SM = false;
        }
        if (mIsBound_AM)
        {
            unbindService(mAlarmHandlerConnection);
            mAlarmHandlerConnection.onServiceDisconnected(null);
            mIsBound_AM = false;
        }
        if (mIsBound_GM)
        {
            unbindService(mGroupManagerConnection);
            mGroupManagerConnection.onServiceDisconnected(null);
            mIsBound_GM = false;
        }
        if (mIsBound_CM)
        {
            unbindService(mContactPersonManagerConnection);
            mContactPersonManagerConnection.onServiceDisconnected(null);
            mIsBound_CM = false;
        }
    }

    // CTLink Client Interface
    @Override
    public void onDataReceived(ctClientMessage rx_packet)
    {
        // Works in two stages. A protocol stage reads the command ID and the sender's uid, then
        // either clears an acknowledged packet from ctClient's queue or acknowledges the incoming
        // one. An application stage switches on the subtype alone, whatever the type, and parses
        // the payload element by element.
        if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "onDataReceived Event received"); }

    	// part counts every element visited, whatever its type, so a handler's final part check
    	// equals the element count. A wrongly typed element leaves its field at the default but
    	// still advances part.
    	int 	part = 0;
    	
    	// Common
        short 	command_id = 0;
        // Stays empty unless element 1 is a string.
        String 	rcv_uid = "";
                 	
        ctClientMessage.Element<?> payloadelement;
        
        //---------------------------------------------------------------------
    	// Elements of messages
        //---------------------------------------------------------------------
        
    	// Common Setup
        int  	alarmsound_duration = 0;
        int  	warnbatt = 0;
        int  	lowbatt = 0;
        int  	alive_tick = 0;
        int  	keepalive_tick = 0;
        int  	crypto = 0;
        int  	location_type = 0;
        int  	extra_button = 0;
        int  	use_voip = 0;
        String 	uid = ""; 	
        String 	cancel_code = ""; 	
        String 	postpone_code = ""; 	
        String 	alarmcentral_phone = ""; 	
        String 	contact_phone = ""; 	
        String 	contact_pin = ""; 	
        String 	pin = ""; 	
        String 	sip_username = ""; 	
        String 	sip_password = ""; 	
        String 	sip_domain = ""; 	
        String 	sip_gateway = ""; 	
        String 	costumer_name = ""; 	
        String 	costumer_address = ""; 	
        String 	costumer_telephone = ""; 	
        String 	costumer_info = ""; 	
        String 	contact_name = ""; 	
        String 	costumer_id = ""; 	
        String 	group_name = "";

    	// Alarm Request
        int  	alarm_no = 0;
        int  	alarm_type = 0;
        int  	alarm_timeout = 0;
        int  	alarm_flags = 0;	

        // Contact Person Response
        int  	action = 0;

        // Group Update
        int		membership_group_count = 0;
        int		membership_group_member_count = 0;
        int		nativealive_tick = 0;
		int		nonmembership_group_count = 0;
		int		nonmembership_group_member_count = 0;
		int		group_type = 0;

        // User extracting ID
        try
        {
        	// Read from payload bytes 2 and 3, low byte first: 0x34 at byte 2 and 0x12 at byte 3
        	// give 0x1234.
        	command_id = (short)(((rx_packet.getPayload()[3]<<8) & 0xFF00) | (rx_packet.getPayload()[2] & 0x00ff));
            // Element 1 holds the unit's uid; element type 10 carries a String, as the casts
            // throughout show.
            payloadelement = rx_packet.getElement(rx_packet.getPayload(), 1);
            if (payloadelement.Type == 10)
            {
                rcv_uid = (String)payloadelement.Data.get(0);
            }
            if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Packet [" + Short.toString(rx_packet.getType()) + "," + Short.toString(rx_packet.getSType()) + "] with Command ID: " + Short.toString(command_id) + " received"); }

            // An acknowledgement for this unit. The queued packet whose tag ID equals the
            // acknowledged command ID has its timer stopped and is removed, and the packet now at
            // the head of the queue has its timer started here.
            if (rx_packet.getType() == CLIENT_TYPE
            &&  rx_packet.getSType() == CTLINK_ACK_SERVER_TO_CLIENT_SUBTYPE
            &&  rcv_uid.equals(prefs.getString("settings_unit_phone", "")))
            {
            	try
            	{
		           // Remove packet from out send packet queue
		            for (Iterator<ctClientMessage> tx_iterator = mctClientService.getPacketOutList().iterator(); tx_iterator.hasNext();) {
		                ctClientMessage tx_m = tx_iterator.next();
		                short queued_command_id = tx_m.getTagID();
		                if (command_id == queued_command_id) {
		                    tx_m.stopTimer();
		                    tx_iterator.remove();
		                    if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Packet removed from stack - ack received"); }
		                    // start next timeout if next exists
		                    if (mctClientService.getPacketOutList().size() > 0) {
		                        ctClientMessage tx_message_next = mctClientService.getPacketOutList().get(0);
		                        tx_message_next.startTimer();
		                        if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Timer started on next packet in queue"); }
		                    }
		                }
		            }
                }
            	catch (Exception e)
            	{
            		// Failures while walking the queue are logged, and handling of the packet
            		// continues.
            		LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Data from queue remove failed exception: " + e.getMessage());
            	}
            }

            // Every other packet addressed to this unit is acknowledged at once, before parsing
            // and regardless of isConnected. The reply holds the command ID, this unit's uid and a
            // zero short, has the ack flag cleared (unlike every builder below), and is addressed
            // to the sender's tag source.
            if (rx_packet.getType() == CLIENT_TYPE
            &&  rx_packet.getSType() != CTLINK_ACK_SERVER_TO_CLIENT_SUBTYPE
            &&  rcv_uid.equals(prefs.getString("settings_unit_phone", "")))
            {
            	ctClientMessage tx_packet = new ctClientMessage();
                // Each element comes from a throwaway ctClientMessage, because Element is an inner
                // class that needs an enclosing instance.
                ctClientMessage.Element<Short> item1 = new ctClientMessage().new Element<Short>();
                item1.Type = 4;
                item1.Data.add(0, command_id);
                tx_packet.addItem(item1);
                ctClientMessage.Element<String> item2 = new ctClientMessage().new Element<String>();
                item2.Type = 10;
                item2.Data.add(0, prefs.getString("settings_unit_phone", ""));
                tx_packet.addItem(item2);
                ctClientMessage.Element<Short> item3 = new ctClientMessage().new Element<Short>();
                item3.Type = 4;
                item3.Data.add(0, (short)0);
                tx_packet.addItem(item3);
                tx_packet.setType(CLIENT_TYPE);
                tx_packet.setSType(CTLINK_ACK_CLIENT_TO_SERVER_SUBTYPE);
                tx_packet.setAckFlag(false);
                tx_packet.setCrypto(mCrypto);
                tx_packet.setRetry(pSEND_RETRY_COUNT);
                tx_packet.setRetryTimeOut(SEND_RETRY_TIMEOUT);
                tx_packet.setTagID(command_id);
                tx_packet.setTagDestination( rx_packet.getTagSource());
                tx_packet.setTagSource((byte)CONNECTION_ID);
                mctClientService.sendData(tx_packet);
            }
        }
        catch (Exception e)
        {
            // A payload that throws in the protocol stage is logged, and the subtype switch below
            // still runs.
            LogService.getInstance().writeToLog("ERROR", "SwanMobile","Error parsing received packet: " + e.getMessage());
        }
        
		Context context = getApplicationContext();

        // Except for PHONESTATUSREQUEST, every case does nothing while isConnected is false. Only
        // SETUPRESPONSE checks the uid before acting.
        switch (rx_packet.getSType())
        {
            case ALARMREQUESTNOTIFICATION:
            {
                if (isConnected)
                {
                    // Requires exactly 11 elements, in this order: command ID, uid, customer ID,
                    // alarm number, alarm type, timeout, name, address, telephone, info and flags.
                    // A message with 10 or 12 elements is dropped without a log entry.
                    int no = rx_packet.getNumberOfElements(rx_packet.getPayload());
                    int i;
                    for (i = 0; i < no; i++)
                    {
                        payloadelement = rx_packet.getElement(rx_packet.getPayload(), i);
                        if (payloadelement.Type == 4 && part == 0)
                        {
                            // Replaces the command ID taken from the raw bytes with the decoded
                            // element 0; element type 4 carries a Short.
                            command_id = (Short)payloadelement.Data.get(0);
                        }
                        if (payloadelement.Type == 10 && part == 1)
                        {
                            uid = (String)payloadelement.Data.get(0);
                        }
                        if (payloadelement.Type == 10 && part == 2)
                        {
                            costumer_id = (String)payloadelement.Data.get(0);
                        }
                        if (payloadelement.Type == 7 && part == 3)
                        {
                            alarm_no = (Integer)payloadelement.Data.get(0);
                        }
                        if (payloadelement.Type == 7 && part == 4)
                        {
                            alarm_type = (Integer)payloadelement.Data.get(0);
                        }
                        if (payloadelement.Type == 7 && part == 5)
                        {
                            alarm_timeout = (Integer)payloadelement.Data.get(0);
                        }
                        if (payloadelement.Type == 10 && part == 6)
                        {
                            costumer_name = (String)payloadelement.Data.get(0);
                        }
                        if (payloadelement.Type == 10 && part == 7)
                        {
                            costumer_address = (String)payloadelement.Data.get(0);
                        }
                        if (payloadelement.Type == 10 && part == 8)
                        {
                            costumer_telephone = (String)payloadelement.Data.get(0);
                        }
                        if (payloadelement.Type == 10 && part == 9)
                        {
                            costumer_info = (String)payloadelement.Data.get(0);
                        }
                        if (payloadelement.Type == 7 && part == 10)
                        {
                            alarm_flags = (Integer)payloadelement.Data.get(0);
                        }
                        part++;
                    }
                    if (part == 11)
                    {
                        Alarm_Message msg = new Alarm_Message();
                        // The sender's tag source is taken from the parsed header, so
                        // onAlarmResponseNotification can address its reply to that sender.
                        ctHeader ch = new ctHeader();
                        ch.parseHeader(rx_packet.getHeader());
                        msg.TagSourceRcv = ch.getTagSource();
                        msg.Command_ID = command_id;
                        msg.UniqueID = uid;
                        msg.Costumer_ID = costumer_id;
                        msg.Alarm_ID = alarm_no;
                        msg.Alarm_Type = Alarm_Message.AlarmTypes.fromValue(alarm_type);
                        msg.AlarmTime = alarm_timeout;
                        msg.Name = costumer_name;
                        msg.Address = costumer_address;
                        msg.ClientPhoneNumber = costumer_telephone;
                        msg.Details = costumer_info;
                        msg.Alarm_Flags = alarm_flags;
                        int size = serversink_listeners.size();
                        for (i = 0; i < size; i++)
                        {
                            serversink_listeners.get(i).onAlarmRequestNotification(msg);
                        }
                    }
                }
                break;
            }
            // Walks the payload with its own cursor, index, because the lists have variable
            // length. There are five fixed parts: command ID, uid, group type, member list and
            // non-member list. Each list is a count followed by that many groups, and each group
            // is a name, a member count and then its members.
            case GROUPUPDATERESPONSE:
            {
                boolean validFlag_my = true;
                boolean validFlag_not = true;
                // A group_type of 0 means one string per member, used as both phone and name. Any
                // other value means a name followed by a phone for each member.
                boolean groupFormatNew = false;
                int index = 0;
                int count_my = 0;
                int count_not = 0;
                if (isConnected)
                {
                    int no = rx_packet.getNumberOfElements(rx_packet.getPayload());
                    // A payload of two elements or fewer is ignored without a log entry.
                    if (no > 2)
                    {
                        GroupList groupList_my = new GroupList();
                        GroupList groupList_not = new GroupList();
                        int i;
                        for (i = 0; i < 5; i++)
                        {
                            payloadelement = rx_packet.getElement(rx_packet.getPayload(), index);
                            index++;
                            if (payloadelement.Type == 4 && part == 0)
                            {
                                command_id = (Short)payloadelement.Data.get(0);
                            }
                            if (payloadelement.Type == 10 && part == 1)
                            {
                                uid = (String)payloadelement.Data.get(0);
                            }
                            if (payloadelement.Type == 7 && part == 2)
                            {
                                group_type = (Integer)payloadelement.Data.get(0);
                                if (group_type == 0)
                                {
                                    groupFormatNew = false;
                                }
                                else
                                {
                                    groupFormatNew = true;
                                }
                            }
                            if (payloadelement.Type == 7 && part == 3)
                            {
                                membership_group_count = (Integer)payloadelement.Data.get(0);
                            }
                            // Also runs when the count element was not an integer; the count then
                            // stays 0 and no groups are read. In the new format, one group A with
                            // 2 members consumes A, 2, name, phone, name, phone, and count_my
                            // becomes 2.
                            if (membership_group_count >= 0 && part == 3)
                            {
                                try
                                {
                                    // SubCategory is set only for group types 0 and 1.
                                    if (group_type == 0 || group_type == 1)
                                    {
                                        groupList_my.SubCategory = "MY";
                                    }
                                    for (int j = 0; j < membership_group_count; j++)
                                    {
                                        GroupItem groupItem = new GroupItem();
                                        payloadelement = rx_packet.getElement(rx_packet.getPayload(), index);
                                        index++;
                                        if (payloadelement.Type == 10)
                                        {
                                            group_name = (String)payloadelement.Data.get(0);
                                            count_my++;
                                        }
                                        else
                                        {
                                            validFlag_my = false;
                                        }
                                        payloadelement = rx_packet.getElement(rx_packet.getPayload(), index);
                                        index++;
                                        if (payloadelement.Type == 7)
                                        {
                                            membership_group_member_count = (Integer)payloadelement.Data.get(0);
                                            count_my++;
                                        }
                                        else
                                        {
                                            validFlag_my = false;
                                        }
                                        if (membership_group_member_count > 0)
                                        {
                                            for (int k = 0; k < membership_group_member_count; k++)
                                            {
                                                if (groupFormatNew)
                                                {
                                                    // name and phone per member
                                                    payloadelement = rx_packet.getElement(rx_packet.getPayload(), index);
                                                    index++;
                                                    String group_member_name = (String)payloadelement.Data.get(0);
                                                    groupItem.GroupMembersName.add(group_member_name);
                                                    payloadelement = rx_packet.getElement(rx_packet.getPayload(), index);
                                                    index++;
                                                    String group_member_phone = (String)payloadelement.Data.get(0);
                                                    groupItem.GroupMembersPhone.add(group_member_phone);
                                                }
                                                else
                                                {
                                                    // phone only, used as name too
                                                    payloadelement = rx_packet.getElement(rx_packet.getPayload(), index);
                                                    index++;
                                                    String group_member_phone = (String)payloadelement.Data.get(0);
                                                    groupItem.GroupMembersPhone.add(group_member_phone);
                                                    groupItem.GroupMembersName.add(group_member_phone);
                                                }
                                            }
                                        }
                                        // The name goes into both Groups and the GroupItem in the
                                        // same pass, so Groups and GroupsMembers stay
                                        // index-aligned.
                                        groupItem.GroupName = group_name;
                                        groupList_my.Groups.add(group_name);
                                        groupList_my.GroupsMembers.add(groupItem);
                                    }
                                }
                                catch (Exception e)
                                {
                                    // A short payload or a failed cast ends this list early and is
                                    // logged; parsing then moves on to the next part from the
                                    // current index.
                                    LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error parsing GroupUpdateNotification: " + e.getMessage());
                                }
                            }
                            if (payloadelement.Type == 7 && part == 4)
                            {
                                nonmembership_group_count = (Integer)payloadelement.Data.get(0);
                            }
                            // Same layout as the member list, read from where that list ended.
                            if (nonmembership_group_count >= 0 && part == 4)
                            {
                                try
                                {
                                    if (group_type == 0 || group_type == 1)
                                    {
                                        groupList_not.SubCategory = "NOT";
                                    }
                                    for (int j = 0; j < nonmembership_group_count; j++)
                                    {
                                        GroupItem groupItem = new GroupItem();
                                        payloadelement = rx_packet.getElement(rx_packet.getPayload(), index);
                                        index++;
                                        if (payloadelement.Type == 10)
                                        {
                                            group_name = (String)payloadelement.Data.get(0);
                                            count_not++;
                                        }
                                        else
                                        {
                                            validFlag_not = false;
                                        }
                                        payloadelement = rx_packet.getElement(rx_packet.getPayload(), index);
                                        index++;
                                        if (payloadelement.Type == 7)
                                        {
                                            nonmembership_group_member_count = (Integer)payloadelement.Data.get(0);
                                            count_not++;
                                        }
                                        else
                                        {
                                            validFlag_not = false;
                                        }
                                        if (nonmembership_group_member_count > 0)
                                        {
                                            for (int k = 0; k < nonmembership_group_member_count; k++)
                                            {
                                                if (groupFormatNew)
                                                {
                                                    payloadelement = rx_packet.getElement(rx_packet.getPayload(), index);
                                                    index++;
                                                    String group_member_name = (String)payloadelement.Data.get(0);
                                                    groupItem.GroupMembersName.add(group_member_name);
                                                    payloadelement = rx_packet.getElement(rx_packet.getPayload(), index);
                                                    index++;
                                                    String group_member_phone = (String)payloadelement.Data.get(0);
                                                    groupItem.GroupMembersPhone.add(group_member_phone);
                                                }
                                                else
                                                {
                                                    payloadelement = rx_packet.getElement(rx_packet.getPayload(), index);
                                                    index++;
                                                    String group_member_phone = (String)payloadelement.Data.get(0);
                                                    groupItem.GroupMembersPhone.add(group_member_phone);
                                                    groupItem.GroupMembersName.add(group_member_phone);
                                                }
                                            }
                                        }
                                        groupItem.GroupName = group_name;
                                        groupList_not.Groups.add(group_name);
                                        groupList_not.GroupsMembers.add(groupItem);
                                    }
                                }
                                catch (Exception e)
                                {
                                    LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error parsing GroupUpdateNotification: " + e.getMessage());
                                }
                            }
                            part++;
                        }
                        // Delivered only when all five parts were seen, every group name and
                        // member count had the right type, and the counters add up. For example, 3
                        // member groups need count_my to be 6: one name and one member count each.
                        if (part == 5 && validFlag_my && validFlag_not
                        &&  count_my == membership_group_count * 2
                        &&  count_not == nonmembership_group_count * 2)
                        {
                            int size = serversink_listeners.size();
                            for (i = 0; i < size; i++)
                            {
                                serversink_listeners.get(i).onGroupUpdateResponse(groupList_my, groupList_not);
                            }
                        }
                    }
                }
                break;
            }
            // Needs exactly four elements: command ID, uid, an action byte (type 1) and the
            // contact name.
            case CONTACTPERSONRESPONSE:
            {
                if (isConnected)
                {
                    int no = rx_packet.getNumberOfElements(rx_packet.getPayload());
                    int i;
                    for (i = 0; i < no; i++)
                    {
                        payloadelement = rx_packet.getElement(rx_packet.getPayload(), i);
                        if (payloadelement.Type == 4 && part == 0)
                        {
                            command_id = (Short)payloadelement.Data.get(0);
                        }
                        if (payloadelement.Type == 10 && part == 1)
                        {
                            uid = (String)payloadelement.Data.get(0);
                        }
                        if (payloadelement.Type == 1 && part == 2)
                        {
                            // The Byte unboxes and widens to int, so values above 127 arrive as
                            // negative actions.
                            action = (Byte)payloadelement.Data.get(0);
                        }
                        if (payloadelement.Type == 10 && part == 3)
                        {
                            contact_name = (String)payloadelement.Data.get(0);
                        }
                        part++;
                    }
                    if (part == 4)
                    {
                        int size = serversink_listeners.size();
                        for (i = 0; i < size; i++)
                        {
                            serversink_listeners.get(i).onContactPersonResponse(uid, action, contact_name);
                        }
                    }
                }
                break;
            }
            // Element order: command ID, uid, sound duration, cancel code, postpone code, central
            // phone, contact phone, contact PIN, PIN, warning and low battery levels, alive tick,
            // keep-alive tick, crypto, location type, extra button, VoIP flag, four SIP strings,
            // and optionally the native alive tick.
            case SETUPRESPONSE:
            {
                if (isConnected)
                {
                    int no = rx_packet.getNumberOfElements(rx_packet.getPayload());
                    for (int i = 0; i < no; i++)
                    {
                        payloadelement = rx_packet.getElement(rx_packet.getPayload(), i);
                        if (payloadelement.Type == 4 && part == 0)
                        {
                            command_id = (Short)payloadelement.Data.get(0);
                        }
                        if (payloadelement.Type == 10 && part == 1)
                        {
                            uid = (String)payloadelement.Data.get(0);
                        }
                        if (payloadelement.Type == 7 && part == 2)
                        {
                            alarmsound_duration = (Integer)payloadelement.Data.get(0);
                        }
                        if (payloadelement.Type == 10 && part == 3)
                        {
                            cancel_code = (String)payloadelement.Data.get(0);
                        }
                        if (payloadelement.Type == 10 && part == 4)
                        {
                            postpone_code = (String)payloadelement.Data.get(0);
                        }
                        if (payloadelement.Type == 10 && part == 5)
                        {
                            alarmcentral_phone = (String)payloadelement.Data.get(0);
                        }
                        if (payloadelement.Type == 10 && part == 6)
                        {
                            contact_phone = (String)payloadelement.Data.get(0);
                        }
                        if (payloadelement.Type == 10 && part == 7)
                        {
                            contact_pin = (String)payloadelement.Data.get(0);
                        }
                        if (payloadelement.Type == 10 && part == 8)
                        {
                            pin = (String)payloadelement.Data.get(0);
                        }
                        if (payloadelement.Type == 7 && part == 9)
                        {
                            warnbatt = (Integer)payloadelement.Data.get(0);
                        }
                        if (payloadelement.Type == 7 && part == 10)
                        {
                            lowbatt = (Integer)payloadelement.Data.get(0);
                        }
                        if (payloadelement.Type == 7 && part == 11)
                        {
                            alive_tick = (Integer)payloadelement.Data.get(0);
                        }
                        if (payloadelement.Type == 7 && part == 12)
                        {
                            keepalive_tick = (Integer)payloadelement.Data.get(0);
                        }
                        if (payloadelement.Type == 7 && part == 13)
                        {
                            crypto = (Integer)payloadelement.Data.get(0);
                            mCrypto = (byte)crypto;
                        }
                        if (payloadelement.Type == 7 && part == 14)
                        {
                            location_type = (Integer)payloadelement.Data.get(0);
                        }
                        if (payloadelement.Type == 7 && part == 15)
                        {
                            extra_button = (Integer)payloadelement.Data.get(0);
                        }
                        if (payloadelement.Type == 7 && part == 16)
                        {
                            use_voip = (Integer)payloadelement.Data.get(0);
                        }
                        if (payloadelement.Type == 10 && part == 17)
                        {
                            sip_username = (String)payloadelement.Data.get(0);
                        }
                        if (payloadelement.Type == 10 && part == 18)
                        {
                            sip_password = (String)payloadelement.Data.get(0);
                        }
                        if (payloadelement.Type == 10 && part == 19)
                        {
                            sip_domain = (String)payloadelement.Data.get(0);
                        }
                        if (payloadelement.Type == 10 && part == 20)
                        {
                            sip_gateway = (String)payloadelement.Data.get(0);
                        }
                        if (payloadelement.Type == 7 && part == 21)
                        {
                            nativealive_tick = (Integer)payloadelement.Data.get(0);
                        }
                        part++;
                    }
                    // 21 parts without, 22 parts with native alive tick
                    if ((part == 21 || part == 22) && uid.equals(prefs.getString("settings_unit_phone", "")))
                    {
                        // Applied only when the uid matches this unit; the connection counter is
                        // reset to 1 along with the settings. Without element 21, the stored
                        // native alive tick keeps its previous value.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt(SWANMOBILESERVICE_CONNECTION_COUNT, 1);
                        editor.putInt("settings_sounddur", alarmsound_duration);
                        editor.putString("settings_ccode", cancel_code);
                        editor.putString("settings_pcode", postpone_code);
                        editor.putString("settings_system_phone", alarmcentral_phone);
                        editor.putString("settings_cphone", contact_phone);
                        editor.putString("settings_contact_pin", contact_pin);
                        editor.putString("settings_pin", pin);
                        editor.putInt("settings_warning_batt_level", warnbatt);
                        editor.putInt("settings_low_batt_level", lowbatt);
                        editor.putInt("settings_alive_tick", alive_tick);
                        editor.putInt("settings_keepalive_tick", keepalive_tick);
                        editor.putInt("settings_crypto", crypto);
                        editor.putInt("settings_location_type", location_type);
                        editor.putInt("settings_extra_button", extra_button);
                        editor.putInt("settings_use_voip", use_voip);
                        editor.putString("settings_sip_username", sip_username);
                        editor.putString("settings_sip_password", sip_password);
                        editor.putString("settings_sip_domain", sip_domain);
                        editor.putString("settings_sip_default_gateway", sip_gateway);
                        if (part == 22)
                        {
                            editor.putInt("settings_native_alive_tick", nativealive_tick);
                        }
                        // commit writes before it returns, so the preference reads just below
                        // already see the new ticks.
                        editor.commit();

                        // Announces the new setup to other components through the TIMER_CONTROL
                        // action, with both extras set to true.
                        Intent intent = new Intent();
                        intent.setAction("com.renraro.swanmobile.TIMER_CONTROL");
                        intent.putExtra("newSetup", true);
                        intent.putExtra("newSetupFromIP", true);
                        context.sendBroadcast(intent);

                        // cancel(false) lets a tick that is already running finish; the tick is
                        // then rebuilt from the new value, as in onCreate. A value of 0 disables
                        // it, while 30 gives a first tick after 5 s and then one every 30 s.
                        if (fAPPAliveTimeout != null)
                        {
                            fAPPAliveTimeout.cancel(false);
                            fAPPAliveTimeout = null;
                            if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Stop eventually Application layer Alive future timeouts"); }
                        }
                        if (prefs.getInt("settings_alive_tick", 0) > 0)
                        {
                            AliveTick(true);
                            fAPPAliveTimeout = tTasks.scheduleAtFixedRate(tAPPAliveTimeout, 5000, prefs.getInt("settings_alive_tick", 0) * 1000L, TimeUnit.MILLISECONDS);
                            if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Application layer Alive tick started with new timeout parameter"); }
                        }
                        else
                        {
                            AliveTick(false);
                            if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Application layer Alive tick stopped due to timeout = 0"); }
                        }
                        // ctClient picks up the new keep-alive and server alive ticks; a missing
                        // native tick reads as 0 here.
                        mctClientService.setUDPKeepAliveTick(prefs.getInt("settings_keepalive_tick", 0));
                        mctClientService.setctServerAliveTick(prefs.getInt("settings_native_alive_tick", 0));
                    }
                }
                break;
            }
            // Handled even while disconnected, although the reply is sent only while connected. It
            // reuses the request's command ID from payload bytes 2 and 3 and reports an alive
            // count of 0.
            case PHONESTATUSREQUEST:
            {
                short c_id = (short)(((rx_packet.getPayload()[3]<<8) & 0xFF00) | (rx_packet.getPayload()[2] & 0x00ff));
                phoneStatusNotification(cellGSM, rssiGSM, batteryLevel, powerStatus, prefs.getInt(SWANMOBILESERVICE_CONNECTION_COUNT, 0), getAppVersion(), c_id, "Android SDK: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")", 0, true);
                break;
            }
            default:
                break;
        }
        if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "onDataReceived Event handled"); }
    }

    /**
     * isConnected is set first, because connectNotification, like every builder, sends only when
     * it is true.
     */
    @Override
    public void onConnected(String remotehost)
    {
        isConnected = true;
        SharedPreferences.Editor editor = prefs.edit();
        // A stored count of 4 becomes 5; the pending-group flags are cleared in the same commit.
        int count = prefs.getInt(SWANMOBILESERVICE_CONNECTION_COUNT, 0);
        count++;
        editor.putInt(SWANMOBILESERVICE_CONNECTION_COUNT, count);
        editor.putBoolean("GROUP_PENDING", false);
        editor.putInt("GROUP_PENDING_COUNT", 0);
        editor.commit();
        connectNotification(++mCommand_ID_Client);
        // Asks the settings manager for a setup only when a system request is stored, licensing is
        // off and the manager is bound.
        if (prefs.getBoolean("system_request", false) && !prefs.getBoolean("settings_use_licensing", false) && mIsBound_SM)
        {
            mSettingsManagerService.onSetupRequest(prefs.getString("system_request_system_phone", ""));
        }

        // Show connect notification
        hNotificationDelay.removeCallbacks(rNotificationDelayTimer);
        // The removal just above drops a disconnect notice that was still waiting. In that case
        // the status bar never changed, so it is left as it is.
        if (mNotifyDelayRunning)
        {
            mNotifyDelayRunning = false;
        }
        else
        {
            // Replaces the entry under CONNECTION_ID, which may be the foreground entry from
            // onCreate, and plays the connect sound.
            int icon = R.drawable.tunstallconnect;
            CharSequence tickerText = getString(R.string.notification_content_connected1);
            long when = System.currentTimeMillis();
            Notification notification = new Notification(icon, tickerText, when);
            Context context = getApplicationContext();
            CharSequence contentTitle = getString(R.string.notification_content_title);
            CharSequence contentText = getString(R.string.notification_content_connected);
            Intent notificationIntent = new Intent(this, SwanMobile.class);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
            notification.flags = Notification.FLAG_NO_CLEAR;
            mNotificationManager.notify(CONNECTION_ID, notification);
            playnotification(R.raw.ct_connect);
        }
        // The listeners got onDisconnected at once, so they get every connect too.
    	int size = ctclient_service_listeners.size();
    	for (int i=0; i<size; i++)
    	{
    		ctclient_service_listeners.get(i).onConnected();
    	}

        // Broadcast connection status
        final Intent disconnect_alert = new Intent();
        // Receivers get CONNECTED and the local IP; getIPAddress needs ctClient bound, which holds
        // because this event comes from ctClient.
        disconnect_alert.setAction("com.renraro.swanmobile.DISCONNECT_EVENT_STATUS");
        disconnect_alert.putExtra("Connection_Update", ConnectionStatus.CONNECTED.toString());
        disconnect_alert.putExtra("IP_Addr", getIPAddress());
        sendBroadcast(disconnect_alert);
        if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "onConnected Event"); }
    }

    /**
     * Clears isConnected first, so every builder stops sending, then tells listeners and
     * broadcasts DISCONNECTED before choosing between an immediate and a delayed notice.
     */
    @Override
    public void onDisconnected(String remotehost)
    {
        isConnected = false;
    	int size = ctclient_service_listeners.size();
    	for (int i=0; i<size; i++)
    	{
    		ctclient_service_listeners.get(i).onDisconnected();
    	}

        // Broadcast connection status
        final Intent disconnect_alert = new Intent();
        disconnect_alert.setAction("com.renraro.swanmobile.DISCONNECT_EVENT_STATUS");
        disconnect_alert.putExtra("Connection_Update", ConnectionStatus.DISCONNECTED.toString());
        disconnect_alert.putExtra("IP_Addr", getIPAddress());
        sendBroadcast(disconnect_alert);
        // With the setting at 0, the status bar and sound change at once but no Disconnectbox
        // appears. Otherwise both wait PREF_DISCONNECT_NOTIFICATION_DELAY seconds; 30 gives 30000
        // ms, and 0 runs on the next pass of the main loop.
        if (prefs.getInt("PREF_NOTIFICATION_SETTING", 0) != 0)
        {
            // Posted here on the main thread, where onConnected runs too, so a reconnect always
            // finds it and removes it.
            mNotifyDelayRunning = true;
            // Removing first keeps repeated disconnects from queuing more than one notice.
            hNotificationDelay.removeCallbacks(rNotificationDelayTimer);
            hNotificationDelay.postDelayed(rNotificationDelayTimer, (prefs.getInt("PREF_DISCONNECT_NOTIFICATION_DELAY", 0) * 1000));
            if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog( "DEBUG", "SwanMobile", "Notification delay timer started with timeout: " + Integer.toString(prefs.getInt("PREF_DISCONNECT_NOTIFICATION_DELAY", 0)) + " sec."); }
        }
        else
        {
            sendDisconnectNotification(false);
        }
        if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "onDisconnected Event"); }
    }

    @Override
    public void onConnectionChange(String connectionevent, String description, Integer statuscode)
    {
        if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "onConnectionChange Event"); }
    }

    @Override
    public void onAliveResponse()
    {
        if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "onAliveResponse Event"); }
    }

    /**
     * ctClient signals that a UDP keep-alive is due; the payload is built and passed to
     * sendUDPAlive.
     */
    @Override
    public void onUDPAliveReadyToSend()
    {
        updateAndSendKeepAliveCount();
    }

    /**
     * ctClient's log lines are written at the level it gave, and only when LogService.LOG_DEBUG is
     * set.
     */
    @Override
    public void onLogMessage(String level, String tag, String message)
    {
        if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog(level, tag, message); }
    }

    // CTLink Client Commands/Notifications
    private void alarmResponseNotification(short command_id, int alarm_no, int action, byte tagsource)
    {
    	// Every builder follows one layout. Element 0 is the command ID as a Short (type 4),
    	// element 1 is settings_unit_phone as a String (type 10), and the subtype's own fields
    	// follow. The header carries CLIENT_TYPE, the subtype, the ack flag, crypto, retries,
    	// timeout, the command ID as tag ID and CONNECTION_ID as tag source. Here the alarm number
    	// is an Integer (type 7), the action is a byte, and the tag destination is the request's
    	// sender.
    	String uid;
        uid = prefs.getString("settings_unit_phone", "");

        ctClientMessage tx_packet = new ctClientMessage();
        ctClientMessage.Element<Short> item1 = new ctClientMessage().new Element<Short>();
        item1.Type = 4;
        item1.Data.add(0, command_id);
        tx_packet.addItem(item1);
        ctClientMessage.Element<String> item2 = new ctClientMessage().new Element<String>();
        item2.Type = 10;
        item2.Data.add(0, uid);
        tx_packet.addItem(item2);
        ctClientMessage.Element<Integer> item3 = new ctClientMessage().new Element<Integer>();
        item3.Type = 7;
        item3.Data.add(0, alarm_no);
        tx_packet.addItem(item3);
        ctClientMessage.Element<Byte> item4 = new ctClientMessage().new Element<Byte>();
        item4.Type = 1;
        item4.Data.add(0, (byte)action);
        tx_packet.addItem(item4);
        tx_packet.setType(CLIENT_TYPE);
        tx_packet.setSType(ALARMRESPONSENOTIFICATION_SUBTYPE);
        tx_packet.setAckFlag(true);
        tx_packet.setCrypto(mCrypto);
        tx_packet.setRetry(pSEND_RETRY_COUNT);
        tx_packet.setRetryTimeOut(SEND_RETRY_TIMEOUT);
        tx_packet.setTagID(command_id);
        tx_packet.setTagDestination(tagsource);
        tx_packet.setTagSource((byte)CONNECTION_ID);

        // While disconnected, the packet is dropped without a log entry, and nothing in this class
        // keeps it for a later connection.
        if (isConnected) mctClientService.sendData(tx_packet);
    }

    private void archivedAlarmNotification(short command_id, int costumer_id, int action)
    {
    	// Sends the customer ID as an Integer (type 7) and then the action as a byte, addressed to
    	// tag destination 0.
    	String uid;
        uid = prefs.getString("settings_unit_phone", "");

        ctClientMessage tx_packet = new ctClientMessage();
        ctClientMessage.Element<Short> item1 = new ctClientMessage().new Element<Short>();
        item1.Type = 4;
        item1.Data.add(0, command_id);
        tx_packet.addItem(item1);
        ctClientMessage.Element<String> item2 = new ctClientMessage().new Element<String>();
        item2.Type = 10;
        item2.Data.add(0, uid);
        tx_packet.addItem(item2);
        ctClientMessage.Element<Integer> item3 = new ctClientMessage().new Element<Integer>();
        item3.Type = 7;
        item3.Data.add(0, costumer_id);
        tx_packet.addItem(item3);
        ctClientMessage.Element<Byte> item4 = new ctClientMessage().new Element<Byte>();
        item4.Type = 1;
        item4.Data.add(0, (byte)action);
        tx_packet.addItem(item4);
        tx_packet.setType(CLIENT_TYPE);
        tx_packet.setSType(ARCHIVEDALARMNOTIFICATION_SUBTYPE);
        tx_packet.setAckFlag(true);
        tx_packet.setCrypto(mCrypto);
        tx_packet.setRetry(pSEND_RETRY_COUNT);
        tx_packet.setRetryTimeOut(SEND_RETRY_TIMEOUT);
        tx_packet.setTagID(command_id);
        tx_packet.setTagDestination((byte)0);
        tx_packet.setTagSource((byte)CONNECTION_ID);

        // The ID drawn by onArchivedAlarmNotification is used up even when this send is skipped.
        if (isConnected) mctClientService.sendData(tx_packet);
    }

    private void groupUpdateNotification(short command_id, int type, int action, int update, ArrayList<GroupItem> mylist, ArrayList<GroupItem> notlist)
    {
        // The payload begins with command ID and uid, then type, update flag and action as bytes,
        // in that order; a null list counts as 0 groups.
        ctClientMessage tx_packet = new ctClientMessage();
    	String uid;
        uid = prefs.getString("settings_unit_phone", "");
        int my_group_count, not_group_count;
        // When both lists are null, the packet has five elements and no list section. When only
        // one is null, both counts are still sent, with 0 for the null one.
        if (mylist == null && notlist == null)
        {
            my_group_count = 0;
            not_group_count = 0;
        }
        else
        {
            if (mylist == null)
            {
                my_group_count = 0;
            }
            else
            {
                my_group_count = mylist.size();
            }
            if (notlist == null)
            {
                not_group_count = 0;
            }
            else
            {
                not_group_count = notlist.size();
            }
        }
        
        ctClientMessage.Element<Short> item1 = new ctClientMessage().new Element<Short>();
        item1.Type = 4;
        item1.Data.add(0, command_id);
        tx_packet.addItem(item1);
        ctClientMessage.Element<String> item2 = new ctClientMessage().new Element<String>();
        item2.Type = 10;
        item2.Data.add(0, uid);
        tx_packet.addItem(item2);
        ctClientMessage.Element<Byte> item3 = new ctClientMessage().new Element<Byte>();
        item3.Type = 1;
        item3.Data.add(0, (byte)type);
        tx_packet.addItem(item3);
        ctClientMessage.Element<Byte> item4 = new ctClientMessage().new Element<Byte>();
        item4.Type = 1;
        item4.Data.add(0, (byte)update);
        tx_packet.addItem(item4);
        ctClientMessage.Element<Byte> item5 = new ctClientMessage().new Element<Byte>();
        item5.Type = 1;
        item5.Data.add(0, (byte)action);
        tx_packet.addItem(item5);

        if (mylist != null || notlist != null)
        {
            ctClientMessage.Element<Integer> item6 = new ctClientMessage().new Element<Integer>();
            ctClientMessage.Element<String> item7 = new ctClientMessage().new Element<String>();

            item6.Type = 7;
            item6.Data.add(0, my_group_count);
            tx_packet.addItem(item6);
            for (int i = 0; i < my_group_count; i++)
            {
                item7.Type = 10;
                item7.Data.add(0, mylist.get(i).GroupName);
                tx_packet.addItem(item7);
            }
            item6.Type = 7;
            item6.Data.add(0, not_group_count);
            tx_packet.addItem(item6);
            for (int i = 0; i < not_group_count; i++)
            {
                item7.Type = 10;
                item7.Data.add(0, notlist.get(i).GroupName);
                tx_packet.addItem(item7);
            }
        }

        tx_packet.setType(CLIENT_TYPE);
        tx_packet.setSType(GROUPUPDATENOTIFICATION_SUBTYPE);
        tx_packet.setAckFlag(true);
        tx_packet.setCrypto(mCrypto);
        tx_packet.setRetry(pSEND_RETRY_COUNT);
        tx_packet.setRetryTimeOut(SEND_RETRY_TIMEOUT);
        tx_packet.setTagID(command_id);
        tx_packet.setTagDestination((byte)0);
        tx_packet.setTagSource((byte)CONNECTION_ID);

        if (isConnected) mctClientService.sendData(tx_packet);
    }

    private void contactPersonNotification(short command_id, int action, String pin)
    {
    	// Sends the action as a byte and then the contact PIN as a string, addressed to tag
    	// destination 0.
    	String uid;
        uid = prefs.getString("settings_unit_phone", "");

        ctClientMessage tx_packet = new ctClientMessage();
        ctClientMessage.Element<Short> item1 = new ctClientMessage().new Element<Short>();
        item1.Type = 4;
        item1.Data.add(0, command_id);
        tx_packet.addItem(item1);
        ctClientMessage.Element<String> item2 = new ctClientMessage().new Element<String>();
        item2.Type = 10;
        item2.Data.add(0, uid);
        tx_packet.addItem(item2);
        ctClientMessage.Element<Byte> item3 = new ctClientMessage().new Element<Byte>();
        item3.Type = 1;
        item3.Data.add(0, (byte)action);
        tx_packet.addItem(item3);
        ctClientMessage.Element<String> item4 = new ctClientMessage().new Element<String>();
        item4.Type = 10;
        item4.Data.add(0, pin);
        tx_packet.addItem(item4);
        tx_packet.setType(CLIENT_TYPE);
        tx_packet.setSType(CONTACTPERSONNOTIFICATION_SUBTYPE);
        tx_packet.setAckFlag(true);
        tx_packet.setCrypto(mCrypto);
        tx_packet.setRetry(pSEND_RETRY_COUNT);
        tx_packet.setRetryTimeOut(SEND_RETRY_TIMEOUT);
        tx_packet.setTagID(command_id);
        tx_packet.setTagDestination((byte)0);
        tx_packet.setTagSource((byte)CONNECTION_ID);

        if (isConnected) mctClientService.sendData(tx_packet);
    }
    
    private void raiseAlarmNotification(int alarmtype, int locationtype, String location, short command_id)
    {
        // Sends alarm type and location type as Integers (type 7) and then the location text; a
        // GSM alarm sends 0, 3 and the cell text, for example.
        String uid;
    	uid = prefs.getString("settings_unit_phone", "");

        ctClientMessage tx_packet = new ctClientMessage();
        ctClientMessage.Element<Short> item1 = new ctClientMessage().new Element<Short>();
        item1.Type = 4;
        item1.Data.add(0, command_id);
        tx_packet.addItem(item1);
        ctClientMessage.Element<String> item2 = new ctClientMessage().new Element<String>();
        item2.Type = 10;
        item2.Data.add(0, uid);
        tx_packet.addItem(item2);
        ctClientMessage.Element<Integer> item3 = new ctClientMessage().new Element<Integer>();
        item3.Type = 7;
        item3.Data.add(0, alarmtype);
        tx_packet.addItem(item3);
        ctClientMessage.Element<Integer> item4 = new ctClientMessage().new Element<Integer>();
        item4.Type = 7;
        item4.Data.add(0, locationtype);
        tx_packet.addItem(item4);
        ctClientMessage.Element<String> item5 = new ctClientMessage().new Element<String>();
        item5.Type = 10;
        item5.Data.add(0, location);
        tx_packet.addItem(item5);
        tx_packet.setType(CLIENT_TYPE);
        tx_packet.setSType(RAISEALARMNOTIFICATION_SUBTYPE);
        tx_packet.setAckFlag(true);
        tx_packet.setCrypto(mCrypto);
        tx_packet.setRetry(pSEND_RETRY_COUNT);
        tx_packet.setRetryTimeOut(SEND_RETRY_TIMEOUT);
        tx_packet.setTagID(command_id);
        tx_packet.setTagDestination((byte)0);
        tx_packet.setTagSource((byte)CONNECTION_ID);

        if (isConnected) mctClientService.sendData(tx_packet);
    }

    private void connectNotification(short command_id)
    {
    	// Carries only the two common elements; onConnected sends it right after setting
    	// isConnected.
    	String uid;
        uid = prefs.getString("settings_unit_phone", "");

        ctClientMessage tx_packet = new ctClientMessage();
        ctClientMessage.Element<Short> item1 = new ctClientMessage().new Element<Short>();
        item1.Type = 4;
        item1.Data.add(0, command_id);
        tx_packet.addItem(item1);
        ctClientMessage.Element<String> item2 = new ctClientMessage().new Element<String>();
        item2.Type = 10;
        item2.Data.add(0, uid);
        tx_packet.addItem(item2);
        tx_packet.setType(CLIENT_TYPE);
        tx_packet.setSType(CONNECTNOTIFICATION_SUBTYPE);
        tx_packet.setAckFlag(true);
        tx_packet.setCrypto(mCrypto);
        tx_packet.setRetry(pSEND_RETRY_COUNT);
        tx_packet.setRetryTimeOut(SEND_RETRY_TIMEOUT);
        tx_packet.setTagID(command_id);
        tx_packet.setTagDestination((byte)0);
        tx_packet.setTagSource((byte)CONNECTION_ID);

        if (isConnected) mctClientService.sendData(tx_packet);
    }

    private void setupNotification(short command_id)
    {
        // Carries only the two common elements, the same shape as the connect packet but with
        // SETUPNOTIFICATION_SUBTYPE; onSetupNotification draws its ID.
        String uid;
        uid = prefs.getString("settings_unit_phone", "");

        ctClientMessage tx_packet = new ctClientMessage();
        ctClientMessage.Element<Short> item1 = new ctClientMessage().new Element<Short>();
        item1.Type = 4;
        item1.Data.add(0, command_id);
        tx_packet.addItem(item1);
        ctClientMessage.Element<String> item2 = new ctClientMessage().new Element<String>();
        item2.Type = 10;
        item2.Data.add(0, uid);
        tx_packet.addItem(item2);
        tx_packet.setType(CLIENT_TYPE);
        tx_packet.setSType(SETUPNOTIFICATION_SUBTYPE);
        tx_packet.setAckFlag(true);
        tx_packet.setCrypto(mCrypto);
        tx_packet.setRetry(pSEND_RETRY_COUNT);
        tx_packet.setRetryTimeOut(SEND_RETRY_TIMEOUT);
        tx_packet.setTagID(command_id);
        tx_packet.setTagDestination((byte)0);
        tx_packet.setTagSource((byte)CONNECTION_ID);

        if (isConnected) mctClientService.sendData(tx_packet);
    }

    @SuppressWarnings("unused")
	private void aliveNotification(short command_id)
    {
    	// Same two-element shape as the setup packet, with ALIVENOTIFICATION_SUBTYPE.
    	String uid;
        uid = prefs.getString("settings_unit_phone", "");

        ctClientMessage tx_packet = new ctClientMessage();
        ctClientMessage.Element<Short> item1 = new ctClientMessage().new Element<Short>();
        item1.Type = 4;
        item1.Data.add(0, command_id);
        tx_packet.addItem(item1);
        ctClientMessage.Element<String> item2 = new ctClientMessage().new Element<String>();
        item2.Type = 10;
        item2.Data.add(0, uid);
        tx_packet.addItem(item2);
        tx_packet.setType(CLIENT_TYPE);
        tx_packet.setSType(ALIVENOTIFICATION_SUBTYPE);
        tx_packet.setAckFlag(true);
        tx_packet.setCrypto(mCrypto);
        tx_packet.setRetry(pSEND_RETRY_COUNT);
        tx_packet.setRetryTimeOut(SEND_RETRY_TIMEOUT);
        tx_packet.setTagID(command_id);
        tx_packet.setTagDestination((byte)0);
        tx_packet.setTagSource((byte)CONNECTION_ID);

        if (isConnected) mctClientService.sendData(tx_packet);
    }

    private void phoneStatusNotification(String gsm_id, String gsm_rssi, int batterylevel, byte power, int connectioncount, String sw_version, short command_id, String os_version, int alive_count, boolean ack)
    {
    	// Ten elements, in order: command ID, uid, cell text, signal text, battery level byte,
    	// power byte, connection count, app version, OS text and alive count. Narrowing
    	// batterylevel to a byte keeps only its low eight bits.
    	String uid;
        uid = prefs.getString("settings_unit_phone", "");

        ctClientMessage tx_packet = new ctClientMessage();
        ctClientMessage.Element<Short> item1 = new ctClientMessage().new Element<Short>();
        item1.Type = 4;
        item1.Data.add(0, command_id);
        tx_packet.addItem(item1);
        ctClientMessage.Element<String> item2 = new ctClientMessage().new Element<String>();
        item2.Type = 10;
        item2.Data.add(0, uid);
        tx_packet.addItem(item2);
        ctClientMessage.Element<String> item3 = new ctClientMessage().new Element<String>();
        item3.Type = 10;
        item3.Data.add(0, gsm_id);
        tx_packet.addItem(item3);
        ctClientMessage.Element<String> item4 = new ctClientMessage().new Element<String>();
        item4.Type = 10;
        item4.Data.add(0, gsm_rssi);
        tx_packet.addItem(item4);
        ctClientMessage.Element<Byte> item5 = new ctClientMessage().new Element<Byte>();
        item5.Type = 1;
        item5.Data.add(0, (byte)batterylevel);
        tx_packet.addItem(item5);
        ctClientMessage.Element<Byte> item6 = new ctClientMessage().new Element<Byte>();
        item6.Type = 1;
        item6.Data.add(0, power);
        tx_packet.addItem(item6);
        ctClientMessage.Element<Integer> item7 = new ctClientMessage().new Element<Integer>();
        item7.Type = 7;
        item7.Data.add(0, connectioncount);
        tx_packet.addItem(item7);
        ctClientMessage.Element<String> item8 = new ctClientMessage().new Element<String>();
        item8.Type = 10;
        item8.Data.add(0, sw_version);
        tx_packet.addItem(item8);
        ctClientMessage.Element<String> item9 = new ctClientMessage().new Element<String>();
        item9.Type = 10;
        item9.Data.add(0, os_version);
        tx_packet.addItem(item9);
        ctClientMessage.Element<Integer> item10 = new ctClientMessage().new Element<Integer>();
        item10.Type = 7;
        item10.Data.add(0, alive_count);
        tx_packet.addItem(item10);
        tx_packet.setType(CLIENT_TYPE);
        tx_packet.setSType(PHONESTATUSNOTIFICATION_SUBTYPE);
        tx_packet.setAckFlag(true);
        tx_packet.setCrypto(mCrypto);
        tx_packet.setRetry(pSEND_RETRY_COUNT);
        tx_packet.setRetryTimeOut(SEND_RETRY_TIMEOUT);
        tx_packet.setTagID(command_id);
        tx_packet.setTagDestination((byte)0);
        tx_packet.setTagSource((byte)CONNECTION_ID);

        if (isConnected) mctClientService.sendData(tx_packet);
    }

    private void batteryStatusNotification(int battery_status, byte power_status, short command_id)
    {
    	// Sends a status byte, 1 for low and 0 for recovered, followed by the plug byte from
    	// onBatteryLevelChanged.
    	String uid;
        uid = prefs.getString("settings_unit_phone", "");

        ctClientMessage tx_packet = new ctClientMessage();
        ctClientMessage.Element<Short> item1 = new ctClientMessage().new Element<Short>();
        item1.Type = 4;
        item1.Data.add(0, command_id);
        tx_packet.addItem(item1);
        ctClientMessage.Element<String> item2 = new ctClientMessage().new Element<String>();
        item2.Type = 10;
        item2.Data.add(0, uid);
        tx_packet.addItem(item2);
        ctClientMessage.Element<Byte> item3 = new ctClientMessage().new Element<Byte>();
        item3.Type = 1;
        item3.Data.add(0, (byte)battery_status);
        tx_packet.addItem(item3);
        ctClientMessage.Element<Byte> item4 = new ctClientMessage().new Element<Byte>();
        item4.Type = 1;
        item4.Data.add(0, power_status);
        tx_packet.addItem(item4);
        tx_packet.setType(CLIENT_TYPE);
        tx_packet.setSType(BATTERYSTATUSNOTIFICATION_SUBTYPE);
        tx_packet.setAckFlag(true);
        tx_packet.setCrypto(mCrypto);
        tx_packet.setRetry(pSEND_RETRY_COUNT);
        tx_packet.setRetryTimeOut(SEND_RETRY_TIMEOUT);
        tx_packet.setTagID(command_id);
        tx_packet.setTagDestination((byte)0);
        tx_packet.setTagSource((byte)CONNECTION_ID);

        if (isConnected) mctClientService.sendData(tx_packet);
    }

    /**
     * Only builds or clears the tick Runnable; callers schedule it on tTasks afterwards. The
     * Runnable runs on the executor thread and sends phone status with a new command ID and the
     * incremented TCP count, but only while connected, so ticks while disconnected neither count
     * nor send.
     */
    public void AliveTick(boolean enable)
    {
    	if (enable)
    	{
    		tAPPAliveTimeout = new Runnable()
    		{
    			@Override
    			public void run()
    			{
    				if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SwanMobile Application Layer Alive tick"); }
    				if (isConnected)
    				{
    					tcp_keepalive_count++;
    					phoneStatusNotification(cellGSM, rssiGSM, batteryLevel, powerStatus, prefs.getInt(SWANMOBILESERVICE_CONNECTION_COUNT, 0), getAppVersion(), ++mCommand_ID_Client, "Android SDK: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")", tcp_keepalive_count, false);
    				}
    			}
    		};
    	}
    	else
    	{
			// A future that is already scheduled keeps its own reference to the Runnable, so
			// clearing this field does not stop it.
			tAPPAliveTimeout = null;
    	}
    }

    /**
     * Plays a raw resource once at a capped music volume and restores the saved volume when
     * playback completes; with PREF_SOUND_CHK_BOX off, neither volume nor player changes.
     */
    private void playnotification(int wav_resource)
    {
        try
        {
            if (prefs.getBoolean("PREF_SOUND_CHK_BOX", true))
            {
                audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                // A sound still playing has already capped the volume; its saved volume stays.
                if (pMediaPlayer == null || !pMediaPlayer.isPlaying())
                {
                    volume_org = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                }
                int volume_max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int volume_user = prefs.getInt("PREF_VOLUME_SETTING", audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                int volume;
                // Caps the volume at the fraction VOLUME_SET of the maximum. With a cap of 0.5 and
                // a maximum of 15, a user setting of 12 (0.8) plays at 7, while 6 (0.4) plays at
                // 6. The default user setting is the maximum.
                if (((float)volume_user / (float)volume_max) > SwanMobile.VOLUME_SET)
                {
                    volume = (int)(SwanMobile.VOLUME_SET * (float)volume_max);
                }
                else
                {
                    volume = volume_user;
                }
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                // Releasing a player that is still playing stops it, and its completion listener
                // never runs; the new player's listener restores volume_org instead.
                if (pMediaPlayer != null)
                {
                    pMediaPlayer.release();
                    pMediaPlayer = null;
                }
                // MediaPlayer.create returns null when the resource cannot be prepared; the
                // exception that follows is caught below and logged.
                pMediaPlayer = MediaPlayer.create(this, wav_resource);
                pMediaPlayer.setLooping(false);
                pMediaPlayer.start();
                pMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override public void onCompletion(MediaPlayer mp)
                    {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume_org, 0);
                        if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "ctClientSwanMobileService Sound notification completed"); }
                    }
                });
            }
        }
        catch (Exception e)
        {
            LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error starting MediaPlayer: " + e.getMessage());
        }
    }

    /**
     * Always switches the status entry to disconnected and plays the disconnect sound. With
     * PresentNotification true, it also opens Disconnectbox, passing text, icon and vibration
     * settings in one Bundle.
     */
    private void sendDisconnectNotification(boolean PresentNotification)
    {
        // Show disconnect notification
        int icon = R.drawable.tunstalldisconnect;
        CharSequence tickerText = getString(R.string.notification_content_disconnected1);
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, tickerText, when);
        Context context = getApplicationContext();
        CharSequence contentTitle = getString(R.string.notification_content_title);
        CharSequence contentText = getString(R.string.notification_content_disconnected);
        Intent notificationIntent = new Intent(this, SwanMobile.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        notification.flags = Notification.FLAG_NO_CLEAR;
        mNotificationManager.notify(CONNECTION_ID, notification);
        if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "ctClientSwanMobileService Disconnect Statusbar Notification send"); }
        playnotification(R.raw.ct_disconnect);

        if (PresentNotification)
        {
            Bundle b = new Bundle();
            Intent disconnect_intent = new Intent(this.getApplicationContext(), Disconnectbox.class);
            b.putInt("Disconnect_Icon", R.drawable.alert);
            b.putString("Disconnect_Text", getString(R.string.warning_disconnect_text));
            b.putString("Disconnect_OK_Button_Text", getString(R.string.warning_disconnect_button_text));
            b.putBoolean("Disconnect_OK_Vibrate", false);
            // Defaults when unset: 600 for vibrate on, 400 for off, 5000 for sleep, and false for
            // the OK-button flag.
            b.putInt("Disconnect_Vibrate_On", prefs.getInt("PREF_DISCONNECT_VIBRATE_ON", 600));
            b.putInt("Disconnect_Vibrate_Off", prefs.getInt("PREF_DISCONNECT_VIBRATE_OFF", 400));
            b.putInt("Disconnect_Vibrate_Sleep", prefs.getInt("PREF_DISCONNECT_VIBRATE_SLEEP", 5000));
            b.putBoolean("Disconnect_Vibrate_OK_Button", prefs.getBoolean("PREF_DISCONNECT_VIBRATE_OK_BUTTON", false));
            disconnect_intent.putExtra("disconnectMessage", b);
            // A service has no task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            disconnect_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(disconnect_intent);
            if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "ctClientSwanMobileService Disconnect Notification broadcasted"); }
        }
    }

    private void updateAndSendKeepAliveCount()
    {
        // The payload is the uid's bytes followed by the counter in four bytes, low byte first. A
        // uid "123" with count 258 gives 7 bytes ending 0x02, 0x01, 0x00, 0x00.
        String uid_keep_alive = prefs.getString("settings_unit_phone", "");

        udp_keepalive_packet = new byte[uid_keep_alive.length() + 4];
        try
        {
            // ISO-8859-1 encodes each char as one byte, so the byte count equals the uid length
            // and fits the array sized above; every Java platform must support this charset.
            System.arraycopy(uid_keep_alive.getBytes("ISO-8859-1"), 0, udp_keepalive_packet, 0, uid_keep_alive.length());
        }
        catch (UnsupportedEncodingException e)
        {
            LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error copying string to byte array in uid_keep_alive: " + e.getMessage());
        }
        // Incremented before packing, so the first keep-alive carries 1. Past Integer.MAX_VALUE
        // the int wraps negative, and the four bytes hold its two's-complement form.
        udp_keepalive_count++;
        udp_keepalive_packet[uid_keep_alive.length()] = (byte)(udp_keepalive_count & 0x000000FF);
        udp_keepalive_packet[uid_keep_alive.length() + 1] = (byte)((udp_keepalive_count & 0x0000FF00) >> 8);
        udp_keepalive_packet[uid_keep_alive.length() + 2] = (byte)((udp_keepalive_count & 0x00FF0000) >> 16);
        // The mask keeps the sign bit and >> sign-extends, but the byte cast keeps only the low
        // eight bits, so the top byte still comes out right.
        udp_keepalive_packet[uid_keep_alive.length() + 3] = (byte)((udp_keepalive_count & 0xFF000000) >> 24);
        // ctClient must be bound here, which holds because this method runs only from ctClient's
        // onUDPAliveReadyToSend callback.
        mctClientService.sendUDPAlive(udp_keepalive_packet);
    }
}
