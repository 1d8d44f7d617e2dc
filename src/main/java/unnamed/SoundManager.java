package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays one sound at a time from /snd/id.wav: sound 0 is the menu music, the others are effects.
 * A new player is made for every play, since a stopped one is done with.
 */
public final class SoundManager implements PlayerListener {

	private boolean enabled = true;

	private boolean effectsEnabled = true;

	private Player player;

	private int playingId = -1;

	/* Starts sound id, looping loopCount times (-1 forever); false when it could not be started */
	public synchronized boolean play(int id, int loopCount) {
		// Music (id 0) needs only sound enabled; effects also need effects enabled.
		if (!enabled || (id != 0 && !effectsEnabled)) {
			return false;
		}
		// The previous player is closed so only one sound plays, and playingId is cleared.
		stop();
		try {
			// A missing file gives a null stream, which createPlayer refuses; play then returns
			// false.
			InputStream in = SoundManager.class.getResourceAsStream("/snd/" + id + ".wav");
			player = Manager.createPlayer(in, "audio/x-wav");
			player.addPlayerListener(this);
			player.realize();
			player.prefetch();
			// 1 is the player's default. A loop count of 0 is refused by the player, so play
			// returns false.
			if (loopCount != 1) {
				player.setLoopCount(loopCount);
			}
			player.start();
			// Set only once start has succeeded.
			playingId = id;
			return true;
		} catch (Exception e) {
			stop();
			return false;
		}
	}

	public synchronized void stop() {
		if (player != null) {
			// closing a started player stops it
			player.close();
			player = null;
		}
		playingId = -1;
	}

	public synchronized boolean isPlaying(int id) {
		return playingId == id;
	}

	public synchronized void playerUpdate(Player from, String event, Object data) {
		// Events from an older player, such as the CLOSED event stop() causes, are ignored so they
		// cannot clear the current sound.
		if (from == player && (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.STOPPED.equals(event)
				|| PlayerListener.CLOSED.equals(event) || PlayerListener.ERROR.equals(event))) {
			player = null;
			playingId = -1;
		}
	}

	public void setEnabled(boolean on) {
		enabled = on;
	}

	public void setEffectsEnabled(boolean on) {
		effectsEnabled = on;
	}

	/* Whether the device has the media API */
	public boolean isAvailable() {
		try {
			Class.forName("javax.microedition.media.Manager");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
