/*
 * Checks how system SMS messages from the central phone configure the app. A CON message stores
 * the unit phone, the transport and the licence, then sends Swansetup and waits with setup pending
 * until a SETUP reply arrives. PHO, SAM, SAT, SUB and LOG each set their own preference. Malformed
 * CON or LOG texts get an error SMS and leave the stored settings as they were.
 */
package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProvisioningTest extends AppTest {
    @Test
    public void conInSmsModeStoresSettingsAndRequestsSetup() throws Exception {
        host.launch();
        host.receiveSms(CENTRAL_PHONE, con("127.0.0.1", 8888, 7777, "SMS"));
        assertTrue(host.awaitSms(CENTRAL_PHONE + ": Swansetup", 3000));
        assertEquals(UNIT, prefs().getString("settings_unit_phone", ""));
        assertEquals("SMS", prefs().getString("settings_use_ip_sms", ""));
        assertTrue(prefs().getBoolean("settings_license_valid", false));
        assertTrue(prefs().getBoolean("settings_setup_pending", false));

        // A repeated request while pending, then the reply: the wake lock is let go.
        host.takeSms();
        host.receiveSms(CENTRAL_PHONE, con("127.0.0.1", 8888, 7777, "SMS"));
        assertTrue(host.awaitSms(CENTRAL_PHONE + ": Swansetup", 3000));
        host.receiveSms(CENTRAL_PHONE, SETUP);
        host.run(500);
        // wakelock is private to Settings_Manager, so reflection reads it from the running service
        // instance. After the SETUP reply it must no longer be held.
        java.lang.reflect.Field lock = Settings_Manager.class.getDeclaredField("wakelock");
        lock.setAccessible(true);
        assertFalse(((android.os.PowerManager.WakeLock) lock.get(host.service(Settings_Manager.class))).isHeld());
    }

    @Test
    public void phoSamSatSubAndLogAreStored() {
        host.launch();
        host.receiveSms(CENTRAL_PHONE, "§SYS§PHO§+4566666666");
        // A PHO message sends a licence request to the new number and sets SYSTEM_REQUEST.
        assertTrue(host.awaitSms("+4566666666: §LIC§SwanMobilePda", 3000));
        assertTrue(prefs().getBoolean(System_Message.SYSTEM_REQUEST, false));
        host.receiveSms(CENTRAL_PHONE, "§SYS§SAM§ON");
        assertTrue(prefs().getBoolean(System_Message.SYSTEM_ALARM_SIMPLE_MODE, false));
        host.receiveSms(CENTRAL_PHONE, "§SYS§SAT§5000");
        // The sent 5000 is not stored as it is: the preference must read 600.
        assertEquals(600, prefs().getInt(System_Message.SYSTEM_ALARM_SIMPLE_MODE_TIMEOUT, 0));
        host.receiveSms(CENTRAL_PHONE, "§SYS§SUB§ON");
        assertTrue(prefs().getBoolean(System_Message.SYSTEM_TESTSUBSCRIPTION_MODE, false));
        // All seven flags set to OFF is still a well-formed LOG message and is acknowledged. Only
        // the port is checked afterwards.
        host.receiveSms(CENTRAL_PHONE, "§SYS§LOG§127.0.0.1§5514§OFF§OFF§OFF§OFF§OFF§OFF§OFF");
        assertTrue(host.awaitSms(CENTRAL_PHONE + ": Log settings updated succesfully", 3000));
        assertEquals(5514, prefs().getInt("settings_syslog_port", 0));
    }

    @Test
    public void malformedMessagesAreAnsweredWithAnError() {
        host.launch();
        // This hand-built CON is rejected. The reply names UNIT, and the unit phone stays empty,
        // as the last assertion checks.
        host.receiveSms(CENTRAL_PHONE, "§SYS§CON§" + UNIT + "§127.0.0.1§8888§TCP§7777§" + CENTRAL_PHONE + "§§§§§DHCP_MAYBE§SMS§LIC_OFF");
        assertTrue(host.awaitSms(CENTRAL_PHONE + ": Configuration error from " + UNIT, 3000));
        // A LOG with one flag instead of seven is refused with its own error text.
        host.receiveSms(CENTRAL_PHONE, "§SYS§LOG§127.0.0.1§5514§ON");
        assertTrue(host.awaitSms(CENTRAL_PHONE + ": Error - Log settings not updated", 3000));
        assertEquals("", prefs().getString("settings_unit_phone", ""));
    }

    @Test
    public void setupSmsStoresItsValuesAndEndsThePendingSetup() {
        SwanMobile main = host.launch();
        host.receiveSms(CENTRAL_PHONE, con("127.0.0.1", 8888, 7777, "SMS"));
        // Waiting 1.5 s lets the Swansetup request go out. While setup is pending, the alarm
        // history button on the main screen must be disabled.
        host.run(1500);
        assertTrue(prefs().getBoolean("settings_setup_pending", false));
        assertFalse(main.findViewById(R.id.alarmdetails).isEnabled());
        // This short SETUP text is not accepted, so setup stays pending.
        host.receiveSms(CENTRAL_PHONE, "§SETUP§30§30§0#§1#§1");
        assertTrue(prefs().getBoolean("settings_setup_pending", false));

        // The full SETUP stores the codes, phones, PIN and sound duration, clears pending, records
        // the sender as the system phone and enables the history button again.
        host.receiveSms(CENTRAL_PHONE, SETUP);
        assertEquals("0#", prefs().getString("settings_ccode", ""));
        assertEquals("1#", prefs().getString("settings_pcode", ""));
        assertEquals("+4533333333", prefs().getString("settings_cphone", ""));
        assertEquals("1234", prefs().getString("settings_pin", ""));
        assertEquals(30, prefs().getInt("settings_sounddur", 0));
        assertFalse(prefs().getBoolean("settings_setup_pending", true));
        assertEquals(CENTRAL_PHONE, prefs().getString("settings_system_phone", ""));
        assertTrue(main.findViewById(R.id.alarmdetails).isEnabled());
    }
}
