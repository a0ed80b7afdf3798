/*
 * Checks the outgoing path. Messages handed to the SMS_Transmit service in an Intent go out in the
 * order given, a long one as a multipart send and a LocalConfigured one not at all. A delivery
 * result is then logged.
 */
package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.util.List;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

public class SmsOutTest extends AppTest {
    private void send(String to, String text) {
        SMS_Message sms = new SMS_Message();
        sms.Sender = to;
        sms.Messagebody = text;
        host.app.startService(new Intent(host.app, SMS_Transmit.class).putExtra("outSMS", sms));
    }

    @Test
    public void queuedSmsGoOutInOrderAndLongOnesInParts() {
        host.launch();
        // The app is configured by SMS first, and its confirmation is taken off the sent list, so
        // the list compared below holds only this test's messages.
        host.receiveSms(CENTRAL_PHONE, "§SYS§LOG§127.0.0.1§514§ON§OFF§OFF§OFF§OFF§OFF§OFF");
        assertTrue(host.awaitSms(CENTRAL_PHONE + ": Log settings updated succesfully", 3000));
        host.takeSms();
        // 8 + 8 × 23 + 3 = 195 characters, more than one 160-character SMS holds, so it is
        // expected to go out in two parts.
        String longText = "§GRP§ADD" + "§Group with a long name".repeat(8) + "§NO";
        send("+4577777777", "first");
        send("+4577777777", longText);
        SMS_Message local = new SMS_Message();
        local.Sender = "+4577777777";
        local.Messagebody = "not sent";
        // Flagged with LocalConfigured[0], this message is missing from the expected list below,
        // so it must not be sent.
        local.LocalConfigured[0] = true;
        host.app.startService(new Intent(host.app, SMS_Transmit.class).putExtra("outSMS", local));
        host.run(3500);
        assertEquals(List.of("+4577777777: first", "+4577777777: " + longText), host.takeSms());
        assertEquals(2, Shadows.shadowOf(android.telephony.SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().size());
        assertTrue(host.runUntil(2000, () -> ShadowLog.getLogsForTag("SwanMobile").stream().anyMatch(l -> l.msg.endsWith("SMS delivered result RESULT_OK"))));
    }
}
