/*
 * Drives the MIDlet screen by screen through the Emulator helpers and checks three things: the
 * state and selection it reaches, fields read from the current screen, and what the save stores
 * hold afterwards. The MIDlet starts once for the class, and each test begins from a new profile
 * in English. Several tests build on these helpers: settle waits until no panel slide is running,
 * menu opens a LevelMenuScreen, and keys presses each key and settles. The store helpers each open
 * a store, load or write it, then close it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One test for each thing a player does in the game, driving the MIDlet with keys as a user would.
 */
public class MenuTest {

	/**
	 * Captured before any test shows another screen, so the first test can check what the MIDlet
	 * opens on, whatever order the tests run in.
	 */
	private static Screen firstScreen;

	@BeforeClass
	public static void startMidlet() throws Exception {
		start();
		firstScreen = screen();
	}

	/**
	 * Several assertions compare against texts[0] entries and stored miss counts, so each test
	 * needs English and a fresh profile.
	 */
	@Before
	public void newProfileInEnglish() throws Exception {
		newProfile();
		Resources.setLanguage("en");
	}

	/* Runs updates until no slide is running, so that the screen takes keys */
	static void settle() throws Exception {
		// Gives up after 400 updates without failing, so a slide that never ends shows up as a
		// later assertion failure rather than a hang.
		for (int i = 0; i < 400; ++i) {
			Screen screen = screen();
			// LevelScreen is tested first so that the short-circuit keeps the scroll flags from
			// being read on that screen.
			if (screen instanceof LevelScreen || !((Boolean) get(screen, "scrollingLeft")).booleanValue()
					&& !((Boolean) get(screen, "scrollingRight")).booleanValue()) {
				return;
			}
			run(1);
		}
	}

	/**
	 * Opens a LevelMenuScreen in the given state, mode and level and waits out its slide, so the
	 * first key is not dropped.
	 */
	static void menu(int state, int mode, int level) throws Exception {
		show(new LevelMenuScreen(canvas, state, mode, level));
		settle();
	}

	/**
	 * Settles after every key, because keys pressed while panels move are ignored; without it a
	 * sequence such as DOWN, FIRE would lose its second key.
	 */
	static void keys(int[] codes) throws Exception {
		for (int i = 0; i < codes.length; ++i) {
			key(codes[i]);
			settle();
		}
	}

	/**
	 * Loading store 6 replaces the profile in memory, so the result shows what the menus actually
	 * wrote.
	 */
	static SaveData storedStats() {
		SaveManager.open(6);
		SaveManager.stores[6].load();
		SaveManager.close(6);
		return SaveManager.profile.getStats();
	}

	/* Saves the profile as it is in memory to store 6 */
	static void saveStats() {
		SaveManager.open(6);
		SaveManager.stores[6].create();
		SaveManager.stores[6].save();
		SaveManager.close(6);
	}

	/**
	 * Returns null when load reports nothing stored, as after a game is dropped or a reset.
	 */
	static int[] storedGame(int store) {
		SaveManager.open(store);
		boolean loaded = SaveManager.stores[store].load();
		SaveManager.close(store);
		return loaded ? ((SaveManager.GameStore) SaveManager.stores[store]).getGame() : null;
	}

	/**
	 * Writes a one-element game holding only the level, as a game in progress for that store.
	 */
	static void saveGame(int store, int level) {
		SaveManager.open(store);
		SaveManager.stores[store].create();
		((SaveManager.GameStore) SaveManager.stores[store]).setGame(new int[] { level });
		SaveManager.stores[store].save();
		SaveManager.close(store);
	}

	@Test
	public void startsOnTheLanguageMenuAndChoosesALanguage() throws Exception {
		assertTrue(firstScreen instanceof LanguageMenuScreen);
		show(new LanguageMenuScreen(canvas));
		assertEquals(0, state());
		// Forty-five updates take the screen from state 0 to state 1, where it accepts a language.
		run(45);
		assertEquals(1, state());
		key(RIGHT);
		// Pressing and releasing FIRE separately shows that the press only animates the arrow and
		// the release makes the choice; RIGHT had moved to slot 1, German.
		canvas.keyPressed(FIRE);
		assertEquals(1, ((Integer) get(screen(), "arrowFrame")).intValue());
		canvas.keyReleased(FIRE);
		assertSame("de", Resources.language);
		assertEquals(2, state());
		assertEquals("Ton einschalten?", Resources.texts[0].get(3));
		assertTrue(((ScrollPanel) get(screen(), "scroller")).visible);
	}

