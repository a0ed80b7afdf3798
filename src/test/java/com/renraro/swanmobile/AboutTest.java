/*
 * Robolectric tests of the About screen, opened from the main menu. They check that it shows the
 * version, a licence text, the IMSI, the link state and the central's IP, and that its link text
 * follows the connection.
 */
package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.Shadows;

public class AboutTest extends AppTest {
    private static String text(About about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsVersionLicenceImsiAndTheLinkState() throws Exception {
        // The subscriber id is set before the menu item is clicked, so About reads this value.
        Shadows.shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("238011234567890");
        SwanMobile main = startInIpMode();
        Shadows.shadowOf(main).clickMenuItem(R.id.about_menu_item);
        assertTrue(host.runUntil(2000, () -> host.top() instanceof About));
        About about = (About) host.top();
        assertEquals(BuildConfig.VERSION_NAME, text(about, R.id.about_version_text));
        assertEquals(about.getString(R.string.about_license_text2), text(about, R.id.about_license_text));
        assertEquals("238011234567890", text(about, R.id.about_imsi_text));
        assertEquals(about.getString(R.string.about_ct_connected), text(about, R.id.about_ct_text));
        assertEquals("127.0.0.1", text(about, R.id.about_ip_text));

        // After the central drops the link, the open screen must change its link text on its own
        // within three seconds.
        central.dropLink();
        assertTrue(host.runUntil(3000, () -> about.getString(R.string.about_ct_disconnected).equals(text(about, R.id.about_ct_text))));
    }

    @Test
    public void missingImsiShowsTheErrorText() {
        // With no subscriber id and no provisioning SMS, About shows the IMSI error text, the
        // first licence text and the disconnected state. The provisioned case instead shows the
        // second licence text.
        Shadows.shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(null);
        SwanMobile main = host.launch();
        Shadows.shadowOf(main).clickMenuItem(R.id.about_menu_item);
        assertTrue(host.runUntil(2000, () -> host.top() instanceof About));
        About about = (About) host.top();
        assertEquals(about.getString(R.string.about_imsi_error), text(about, R.id.about_imsi_text));
        assertEquals(about.getString(R.string.about_license_text1), text(about, R.id.about_license_text));
        assertEquals(about.getString(R.string.about_ct_disconnected), text(about, R.id.about_ct_text));
    }
}
