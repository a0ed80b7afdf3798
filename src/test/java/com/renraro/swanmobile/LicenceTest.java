/*
 * Checks the SMS licence handshake. A configuration message with the licence switched on makes the
 * app send a licence request and mark it pending. Replies that say NO or name another app change
 * nothing, and only elapsed time ends the wait, still unlicensed.
 */
package com.renraro.swanmobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LicenceTest extends AppTest {
    @Test
    public void licenceRequestWaitsForAValidReplyAndTimesOut() {
        host.launch();
        host.receiveSms(CENTRAL_PHONE, con("127.0.0.1", 8888, 7777, "SMS").replace("LIC_OFF", "LIC_ON"));
        assertTrue(host.awaitSms(CENTRAL_PHONE + ": §LIC§SwanMobilePda", 3000));
        assertTrue(prefs().getBoolean("settings_license_pending", false));

        host.receiveSms(CENTRAL_PHONE, "§LIC§SwanMobilePda§NO");
        host.receiveSms(CENTRAL_PHONE, "§LIC§OtherApp§OK");
        assertFalse(prefs().getBoolean("settings_license_valid", false));
        assertTrue(prefs().getBoolean("settings_license_pending", false));

        // The simulated clock moves 121 s ahead, and neither reply above may have counted.
        host.fastForward(121000);
        assertFalse(prefs().getBoolean("settings_license_pending", true));
        assertFalse(prefs().getBoolean("settings_license_valid", false));
    }
}
