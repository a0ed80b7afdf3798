/*
 * Drives the Settings preference screen behind its PIN gate. open clicks the settings menu item,
 * types the stored PIN (or STATIC_PIN_CODE when none is stored) and waits for Settings. press
 * clicks a preference and lets 300 ms run, type sets an EditTextPreference directly, and slide
 * moves a dialog SeekBar and confirms it. The tests cover IP and SMS setup, simple SMS mode, group
 * update via data, PIN protection and sliders.
 */
package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.SeekBar;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {
    private Settings open(SwanMobile main) {
        Shadows.shadowOf(main).clickMenuItem(R.id.settings_menu_item);
        assertTrue(host.runUntil(3000, () -> host.top() instanceof PIN));
        ((EditText) host.top().findViewById(R.id.pin_text)).setText(prefs().getString("settings_pin", SwanMobile.STATIC_PIN_CODE));
        click(host.top().findViewById(R.id.pin_ok));
        assertTrue(host.runUntil(3000, () -> host.top() instanceof Settings));
        return (Settings) host.top();
    }

    @SuppressWarnings("deprecation")
    private void press(Settings settings, String key) {
        // performClick with the screen goes through the preference's own click path, so any
        // listener or dialog that Settings attached to it runs.
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        host.run(300);
    }

    /**
     * setText on an EditTextPreference stores the value without showing its edit dialog.
     */
    @SuppressWarnings("deprecation")
    private void type(Settings settings, String key, String text) {
        ((EditTextPreference) settings.findPreference(key)).setText(text);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void ipSetupNeedsAddressPortAndPhoneThenConnects() throws Exception {
        // A fresh central is made for this test; its TCP port is read back below and typed into
        // the settings.
        central = new ctlinkcentral.CtLinkCentral(0, 0);
        Settings settings = open(host.launch());
        // Each press of update with a field missing shows the toast for the first gap, in the
        // order address, port, own phone.
        press(settings, Settings.PREF_CTLINK_UPDATE);
        assertEquals(settings.getString(R.string.settings_missing_ipsetup_toast), ShadowToast.getTextOfLatestToast());
        type(settings, Settings.PREF_CTLINK_IPADDRESS, "127.0.0.1");
        press(settings, Settings.PREF_CTLINK_UPDATE);
        assertEquals(settings.getString(R.string.settings_missing_portsetup_toast), ShadowToast.getTextOfLatestToast());
        type(settings, Settings.PREF_CTLINK_PORT, Integer.toString(central.getTcpPort()));
        press(settings, Settings.PREF_CTLINK_UPDATE);
        assertEquals(settings.getString(R.string.settings_missing_ownphone_toast), ShadowToast.getTextOfLatestToast());
        type(settings, Settings.PREF_OWN_PHONE, UNIT);
        press(settings, Settings.PREF_CTLINK_UPDATE);
        // With all three fields filled, update connects to the central. The first frame read
        // afterwards must carry UNIT as its second element.
        assertTrue(host.runUntil(5000, central::isConnected));
        assertEquals(UNIT, frame(100, 3000).elements.get(1));
    }

    @Test
    public void smsSetupUpdateAsksForTheLicenceFirst() {
        Settings settings = open(host.launch());
        type(settings, Settings.PREF_SETUP_PHONE, "+4588888888");
        press(settings, Settings.PREF_SETUP_UPDATE);
        // Without a valid licence, the SMS setup update first sends a licence request to the typed
        // phone and shows a dialog.
        assertTrue(host.awaitSms("+4588888888: §LIC§SwanMobilePda", 3000));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void smsSetupUpdateWithLicenceAsksForTheSetup() {
        Settings settings = open(startInSmsMode());
        type(settings, Settings.PREF_SETUP_PHONE, "+4588888888");
        press(settings, Settings.PREF_SETUP_UPDATE);
        // Once licensed, the same button sends Swansetup instead, and the sender of the reply
        // becomes the system phone.
        assertTrue(host.awaitSms("+4588888888: Swansetup", 3000));
        host.receiveSms("+4588888888", SETUP);
        assertEquals("+4588888888", prefs().getString("settings_system_phone", ""));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void simpleSmsModeAppliesItsSetupAndTurningItOffClearsIt() {
        Settings settings = open(host.launch());
        // Checking simple SMS mode fills in a fixed system phone and PIN, disables the IP update
        // button and sends no SMS at all.
        press(settings, Settings.PREF_ENABLE_SIMPLE_SMS_MODE_CHK_BOX);
        assertTrue(((CheckBoxPreference) settings.findPreference(Settings.PREF_ENABLE_SIMPLE_SMS_MODE_CHK_BOX)).isChecked());
        assertEquals("+4512345678", prefs().getString("settings_system_phone", ""));
        assertEquals("1234", prefs().getString("settings_pin", ""));
        assertFalse(settings.findPreference(Settings.PREF_CTLINK_UPDATE).isEnabled());
        assertTrue(host.takeSms().isEmpty());

        // Unchecking it clears the system phone and the licence flag and enables IP update again.
        press(settings, Settings.PREF_ENABLE_SIMPLE_SMS_MODE_CHK_BOX);
        assertEquals("", prefs().getString("settings_system_phone", ""));
        assertFalse(prefs().getBoolean("settings_license_valid", true));
        assertTrue(settings.findPreference(Settings.PREF_CTLINK_UPDATE).isEnabled());
    }

    @Test
    public void groupUpdateViaDataDropsAndRestoresTheLink() throws Exception {
        SwanMobile main = startInIpMode();
        Settings settings = open(main);
        // Turning group update via data on drops the TCP link to the central; turning it off again
        // must bring the link back within 5 s.
        press(settings, Settings.PREF_GROUPUPDATE_VIA_DATA_CHK_BOX);
        assertTrue(host.runUntil(3000, () -> !central.isConnected()));
        press(settings, Settings.PREF_GROUPUPDATE_VIA_DATA_CHK_BOX);
        assertTrue(host.runUntil(5000, central::isConnected));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void turningThePinOffNeedsTheRightPin() {
        // The flag is stored before start so the PIN gate appears at launch; the next two lines
        // pass it with 1234.
        prefs().edit().putBoolean(Settings.PREF_PIN_CHK_BOX, true).commit();
        SwanMobile main = startInSmsMode();
        ((EditText) host.top(PIN.class).findViewById(R.id.pin_text)).setText("1234");
        click(host.top(PIN.class).findViewById(R.id.pin_ok));
        Settings settings = open(main);
        // Unchecking the PIN box asks for the PIN first. A wrong code keeps the box checked and
        // shows the wrong-PIN toast.
        press(settings, Settings.PREF_PIN_CHK_BOX);
        assertTrue(host.runUntil(3000, () -> host.top() instanceof PIN));
        ((EditText) host.top().findViewById(R.id.pin_text)).setText("9999");
        click(host.top().findViewById(R.id.pin_ok));
        assertTrue(((CheckBoxPreference) settings.findPreference(Settings.PREF_PIN_CHK_BOX)).isChecked());
        assertEquals(settings.getString(R.string.settings_wrong_pin), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void slidersStoreTheirValueAndShowItInTheTitle() {
        Settings settings = open(host.launch());
        // Progress 3 on the notification slider is stored under PREF_DISCONNECT_NOTIFICATION_DELAY
        // as 30 and shown as (30 sec) at the end of the title.
        slide(settings, "PREF_NOTIFICATION_SETTING", 3);
        assertEquals(30, prefs().getInt("PREF_DISCONNECT_NOTIFICATION_DELAY", 0));
        assertTrue(settings.findPreference("PREF_NOTIFICATION_SETTING").getTitle().toString().endsWith("(30 sec)"));
        // The volume slider stores the raw progress, 7, under its own key and builds its title
        // from settings_slider_title.
        slide(settings, Settings.PREF_VOLUME_SETTING, 7);
        assertEquals(7, prefs().getInt(Settings.PREF_VOLUME_SETTING, 0));
        assertEquals(settings.getString(R.string.settings_slider_title, 7), settings.findPreference(Settings.PREF_VOLUME_SETTING).getTitle().toString());
    }

    @SuppressWarnings("deprecation")
    private void slide(Settings settings, String key, int progress) {
        Preference slider = settings.findPreference(key);
        press(settings, key);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seek_bar)).setProgress(progress);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(200);
        assertFalse(dialog.isShowing());
        assertTrue(slider.isEnabled());
    }
}
