package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

/**
 * The keys held down, fed by GameCanvas. Actions: 1 up, 2 down, 3 left, 4 right, 5 fire. Key codes
 * as the device gives them, -6 the left soft key and -7 the right one.
 */
public final class Input {

	/**
	 * Indexed by the action numbers 0 to 5, where 0 means none; any other number throws.
	 */
	private static final int[] gameActions = { 0, Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE };

	/* Game action of each held key code */
	private static final Hashtable held = new Hashtable();

	static void press(int keyCode, int gameAction) {
		// Pressing a key that is already held only replaces its entry.
		held.put(new Integer(keyCode), new Integer(gameAction));
	}

	static void release(int keyCode) {
		held.remove(new Integer(keyCode));
	}

	public static boolean isActionPressed(int action) {
		// Hashtable.contains searches the values, so any held key whose game action matches
		// counts.
		return held.contains(new Integer(gameActions[action]));
	}

	public static boolean isKeyPressed(int keyCode) {
		return held.containsKey(new Integer(keyCode));
	}
}
