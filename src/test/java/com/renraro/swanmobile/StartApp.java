/*
 * Starts the app in IP mode against the central on 127.0.0.1. It then walks the main screen's view
 * tree depth first and prints each visible text view, showing buttons in brackets with a disabled
 * mark. Last it prints the latest toast and whether the central holds a client link.
 */
package com.renraro.swanmobile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command: runs the ctLink stand-in on 127.0.0.1, points the app at it with a
 * configuration SMS, launches SwanMobile and prints what the main screen shows and the link state.
 * Left out of the test run; started with -Dtest=StartApp.
 */
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        SwanMobile main = startInIpMode();
        System.out.println("SwanMobile " + BuildConfig.VERSION_NAME + " main screen:");
        print(main.findViewById(android.R.id.content));
        System.out.println("  last toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("  ctLink link to the central on 127.0.0.1:" + central.getTcpPort() + ": "
                + (central.isConnected() ? "up" : "down"));
    }

    private static void print(View v) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        } else if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            // Buttons are also TextViews, so the instanceof Button test picks the bracketed form.
            // Hidden views and the layouts themselves print nothing.
            System.out.println("  " + (v instanceof Button ? "[" + ((TextView) v).getText() + "]" + (v.isEnabled() ? "" : " (disabled)")
                    : ((TextView) v).getText()));
        }
    }
}
