/*
 * Tests the music queue: pendingTrack holds the track waiting to start and -1 once started, queue
 * skips a track already playing, and the canvas hide and show handlers queue a battle's track
 * again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest {

    @Test
    public void queuedTrackPlaysOnceAndSoundOffStopsIt() throws Exception {
        Emulator.newGame();
        SoundPlayer.setSoundEnabled(true);
        // Queued directly, then started by one tick.
        SoundPlayer.pendingTrack = 1;
        Emulator.ticks(1);
        assertEquals(-1, SoundPlayer.pendingTrack);
        // While it plays, the map's queue call does not start it again.
        SoundPlayer.queue(1);
        assertEquals(-1, SoundPlayer.pendingTrack);
        // With sound off, queue keeps the track pending.
        SoundPlayer.setSoundEnabled(false);
        SoundPlayer.queue(1);
        assertEquals(1, SoundPlayer.pendingTrack);
        SoundPlayer.setSoundEnabled(true);
    }

    @Test
    public void hiddenBattleResumesItsTrack() throws Exception {
        Emulator.newGame();
        ScriptTest.talkTo(3, 0);
        assertEquals(-1, GameUtil.uiState);
        // Cleared so that only showNotify can set it.
        SoundPlayer.pendingTrack = -1;
        GameUtil.canvas.hideNotify();
        assertEquals(-1, SoundPlayer.pendingTrack);
        GameUtil.canvas.showNotify();
        // Showing the canvas during a battle queues track 1 again.
        assertEquals(1, SoundPlayer.pendingTrack);
    }
}
