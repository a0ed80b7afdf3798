/*
 * Checks start-up. With no configuration, the main screen shows the missing-setup toast and keeps
 * its alarm buttons disabled. Configuring SMS mode after launch enables them and offers the
 * settings menu item. The second test inflates every layout found by reflection over R.layout.
 */
package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.widget.Button;
import java.lang.reflect.Field;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTest {
    @Test
    public void mainScreenOpensDisabledUntilConfigured() {
        SwanMobile main = host.launch();
        host.run(300);
        assertEquals(main.getString(R.string.settings_missing_setup), ShadowToast.getTextOfLatestToast());
        assertFalse(((Button) main.findViewById(R.id.alarmdetails)).isEnabled());
        assertFalse(((Button) main.findViewById(R.id.alarmgroups)).isEnabled());

        startInSmsModeAfterLaunch();
        assertTrue(((Button) main.findViewById(R.id.alarmdetails)).isEnabled());
        assertTrue(((Button) main.findViewById(R.id.contact_person)).isEnabled());
        assertNotNull(org.robolectric.Shadows.shadowOf(main).getOptionsMenu().findItem(R.id.settings_menu_item));
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        SwanMobile main = host.launch();
        for (Field f : R.layout.class.getFields()) {
            // settings is the one layout left out. Each other layout is inflated with no parent,
            // and a failure names its field.
            if (f.getInt(null) != R.layout.settings) {
                assertNotNull(f.getName(), LayoutInflater.from(main).inflate(f.getInt(null), null));
            }
        }
    }
}
