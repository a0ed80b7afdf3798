/*
 * Base of the app's Robolectric tests: each test gets a fresh Host with shadowed system services.
 * The helpers provision the app by SMS, either in SMS mode or in IP mode against a CtLinkCentral
 * on 127.0.0.1. They then wait on host time for screens and frames.
 */
package com.renraro.swanmobile;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import ctlinkcentral.CtLinkCentral;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Starts each test with a new Host; the app is configured the way a user does it, by SMS. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostContextShadow.class, HostSmsShadow.class, SdkSandboxShadow.class, RealTabHostShadow.class, RealTabHostShadow.RealTabSpecShadow.class, HostActivityShadow.class,
        HostActivityShadow.GroupShadow.class, HostActivityShadow.TabShadow.class, HostMediaPlayerShadow.class, HostAudioShadow.class})
public abstract class AppTest {
    static final String CENTRAL_PHONE = "+4511111111";
    static final String UNIT = "+4522222222";
    static final String SETUP = "§SETUP§30§30§0#§1#§1§+4533333333§+4544444444§1§1§1234";

    protected Host host;
    // Only the IP-mode helpers create it; otherwise it stays null, which is why stopCentral checks
    // for null.
    protected CtLinkCentral central;

    @Before
    public void startHost() throws Exception {
        host = new Host();
    }

    @After
    public void stopCentral() throws Exception {
        if (central != null) {
            central.close();
        }
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    protected static String con(String address, int port, int udpPort, String mode) {
        // Joins the CON SMS with § separators; address, both ports and mode, SMS or IP, go in
        // their own fields and the rest is fixed.
        return "§SYS§CON§" + UNIT + "§" + address + "§" + port + "§TCP§" + udpPort + "§" + CENTRAL_PHONE + "§§§§§DHCP_ON§" + mode + "§LIC_OFF";
    }

    /** Launches the app and sets it up in SMS mode: the CON SMS, then the setup reply. */
    protected SwanMobile startInSmsMode() {
        SwanMobile main = host.launch();
        startInSmsModeAfterLaunch();
        return main;
    }

    protected void startInSmsModeAfterLaunch() {
        host.receiveSms(CENTRAL_PHONE, con("127.0.0.1", 8888, 7777, "SMS"));
        // The pauses give the app time to handle each SMS before the next one arrives.
        host.run(1500);
        host.receiveSms(CENTRAL_PHONE, SETUP);
        host.run(2500);
        host.takeSms();
    }

    /** Launches the app, provisions it for the stand-in central on 127.0.0.1 and waits for the link. */
    protected SwanMobile startInIpMode() throws Exception {
        // Both ports are given as 0, and the ports actually used are read back through getTcpPort
        // and getUdpPort into the CON SMS.
        central = new CtLinkCentral(0, 0);
        SwanMobile main = host.launch();
        host.receiveSms(CENTRAL_PHONE, con("127.0.0.1", central.getTcpPort(), central.getUdpPort(), "IP"));
        // Fails the test unless the central sees a link within 5 s; the extra 500 ms lets the app
        // handle the connect.
        assertTrue(host.runUntil(5000, central::isConnected));
        host.run(500);
        return main;
    }

    /** A setup response (5200) of 21 elements for this unit, or 22 with the native alive tick. */
    protected void sendSetup(String uid, int aliveTick, int keepAliveTick, int crypto, int extraButton, Integer nativeAliveTick) throws Exception {
        // List.of gives an immutable list, so it is copied into an ArrayList before the optional
        // 22nd value is appended. uid is the second value, and aliveTick, keepAliveTick, crypto
        // and extraButton sit at fixed positions.
        java.util.List<Object> e = new java.util.ArrayList<>(java.util.List.of((short) 77, uid, 30, "0#", "1#", CENTRAL_PHONE, "+4533333333", "4321", "1234",
                40, 20, aliveTick, keepAliveTick, crypto, 0, extraButton, 0, "sipuser", "sippass", "sip.local", "127.0.0.1"));
        if (nativeAliveTick != null) {
            e.add(nativeAliveTick);
        }
        central.send(5200, e.toArray());
        host.run(500);
    }

    /** In IP mode with the setup received: the main screen is enabled and alarms are taken. */
    protected SwanMobile startIpConfigured(int aliveTick, int keepAliveTick, int crypto, int extraButton) throws Exception {
        SwanMobile main = startInIpMode();
        sendSetup(UNIT, aliveTick, keepAliveTick, crypto, extraButton, null);
        // The alarm details control becoming enabled is the sign that the setup was applied.
        assertTrue(host.runUntil(3000, () -> main.findViewById(R.id.alarmdetails).isEnabled()));
        host.run(500);
        // Frames from setup are cleared so that frame() sees only what the test itself provokes.
        central.frames.clear();
        return main;
    }

    /** Runs the host until the stand-in receives a frame of the subtype; null when none came in time. */
    protected ctlinkcentral.CtLinkCentral.Frame frame(int subtype, long millis) {
        // A one-element array, because the lambda can capture only effectively final locals.
        ctlinkcentral.CtLinkCentral.Frame[] found = new ctlinkcentral.CtLinkCentral.Frame[1];
        host.runUntil(millis, () -> {
            ctlinkcentral.CtLinkCentral.Frame f;
            // Frames of other subtypes are polled and discarded, so a later call cannot find them;
            // polling stops at the first match and leaves later frames queued.
            while (found[0] == null && (f = central.frames.poll()) != null) {
                if (f.subtype == subtype) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits for the alarm screen and returns its details tab. */
    protected AlarmDetailTab alarmTab() {
        // Both the tabbed alarm activity and its current tab must be in place before the tab is
        // returned.
        assertTrue(host.runUntil(5000, () -> host.top() instanceof New_Alarm
                && ((New_Alarm) host.top()).getLocalActivityManager().getCurrentActivity() instanceof AlarmDetailTab));
        return (AlarmDetailTab) ((New_Alarm) host.top()).getLocalActivityManager().getCurrentActivity();
    }

    protected void click(View v) {
        // performClick runs the click listener even on a disabled view, so this assert makes the
        // test fail instead; the 200 ms then let the click take effect.
        assertTrue(v.isEnabled());
        v.performClick();
        host.run(200);
    }
}
