package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game, run by GameCanvas: load when it is set, unload when another replaces it,
 * update about 20 times a second, paint, handleInput on a key press and handleKeyRelease on its
 * release, pause and resume when the canvas is hidden and shown.
 */
public interface Screen {

	/**
	 * Every method runs with the canvas locked, so they never overlap each other.
	 */
	void load();

	void unload();

	void update(long elapsedMillis);

	void paint(Graphics g);

	void handleInput();

	void handleKeyRelease();

	void pause();

	void resume();
}
