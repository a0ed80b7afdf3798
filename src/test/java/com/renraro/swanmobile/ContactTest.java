/*
 * Drives the contact-person screen from start to stop in SMS mode. Starting asks for a PIN through
 * the PIN screen, and the start and stop requests leave as SMS to the central number. The
 * central's SMS replies then clear the pending flag and set or reset the name shown on the main
 * screen.
 */
package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;
import org.junit.Test;

public class ContactTest extends AppTest {
    @Test
    public void contactStartsWithPinAndStopsBySms() {
        SwanMobile main = startInSmsMode();
        click(main.findViewById(R.id.contact_person));
        Contact screen = host.top(Contact.class);
        click(screen.findViewById(R.id.contact_start));
        PIN pin = host.top(PIN.class);
        ((EditText) pin.findViewById(R.id.pin_text)).setText("4321");
        click(pin.findViewById(R.id.pin_ok));
        assertTrue(host.awaitSms(CENTRAL_PHONE + ": §CONTACT§START§4321", 3000));
        assertTrue(prefs().getBoolean(Contact.CONTACT_PENDING, false));

        host.receiveSms(CENTRAL_PHONE, "§CONTACT§Ann Hansen");
        assertFalse(prefs().getBoolean(Contact.CONTACT_PENDING, true));
        assertEquals("Ann Hansen", ((TextView) main.findViewById(R.id.contact_person_text)).getText().toString());
        assertFalse(screen.findViewById(R.id.contact_start).isEnabled());

        // Stopping reuses the PIN given at start, so no PIN screen opens this time.
        click(screen.findViewById(R.id.contact_stop));
        assertTrue(host.awaitSms(CENTRAL_PHONE + ": §CONTACT§STOP§4321", 3000));
        // A reply with nothing after its last separator puts the main screen's field back to its
        // idle text.
        host.receiveSms(CENTRAL_PHONE, "§CONTACT§");
        assertEquals(main.getString(R.string.contact_person_idle), ((TextView) main.findViewById(R.id.contact_person_text)).getText().toString());
    }
}
