/*
 * Checks the two log outputs that a §SYS§LOG§ message switches on: syslog lines over UDP and a
 * file on external storage that is rolled over once it is large. The §SYS§SAM§ message sent in
 * each test only makes the app log something to check.
 */
package com.renraro.swanmobile;

import static org.junit.Assert.assertTrue;

import android.os.Environment;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;

public class LogTest extends AppTest {
    @Test
    public void syslogLinesArriveOverUdp() throws Exception {
        // Port 0 lets the OS pick a free loopback port, which is then put into the LOG message.
        // The 5 s timeout makes receive fail rather than hang if nothing arrives.
        try (DatagramSocket syslog = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            syslog.setSoTimeout(5000);
            host.launch();
            host.receiveSms(CENTRAL_PHONE, "§SYS§LOG§127.0.0.1§" + syslog.getLocalPort() + "§ON§ON§OFF§OFF§OFF§OFF§OFF");
            host.receiveSms(CENTRAL_PHONE, "§SYS§SAM§ON");
            byte[] buffer = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            syslog.receive(packet);
            String line = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            // <15> is the syslog priority field: facility 1 (user) times 8 plus severity 7
            // (debug). Passing line as the message shows the received text when the check fails.
            assertTrue(line, line.startsWith("<15>") && line.contains("SwanMobile: "));
        }
    }

    @Test
    public void fileLogIsWrittenAndRotated() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File log = new File(root, "logSwanMobile.txt");
        host.launch();
        host.receiveSms(CENTRAL_PHONE, "§SYS§LOG§127.0.0.1§514§ON§OFF§ON§OFF§OFF§OFF§OFF");
        host.receiveSms(CENTRAL_PHONE, "§SYS§SAM§ON");
        // This polls for up to 3 s, because the file may not exist yet right after the SMS.
        // Meanwhile readAll yields an empty array, so the check just returns false until the line
        // appears.
        assertTrue(host.runUntil(3000, () -> log.exists() && new String(readAll(log)).contains("Simple Alarm Mode state updated")));

        // Padding the file to 33554432 bytes means the next logged line goes past that size. The
        // check below expects the old content, now larger than that, under logSwanMobile1.txt.
        try (RandomAccessFile big = new RandomAccessFile(log, "rw")) {
            big.setLength(33554432L);
        }
        host.receiveSms(CENTRAL_PHONE, "§SYS§SAM§OFF");
        assertTrue(host.runUntil(3000, () -> new File(root, "logSwanMobile1.txt").length() > 33554432L));
    }

    /**
     * Any read error, such as a missing file, becomes an empty array so the polling lambda never
     * throws.
     */
    private static byte[] readAll(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
