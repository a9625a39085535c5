/*
 * Tests WAV ripping via button2. Enabled tracks are written as Track n.wav into CD Ripper/WAV
 * after the folder is cleared. A second tap stops a rip and still leaves a valid file, and several
 * tracks need a rewarded ad first. pcmOf checks a file's RIFF sizes and byte rate before returning
 * its audio.
 */
package com.zenvoza.CD.Ripper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Environment;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RipWavTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File[] tracks;
    private File folder;

    @Before
    public void readDisc() throws Exception {
        // 3000, 5000 and 441000 frames make 12000 bytes, 20000 bytes (9 sectors) and ten seconds,
        // the last long enough to be stopped mid-rip.
        tracks = new File[] {UsbHost.writeWav(tmp.newFile(), 3000), UsbHost.writeWav(tmp.newFile(), 5000),
                UsbHost.writeWav(tmp.newFile(), 441000)};
        App.readDisc(tracks);
        folder = new File(Environment.getExternalStorageDirectory(), "CD Ripper/WAV");
    }

    /** Taps Rip WAV, OK in the folder browser, OK on "Clear folder and save file(s) to". */
    private void ripWav() {
        App.answer(AlertDialog.BUTTON_POSITIVE);
        App.answer(AlertDialog.BUTTON_POSITIVE);
        App.click("button2");
    }

    /** The file's PCM (after the 44-byte header), checking the header's sizes against the file. */
    private static byte[] pcmOf(File wav) throws Exception {
        byte[] b = Files.readAllBytes(wav.toPath());
        ByteBuffer h = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(b, 0, 4));
        // The RIFF size is the file length minus 8 and the data size is the length minus the
        // 44-byte header. 176400 is 44100 frames × 4 bytes a second.
        assertEquals(b.length - 8, h.getInt(4));
        assertEquals(b.length - 44, h.getInt(40));
        assertEquals(176400, h.getInt(28));
        return Arrays.copyOfRange(b, 44, b.length);
    }

    @Test
    public void ripsTheEnabledTrackToAWavFileAndClearsOldOnes() throws Exception {
        // A leftover file shows that confirming clears the folder before writing.
        File old = new File(folder, "old.wav");
        Files.write(old.toPath(), new byte[10]);
        App.rows().get(0).setChecked(false);
        App.rows().get(2).setChecked(false);
        ripWav();
        // The folder is already cleared by the time button2's click returns, before the rip
        // finishes.
        assertFalse(old.exists());
        App.runUntil(() -> main._ripstate == 255, 5000);
        byte[] pcm = pcmOf(new File(folder, "Track 2.wav"));
        // The output is whole sectors, 9 × 2352 = 21168 bytes; only the first 20000 must equal the
        // source.
        assertEquals(9 * 2352, pcm.length);
        byte[] audio = pcmOf(tracks[1]);
        assertArrayEquals(audio, Arrays.copyOf(pcm, audio.length));
        // Only Track 2.wav remains, since disabled tracks are not written.
        assertEquals(1, folder.list().length);
    }

    @Test
    public void tappingRipWavWhileRippingStopsAndFinalizesTheFile() throws Exception {
        App.rows().get(0).setChecked(false);
        App.rows().get(1).setChecked(false);
        ripWav();
        // A second of looper time lets part of the ten-second track be written before button2 is
        // tapped again.
        App.idle(1000);
        App.click("button2");
        App.idle(100);
        assertEquals(255, main._ripstate);
        byte[] pcm = pcmOf(new File(folder, "Track 3.wav"));
        // The stopped file is shorter than the full 1764000 bytes, and pcmOf still finds its
        // header sizes consistent.
        assertTrue(pcm.length > 0 && pcm.length < 441000 * 4);
    }

    @Test
    public void severalTracksNeedARewardFirst() throws Exception {
        // With two tracks enabled, button2 first asks for a reward; without one, nothing is
        // ripped.
        App.rows().get(2).setChecked(false);
        App.answer(AlertDialog.BUTTON_POSITIVE); // "watch a video" - the stand-in never rewards
        App.click("button2");
        App.idle(500);
        assertEquals(255, main._ripstate);
        assertFalse(new File(folder, "Track 1.wav").exists());

        // Raising ad_rewarded by hand grants the reward, so the next rip goes ahead.
        main.processBA.raiseEvent(null, "ad_rewarded", (Object) null);
        ripWav();
        App.runUntil(() -> main._ripstate == 255, 5000);
        assertArrayEquals(pcmOf(tracks[0]), Arrays.copyOf(pcmOf(new File(folder, "Track 1.wav")), 12000));
        assertTrue(new File(folder, "Track 2.wav").exists());
        // The rip uses up the reward.
        assertFalse(starter.rewardGranted);
    }
}
