/*
 * Keeps one Player per loaded sound in a Vector, and the index where load stored it is the id the
 * other methods take. When creating a player fails, null is still stored, so ids follow load order
 * and play, stop and isPlaying skip that slot.
 */
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the sounds through the host's media players. A sound the host gives no player for stays
 * silent.
 */
public final class SoundPlayer {

	private Vector players = new Vector();

	/**
	 * @param data The sound file.
	 * @param kind 1 for AMR, 0 for MIDI.
	 * @return the id of the sound.
	 */
	public int load(byte[] data, int kind) {
		Player player = null;
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(data),
					kind == 1 ? "audio/amr" : "audio/midi");
		} catch (Exception e) {
			e.printStackTrace();
		}
		players.addElement(player);
		return players.size() - 1;
	}

	/**
	 * Plays the sound from its start.
	 * 
	 * @param id The sound.
	 */
	public void play(int id) {
		Player player = (Player) players.elementAt(id);
		try {
			if (player != null) {
				// Stopping first and rewinding to time 0 makes play restart a sound that is
				// already playing instead of letting it run on.
				player.stop();
				player.realize();
				player.setMediaTime(0);
				player.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param id The sound.
	 */
	public void stop(int id) {
		Player player = (Player) players.elementAt(id);
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param id The sound.
	 * @return <code>true</code> while the sound plays.
	 */
	public boolean isPlaying(int id) {
		Player player = (Player) players.elementAt(id);
		// A sound that has played to its end is no longer STARTED, so it reads as not playing.
		return player != null && player.getState() == Player.STARTED;
	}
}
