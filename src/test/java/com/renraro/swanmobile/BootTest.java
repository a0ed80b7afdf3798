/*
 * Tests of start at boot. With the autostart preference set, a boot opens the main screen once the
 * phone reports in service, or after a delay when there is no SIM. Without the preference, nothing
 * starts.
 */
package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import org.junit.Test;
import org.robolectric.Shadows;

public class BootTest extends AppTest {
    private TelephonyManager phone() {
        return (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Test
    public void autostartOpensTheAppOncePhoneIsInService() {
        prefs().edit().putBoolean("PREF_AUTOSTART_CHK_BOX", true).commit();
        Shadows.shadowOf(phone()).setSimState(TelephonyManager.SIM_STATE_READY);
        host.boot();
        // Six seconds with a ready SIM but no in-service state must not open anything; the screen
        // comes only after the service state changes.
        host.run(6000);
        assertNull(host.top());
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        Shadows.shadowOf(phone()).setServiceState(inService);
        assertTrue(host.runUntil(2000, () -> host.top() instanceof SwanMobile));
    }

    @Test
    public void withoutSimTheAppStartsAfterTheDelayOfTheLastStart() {
        prefs().edit().putBoolean("PREF_AUTOSTART_CHK_BOX", true).commit();
        Shadows.shadowOf(phone()).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        host.boot();
        host.run(1000);
        // The second boot, one second later, restarts the wait: nothing is open 3 s after it, and
        // the screen appears within the next 4 s.
        host.boot();
        host.run(3000);
        assertNull(host.top());
        assertTrue(host.runUntil(4000, () -> host.top() instanceof SwanMobile));
    }

    @Test
    public void stickyRestartWithoutIntentKeepsTheStartupServiceRunning() {
        prefs().edit().putBoolean("PREF_AUTOSTART_CHK_BOX", true).commit();
        host.boot();
        host.run(3000);
        Start_SwanMobile_Service service = host.service(Start_SwanMobile_Service.class);
        // A sticky restart passes a null intent; the service must accept it and still return
        // START_STICKY.
        assertEquals(android.app.Service.START_STICKY, service.onStartCommand(null, 0, 2));
    }

    @Test
    public void autostartOffStartsNothing() {
        host.boot();
        host.run(6500);
        assertNull(host.top());
        assertNull(host.service(Start_SwanMobile_Service.class));
    }
}
