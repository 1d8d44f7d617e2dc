/*
 * Quits from the main menu: SOFT_RIGHT opens the prompt in state 4, and SOFT_LEFT shows the exit
 * splash in state 6 with a timer near 5000. After 110 updates the emulator holds no context for
 * the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static unnamed.Emulator.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import sk.inlogic.GameMidlet;

/**
 * Quitting destroys the MIDlet, so it runs in a JVM of its own.
 */
public class QuitTest {

	@Test
	public void quitShowsTheExitSplashThenDestroysTheMidlet() throws Exception {
		start();
		Resources.setLanguage("en");
		show(new LevelMenuScreen(canvas, 0, 0, 0));
		MenuTest.settle();
		key(SOFT_RIGHT);
		MenuTest.settle();
		assertEquals(4, state());
		key(SOFT_LEFT);
		MenuTest.settle();
		assertEquals(6, state());
		assertEquals("the link's exit splash lasts 5 s", 5000, ((Integer) get(screen(), "promptTimer")).intValue(), 200);
		assertNotNull(MIDletBridge.getMIDletContext(GameMidlet.instance));
		run(110);
		assertNull(MIDletBridge.getMIDletContext(GameMidlet.instance));
	}
}
