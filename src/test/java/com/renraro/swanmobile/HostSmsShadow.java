/*
 * Shadows SmsManager so that every multipart send ends up in Host.current.sentSms, the list that
 * awaitSms and takeSms read, and so the app's sent and delivery callbacks all report success.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.telephony.SmsManager;
import java.util.ArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The radio side of SmsManager that a phone has: splitting a long text into SMS parts, and sending
 * them, which the Host records, with a sent and a delivery result for each part.
 */
@Implements(SmsManager.class)
public class HostSmsShadow extends ShadowSmsManager {
    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<>();
        // A text of up to 160 characters stays one part; a longer one is cut into 153-character
        // parts, so 320 characters give 153, 153 and 14.
        int size = text.length() <= 160 ? 160 : 153;
        for (int i = 0; i < text.length(); i += size) {
            parts.add(text.substring(i, Math.min(text.length(), i + size)));
        }
        return parts;
    }

    @Override
    @Implementation
    protected void sendMultipartTextMessage(String destination, String scAddress, ArrayList<String> parts,
            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
        super.sendMultipartTextMessage(destination, scAddress, parts, sentIntents, deliveryIntents);
        // The parts are joined back into one record, so a test matches the whole text whether or
        // not it was split.
        Host.current.sentSms.add(new String[] {destination, String.join("", parts)});
        ArrayList<PendingIntent> results = new ArrayList<>(sentIntents);
        if (deliveryIntents != null) {
            results.addAll(deliveryIntents);
        }
        for (PendingIntent result : results) {
            try {
                // Every sent and delivery intent fires with RESULT_OK at once, on the sending
                // thread, before this call returns.
                result.send(Activity.RESULT_OK);
            } catch (PendingIntent.CanceledException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
