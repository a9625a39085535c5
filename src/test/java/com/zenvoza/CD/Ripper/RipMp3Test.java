/*
 * Tests MP3 ripping of a two-track disc with only track 1 left enabled; button3 rips it into CD
 * Ripper/MP3. mp3Info walks the result's MPEG frame headers to check bitrate, sample rate,
 * channels and length. Other tests cover the encoding progress dialog and the bitrate chosen
 * through button4.
 */
package com.zenvoza.CD.Ripper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Environment;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RipMp3Test {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final File folder = new File(Environment.getExternalStorageDirectory(), "CD Ripper/MP3");

    @Before
    public void readDisc() throws Exception {
        App.readDisc(UsbHost.writeWav(tmp.newFile(), 44100 * 5), UsbHost.writeWav(tmp.newFile(), 3000));
        App.rows().get(1).setChecked(false);
    }

    private void ripMp3() throws Exception {
        // Both confirmations are queued before the click because the dialogs are modal. No
        // intermediate WAV may remain afterwards.
        App.answer(AlertDialog.BUTTON_POSITIVE);
        App.answer(AlertDialog.BUTTON_POSITIVE);
        App.click("button3");
        App.runUntil(() -> main._ripstate == 255, 20000);
        assertFalse(new File(folder, "Track 1.wav").exists());
    }

    /** {kbps, sample rate, channels, frames} of an MPEG-1 Layer III file, read frame by frame. */
    static int[] mp3Info(File f) throws Exception {
        byte[] b = Files.readAllBytes(f.toPath());
        int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] info = new int[4];
        int p = 0;
        // Skips leading bytes up to the first sync: 0xFF followed by 0xFA or 0xFB, which is MPEG-1
        // Layer III with or without CRC.
        while (p + 4 <= b.length && !((b[p] & 0xFF) == 0xFF && (b[p + 1] & 0xFE) == 0xFA))
            p++;
        while (p + 4 <= b.length && (b[p] & 0xFF) == 0xFF && (b[p + 1] & 0xFE) == 0xFA) {
            // The bitrate index is the high nibble of byte 2 and the sample-rate index is its bits
            // 3-2. Channel mode 11 in the top bits of byte 3 means mono.
            info[0] = kbps[(b[p + 2] & 0xF0) >> 4];
            info[1] = new int[] {44100, 48000, 32000}[(b[p + 2] & 0x0C) >> 2];
            info[2] = (b[p + 3] & 0xC0) == 0xC0 ? 1 : 2;
            info[3]++;
            // Frame length is 144000 × kbps / rate plus the padding bit. At 128 kbps and 44100 Hz
            // that is 417 bytes, or 418 when padded.
            p += 144000 * info[0] / info[1] + ((b[p + 2] & 2) >> 1);
        }
        // The walk must end exactly at the file's end, so trailing data or a truncated frame
        // fails.
        assertEquals("whole frames to the end", b.length, p);
        return info;
    }

    @Test
    public void ripsTheEnabledTrackToMp3At128kbps() throws Exception {
        ripMp3();
        int[] info = mp3Info(new File(folder, "Track 1.mp3"));
        assertEquals(128, info[0]);
        assertEquals(44100, info[1]);
        assertEquals(2, info[2]);
        // Each frame holds 1152 samples, and 5 s is 220500 samples, about 191 frames; up to four
        // frames of difference are accepted.
        assertTrue("about 5 s: " + info[3], Math.abs(info[3] * 1152 - 44100 * 5) < 4 * 1152);
    }

    @Test
    public void theEncodingDialogShowsWhileAnEncodeIsPending() throws Exception {
        starter.serviceRunning = false; // the worker stops: nothing takes the job
        Thread.sleep(50);
        // Setting the pending flag by hand shows the progress dialog, and clearing it dismisses
        // the dialog.
        starter.targetName = "Track 1.mp3";
        starter.encodePending = true;
        App.idle(100);
        ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        starter.encodePending = false;
        App.idle(100);
        assertFalse(d.isShowing());
    }

    @Test
    public void theChosenBitrateIsUsed() throws Exception {
        // Item 3 of the bitrate list is queued before button4 opens it, and it selects 320.
        App.choose(3);
        App.click("button4");
        assertEquals(320, starter.bitrate);
        // Neutral on a second open leaves the earlier choice in place.
        App.answer(AlertDialog.BUTTON_NEUTRAL);
        App.click("button4");
        assertEquals(320, starter.bitrate);
        ripMp3();
        assertEquals(320, mp3Info(new File(folder, "Track 1.mp3"))[0]);
    }
}
