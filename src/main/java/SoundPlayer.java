import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound playback and vibration support
 *
 */
public final class SoundPlayer {

	/**
	 * defines if sound is enabled
	 */
    private static boolean soundEnabled = true;

    /**
     * Vibration is switched off for good after the first failure to vibrate.
     */
    private static boolean vibrateEnabled = false;

	/**
	 * Current active sound id
 	 */
	private static int currentTrack = -1;

	/**
	 * track queued again on resume
	 */
    private static int resumeTrack = -1;

	/**
	 * time will end for current sound
	 */
    private static long trackEndTime = 0;

    /**
     * sound that will be set to play
     */
    public static int pendingTrack = -1;

	/**
	 * per track flag, only tracks flagged 1 are loaded and played
	 */
	private static final short[] trackFlags = {
        1,
        1,
        2
    };

	/**
	 * track lengths in milliseconds
	 */
	private static final int[] trackDurations = {
			45300, 17280, 0
	};

	/**
	 * Add vibration on playing for a sound
	 */
	private static final boolean[] vibrateOnTrack = {
		false, false, true
	};

	/**
	 * Sounds array
	 */
	private static Player[] players = new Player[trackFlags.length];

	/**
	 * Preload in-game sounds
	 */
	public static final void preload() {
		for (int i = 0; i < trackFlags.length; i++) {
			// Only tracks flagged 1 are loaded and played; track 2 is used only to vibrate.
			if (trackFlags[i] == 1) {
				load(i);
			}
		}
	}

	public static final void release() {
		resumeTrack = -1;
		stop();
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) {
				players[i].close();
			}
		}
		// Once released the array is null, so later play calls must not reach it.
		players = null;
	}

	private static final void load(int i) {
		try {
			// Players are created once and reused.
			if (players[i] != null) {
				return;
			}
			Player player = Manager.createPlayer(GameUtil.openResource(i + ".mid"), "audio/midi");
			players[i] = player;
			player.realize();
			player.prefetch();
		} catch (Exception e) {
		}
	}

	public static final void queue(int i) {
		// A new track is queued only after the current one has finished playing.
		if (System.currentTimeMillis() - trackEndTime > 0) {
			pendingTrack = i;
		}
    }

	public static final void play(int track) {
		if (track < 0) {
			return;
		}
		if (isSoundEnabled() && trackFlags[track] == 1 && players[track] != null) {
			// The current track is stopped and this one rewound so it always plays from the start.
			stop();
			try {
				players[track].stop();
				players[track].prefetch();
			} catch (Exception e) {}
			try {
				players[track].setMediaTime(0);
				players[track].start();
			} catch (Exception e) {}
			// The end time gates queue; duration 0 means it ends at once.
			trackEndTime = trackDurations[track] + System.currentTimeMillis();
			currentTrack = track;
		}
		// Vibration is checked apart from sound, so it still works with sound off.
		if (vibrateEnabled && vibrateOnTrack[track]) {
			try {
				Display.getDisplay(MainMidlet.instance).vibrate(500);
			} catch (Exception e) {
				vibrateEnabled = false;
			}
		}
    }

    /**
     * Save current soundtrack to play it on unpause
     * @param track Track number
     */
    public static void setResumeTrack(int track) {
		resumeTrack = track;
	}

	/**
	 * Unpauses current soundtrack
	 */
	public static void resume() {
		if (resumeTrack != -1) {
			queue(resumeTrack);
		}
	}

	/**
	 * Pauses current track
	 */
	public static void pause() {
		// Clearing the resume track keeps an explicit pause from restarting music on resume.
		resumeTrack = -1;
		stop();
	}

	public static final void stop() {
        try {
			if (currentTrack >= 0) {
				players[currentTrack].stop();
				currentTrack = -1;
				trackEndTime = 0;
			}
        } catch (Exception e) {
        }
    }

    public synchronized static boolean isSoundEnabled() {
        return soundEnabled;
    }

	/**
	 * Sets soundeable flag
	 *
	 * @param b  Soundeable flag state (on/off)
	 */
	public static final void setSoundEnabled(boolean b) {
        // Turning sound on or off always stops the current track.
        soundEnabled = b;
    	stop();
    }

	public static final boolean isVibrateEnabled() {
        return vibrateEnabled;
    }

	/**
	 * sets vibrateable flag
	 *
	 * @param b  Vibrateable flag state (on/off)
	 */
	public static final void setVibrateEnabled(boolean b) {
        vibrateEnabled = b;
    }
}
