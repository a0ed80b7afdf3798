package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;

public class SmsJobsTest extends AppTest {
    @Test
    public void conInSmsModeStoresSettingsAndRequestsSetup() {
        host.launch();
        host.receiveSms(CENTRAL_PHONE, con("127.0.0.1", 8888, 7777, "SMS"));
        host.run(1500);
        assertEquals(UNIT, prefs().getString("settings_unit_phone", ""));
        assertTrue(prefs().getBoolean("settings_license_valid", false));
        assertTrue(prefs().getBoolean("settings_setup_pending", false));
        assertTrue(host.takeSms().contains(CENTRAL_PHONE + ": Swansetup"));
    }

    @Test
    public void setupSmsStoresValuesAndEnablesMainScreen() {
        SwanMobile main = startInSmsMode();
        assertEquals("0#", prefs().getString("settings_ccode", ""));
        assertEquals("1234", prefs().getString("settings_pin", ""));
        assertEquals(30, prefs().getInt("settings_sounddur", 0));
        assertFalse(prefs().getBoolean("settings_setup_pending", true));
        assertEquals(CENTRAL_PHONE, prefs().getString("settings_system_phone", ""));
        assertTrue(((Button) main.findViewById(R.id.alarmdetails)).isEnabled());
    }

    @Test
    public void smsAlarmIsAcceptedAndAnsweredBySms() {
        startInSmsMode();
        host.receiveSms(CENTRAL_PHONE, "§1A§5§Ann Hansen§Street 1§+4555555555§Needs help");
        AlarmDetailTab tab = alarmTab();
        assertEquals("Ann Hansen", ((TextView) tab.findViewById(R.id.newalarmname_text)).getText().toString());
        click(tab.findViewById(R.id.newalarm_acceptbutton));
        assertTrue(host.awaitSms(CENTRAL_PHONE + ": §1a§1", 3000));
    }
}
