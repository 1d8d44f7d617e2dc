package sk.inlogic;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.LanguageMenuScreen;

/**
 * The MIDlet: shows one full screen GameCanvas that starts on the language menu.
 */
public final class GameMidlet extends MIDlet {

	public static GameMidlet instance;

	private GameCanvas canvas;

	public GameMidlet() {
		// Set in the constructor so that quit() can reach the MIDlet from any screen.
		instance = this;
	}

	/* Shows the canvas the first time; later starts resume it */
	protected void startApp() {
		// startApp runs again after every pauseApp, so only the first call builds the canvas and
		// its loop thread; later calls only resume it.
		if (canvas == null) {
			canvas = new GameCanvas();
			canvas.setScreen(new LanguageMenuScreen(canvas));
			Display.getDisplay(this).setCurrent(canvas);
		} else {
			canvas.showNotify();
		}
	}

	/* Pauses the canvas as if it were hidden */
	protected void pauseApp() {
		canvas.hideNotify();
	}

	protected void destroyApp(boolean unconditional) {
		GameCanvas.sound.stop();
	}

	public static void quit() {
		// notifyDestroyed does not call destroyApp itself, so the sound is stopped here first.
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	/* Hands the link to the device, which opens it */
	public void openUrl(String url) {
		try {
			platformRequest(url);
		} catch (ConnectionNotFoundException e) {
			// With no handler the link is only logged and the game carries on.
			System.out.println("No handler for " + url);
		}
	}
}
