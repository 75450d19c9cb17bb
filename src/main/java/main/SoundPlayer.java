package main;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music (written for this tree): plays the tunes given as resource paths with their
 * MIME types through javax.microedition.media. A missing resource or a device without sound
 * plays nothing.
 */
public final class SoundPlayer {
	private String[] paths;
	private String[] types;
	private Player[] players;

	public SoundPlayer(String[] paths, String[] types, int[] formats) {
		this.paths = paths;
		this.types = types;
		this.players = new Player[paths.length];
	}

	/**
	 * Starts tune index, stopping the others; loop repeats it until stopAll, otherwise it plays
	 * count times.
	 */
	public void play(int index, int count, boolean loop) {
		stopAll();
		try {
			InputStream in = getClass().getResourceAsStream(paths[index]);
			if (in == null) {
				return;
			}
			Player player = Manager.createPlayer(in, types[index]);
			player.realize();
			player.setLoopCount(loop ? -1 : count);
			player.start();
			players[index] = player;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopAll() {
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) {
				try {
					players[i].stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
				players[i].close();
				players[i] = null;
			}
		}
	}
}
