/*
 * Checks the module's music inside the running emulator: tracks queued and then started by the
 * screen loop, the title track looping, refusal out of range or before ready, pausing while the
 * screen is hidden, stopping, and reading track data through a stream that returns one byte per
 * read.
 */
package PSID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class MusicTest {
    /**
     * Restores ready, since one test clears it and the module stays shared by every later test.
     */
    @After
    public void stop() {
        GloftPSID.ready = true;
        GloftPSID.stopPlayback();
    }

    @Test
    public void queuedTitleMusicLoopsAndOtherTracksPlayOnce() throws Exception {
        Phone.ready();
        GloftPSID.stopPlayback();
        GloftPSID.queueTrack(12);
        Phone.frames();
        // A cleared queue shows that the screen loop picked up the queued track.
        assertEquals(-1, e.a_4);
        assertEquals(12, GloftPSID.currentTrack);
        assertEquals(-1, GloftPSID.loopCount);
        assertTrue(GloftPSID.isPlaying());
        // Unlike the title track, track 6 plays once even when -1 is passed.
        GloftPSID.playTrack(6, -1);
        assertEquals(6, GloftPSID.currentTrack);
        assertEquals(1, GloftPSID.loopCount);
        assertTrue(GloftPSID.isPlaying());
    }

    @Test
    public void tracksOutOfRangeOrBeforeReadyDoNotPlay() throws Exception {
        Phone.ready();
        GloftPSID.stopPlayback();
        GloftPSID.playTrack(18);
        assertFalse(GloftPSID.isPlaying());
        GloftPSID.ready = false;
        GloftPSID.playTrack(12);
        assertFalse(GloftPSID.isPlaying());
    }

    @Test
    public void hidingTheScreenPausesTheMusicAndShowingItPlaysItAgain() throws Exception {
        Phone.ready();
        GloftPSID.playTrack(12);
        // Showing another displayable hides the screen, which calls hideNotify and keeps the track
        // as pending.
        GloftPSID.display.setCurrent(new Form("other"));
        Phone.frames();
        assertFalse(GloftPSID.isPlaying());
        assertEquals(12, GloftPSID.pendingTrack);
        GloftPSID.display.setCurrent(GloftPSID.screen);
        Phone.frames();
        assertTrue(GloftPSID.isPlaying());
        assertEquals(12, GloftPSID.currentTrack);
    }

    @Test
    public void stopPlaybackStopsTheMusicAndClearsTheQueue() throws Exception {
        Phone.ready();
        GloftPSID.playTrack(12);
        GloftPSID.queueTrack(3);
        GloftPSID.stopPlayback();
        assertFalse(GloftPSID.isPlaying());
        // stopPlayback also empties the queue, so the loop finds no track 3 to start a few frames
        // later.
        assertEquals(-1, e.a_4);
        Phone.frames();
        assertFalse(GloftPSID.isPlaying());
    }

    @Test
    public void tracksReadWholeFromAStreamThatHandsOnFewBytes() throws Exception {
        Phone.ready();
        GloftPSID.stopPlayback();
        GloftPSID.reset();
        byte[][] whole = (byte[][]) GloftPSID.midiData.clone();
        GloftPSID.open("/21");
        // Each read now yields one byte, so reset has to keep reading until each track is whole.
        GloftPSID.dataStream = Phone.trickle(GloftPSID.dataStream);
        GloftPSID.reset();
        for (int i = 0; i < whole.length; i++) {
            assertArrayEquals(whole[i], GloftPSID.midiData[i]);
        }
    }
}
