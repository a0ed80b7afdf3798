package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTest {
    @Test
    public void unconfiguredStartShowsMissingSetupAndDisabledButtons() throws Exception {
        SwanMobile main = host.launch();
        host.run(300);
        assertEquals(main.getString(R.string.settings_missing_setup), ShadowToast.getTextOfLatestToast());
        assertFalse(((Button) main.findViewById(R.id.alarmdetails)).isEnabled());
    }
}