	@Test
	public void soundPromptAnswersAndOpensTheMainMenu() throws Exception {
		show(new LanguageMenuScreen(canvas));
		run(45);
		key(FIRE);
		key(SOFT_RIGHT);
		assertFalse("keys are ignored while the panels move", ((Boolean) get(screen(), "scrollingRight")).booleanValue());
		settle();
		key(SOFT_RIGHT);
		assertFalse(Options.soundEnabled);
		assertFalse(Options.musicEnabled);
		assertFalse(((Boolean) get(GameCanvas.sound, "enabled")).booleanValue());
		// After the second answer the screen moves on by itself within 100 updates, to the main
		// menu in state 0.
		run(100);
		assertTrue(screen() instanceof LevelMenuScreen);
		assertEquals(0, state());
	}

	@Test
	public void mainMenuWrapsActivatesAndQuits() throws Exception {
		menu(0, 0, 0);
		// Four items, so UP from 0 wraps to 3 and DOWN from 3 wraps back to 0.
		assertEquals(4, ((Integer) get(screen(), "menuItemCount")).intValue());
		keys(new int[] { UP });
		assertEquals(3, selected());
		keys(new int[] { DOWN });
		assertEquals(0, selected());
		assertTrue(GameCanvas.sound.isPlaying(0) || ((Integer) get(screen(), "idleTimer")).intValue() > 0);
		keys(new int[] { SOFT_RIGHT });
		// SOFT_RIGHT opens the quit prompt in state 4; the next two keys end on the modes row in
		// state 1.
		assertEquals(4, state());
		keys(new int[] { SOFT_RIGHT, SOFT_LEFT });
		assertEquals(1, state());
	}

	@Test
	public void gameModesSlideAndReachTheIcons() throws Exception {
		menu(0, 0, 0);
		// The top mode row holds items 0 to 4, and RIGHT stops at 4 instead of wrapping, so five
		// presses from 0 end on 4.
		keys(new int[] { FIRE, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT });
		assertEquals(1, state());
		assertEquals(4, selected());
		assertEquals(Resources.texts[0].get(38), get(screen(), "headerText"));
		int headerX = ((Integer) get(screen(), "headerX")).intValue();
		// headerX shrinking over 30 updates means the header scrolls leftward.
		run(30);
		assertTrue(((Integer) get(screen(), "headerX")).intValue() < headerX);
		// DOWN drops to the icon row, items 5 and 6; UP returns to 4, the item last focused in the
		// top row.
		keys(new int[] { DOWN, RIGHT });
		assertEquals(6, selected());
		keys(new int[] { UP });
		assertEquals(4, selected());
		keys(new int[] { SOFT_RIGHT });
		assertEquals(0, state());
	}

	@Test
	public void levelSelectStartsOnlyOpenLevelsAndDropsTheSavedGame() throws Exception {
		// Store 1 holds the mode 0 game; its level 7 must be thrown away once a new game starts.
		saveGame(1, 7);
		menu(1, 0, 0);
		keys(new int[] { FIRE });
		assertEquals(7, state());
		assertEquals("Level 1", ((WrappedText[]) get(screen(), "infoTexts"))[0].getLine(0));
		keys(new int[] { RIGHT, FIRE });
		// RIGHT moves to level 1, which a new profile keeps locked.
		assertEquals("a locked level will not start", 7, state());
		keys(new int[] { LEFT, FIRE });
		assertTrue(screen() instanceof LevelScreen);
		// Starting over the saved game counts it as one challenge miss, and store 1 now holds the
		// new game at level 0.
		assertEquals(1, storedStats().challengeMisses);
		assertEquals(0, storedGame(1)[0]);
	}

