/*
 * Tests track preview on a three-track disc that is read before each test. A listener collects
 * every byte written to any AudioTrack. The Play buttons, the checkboxes and button6 are then
 * checked against starter.ripper's state and its TOC.
 */
package com.zenvoza.CD.Ripper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private File track2;

    @Before
    public void readDisc() throws Exception {
        track2 = UsbHost.writeWav(tmp.newFile(), 5000); // 20000 bytes: 9 sectors, read as 4 + 4 + 1
        // Track 2 is kept so its PCM can be compared with what is played. Tracks 1 and 3 last one
        // second each, long enough to still be playing after the idles below.
        App.readDisc(UsbHost.writeWav(tmp.newFile(), 44100), track2, UsbHost.writeWav(tmp.newFile(), 44100));
        // Registered after the disc is read, so only playback data is collected.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
    }

    @Test
    public void playStreamsTheTrackToTheAudioTrackThenIdles() throws Exception {
        App.play(2).performClick();
        // 255 is the idle state both main and the ripper return to, so waiting on it marks the end
        // of playback.
        App.runUntil(() -> main._ripstate == 255, 3000);
        byte[] pcm = Files.readAllBytes(track2.toPath());
        // Playback streams whole sectors: 9 × 2352 = 21168 bytes. The first 20000 must equal the
        // WAV's data after its 44-byte header, and the remainder of the last sector is not
        // compared.
        assertEquals(9 * 2352, played.size());
        assertArrayEquals(Arrays.copyOfRange(pcm, 44, pcm.length), Arrays.copyOf(played.toByteArray(), pcm.length - 44));
        assertEquals("Status : Play End", App.text("label2"));
        assertEquals(255, starter.ripper.state);
    }

    @Test
    public void playAgainStopsAnotherSwitchesAndPauseStops() throws Exception {
        App.play(3).performClick();
        App.idle(300);
        assertTrue(starter.ripper.isPlaybackActive());
        // The playing track's button text turns opaque red (0xFFFF0000).
        assertEquals(0xFFFF0000, App.play(3).getCurrentTextColor());
        // Tapping the playing track's button again stops playback and returns to 255.
        App.play(3).performClick();
        App.idle(100);
        assertEquals(255, main._ripstate);
        assertFalse(starter.ripper.isPlaybackActive());

        App.play(3).performClick();
        App.idle(300);
        // Tapping another track while one plays switches currentTrack to it.
        App.play(1).performClick();
        App.idle(200);
        assertEquals(1, starter.ripper.currentTrack);
        assertEquals(0xFFFF0000, App.play(1).getCurrentTextColor());

        // Pausing the activity stops playback.
        App.controller.pause();
        App.idle(50);
        assertFalse(starter.ripper.isPlaybackActive());
    }

    @Test
    public void checkboxesSetTheTocAndButton6TogglesAll() throws Exception {
        // Unchecking a row clears that track's enable flag in the TOC at once and leaves the
        // others set.
        App.rows().get(1).setChecked(false);
        assertFalse(starter.ripper.toc.toctrks[1].enable);
        assertTrue(starter.ripper.toc.toctrks[0].enable);
        // button6 toggles: the first tap clears every row and flag, the second sets all flags
        // again.
        App.click("button6");
        for (int i = 0; i < 3; i++)
            assertFalse(App.rows().get(i).isChecked() || starter.ripper.toc.toctrks[i].enable);
        App.click("button6");
        for (int i = 0; i < 3; i++)
            assertTrue(starter.ripper.toc.toctrks[i].enable);
    }
}
