/*
 * Feeds incoming SMS to the app as if sent from CENTRAL_PHONE and checks the result of each. A
 * §-separated alarm reaches the alarm detail tab with its details intact. Two system-message forms
 * change shared preferences. Plain text, or an unknown § command, gets no reply and opens no
 * New_Alarm screen.
 */
package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import org.junit.Test;

public class SmsInTest extends AppTest {
    @Test
    public void multiPartAlarmIsJoinedAndDispatchedAsAlarm() {
        startInSmsMode();
        String details = "Needs help getting up from the floor in the living room, key box at the back door";
        // Fields are split on §. The details are the last field and must come out unchanged in the
        // tab below.
        host.receiveSms(CENTRAL_PHONE, "§2B§5§Ann Hansen§Street 1§+4555555555§" + details);
        AlarmDetailTab tab = alarmTab();
        assertEquals(details, ((TextView) tab.findViewById(R.id.newalarmdetails_text)).getText().toString());
    }

    @Test
    public void dollarSysAndEncodedMessagesAreSystemMessages() {
        host.launch();
        host.receiveSms(CENTRAL_PHONE, "$SYS$SAT$45");
        assertEquals(45, prefs().getInt(System_Message.SYSTEM_ALARM_SIMPLE_MODE_TIMEOUT, 0));
        // A body that begins with §§ is also taken as a system message, and this one must leave
        // simple mode switched on.
        host.receiveSms(CENTRAL_PHONE, "§§XEZ§WFS§RR");
        assertTrue(prefs().getBoolean(System_Message.SYSTEM_ALARM_SIMPLE_MODE, false));
    }

    @Test
    public void textsThatAreNotTheAppsAreLeftAlone() {
        host.launch();
        host.receiveSms(CENTRAL_PHONE, "Hello, see you at 5");
        host.receiveSms(CENTRAL_PHONE, "§XYZ§1");
        // Letting 1.5 s pass gives any reply time to be queued before the sent list is asserted
        // empty.
        host.run(1500);
        assertEquals("[]", host.takeSms().toString());
        assertFalse(host.top() instanceof New_Alarm);
    }
}
