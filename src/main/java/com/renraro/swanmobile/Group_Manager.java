/*
 * A bound, sticky Android service that sends group membership requests (refresh, add, delete) and
 * tracks their replies. onStartCommand hands the intent's command to startGroupManagerService.
 * When a phone number is set and nothing is pending, that method calls SendRequest, which starts a
 * timeout, marks GROUP_PENDING in the default shared preferences, and sends the request by SMS or
 * over the ctLink client. Replies arrive as GROUPLIST_UPDATE broadcasts and timeouts as
 * TIMER_CONTROL broadcasts; the receiver built in onCreate caches the MY and NOT lists and counts
 * down GROUP_PENDING_COUNT. When the count reaches zero it hides the dialog, releases the wake
 * lock and may play a sound. The binder's getService must run before the listener methods, because
 * it supplies the ctLink client they use.
 */
package com.renraro.swanmobile;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.renraro.swanmobile.ctlink.client.ctClientSwanMobileService;

import java.util.ArrayList;

public class Group_Manager extends Service implements IctLinkServerSink {

    /**
     * Returned by onBind; callers reach the service through its getService, which also stores the
     * ctLink client.
     */
    private final groupManagerBinder binder = new groupManagerBinder();

    /**
     * Last MY and NOT lists taken in by the receiver; they stay null until a first reply arrives
     * and are broadcast as they are by GET_MY and GET_NOT.
     */
    private GroupList my_groups;
    private GroupList not_groups;
    private AudioManager audioManager;
    private MediaPlayer pMediaPlayer;
    private PowerManager powermanager;
    private PowerManager.WakeLock wakelock;
    private BroadcastReceiver timeout_receiver;
    private IntentFilter intentFilter;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private ctClientSwanMobileService ctLinkClientService;

    /**
     * Set only by add/delGroupManagerEventListener; it selects the IP or SMS path in SendRequest,
     * the timeout length, and which completion branch the receiver takes.
     */
    private boolean isIPConnected;
    private boolean isPlayingNotification;
    private int volume_org;
    /**
     * Lists received since the last completed IP cycle; the receiver needs it at 2 or more before
     * announcing completion over IP, and a group timeout forces it to 2.
     */
    private int groupUpdateCount;


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        this.isIPConnected = false;
        isPlayingNotification = false;
        groupUpdateCount = 0;

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        volume_org = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        powermanager = (PowerManager) getSystemService(POWER_SERVICE);
        // Partial lock keeps the CPU running while a group request waits for its reply or timeout;
        // SendRequest acquires it, and the receiver or onDestroy releases it.
        wakelock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SwanMobile_GM");
        // Held while a request is pending: ADD followed by DEL_REFRESH does not add a count.
        wakelock.setReferenceCounted(false);

        // One receiver serves both actions: a TIMER_CONTROL intent may carry stopTimer, and a
        // GROUPLIST_UPDATE carries newGroup and possibly newGroup1. Intents with none of these
        // extras, such as the newLicense broadcast, change nothing.
        timeout_receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Timer_Message timer_msg = intent.getParcelableExtra("stopTimer");
                GroupList newgroup = intent.getParcelableExtra("newGroup");
                GroupList newgroupNot = intent.getParcelableExtra("newGroup1");

                prefs = PreferenceManager.getDefaultSharedPreferences(context);
                editor = prefs.edit();
                // Replies still expected; SendRequest sets it to 2 for the refreshing commands.
                int pending_counter = prefs.getInt("GROUP_PENDING_COUNT", 0);
                boolean qualified = false;

