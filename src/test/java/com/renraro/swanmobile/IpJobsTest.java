/*
 * Runs the app against the test's central over the IP link. The central sends commands and queues
 * the registrations, frames and keep-alives that the unit sends back, and each test waits on these
 * with real-time bounds. The tests cover connecting and reconnecting with the disconnect notice,
 * storing the setup response, alarms answered by accept, reject or timeout, the phone status and
 * its rising counter, battery crossings, the alarm button, and groups and contact person over IP.
 */
package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import ctlinkcentral.CtLinkCentral.Frame;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.robolectric.Shadows;

public class IpJobsTest extends AppTest {
    /**
     * The four texts that every full alarm carries, passed in this order; only the first is
     * checked against the alarm screen.
     */
    private static final String[] ALARM_TEXT = {"Ann Hansen", "Street 1", "+4555555555", "Needs help"};

    private void sendAlarm(short cmd, int alarmNo, int flags) throws Exception {
        central.send(5001, cmd, UNIT, "C-17", alarmNo, 30, 5, ALARM_TEXT[0], ALARM_TEXT[1], ALARM_TEXT[2], ALARM_TEXT[3], flags);
    }

    private Frame response() throws Exception {
        // Waits up to 8000 ms of real time and fails the test when no such frame arrives, so
        // callers can read its elements directly.
        Frame f = frame(1, 8000);
        assertNotNull(f);
        return f;
    }

    @Test
    public void linkConnectsRegistersAndReconnectsAfterADrop() throws Exception {
        SwanMobile main = startInIpMode();
        // The registration comes in its own queue, apart from the link frames read by frame.
        Frame registration = central.registrations.poll();
        assertEquals(List.of((short) 525), registration.elements.subList(0, 1));
        Frame connect = frame(100, 3000);
        assertEquals(UNIT, connect.elements.get(1));
        // The connection counts as settled once the client's outgoing packet list has emptied.
        assertTrue(host.runUntil(2000, () -> host.service(com.dravavia.ctlink.client.ctClient.class).getPacketOutList().isEmpty()));
        NotificationManager notes = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(main.getString(R.string.notification_content_connected1), Shadows.shadowOf(notes).getNotification(1).tickerText.toString());

        // Stored before the drop, so the app reads these values when the link goes down; with the
        // delay at 7, the Disconnectbox must appear within the 9000 ms that the wait allows.
        prefs().edit().putInt("PREF_NOTIFICATION_SETTING", 1).putInt("PREF_DISCONNECT_NOTIFICATION_DELAY", 7).commit();
        // Refusing new connections first keeps the client from reconnecting right after the drop,
        // so the disconnected state lasts long enough to be seen.
        central.stopAccepting();
        central.dropLink();
        assertTrue(host.runUntil(9000, () -> host.top() instanceof Disconnectbox));
        assertEquals(main.getString(R.string.notification_content_disconnected1), String.valueOf(Shadows.shadowOf(notes).getNotification(1).tickerText));
        // Accepting again lets the client's own retry reconnect; nothing in the test restarts it.
        central.startAccepting();
        assertTrue(host.runUntil(8000, central::isConnected));
        assertNotNull(frame(100, 3000));
        // The notice screen closes by itself once the link is back.
        assertTrue(host.runUntil(2000, () -> !(host.top() instanceof Disconnectbox)));
    }

    @Test
    public void reconnectBeforeTheDelayedNoticeTellsTheMainScreen() throws Exception {
        startIpConfigured(0, 0, 0, 0);
        prefs().edit().putInt("PREF_NOTIFICATION_SETTING", 1).putInt("PREF_DISCONNECT_NOTIFICATION_DELAY", 30).commit();
        central.dropLink();
        // The central keeps accepting, so the client reconnects well inside the delay of 30 and
        // the Disconnectbox never shows; the second frame is the one the reconnect leads the main
        // screen to send.
        assertNotNull(frame(100, 9000));
        assertNotNull(frame(3, 3000));
        assertFalse(host.top() instanceof Disconnectbox);
    }

