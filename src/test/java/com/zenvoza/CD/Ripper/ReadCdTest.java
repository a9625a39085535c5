/*
 * Tests reading a disc's table of contents through button1 and the USB permission grant. It covers
 * the track rows with their times, TOC requests the drive refuses, and the status shown when no
 * drive is attached.
 */
package com.zenvoza.CD.Ripper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import java.io.File;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.usbcd.UsbCdDrive;

@RunWith(RobolectricTestRunner.class)
public class ReadCdTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readingADiscListsItsTracksWithTheirLengths() throws Exception {
        // 2 s, 61 s and 1.5 s of audio (44100 frames a second)
        UsbHost.attach(UsbHost.writeWav(tmp.newFile(), 88200), UsbHost.writeWav(tmp.newFile(), 44100 * 61),
                UsbHost.writeWav(tmp.newFile(), 66150));
        App.start();
        App.click("button1");
        App.idle(100);
        UsbHost.grant();
        App.runUntil(() -> App.rows().size() == 3, 3000);
        List<CheckBox> rows = App.rows();
        assertEquals(3, rows.size());
        // Times read as hours:minutes:seconds with the seconds truncated. So 88200 frames give
        // 0:0:2, 61 s give 0:1:1, and 66150 frames (1.5 s) give 0:0:1.
        assertEquals("  Track  1   -   Time  0:0:2", rows.get(0).getText().toString());
        assertEquals("  Track  2   -   Time  0:1:1", rows.get(1).getText().toString());
        assertEquals("  Track  3   -   Time  0:0:1", rows.get(2).getText().toString());
        for (CheckBox row : rows)
            assertTrue(row.isChecked());
        assertEquals("Status : The CD has 3 Track(s)", App.text("label2"));
    }

    @Test
    public void tocRequestsTheDriveRefusesAreSentAgain() throws Exception {
        // The first TOC header request is refused; reading must send it again rather than give up.
        UsbCdDrive drive = UsbHost.attach(UsbHost.writeWav(tmp.newFile(), 88200));
        drive.failNext(0x43); // the TOC header, while the drive is not ready yet
        App.start();
        App.click("button1");
        App.idle(100);
        UsbHost.grant();
        // tocLength becomes positive once the header is read, so the second refusal hits the
        // request for the full TOC.
        App.runUntil(() -> starter.ripper.tocLength > 0, 3000);
        drive.failNext(0x43); // the full TOC
        App.runUntil(() -> App.rows().size() == 1, 3000);
        assertEquals("Status : The CD has 1 Track(s)", App.text("label2"));
    }

    @Test
    public void withNoDriveTheStatusSaysSo() throws Exception {
        App.start();
        App.click("button1");
        App.idle(100);
        // With no attached drive, button1 leaves this status after the short idle.
        assertEquals("Status : Didn't find any device", App.text("label2"));
    }
}
