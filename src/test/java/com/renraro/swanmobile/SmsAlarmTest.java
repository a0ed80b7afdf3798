/*
 * Covers alarm SMS handling from start to finish. An alarm message opens New_Alarm with its detail
 * tab. Accept, break or reject sends a reply SMS and files the alarm in a database table, and the
 * history screens list, reopen and clear those tables. Replies echo the alarm id in lower case,
 * followed by 1 for accept, 0 for reject or TOUT for timeout, and two optional trailing numeric
 * fields change how an alarm is handled.
 */
package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.robolectric.Shadows;

public class SmsAlarmTest extends AppTest {
    /**
     * Id 1A, then the field 5, then the name, address, phone and details shown on the detail tab.
     * It has no trailing numeric fields.
     */
    static final String ALARM = "§1A§5§Ann Hansen§Street 1§+4555555555§Needs help";

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private Alertbox alertbox() {
        assertTrue(host.runUntil(3000, () -> host.top() instanceof Alertbox));
        return (Alertbox) host.top();
    }

    /**
     * Opens the shared AlarmDatabase, reads every row of the named table and closes it again, so
     * each call sees the current contents. Polling lambdas below rely on that fresh read.
     */
    private List<Alarm_Message> table(String name) {
        AlarmDbService.AlarmDatabase.open();
        List<Alarm_Message> rows = AlarmDbService.AlarmDatabase.fetchAll(name);
        AlarmDbService.AlarmDatabase.close();
        return rows;
    }

