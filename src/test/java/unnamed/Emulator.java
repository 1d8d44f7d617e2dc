package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import sk.inlogic.GameMidlet;

/**
 * Starts the MIDlet once in MicroEmulator with no display (record stores in memory) and drives it
 * as a user would: keys on the canvas, time passing by updates.
 */
final class Emulator {

	/**
	 * Key codes as the emulator sends them; -6 and -7 are the soft keys Input uses.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static GameCanvas canvas;

	/* Starts the MIDlet on its first use; later calls find it running */
	static synchronized GameCanvas start() throws Exception {
		if (canvas == null) {
			Headless.main(new String[] { "--resizableDevice", "240", "320", "--propertiesjad", "src/main/jad/Program.jad",
					"--usesystemclassloader", "sk.inlogic.GameMidlet" });
			// Waits up to 100 × 50 ms, five seconds, for startApp to show the canvas; null is
			// returned if it never does.
			for (int i = 0; i < 100 && canvas == null; ++i) {
				Thread.sleep(50);
				if (GameMidlet.instance != null) {
					// The current displayable is the canvas once startApp has set it.
					canvas = (GameCanvas) Display.getDisplay(GameMidlet.instance).getCurrent();
				}
			}
		}
		return canvas;
	}

	/* Sets a screen on the running canvas, as the screens do */
	static void show(Screen screen) throws Exception {
		start().setScreen(screen);
	}

	static Screen screen() throws Exception {
		return (Screen) get(canvas, "screen");
	}

	/* Presses and releases a key */
	static void key(int keyCode) {
		// Press and release follow each other at once, so a key counts as held only while
		// handleInput runs.
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
	}

	/* Lets n updates of 50 ms pass, each one as the loop thread runs it */
	static void run(int n) throws Exception {
		for (int i = 0; i < n; ++i) {
			// Locked as the loop thread does. The canvas loop keeps running too, so a screen may
			// see more updates than n.
			synchronized (canvas) {
				screen().update(50);
			}
		}
	}

	/* The number of the menu state shown */
	static int state() throws Exception {
		return ((Integer) get(screen(), "state")).intValue();
	}

	static int selected() throws Exception {
		return ((Integer) get(screen(), "selectedIndex")).intValue();
	}

	/* Paints the current screen into an image, as the display would */
	static Image paint() throws Exception {
		Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		synchronized (canvas) {
			canvas.paint(image.getGraphics());
		}
		return image;
	}

	static Object get(Object owner, String name) throws Exception {
		Class type = owner instanceof Class ? (Class) owner : owner.getClass();
		// Walks up the superclasses; a name no class declares ends in a NullPointerException past
		// Object.
		while (true) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e) {
				type = type.getSuperclass();
			}
		}
	}

	/* Deletes every store and sets the default settings again, for a new profile */
	static void newProfile() {
		for (int i = 1; i <= 10; ++i) {
			SaveManager.stores[i].delete();
		}
		// So that the menu applies the default settings again.
		Options.defaultsSet = false;
		GameCanvas.sound.setEnabled(true);
		GameCanvas.sound.setEffectsEnabled(true);
	}
}
