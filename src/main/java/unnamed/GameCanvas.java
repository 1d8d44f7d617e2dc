package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full screen canvas that runs the current Screen: a loop thread updates it about 20 times a
 * second, paint paints it and the keys reach it through Input. Loading a screen, painting,
 * updating and the keys take turns on this canvas, so none of them sees a screen half loaded.
 */
public final class GameCanvas extends Canvas implements Runnable {

	public static int screenWidth;

	public static int screenHeight;

	public static SoundManager sound;

	private Screen screen;

	private boolean paused;

	public GameCanvas() {
		// Full screen mode is set before the size is read, so the sizes include the area full
		// screen mode adds.
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		sound = new SoundManager();
		// The loop starts before any screen is set, which is why every use of screen checks for
		// null.
		new Thread(this).start();
	}

	/* Unloads the current screen, then loads the new one */
	public synchronized void setScreen(Screen next) {
		// The first screen has nothing to unload.
		if (screen != null) {
			screen.unload();
		}
		screen = next;
		screen.load();
	}

	public boolean isPaused() {
		return paused;
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (true) {
			long now = System.currentTimeMillis();
			synchronized (this) {
				if (!paused && screen != null) {
					screen.update(now - last);
				}
			}
			// last moves on even while paused, so after a resume the first delta is one loop long,
			// not the length of the pause.
			last = now;
			try {
				// The sleep is outside the lock so paint and the keys can run between updates.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt ends the loop for good.
				return;
			}
		}
	}

	protected synchronized void paint(Graphics g) {
		if (screen != null) {
			screen.paint(g);
		}
	}

	protected synchronized void keyPressed(int keyCode) {
		int action = 0;
		try {
			// getGameAction throws for a key code it does not know; action 0 means no action.
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			// a key with no game action, such as a soft key
		}
		// The key is recorded first, so the screen sees it held while handling it.
		Input.press(keyCode, action);
		if (screen != null) {
			screen.handleInput();
		}
	}

	protected synchronized void keyReleased(int keyCode) {
		if (screen != null) {
			// The screen handles the release while the key still counts as held.
			screen.handleKeyRelease();
		}
		Input.release(keyCode);
	}

	public synchronized void hideNotify() {
		// While paused the loop skips update; paint and the keys still reach the screen.
		paused = true;
		if (screen != null) {
			screen.pause();
		}
	}

	public synchronized void showNotify() {
		paused = false;
		if (screen != null) {
			screen.resume();
		}
	}
}