	@Test
	public void singleGameAndTutorialStartAtOnce() throws Exception {
		saveGame(2, 40);
		menu(1, 1, 0);
		keys(new int[] { FIRE });
		assertTrue(screen() instanceof LevelScreen);
		// The single game skips level select, picks a level from 0 to 99, and counts the dropped
		// game in store 2 as one single miss.
		assertEquals(1, get(screen(), "gameMode"));
		int level = ((Integer) get(screen(), "currentLevel")).intValue();
		assertTrue(level >= 0 && level < 100);
		assertEquals(1, storedStats().singleMisses);
		// Mode 4 also starts at once, at level 0.
		menu(1, 4, 0);
		keys(new int[] { FIRE });
		assertEquals(4, get(screen(), "gameMode"));
		assertEquals(0, get(screen(), "currentLevel"));
	}

	@Test
	public void inGameMenuResumesOrDropsTheGame() throws Exception {
		// A mode 3 game at level 12; SOFT_RIGHT opens the in-game menu in state 8, and SOFT_RIGHT
		// there resumes the same game.
		show(new LevelScreen(canvas, 3, 12));
		key(SOFT_RIGHT);
		settle();
		assertEquals(8, state());
		keys(new int[] { SOFT_RIGHT });
		assertTrue(screen() instanceof LevelScreen);
		assertEquals(3, get(screen(), "gameMode"));
		assertEquals(12, get(screen(), "currentLevel"));
		key(SOFT_RIGHT);
		settle();
		// The third item drops the game. It returns to the modes row with mode 3 focused, counts a
		// hardcore miss and deletes game store 4.
		keys(new int[] { DOWN, DOWN, FIRE });
		assertEquals(1, state());
		assertEquals(3, selected());
		assertEquals(1, storedStats().hardcoreMisses);
		assertNull(storedGame(4));
	}

	@Test
	public void achievementsShowTheUnlockedOnesAndFollowTheFocus() throws Exception {
		// Only achievement 2 is unlocked and saved, so the screen, which reads store 6, flags it
		// and not its neighbour.
		SaveManager.profile.reset();
		SaveManager.profile.unlockAchievement(2);
		saveStats();
		menu(1, 0, 0);
		keys(new int[] { DOWN, FIRE });
		assertEquals(13, state());
		assertTrue(((boolean[]) get(screen(), "unlockedFlags"))[2]);
		assertFalse(((boolean[]) get(screen(), "unlockedFlags"))[1]);
		// Focus moves in steps of four, so RIGHT then DOWN goes 0, 1, 5; the header and subtitle
		// follow the focused item.
		keys(new int[] { RIGHT, DOWN });
		assertEquals(5, selected());
		assertEquals(Resources.texts[0].get(59), get(screen(), "subtitleText"));
		assertEquals(Resources.texts[0].get(76), get(screen(), "headerText"));
		// Backing out returns to the modes row with the achievements icon, 5, still focused.
		keys(new int[] { SOFT_RIGHT });
		assertEquals(1, state());
		assertEquals(5, selected());
	}

	@Test
	public void unlockSequenceMarksSavesAndShowsEachAchievement() throws Exception {
		// The level argument 1203 is the unlock list, read as achievement 3, then 12.
		menu(13, 0, 1203);
		boolean[] unlocked = (boolean[]) get(screen(), "unlockedFlags");
		// The array is held and watched, so the loop sees the screen mark achievement 3 within 40
		// updates.
		for (int i = 0; i < 40 && !unlocked[3]; ++i) {
			run(1);
		}
		assertTrue(unlocked[3]);
		assertFalse(unlocked[12]);
		assertTrue(storedStats().achievements[3]);
		int living = 0;
		// Showing an unlock leaves exactly 40 live entries in the effects' life array.
		int[] life = (int[]) get(Effects.class, "life");
		for (int i = 0; i < life.length; ++i) {
			living += life[i] > 0 ? 1 : 0;
		}
		assertEquals(40, living);
		key(FIRE);
		// FIRE moves on after a two-frame delay to achievement 12. FIRE on the last one leaves for
		// level select in state 7.
		assertEquals(2, get(screen(), "delayFrames"));
		run(5);
		assertTrue(unlocked[12]);
		key(FIRE);
		run(5);
		settle();
		assertEquals(7, state());
	}