    @Test
    public void acceptedAlarmIsAnsweredAndEndsInTheAcceptedTable() {
        startInSmsMode();
        host.receiveSms(CENTRAL_PHONE, ALARM);
        AlarmDetailTab tab = alarmTab();
        // An alarm in SMS mode must not set FLAG_SHOW_WHEN_LOCKED on the top window.
        assertEquals(0, host.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        assertEquals("Ann Hansen", text(tab, R.id.newalarmname_text));
        assertEquals("Street 1", text(tab, R.id.newalarmaddress_text));
        assertEquals("+4555555555", text(tab, R.id.newalarmphone_text));
        assertEquals("Needs help", text(tab, R.id.newalarmdetails_text));
        assertEquals(tab.getString(R.string.newalarm_header), text(host.top(), R.id.newalarm_header_text));
        // Accepting sends §1a§1 and relabels the reject button as a break button.
        click(tab.findViewById(R.id.newalarm_acceptbutton));
        assertTrue(host.awaitSms(CENTRAL_PHONE + ": §1a§1", 3000));
        assertEquals(tab.getString(R.string.newalarmbreak_button), text(tab, R.id.newalarm_rejectbutton));

        // Pressing break now asks for confirmation to terminate; confirming files the alarm in
        // acceptedtable.
        click(tab.findViewById(R.id.newalarm_rejectbutton));
        Alertbox end = alertbox();
        assertEquals(end.getString(R.string.newalarm_alert_terminate_text), text(end, R.id.alertbox_text_header));
        click(end.findViewById(R.id.alertbox_acceptbutton));
        assertTrue(host.runUntil(3000, () -> table("acceptedtable").size() == 1));
        assertEquals("Ann Hansen", table("acceptedtable").get(0).Name);
    }

    @Test
    public void rejectionIsConfirmedAnsweredAndStored() {
        startInSmsMode();
        host.receiveSms(CENTRAL_PHONE, ALARM);
        AlarmDetailTab tab = alarmTab();
        // Before acceptance the same button rejects, and it needs confirming before §1a§0 is sent.
        click(tab.findViewById(R.id.newalarm_rejectbutton));
        Alertbox confirm = alertbox();
        assertEquals(confirm.getString(R.string.newalarm_alert_reject_text), text(confirm, R.id.alertbox_text_header));
        click(confirm.findViewById(R.id.alertbox_acceptbutton));
        assertTrue(host.awaitSms(CENTRAL_PHONE + ": §1a§0", 3000));
        assertTrue(host.runUntil(3000, () -> table("cancelledtable").size() == 1));
    }

    @Test
    public void unansweredAlarmTimesOut() {
        startInSmsMode();
        // With trailing fields 30 and 5 this alarm goes unanswered into a timeout: within 9 s the
        // app sends §1c§TOUT and files it in timedouttable.
        host.receiveSms(CENTRAL_PHONE, "§1C§5§Ann Hansen§Street 1§+4555555555§Needs help§30§5");
        alarmTab();
        assertTrue(host.awaitSms(CENTRAL_PHONE + ": §1c§TOUT", 9000));
        assertTrue(host.runUntil(3000, () -> table("timedouttable").size() == 1));

        // Without sound no player is made; the media volume muted for the alarm comes back.
        prefs().edit().putBoolean("PREF_SOUND_CHK_BOX", false).commit();
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // Volume 9 is set first so that muting to 0 during the alarm and restoring to 9 afterwards
        // can be told apart.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        host.receiveSms(CENTRAL_PHONE, "§2A§5§Bo Berg§Road 2§+4566666666§Fell§30§5");
        alarmTab();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(host.awaitSms(CENTRAL_PHONE + ": §2a§TOUT", 9000));
        // The volume is checked only once New_Alarm has left the top.
        assertTrue(host.runUntil(3000, () -> !(host.top() instanceof New_Alarm)));
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void secondAlarmIsQueuedAsPending() {
        startInSmsMode();
        host.receiveSms(CENTRAL_PHONE, ALARM);
        AlarmDetailTab tab = alarmTab();
        // A second alarm does not replace the shown one: the pending-alarm text becomes visible
        // and the tab keeps the first name.
        host.receiveSms(CENTRAL_PHONE, "§1B§5§Bo Berg§Road 2§+4566666666§Fell");
        New_Alarm screen = (New_Alarm) host.top();
        assertTrue(host.runUntil(3000, () -> screen.findViewById(R.id.newalarm_pendingalarm_text).getVisibility() == View.VISIBLE));
        assertEquals("Ann Hansen", text(tab, R.id.newalarmname_text));
    }

    @Test
    public void callBackShowsTheCodesThenCallsTheClient() {
        startInSmsMode();
        // A phone with *12 is shown as +4555555555-12 and dialled as +4555555555,12, where the
        // comma in a tel URI makes the dialler pause before sending 12.
        host.receiveSms(CENTRAL_PHONE, "§1D§5§Ann Hansen§Street 1§+4555555555*12§Needs help");
        AlarmDetailTab tab = alarmTab();
        assertEquals("+4555555555-12", text(tab, R.id.newalarmphone_text));
        click(tab.findViewById(R.id.newalarm_acceptbutton));
        // The first press accepts. The second opens an info box whose header lists the code 0#.
        click(tab.findViewById(R.id.newalarm_acceptbutton));
        Alertbox info = alertbox();
        assertTrue(text(info, R.id.alertbox_text_header).contains("0#"));
        // Within 6 s of simulated time, an ACTION_CALL intent to the client must be sent outside
        // the app.
        host.run(6000);
        Intent call = host.externalIntents.get(host.externalIntents.size() - 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+4555555555,12", call.getData().toString());
    }

    @Test
    public void remoteAcknowledgeRemovesTheAlarm() {
        startInSmsMode();
        host.receiveSms(CENTRAL_PHONE, ALARM);
        alarmTab();
        // The same id 1A arriving again with other details and trailing fields 10 and 60
        // acknowledges the alarm remotely, so it lands in remoteacceptedtable.
        host.receiveSms(CENTRAL_PHONE, "§1A§5§Ann Hansen§Street 1§+4555555555§Taken§10§60");
        assertTrue(host.runUntil(5000, () -> table("remoteacceptedtable").size() == 1));
    }

    @Test
    public void cameraLinksBecomeRadioButtonsThatLoadTheirPage() {
        startInSmsMode();
        // Pairs separated by $ after the details give a caption and a URL for each camera.
        host.receiveSms(CENTRAL_PHONE, "§1E§5§Ann Hansen§Street 1§+4555555555§Needs help$Door$http://127.0.0.1/door$Hall$http://127.0.0.1/hall");
        alarmTab();
        New_Alarm screen = (New_Alarm) host.top();
        // The camera tab is started under its own id, with the screen's extras and the alarm
        // copied under the NewAlarm key.
        screen.getLocalActivityManager().startActivity("cam", new Intent(screen, AlarmHistoryTab.class)
                .putExtras(screen.getIntent().getExtras()).putExtra("NewAlarm", (Alarm_Message) screen.getIntent().getParcelableExtra("AlarmHandler_NewAlarm")));
        AlarmHistoryTab cams = (AlarmHistoryTab) screen.getLocalActivityManager().getActivity("cam");
        RadioGroup group = cams.findViewById(R.id.caption_url);
        assertEquals(2, group.getChildCount());
        assertEquals("Hall", ((RadioButton) group.getChildAt(1)).getText().toString());
        ((RadioButton) group.getChildAt(1)).performClick();
        assertEquals("http://127.0.0.1/hall", Shadows.shadowOf((android.webkit.WebView) cams.findViewById(R.id.webViewCamera)).getLastLoadedUrl());
    }

    @Test
    public void historyListsStoredAlarmsReopensThemAndClears() {
        startInSmsMode();
        host.receiveSms(CENTRAL_PHONE, ALARM);
        AlarmDetailTab tab = alarmTab();
        // Rejecting and confirming puts exactly one row in cancelledtable, which the list below
        // shows.
        click(tab.findViewById(R.id.newalarm_rejectbutton));
        click(alertbox().findViewById(R.id.alertbox_acceptbutton));
        assertTrue(host.runUntil(3000, () -> host.top() instanceof SwanMobile));

        click(host.top().findViewById(R.id.alarmdetails));
        AlarmDetailsMain history = host.top(AlarmDetailsMain.class);
        assertNotNull(history);
        // The cancel button of the history screen opens the list of cancelled alarms.
        click(history.findViewById(R.id.alarmdetails_cancel));
        AlarmDetailsList list = host.top(AlarmDetailsList.class);
        ListView rows = list.getListView();
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(list.getString(R.string.alarmdetails_list_cancelled_title), text(list, R.id.alamrdetails_list_header));
        // A rejected alarm is drawn with the cancel_nocall icon.
        assertEquals(R.drawable.cancel_nocall, Shadows.shadowOf(((android.widget.ImageView) row.findViewById(R.id.alarmitem_icon)).getDrawable()).getCreatedFromResId());

        // Tapping a row reopens that alarm in New_Alarm.
        rows.performItemClick(row, 0, 0);
        host.run(300);
        assertTrue(host.top() instanceof New_Alarm);
        host.top().finish();
        host.run(300);
        list.finish();
        host.run(300);

        // Clear list in the history menu empties cancelledtable.
        Shadows.shadowOf(history).clickMenuItem(R.id.alarmlist_clear_list);
        assertTrue(table("cancelledtable").isEmpty());
        assertFalse(table("cancelledtable").size() > 0);
    }

    @Test
    public void presenceScreenOpensTheSameLists() {
        host.launch();
        // PresenceMain opens the same lists; in a fresh run the timed-out list is empty.
        PresenceMain presence = (PresenceMain) host.open(new Intent(host.app, PresenceMain.class), null);
        click(presence.findViewById(R.id.alarmdetail_timeout));
        AlarmDetailsList list = host.top(AlarmDetailsList.class);
        assertEquals(list.getString(R.string.alarmdetails_list_timedout_title), text(list, R.id.alamrdetails_list_header));
        assertEquals(0, list.getListView().getAdapter().getCount());
    }

    @Test
    public void higherPriorityAlarmTakesTheScreen() {
        startInSmsMode();
        host.receiveSms(CENTRAL_PHONE, ALARM);
        alarmTab();
        // This alarm, with trailing fields 51 and 60, must push the shown one aside: within 5 s
        // New_Alarm shows the fire header and Bo Berg's details.
        host.receiveSms(CENTRAL_PHONE, "§1F§5§Bo Berg§Road 2§+4566666666§Smoke§51§60");
        assertTrue(host.runUntil(5000, () -> host.top() instanceof New_Alarm
                && host.top().getString(R.string.newalarm_fire_header).equals(text(host.top(), R.id.newalarm_header_text))));
        assertEquals("Bo Berg", text(alarmTab(), R.id.newalarmname_text));
    }
}
