/*
 * Exercises the PIN screen that guards app start, the settings menu and exit. enter waits for a
 * PIN activity on top, types a code, presses OK and then lets 300 ms pass so the outcome is
 * visible. After startInSmsMode the code 1234 is accepted, while SwanMobile.STATIC_PIN_CODE is
 * turned away.
 */
package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

public class PinTest extends AppTest {
    private void enter(String code) {
        assertTrue(host.runUntil(3000, () -> host.top() instanceof PIN));
        PIN pin = (PIN) host.top();
        ((EditText) pin.findViewById(R.id.pin_text)).setText(code);
        pin.findViewById(R.id.pin_ok).performClick();
        host.run(300);
    }

    @Test
    public void startPinGrantsAccessOrClosesTheApp() {
        prefs().edit().putBoolean("PREF_PIN_CHK_BOX", true).commit();
        SwanMobile main = startInSmsMode();
        // An empty code neither grants access nor quits: the PIN screen stays on top.
        enter("");
        assertTrue(host.top() instanceof PIN);
        enter("1234");
        assertTrue(prefs().getBoolean(SwanMobile.ACCESS_PIN_GRANTED, false));
        assertFalse(main.isFinishing());

        main.finish();
        host.run(300);
        // A fresh launch must ask again, because enter first waits for a PIN screen, so the
        // earlier grant does not carry over.
        SwanMobile again = host.launch();
        enter("9999");
        assertEquals(again.getString(R.string.settings_wrong_pin), ShadowToast.getTextOfLatestToast());
        // A wrong start PIN closes the main screen instead of offering another try.
        assertTrue(again.isFinishing());
    }

    @Test
    public void settingsAndExitTakeTheConfiguredPin() {
        SwanMobile main = startInSmsMode();
        Shadows.shadowOf(main).clickMenuItem(R.id.settings_menu_item);
        enter(SwanMobile.STATIC_PIN_CODE);
        // With 1234 configured, STATIC_PIN_CODE gives the wrong-PIN toast and the user stays on
        // the main screen.
        assertEquals(main.getString(R.string.settings_wrong_pin), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof SwanMobile);
        Shadows.shadowOf(main).clickMenuItem(R.id.settings_menu_item);
        enter("1234");
        assertTrue(host.top() instanceof Settings);
        host.top().finish();
        host.run(300);

        Shadows.shadowOf(main).clickMenuItem(R.id.exit_menu_item);
        enter(SwanMobile.STATIC_PIN_CODE);
        // A wrong exit PIN leaves the app running; only the configured PIN finishes it.
        assertFalse(main.isFinishing());
        Shadows.shadowOf(main).clickMenuItem(R.id.exit_menu_item);
        enter("1234");
        assertTrue(main.isFinishing());
    }
}
