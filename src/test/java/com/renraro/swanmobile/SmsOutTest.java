package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import java.util.List;
import org.junit.Test;
import org.robolectric.Shadows;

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
        String longText = "§GRP§ADD" + "§Group with a long name".repeat(8) + "§NO";
        send("+4577777777", "first");
        send("+4577777777", longText);
        SMS_Message local = new SMS_Message();
        local.Sender = "+4577777777";
        local.Messagebody = "not sent";
        local.LocalConfigured[0] = true;
        host.app.startService(new Intent(host.app, SMS_Transmit.class).putExtra("outSMS", local));
        host.run(3500);
        assertEquals(List.of("+4577777777: first", "+4577777777: " + longText), host.takeSms());
        assertEquals(2, Shadows.shadowOf(android.telephony.SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().size());
    }
}