	@Test
	public void statisticsPageThroughTheTotalsAndModes() throws Exception {
		SaveManager.profile.reset();
		SaveData stats = SaveManager.profile.getStats();
		// Challenge has 3 hits and 1 miss, and time attack 2 hits, for 6 games. Averages are 100/4
		// = 25 and 50/2 = 25, which average to 25.
		stats.challengeHits = 3;
		stats.challengeMisses = 1;
		stats.challengeCount = 4;
		stats.challengeSum = 100;
		stats.timeAttackHits = 2;
		stats.timeAttackCount = 2;
		stats.timeAttackSum = 50;
		saveStats();
		menu(1, 0, 0);
		keys(new int[] { DOWN, RIGHT, FIRE });
		assertEquals(14, state());
		assertEquals(6, ((int[]) get(screen(), "gameTotals"))[4]);
		assertEquals(25, ((int[]) get(screen(), "averages"))[4]);
		// The pages run 0 to 3; page 3 places its row at x 0 and still paints.
		keys(new int[] { RIGHT, RIGHT, RIGHT });
		assertEquals(3, selected());
		assertEquals(Resources.texts[0].get(36), get(screen(), "headerText"));
		assertEquals(0, ((Rect[]) get(screen(), "rowBounds"))[3].x);
		assertNotNull(paint());
		// Back on the modes row, the statistics icon, 6, is focused. Reopening starts at page 0,
		// with rows centred on the screen.
		keys(new int[] { SOFT_RIGHT });
		assertEquals(1, state());
		assertEquals(6, selected());
		keys(new int[] { FIRE });
		assertEquals(0, selected());
		assertEquals(GameCanvas.screenWidth >> 1, ((ScrollPanel[]) get(screen(), "statRows"))[0].getCenterX());
	}

	@Test
	public void optionsToggleSoundAndReturnWhereTheyCameFrom() throws Exception {
		menu(0, 0, 0);
		// DOWN, FIRE opens options in state 2, and FIRE on its first item opens the sound switch
		// in state 9.
		keys(new int[] { DOWN, FIRE, FIRE });
		assertEquals(9, state());
		// Set directly so that RIGHT has sound to turn off; RIGHT must also stop the music.
		Options.soundEnabled = true;
		keys(new int[] { RIGHT });
		assertFalse(Options.soundEnabled);
		assertFalse(GameCanvas.sound.isPlaying(0));
		keys(new int[] { LEFT });
		assertTrue(Options.soundEnabled);
		// Back goes to options with item 0 focused, then back to the main menu with options, item
		// 1, focused.
		keys(new int[] { DOWN, SOFT_RIGHT });
		assertEquals(2, state());
		assertEquals(0, selected());
		keys(new int[] { SOFT_RIGHT });
		assertEquals(0, state());
		assertEquals(1, selected());
	}

	@Test
	public void resetDeletesTheStoresAndZeroesTheStatistics() throws Exception {
		// A saved game in store 3 and achievement 4 in store 6 must both be gone after the reset.
		saveGame(3, 5);
		SaveManager.profile.unlockAchievement(4);
		saveStats();
		menu(0, 0, 0);
		// UP wraps the options list to its last item, reset, which asks in state 12; SOFT_LEFT
		// confirms.
		keys(new int[] { DOWN, FIRE, UP, FIRE });
		assertEquals(12, state());
		keys(new int[] { SOFT_LEFT });
		assertEquals(2, state());
		assertEquals(3, selected());
		assertFalse(storedStats().achievements[4]);
		assertNull(storedGame(3));
		assertEquals(0, ((int[]) get(screen(), "totalMisses"))[4]);
		// The reset writes store 7 again, holding challenge levels with level 1 locked.
		SaveManager.open(7);
		assertTrue(SaveManager.stores[7].load());
		SaveManager.close(7);
		assertTrue(SaveManager.challengeLevels.isLocked(1));
	}