    @Test
    public void unknownElementTypeEndsTheElementCount() throws Exception {
        byte[] payload = {0, (byte) 0x84, 5, 0, (byte) 0x8F, 1};
        FutureTask<Integer> count = new FutureTask<>(() -> new com.dravavia.ctlink.client.ctClientMessage().getNumberOfElements(payload));
        Thread counter = new Thread(count);
        counter.setDaemon(true);
        // The count runs on its own daemon thread with a 5 s bound, so a count that never ends
        // fails the test instead of hanging it.
        counter.start();
        assertEquals(2, (int) count.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void setupResponseIsStoredAndEndsThePendingSetup() throws Exception {
        SwanMobile main = startInIpMode();
        // The setup request goes out at start, and the alarm details button stays disabled until a
        // setup response is taken in.
        assertNotNull(frame(200, 3000));
        assertFalse(main.findViewById(R.id.alarmdetails).isEnabled());
        // A setup addressed to another unit is ignored: no frame answers it within 1500 ms and no
        // PIN is stored.
        sendSetup("+4599999999", 0, 0, 0, 0, null);
        assertNull(frame(10000, 1500));
        assertEquals("", prefs().getString("settings_pin", ""));

        // Addressed to this unit, the same message fills the settings; the PIN, country code,
        // battery level and SIP domain checked below come from sendSetup itself.
        sendSetup(UNIT, 0, 0, 7, 1, 40);
        assertEquals("1234", prefs().getString("settings_pin", ""));
        assertEquals("0#", prefs().getString("settings_ccode", ""));
        assertEquals(20, prefs().getInt("settings_low_batt_level", 0));
        assertEquals(7, prefs().getInt("settings_crypto", 0));
        assertEquals(40, prefs().getInt("settings_native_alive_tick", 0));
        assertEquals("sip.local", prefs().getString("settings_sip_domain", ""));
        // The button can be enabled after the preferences are stored, so the test waits for it
        // instead of checking once.
        assertTrue(host.runUntil(3000, () -> main.findViewById(R.id.alarmdetails).isEnabled()));
        assertFalse(prefs().getBoolean("settings_setup_pending", true));
        // The stored crypto value 7 is then carried by the unit's next status frame.
        central.send(5202, (short) 90, UNIT);
        assertEquals(7, frame(202, 3000).crypto);
    }

    @Test
    public void ipAlarmIsAnsweredWithItsAction() throws Exception {
        startIpConfigured(0, 0, 0, 0);
        // An alarm sent with fewer fields than sendAlarm gives must not open New_Alarm.
        central.send(5001, (short) 300, UNIT, "C-17", 10, 30, 5, ALARM_TEXT[0]);
        host.run(1500);
        assertFalse(host.top() instanceof New_Alarm);

        sendAlarm((short) 301, 11, 0);
        AlarmDetailTab tab = alarmTab();
        assertEquals(ALARM_TEXT[0], ((TextView) tab.findViewById(R.id.newalarmname_text)).getText().toString());
        click(tab.findViewById(R.id.newalarm_acceptbutton));
        // The answer echoes the command and the alarm number with 0 for accept; reject answers 1
        // and the timeout case answers 2.
        assertEquals(Arrays.asList((short) 301, UNIT, 11, (byte) 0), response().elements);
    }

    @Test
    public void ipAlarmRejectAndTimeoutAreAnswered() throws Exception {
        startIpConfigured(0, 0, 0, 0);
        sendAlarm((short) 401, 21, 0);
        AlarmDetailTab tab = alarmTab();
        // Rejecting asks for confirmation first; only accepting the alert box sends the answer.
        click(tab.findViewById(R.id.newalarm_rejectbutton));
        assertTrue(host.runUntil(3000, () -> host.top() instanceof Alertbox));
        click(host.top().findViewById(R.id.alertbox_acceptbutton));
        assertEquals(Arrays.asList((short) 401, UNIT, 21, (byte) 1), response().elements);

        // With these flags no button is pressed; once the alarm screen is open, the unit answers 2
        // by itself, the timeout answer.
        sendAlarm((short) 402, 22, (2 << 8) | 1);
        alarmTab();
        assertEquals(Arrays.asList((short) 402, UNIT, 22, (byte) 2), response().elements);
    }

    @Test
    public void phoneStatusIsAnsweredAndTicked() throws Exception {
        startIpConfigured(1, 1, 0, 0);
        central.send(5202, (short) 55, UNIT);
        Frame status = frame(202, 3000);
        assertEquals((short) 55, status.elements.get(0));
        // The status frame has ten elements: the echoed command first, the app version at index 7
        // and a counter at index 9 that starts at 0.
        assertEquals(10, status.elements.size());
        assertEquals(0, status.elements.get(9));
        assertEquals(BuildConfig.VERSION_NAME, status.elements.get(7));

        // Two more status frames arrive without any request, the later one with a higher counter.
        Frame tick1 = frame(202, 8000);
        Frame tick2 = frame(202, 3000);
        assertTrue((Integer) tick2.elements.get(9) > (Integer) tick1.elements.get(9));

        // Cleared so that only keep-alives sent from now on are counted.
        central.keepAlives.clear();
        assertTrue(host.runUntil(5000, () -> central.keepAlives.size() >= 2));
        byte[] first = central.keepAlives.poll();
        byte[] second = central.keepAlives.poll();
        // Each keep-alive starts with the unit name in ISO-8859-1, followed by a byte that rises
        // by one from each keep-alive to the next.
        assertEquals(UNIT, new String(first, 0, UNIT.length(), java.nio.charset.StandardCharsets.ISO_8859_1));
        assertEquals((first[UNIT.length()] & 0xFF) + 1, second[UNIT.length()] & 0xFF);
    }

    @Test
    public void batteryCrossingsAreReportedAndShown() throws Exception {
        SwanMobile main = startIpConfigured(0, 0, 0, 0);
        // Plugged in at 50 first, so the drop to 15 unplugged is a crossing and is reported; 14
        // stays on the low side, so the next report read is the return to 60.
        host.battery(50, true);
        host.battery(15, false);
        Frame low = frame(203, 3000);
        assertEquals(Arrays.asList((byte) 1, (byte) 0), low.elements.subList(2, 4));
        ImageView icon = main.findViewById(R.id.battery_status);
        assertEquals(R.drawable.battery_critical_full, Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());
        host.battery(14, false);
        host.battery(60, true);
        Frame normal = frame(203, 3000);
        assertEquals(Arrays.asList((byte) 0, (byte) 1), normal.elements.subList(2, 4));
        assertEquals(R.drawable.battery_ok_full, Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void alarmButtonRaisesAnAlarm() throws Exception {
        SwanMobile main = startIpConfigured(0, 0, 0, 1);
        View button = main.findViewById(R.id.alarmbutton);
        assertEquals(View.VISIBLE, button.getVisibility());
        click(button);
        Frame raise = frame(5, 3000);
        assertEquals(Arrays.asList(UNIT, 0, 0, "Unknown"), raise.elements.subList(1, 5));
    }

    @Test
    public void groupsAndContactGoOverIp() throws Exception {
        SwanMobile main = startInIpMode();
        sendSetup(UNIT, 0, 0, 0, 0, null);
        // Once the setup response is taken in, a group refresh request follows, with elements 2 to
        // 4 all set to 1.
        Frame refresh = frame(3, 5000);
        assertEquals(Arrays.asList((byte) 1, (byte) 1, (byte) 1), refresh.elements.subList(2, 5));
        // Taking in this reply turns GROUP_PENDING false, and the two groups it names appear on
        // the group screen.
        central.send(5003, (short) 60, UNIT, 1, 1, "Alpha", 1, "Ann", "+4555555555", 1, "Beta", 0);
        assertTrue(host.runUntil(3000, () -> !prefs().getBoolean("GROUP_PENDING", true)));
        assertTrue(host.runUntil(8000, central::isConnected));
        click(main.findViewById(R.id.alarmgroups));
        Group groups = host.top(Group.class);
        ExpandableListView list = groups.findViewById(R.id.expandable_listview_group);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        View member = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        // A long press on a member starts a call that carries no component of this app, so Host
        // records it in externalIntents instead of opening a screen.
        member.findViewById(R.id.rel_group_member).performLongClick();
        host.run(100);
        Intent call = host.externalIntents.get(host.externalIntents.size() - 1);
        assertEquals("tel:+4555555555", call.getData().toString());
        GroupsTest.row(groups, 1).findViewById(R.id.checkBox).performClick();
        click(groups.findViewById(R.id.btn_ok_groups));
        // Toggling the second row and confirming sends a change frame whose element 2 is now 0,
        // unlike the refresh's 1, and which lists both group names.
        Frame change = frame(3, 3000);
        assertEquals(Arrays.asList((byte) 0, (byte) 1, (byte) 1), change.elements.subList(2, 5));
        assertTrue(change.elements.containsAll(List.of("Alpha", "Beta")));
        // The group screen is closed by hand and given time to go, so the contact screen then
        // opens on top of the main screen.
        groups.finish();
        host.run(300);

        click(main.findViewById(R.id.contact_person));
        click(host.top(Contact.class).findViewById(R.id.contact_start));
        ((TextView) host.top(PIN.class).findViewById(R.id.pin_text)).setText("4321");
        click(host.top(PIN.class).findViewById(R.id.pin_ok));
        Frame start = frame(4, 3000);
        // The start frame carries 1 and the PIN; the stop frame below carries 0 and the same PIN.
        assertEquals(Arrays.asList((byte) 1, "4321"), start.elements.subList(2, 4));
        // The contact reply sets the name on the main screen, as the SMS reply does in
        // ContactTest.
        central.send(5004, (short) 61, UNIT, (byte) 1, "Ann Hansen");
        assertTrue(host.runUntil(3000, () -> "Ann Hansen".equals(((TextView) main.findViewById(R.id.contact_person_text)).getText().toString())));
        click(host.top(Contact.class).findViewById(R.id.contact_stop));
        assertEquals(Arrays.asList((byte) 0, "4321"), frame(4, 3000).elements.subList(2, 4));
    }
}
