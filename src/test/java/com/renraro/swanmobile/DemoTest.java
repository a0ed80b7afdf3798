/*
 * Checks the start screen's demo buttons. The continue and exit buttons each store a fixed
 * connection setup in the preferences, the about button asks for the licence by SMS, and the new
 * button opens an alarm screen with a simulated caller.
 */
package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import com.renraro.swanmobile.ctlink.client.ctClientSwanMobileService;
import org.junit.Test;

/** The demo buttons provision fixed addresses: the host refuses the ctLink bind, so none is dialled. */
public class DemoTest extends AppTest {
    @Test
    public void demoProvisioningButtonsStoreTheirSetupAndRequestTheLicence() {
        // Set before launch, so that the app's very first bind attempt is already refused.
        host.refusedBind = ctClientSwanMobileService.class;
        SwanMobile main = host.launch();
        click(main.findViewById(R.id.continue_button));
        assertEquals("192.168.127.250", prefs().getString("settings_system_ip", ""));
        assertEquals("UDP", prefs().getString("settings_udp_tcp", ""));
        assertEquals("IP", prefs().getString("settings_use_ip_sms", ""));
        click(main.findViewById(R.id.exit_button));
        assertEquals("192.168.1.1", prefs().getString("settings_system_ip", ""));
        click(main.findViewById(R.id.about_button));
        assertTrue(host.awaitSms("+4500000002: §LIC§SwanMobilePda", 3000));
        // takeSms returns everything sent since the last take, and none was taken earlier in this
        // test, so this checks every SMS the buttons caused.
        assertTrue(host.takeSms().stream().noneMatch(s -> s.contains("Configuration stored")));
    }

    @Test
    public void newButtonSimulatesAlarms() {
        SwanMobile main = startInSmsMode();
        click(main.findViewById(R.id.new_button));
        AlarmDetailTab tab = alarmTab();
        assertEquals("Jens Hansen", ((TextView) tab.findViewById(R.id.newalarmname_text)).getText().toString());
    }
}