	@Test
	public void aboutScrollsBetweenItsEnds() throws Exception {
		menu(0, 0, 0);
		keys(new int[] { DOWN, DOWN, FIRE });
		assertEquals(3, state());
		assertEquals("PROGRAM", ((String[]) get(screen(), "labels"))[1]);
		WrappedText text = (WrappedText) get(screen(), "textWrapper");
		// Holding DOWN for 400 updates reaches the end, where text plus info block just fill
		// textArea; holding UP returns to 0.
		canvas.keyPressed(DOWN);
		run(400);
		canvas.keyReleased(DOWN);
		int end = text.getScroll();
		assertTrue(end > 0);
		int infoHeight = ((Integer) get(screen(), "infoHeight")).intValue();
		assertEquals(text.getHeight() + infoHeight - ((Rect) get(screen(), "textArea")).height, end);
		canvas.keyPressed(UP);
		run(400);
		canvas.keyReleased(UP);
		assertEquals(0, text.getScroll());
	}

	@Test
	public void buyOpensTheLanguagesLink() throws Exception {
		// Collects the text of emulator messages, among which the buy address for the current
		// language must appear.
		final StringBuffer requested = new StringBuffer();
		org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
			public void showMessage(int level, String title, String text, Throwable thrown) {
				requested.append(text);
			}
		});
		// French is set after the English from @Before, so the address must follow the current
		// language.
		Resources.setLanguage("fr");
		menu(0, 0, 0);
		// UP wraps to the last main item, buy, in state 5, and SOFT_LEFT sends the request.
		keys(new int[] { UP, FIRE });
		assertEquals(5, state());
		key(SOFT_LEFT);
		// Waits up to 40 × 50 ms, two seconds, since the message may arrive after key returns.
		for (int i = 0; i < 40 && requested.length() == 0; ++i) {
			Thread.sleep(50);
		}
		assertTrue(requested.toString(), requested.toString().indexOf("http://localhost/buy/fr") >= 0);
	}

	@Test
	public void pauseStopsUpdatesAndResumeRestartsTheMusic() throws Exception {
		menu(1, 0, 0);
		// After hideNotify the music stops, and 40 updates leave headerX unchanged because updates
		// are halted.
		canvas.hideNotify();
		assertFalse(GameCanvas.sound.isPlaying(0));
		int headerX = ((Integer) get(screen(), "headerX")).intValue();
		run(40);
		assertEquals(headerX, ((Integer) get(screen(), "headerX")).intValue());
		// checked before the loop thread can count the retry down
		synchronized (canvas) {
			canvas.showNotify();
			assertTrue(GameCanvas.sound.isPlaying(0) || ((Integer) get(screen(), "idleTimer")).intValue() == 20);
		}
	}

	@Test
	public void savedDataIsReadAgainAfterARestart() throws Exception {
		// Unlocks achievement 7 and runs up to 400 updates until the screen leaves state 13, so
		// the unlock is saved.
		menu(13, 2, 7);
		for (int i = 0; i < 400 && state() == 13; ++i) {
			run(1);
		}
		// Writes 2 stars and an open lock for time attack level 3 straight into store 9.
		SaveManager.open(9);
		SaveManager.stores[9].load();
		((int[]) get(SaveManager.timeAttackLevels, "scores"))[3] = 2;
		((boolean[]) get(SaveManager.timeAttackLevels, "locked"))[3] = false;
		SaveManager.stores[9].save();
		SaveManager.close(9);
		// Showing a mode 2 game at level 3 saves that game to store 3.
		show(new LevelScreen(canvas, 2, 3));
		// Clearing the copies in memory makes the checks below depend on the stores alone.
		SaveManager.profile.reset();
		SaveManager.timeAttackLevels.reset();
		SaveManager.timeAttackGame.setGame(null);
		// Level select for mode 2 reopens on the saved level 3, with the stars and the achievement
		// read back.
		menu(7, 2, 0);
		assertEquals(3, get(screen(), "currentLevel"));
		assertEquals(2, ((int[]) get(screen(), "levelStars"))[3]);
		assertTrue(((boolean[]) get(screen(), "unlockedFlags"))[7]);
		assertEquals(3, storedGame(3)[0]);
	}
}