                if (timer_msg != null)
                {
                    // Only the group timeout counts; stop messages from other timers leave
                    // qualified false.
                    if (timer_msg.Identifier.equals( "OnTimeout_Groups"))
                    {
                        // A timeout is treated as if both lists had arrived, so the IP branch
                        // below still reaches its completion broadcasts.
                        groupUpdateCount = 2;
                        qualified = true;
                    }
                }
                if (qualified || newgroup != null)
                {
                    if (newgroup != null)
                    {
                        if (newgroup.SubCategory.equals("MY"))
                        {
                            groupUpdateCount++;
                            my_groups = newgroup;
                        }
                        if (newgroup.SubCategory.equals("NOT"))
                        {
                            groupUpdateCount++;
                            not_groups = newgroup;
                        }
                    }
                    // newGroup1 comes only from onGroupUpdateResponse, which sends both lists in
                    // one intent, so this decrement plus the one below uses up both expected
                    // replies at once. Example: count 2 and an IP reply holding MY and NOT give
                    // 2-1-1 = 0, with groupUpdateCount at 2.
                    if (newgroupNot != null)
                    {
                        if (newgroupNot.SubCategory.equals("NOT"))
                        {
                            pending_counter--;
                            groupUpdateCount++;
                            not_groups = newgroupNot;
                        }
                    }
                    if (qualified)
                    {
                        // On timeout, zero followed by the decrement below gives -1, which is
                        // clamped to 0, so the pending flag is always cleared.
                        pending_counter = 0;
                    }
                    // One decrement per broadcast. Over SMS each list comes in its own message
                    // with only newGroup, so a count of 2 falls to 1 after the first message and
                    // to 0 after the second.
                    pending_counter--;
                    if (pending_counter <= 0)
                    {
                        pending_counter = 0;
                        editor.putBoolean("GROUP_PENDING", false);

                        // Without IP only the progress dialog is hidden. With IP the dialog is
                        // hidden and a DISCONNECT connection update is broadcast, but only once
                        // two lists or a timeout have been counted; the counter then restarts from
                        // 0.
                        if (!isIPConnected)
                        {
                            Intent g_intent = new Intent();
                            g_intent.setAction("com.renraro.swanmobile.GROUP_CONTROL");
                            g_intent.putExtra("GshowDialog", Group.DialogStatus.HIDE_GETGROUP);
                            sendBroadcast(g_intent);
                        }
                        else if (groupUpdateCount >= 2)
                        {
                            groupUpdateCount = 0;

                            Intent g_intent = new Intent();
                            g_intent.setAction("com.renraro.swanmobile.GROUP_CONTROL");
                            g_intent.putExtra("GshowDialog", Group.DialogStatus.HIDE_GETGROUP);
                            sendBroadcast(g_intent);

                            Intent connectivity_intent = new Intent();
                            connectivity_intent.setAction("com.renraro.swanmobile.IP_CONNECT_CONTROL");
                            connectivity_intent.putExtra("connectionUpdate", SwanMobile.ConnectionState.DISCONNECT);
                            sendBroadcast(connectivity_intent);
                        }
                        // The isHeld check keeps a lock that was never acquired, or was already
                        // released, from being released again; onDestroy does the same.
                        if (wakelock.isHeld())
                        {
                            wakelock.release();
                            if (LogService.LOG_DEBUG)
                            {
                                LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Group_Manager Wake Lock released");
                            }
                        }
                        // The sound plays only for a reply carrying list data, never for a
                        // timeout, and only while the sound preference is on (default true).
                        if (newgroup != null)
                        {
                            if (prefs.getBoolean("PREF_SOUND_CHK_BOX", true)) playnotification(R.raw.notify);
                        }
                    }
                    // Counter and list sizes are stored on every qualifying broadcast, not only on
                    // completion; commit writes them synchronously.
                    editor.putInt("GROUP_PENDING_COUNT", pending_counter);
                    if (my_groups != null) editor.putInt("MYGROUP_COUNT",my_groups.Groups.size());
                    if (not_groups != null) editor.putInt("NOTGROUP_COUNT",not_groups.Groups.size());
                    editor.commit();
                }
            }
        };
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the service.
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.renraro.swanmobile.TIMER_CONTROL");
        intentFilter.addAction("com.renraro.swanmobile.GROUPLIST_UPDATE");
        registerReceiver(timeout_receiver, intentFilter);

        if (LogService.LOG_DEBUG)
        {
            LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Group_Manager service created");
        }
    }

    @Override
    public void onDestroy() {
        if (this.pMediaPlayer != null) {
            pMediaPlayer.release();
            pMediaPlayer = null;
        }
        if (wakelock.isHeld())
        {
            wakelock.release();
            if (LogService.LOG_DEBUG)
            {
                LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Group_Manager Wake Lock released");
            }
        }
        unregisterReceiver(timeout_receiver);
        this.isIPConnected = false;

        if (LogService.LOG_DEBUG)
        {
            LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Group_Manager service stopped");
        }
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        if (LogService.LOG_DEBUG)
        {
            LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Group_Manager service started/restarted");
        }
        startGroupManagerService(intent);
        return START_STICKY;
    }

    /**
     * The ctel argument is not used; the client stored by getService is registered instead, so
     * getService must have run first. Marks the IP path as active.
     */
    public void addGroupManagerEventListener(IctLinkServerSource ctel) {
        this.isIPConnected = true;
        ctLinkClientService.addctClientSwanMobileServerSinkListener(this);
    }

    /**
     * Reverses addGroupManagerEventListener; later requests use the longer timeout and may go by
     * SMS.
     */
    public void delGroupManagerEventListener(IctLinkServerSource ctel) {
        this.isIPConnected = false;
        ctLinkClientService.delctClientSwanMobileServerSinkListener(this);
    }

    /**
     * Only group updates are acted on; the remaining sink callbacks are left empty.
     */
    public void onAlarmRequestNotification(Alarm_Message alarm_msg) {

    }

    public void onArchivedAlarmResponse(String uniqueID, int costumerID, int listCount, Archived_Data[] archivedData)
    {
        
    }
    
    /**
     * Rebroadcasts the IP reply so it takes the same receiver path as SMS replies; newGroup1 tells
     * the receiver that both lists arrived together.
     */
    public void onGroupUpdateResponse(GroupList groupData_My, GroupList groupData_Not) {
        Intent gi_my_not = new Intent();
        gi_my_not.setAction("com.renraro.swanmobile.GROUPLIST_UPDATE");
        gi_my_not.putExtra("newGroup", groupData_My);
        gi_my_not.putExtra("newGroup1", groupData_Not);
        sendBroadcast(gi_my_not);
    }

	public void onContactPersonResponse(String uniqueID, int action, String nameContactPerson)
	{
		
	}
	
	public void onSetupResponse(String uniqueID, int alarmSoundDuration, String cancelCode, String postponeCode, String systemPhonenumber, String contactPhonenumber, String contactPIN, String appPIN, int lowBatt, int aliveTick, int keepAliveTick)
	{
		
	}
	
	public void onAliveAckResponse(String uniqueID)
	{
		
	}

	public void onPhoneStatusRequest(String uniqueID)
	{
		
	}

    /**
     * Starts the reply timeout first, then builds the SMS body and, for the refreshing commands,
     * marks the request pending before anything is sent. Group names are joined with §:
     * commandGroups A and B under ADD_REFRESH give §GRP§ADDMYNOT§A§B§NO. The body is built for
     * every command but is sent only on the SMS path.
     */
    private void SendRequest(String Phone, ArrayList<GroupItem> commandGroups, ArrayList<GroupItem> otherGroups, Group.COMMAND Command)
    {
        Intent intent = new Intent(this, Timer_Control.class);
        String groups = "";

        Timer_Message msg = new Timer_Message();
        // The receiver matches this identifier to recognise the stop message of this timer.
        msg.Identifier = "OnTimeout_Groups";
        msg.Preference = "GROUP_PENDING";
        // The IP path waits a much shorter time than the SMS path.
        if (this.isIPConnected)
        {
            msg.Timeout = 15;
        }
        else
        {
            msg.Timeout = 240;
        }
        intent.setAction("com.renraro.swanmobile.TIMER_CONTROL");
        intent.putExtra("startTimer", msg);
        startService(intent);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Intent sms_intent = new Intent(this, SMS_Transmit.class);
        SMS_Message sms_msg = new SMS_Message();

        switch (Command)
        {
            // commandGroups is null for REFRESH; only the other cases loop over it.
            case REFRESH :
                sms_msg.Messagebody = "§GRP§MYNOT";
                editor = prefs.edit();
                editor.putBoolean("GROUP_PENDING", true);
                editor.putInt("GROUP_PENDING_COUNT", 2);
                editor.commit();
                Intent intent2 = new Intent();
                intent2.setAction("com.renraro.swanmobile.GROUP_CONTROL");
                intent2.putExtra("GshowDialog", Group.DialogStatus.SHOW_GETGROUP);
                sendBroadcast(intent2);
                if (this.isIPConnected)
                {
                    this.ctLinkClientService.onGroupUpdateNotification(1, 1, true, null, null);
                }
                break;
            // ADD sets no pending flag, count or dialog and sends nothing over IP, yet it still
            // starts the timer and takes the wake lock.
            case ADD :
                for (int i = 0; i < commandGroups.size(); i++)
                {
                    groups = groups + "§" + commandGroups.get(i).GroupName;
                }
                sms_msg.Messagebody = "§GRP§ADD" + groups + "§NO";
                break;
            case ADD_REFRESH :
                for (int i = 0; i < commandGroups.size(); i++)
                {
                    groups = groups + "§" + commandGroups.get(i).GroupName;
                }
                sms_msg.Messagebody = "§GRP§ADDMYNOT" + groups + "§NO";
                editor = prefs.edit();
                editor.putBoolean("GROUP_PENDING", true);
                editor.putInt("GROUP_PENDING_COUNT", 2);
                editor.commit();
                Intent intent3 = new Intent();
                intent3.setAction("com.renraro.swanmobile.GROUP_CONTROL");
                intent3.putExtra("GshowDialog", Group.DialogStatus.SHOW_GETGROUP);
                sendBroadcast(intent3);
                if (this.isIPConnected)
                {
                    // ADD_REFRESH passes commandGroups as the MY list and otherGroups as NOT;
                    // DEL_REFRESH below swaps the two.
                    this.ctLinkClientService.onGroupUpdateNotification(0, 1, true, commandGroups, otherGroups);
                }
                break;
            case DEL_REFRESH :
                for (int i = 0; i < commandGroups.size(); i++)
                {
                    groups = groups + "§" + commandGroups.get(i).GroupName;
                }
                sms_msg.Messagebody = "§GRP§DELMYNOT" + groups + "§NO";
                editor = prefs.edit();
                editor.putBoolean("GROUP_PENDING", true);
                editor.putInt("GROUP_PENDING_COUNT", 2);
                editor.commit();
                Intent intent4 = new Intent();
                intent4.setAction("com.renraro.swanmobile.GROUP_CONTROL");
                intent4.putExtra("GshowDialog", Group.DialogStatus.SHOW_GETGROUP);
                sendBroadcast(intent4);
                if (this.isIPConnected)
                {
                    this.ctLinkClientService.onGroupUpdateNotification(0, 1, true, otherGroups, commandGroups);
                }
                break;
        }
        // SMS goes out only without IP and when the transport setting is exactly SMS.
        if (!this.isIPConnected  && prefs.getString("settings_use_ip_sms", "").equals("SMS"))
        {
            sms_msg.Sender = Phone;
            sms_msg.Category = SMS_Message.SMSCategory.GRP;
            sms_intent.putExtra("outSMS", sms_msg);
            startService(sms_intent);
        }
        // Acquired for every command; because the lock is not reference counted, repeated requests
        // still need only one release.
        wakelock.acquire();
        if (LogService.LOG_DEBUG)
        {
            LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Group_Manager Wake Lock acquired");
        }
    }

    /**
     * Does nothing while a sound is already playing. Otherwise it limits the music stream to the
     * SwanMobile.VOLUME_SET fraction of its maximum, plays the resource once, and the completion
     * listener restores the volume read beforehand. Relies on prefs having been set by the caller.
     */
    private void playnotification(int wav_resource)
    {
        try
        {
            // Make sure the media volume is set for notification
            int volume_org = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (!isPlayingNotification)
            {
                isPlayingNotification = true;
                audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                int volume_max =  audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int volume_user = prefs.getInt("PREF_VOLUME_SETTING", audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                int volume;
                // Example with a maximum of 15 and a fraction of 0.5: a user setting of 12 gives
                // 0.8, so volume becomes (int)(0.5*15) = 7, while a user setting of 6 (0.4) is
                // used unchanged.
                if(((float)volume_user / (float)volume_max) > SwanMobile.VOLUME_SET)
                {
                    volume = (int) (SwanMobile.VOLUME_SET * (float)volume_max);
                }
                else
                {
                    volume = volume_user;
                }
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

                // Any earlier player is released before a new one is created.
                if (this.pMediaPlayer != null)
                {
                    pMediaPlayer.release();
                    pMediaPlayer = null;
                }

                pMediaPlayer = MediaPlayer.create(this, wav_resource);
                pMediaPlayer.setLooping(false);
                pMediaPlayer.start();

                // Set only for the first sound, whose volume_org is the user's own volume
                pMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    public void onCompletion(MediaPlayer arg0)
                    {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume_org, 0);
                        isPlayingNotification = false;
                        if (LogService.LOG_DEBUG)
                        {
                            LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Group_Manager Sound notification completed");
                        }
                    }
                });
            }
        }
        catch(Exception e)
        {
            LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error starting MediaPlayer: " + e.getMessage());
        }
    }

    /**
     * Reads cmdGroups as a Group.COMMAND name plus the listGroup and listGroup1 parcelable lists.
     * A missing or unknown name makes valueOf throw, which the catch logs, so nothing is sent.
     */
    private void startGroupManagerService(Intent intent) {
        try
        {
            Bundle extras = intent.getExtras();
            if (extras != null)
            {
                Group.COMMAND command = Group.COMMAND.valueOf(extras.getString("cmdGroups"));
                ArrayList<GroupItem> commandGroups;
                ArrayList<GroupItem> otherGroups;
                commandGroups = extras.getParcelableArrayList("listGroup");
                otherGroups = extras.getParcelableArrayList("listGroup1");
                if (command != null)
                {
                    prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    String phone = prefs.getString("settings_system_phone", "");
                    Boolean group_pending = prefs.getBoolean("GROUP_PENDING", false);
                    Boolean setup_pending = prefs.getBoolean("settings_setup_pending", false);
                    Boolean license_pending = prefs.getBoolean("settings_license_pending", false);

                    // Only send if phonenumber is configured and no other requests are pending
                    if (!phone.equals("") && !group_pending && !setup_pending && !license_pending)
                    {
                        // The pending check also blocks GET_MY and GET_NOT while a request is
                        // outstanding.
                        switch (command)
                        {
                            case REFRESH :
                                SendRequest(phone, null, null, Group.COMMAND.REFRESH);
                                break;
                            case ADD :
                                SendRequest(phone, commandGroups, otherGroups, Group.COMMAND.ADD);
                                break;
                            case ADD_REFRESH :
                                SendRequest(phone, commandGroups, otherGroups, Group.COMMAND.ADD_REFRESH);
                                break;
                            case DEL_REFRESH :
                                SendRequest(phone, commandGroups, otherGroups, Group.COMMAND.DEL_REFRESH);
                                break;
                            // Broadcasts the cached list, which is null until a reply has been
                            // received.
                            case GET_MY:
                                Intent gi = new Intent();
                                gi.setAction("com.renraro.swanmobile.GROUP_CONTROL");
                                gi.putExtra("groups", my_groups);
                                sendBroadcast(gi);
                                break;
                            case GET_NOT:
                                Intent gi1 = new Intent();
                                gi1.setAction("com.renraro.swanmobile.GROUP_CONTROL");
                                gi1.putExtra("groups", not_groups);
                                sendBroadcast(gi1);
                                break;
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error starting Group Manager service: " + e.getMessage());
        }

    }


    /**
     * getService stores the caller's ctLink client in the outer service before returning it; the
     * listener methods and the IP branch of SendRequest depend on that field.
     */
    public class groupManagerBinder extends Binder {
        public Group_Manager getService(ctClientSwanMobileService ctCSMS) {
            ctLinkClientService = ctCSMS;
            return Group_Manager.this;
        }
    }
}
