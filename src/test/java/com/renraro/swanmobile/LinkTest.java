package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ctlinkcentral.CtLinkCentral;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

public class LinkTest extends AppTest {
    private CtLinkCentral central;

    @After
    public void tearDown() throws Exception {
        if (central != null) {
            central.close();
        }
    }

    @Test
    public void connectsAndSendsConnectNotification() throws Exception {
        central = new CtLinkCentral(0, 0);
        host.launch();
        host.run(200);
        host.receiveSms("+4511111111", "§SYS§CON§+4522222222§127.0.0.1§" + central.getTcpPort() + "§TCP§" + central.getUdpPort() + "§+4511111111§§§§§DHCP_ON§IP§LIC_OFF");
        assertTrue(host.runUntil(5000, central::isConnected));
        host.run(1000);
        CtLinkCentral.Frame connect = central.next(100, 3000);
        assertNotNull(connect);
        assertEquals("+4522222222", connect.elements.get(1));
    }
}
