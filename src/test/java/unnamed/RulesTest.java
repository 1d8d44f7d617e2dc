/*
 * Checks the rules behind the menus by pressing keys and comparing each selection against expected
 * tables. It also writes stores and statistics, then compares the screen's derived arrays with
 * worked values. Store contents are prepared through MenuTest helpers and openLevels before a menu
 * is opened, because the screens read the stores when created.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;
import static unnamed.MenuTest.keys;
import static unnamed.MenuTest.menu;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the menus rest on: selection bounds and wrap-around, level locks and pages, the unlock
 * list, the statistics, the stores and text wrapping.
 */
public class RulesTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		start();
	}

	@Before
	public void newProfileInEnglish() throws Exception {
		newProfile();
		Resources.setLanguage("en");
	}

	/**
	 * Reset comes first, so levels opened by an earlier test do not leak in; levels 0 to upTo end
	 * open.
	 */
	private static void openLevels(int store, int upTo) throws Exception {
		SaveManager.open(store);
		SaveManager.stores[store].create();
		SaveManager.LevelStore levels = (SaveManager.LevelStore) SaveManager.stores[store];
		levels.reset();
		boolean[] locked = (boolean[]) get(levels, "locked");
		for (int i = 0; i <= upTo; ++i) {
			locked[i] = false;
		}
		levels.save();
		SaveManager.close(store);
	}

	@Test
	public void languageSlotsMoveInTheirGridAndNeverOfferTurkish() throws Exception {
		// The five slots form a two-column grid: 0 and 1 on top, 2 and 3 below, 4 alone at the
		// bottom.
		String[] expected = { "en", "de", "fr", "es", "pt" };
		int[][] moves = { {}, { RIGHT }, { DOWN }, { RIGHT, DOWN }, { DOWN, DOWN } };
		for (int slot = 0; slot < 5; ++slot) {
			show(new LanguageMenuScreen(canvas));
			run(45);
			for (int i = 0; i < moves[slot].length; ++i) {
				key(moves[slot][i]);
			}
			assertEquals(slot, selected());
			key(FIRE);
			assertSame(expected[slot], Resources.language);
		}
		show(new LanguageMenuScreen(canvas));
		run(45);
		int[] keysPressed = { UP, LEFT, RIGHT, RIGHT, DOWN, DOWN, RIGHT, UP, LEFT, UP, UP, RIGHT, UP };
		// Moves stop at the edges instead of wrapping; DOWN from 3 reaches 4, and UP from 1 ends
		// on 0.
		int[] after = { 0, 0, 1, 1, 3, 4, 4, 2, 2, 0, 0, 1, 0 };
		for (int i = 0; i < keysPressed.length; ++i) {
			key(keysPressed[i]);
			assertEquals("after key " + i, after[i], selected());
		}
	}

	@Test
	public void listMenusWrapAroundTheirItemCount() throws Exception {
		// Options opened from the main menu have four items, so UP from 0 wraps to 3.
		menu(0, 0, 0);
		keys(new int[] { DOWN, FIRE, UP });
		assertEquals("options from the main menu have the reset item", 3, selected());
		keys(new int[] { DOWN });
		assertEquals(0, selected());
		// The in-game menu in state 8 has three items, so UP from 0 wraps to 2.
		menu(8, 0, 4);
		keys(new int[] { UP });
		assertEquals(2, selected());
		keys(new int[] { DOWN });
		assertEquals(0, selected());
		keys(new int[] { FIRE, UP });
		assertEquals("options from the in-game menu have no reset item", 2, selected());
		keys(new int[] { SOFT_RIGHT });
		assertEquals(8, state());
	}

	@Test
	public void modeRowKeepsEachRowsFocus() throws Exception {
		menu(1, 0, 0);
		// Each row remembers its focus: after leaving the top row at 1 and the icon row at 5, UP
		// and DOWN return to those items.
		int[] keysPressed = { LEFT, RIGHT, DOWN, RIGHT, RIGHT, LEFT, UP, DOWN, UP };
		int[] after = { 0, 1, 5, 6, 6, 5, 1, 5, 1 };
		for (int i = 0; i < keysPressed.length; ++i) {
			keys(new int[] { keysPressed[i] });
			assertEquals("after key " + i, after[i], selected());
		}
		assertEquals(Resources.texts[0].get(35), get(screen(), "headerText"));
	}

	@Test
	public void achievementFocusStaysInTheGrid() throws Exception {
		menu(1, 0, 0);
		keys(new int[] { DOWN, FIRE });
		// Four to a row: DOWN from 12 clamps to the last item, 14; RIGHT from 3 goes on to 4; UP
		// from 4 goes to 0.
		int[] keysPressed = { UP, LEFT, DOWN, DOWN, DOWN, DOWN, RIGHT, UP, UP, UP, RIGHT, RIGHT, UP };
		int[] after = { 0, 0, 4, 8, 12, 14, 14, 10, 6, 2, 3, 4, 0 };
		for (int i = 0; i < keysPressed.length; ++i) {
			keys(new int[] { keysPressed[i] });
			assertEquals("after key " + i, after[i], selected());
		}
	}

	@Test
	public void levelSelectOpensOnTheLastOpenLevelMovesAndTurnsPages() throws Exception {
		// Mode 3 uses level store 10; with all 100 levels open, select opens on 99, on page 4 of
		// 25-level pages.
		openLevels(10, 99);
		menu(1, 3, 0);
		keys(new int[] { FIRE });
		assertEquals(99, get(screen(), "currentLevel"));
		assertEquals("4/4", get(screen(), "subtitleText"));
		keys(new int[] { DOWN, RIGHT });
		assertEquals(99, get(screen(), "currentLevel"));
		// UP moves one row of five and crosses pages, so 15 presses take 99 to 99 − 75 = 24, on
		// page 1.
		for (int i = 0; i < 15; ++i) {
			keys(new int[] { UP });
		}
		assertEquals(24, get(screen(), "currentLevel"));
		assertEquals("1/4", get(screen(), "subtitleText"));
		// RIGHT from 24 moves to 25 and onto page 2; six UPs then reach 0 and stop there.
		keys(new int[] { RIGHT });
		assertEquals("2/4", get(screen(), "subtitleText"));
		assertEquals(0, ((Rect[]) get(screen(), "pageBounds"))[1].x);
		keys(new int[] { UP, UP, UP, UP, UP, UP, LEFT });
		assertEquals(0, get(screen(), "currentLevel"));
		openLevels(7, 6);
		menu(1, 0, 0);
		keys(new int[] { FIRE });
		boolean[] locked = (boolean[]) get(screen(), "levelLocked");
		assertFalse(locked[6]);
		assertTrue(locked[7]);
		assertEquals(6, get(screen(), "currentLevel"));
		// Level 57 falls on page 3, since 57 / 25 = 2; leaving and re-entering must place its cell
		// at the same x.
		openLevels(7, 57);
		keys(new int[] { SOFT_RIGHT, FIRE });
		int x = ((Rect[]) get(screen(), "cellBounds"))[57].x;
		keys(new int[] { SOFT_RIGHT, FIRE });
		assertEquals("3/4", get(screen(), "subtitleText"));
		assertEquals("cells follow the page when it is entered again", x, ((Rect[]) get(screen(), "cellBounds"))[57].x);
	}

	@Test
	public void droppingTheTutorialRecordsNoLoss() throws Exception {
		show(new LevelScreen(canvas, 4, 0));
		// Showing a tutorial game saves level 0 to store 5 at once; dropping it deletes that store
		// and adds no miss.
		assertEquals(0, MenuTest.storedGame(5)[0]);
		key(SOFT_RIGHT);
		MenuTest.settle();
		keys(new int[] { DOWN, DOWN, FIRE });
		assertEquals(1, state());
		assertEquals(4, selected());
		assertEquals(0, ((int[]) get(screen(), "totalMisses"))[4]);
		assertEquals(null, MenuTest.storedGame(5));
	}

	@Test
	public void unlockListIsReadTwoDigitsAnAchievementLowestFirst() throws Exception {
		// Read two digits at a time from the low end: 1203 gives 3, 12; 140507 gives 7, 5, 14; 0
		// gives a single 0. Focus starts on the first.
		int[] encoded = { 1203, 0, 140507 };
		int[][] decoded = { { 3, 12 }, { 0 }, { 7, 5, 14 } };
		for (int i = 0; i < encoded.length; ++i) {
			show(new LevelMenuScreen(canvas, 13, 1, encoded[i]));
			assertArrayEquals(decoded[i], (int[]) get(screen(), "pendingUnlocks"));
			assertEquals(decoded[i][0], selected());
		}
	}

	@Test
	public void statisticsSumTheModesAndAverageTheNonzeroAverages() throws Exception {
		SaveManager.profile.reset();
		SaveData stats = SaveManager.profile.getStats();
		stats.challengeScore = 10;
		stats.challengeHits = 2;
		stats.challengeMisses = 1;
		stats.challengeCount = 4;
		stats.challengeSum = 100;
		stats.challengeBonus = 5;
		stats.timeAttackScore = 20;
		stats.timeAttackCount = 3;
		stats.timeAttackSum = 100;
		stats.hardcoreMisses = 4;
		stats.hardcoreCount = 1;
		stats.hardcoreSum = 7;
		stats.hardcoreBonus = 1;
		MenuTest.saveStats();
		menu(1, 0, 0);
		// Index 4 totals the modes. Best scores give 10 + 20 = 30. Games count hits plus misses,
		// so time attack's count of 3 is ignored: 3 + 4 = 7. The total average is (25 + 33 + 7) /
		// 3 = 21, leaving out the zero. Bonuses give 5 + 1 = 6.
		assertArrayEquals(new int[] { 10, 0, 20, 0, 30 }, (int[]) get(screen(), "bestScores"));
		assertArrayEquals(new int[] { 3, 0, 0, 4, 7 }, (int[]) get(screen(), "gameTotals"));
		assertArrayEquals(new int[] { 25, 0, 33, 7, 21 }, (int[]) get(screen(), "averages"));
		assertArrayEquals(new int[] { 5, 0, 0, 1, 6 }, (int[]) get(screen(), "bonusTotals"));
	}

	@Test
	public void storesKeepEveryFieldAndResetToAnEmptyProfile() throws Exception {
		SaveManager.open(6);
		// A new profile has no store 6, and load reports false instead of failing.
		assertFalse(SaveManager.stores[6].exists());
		assertFalse(SaveManager.stores[6].load());
		SaveManager.stores[6].create();
		SaveData stats = SaveManager.profile.getStats();
		java.lang.reflect.Field[] fields = SaveData.class.getFields();
		// Each int field gets its index plus one, so a field saved or loaded into the wrong slot
		// shows up by its value.
		for (int i = 0; i < fields.length; ++i) {
			if (fields[i].getType() == int.class) {
				fields[i].setInt(stats, i + 1);
			}
		}
		SaveManager.profile.unlockAchievement(14);
		// addLoss(2) adds one to timeAttackMisses, the one field expected one higher.
		SaveManager.profile.addLoss(2);
		SaveManager.stores[6].save();
		SaveManager.profile.reset();
		assertTrue(SaveManager.stores[6].load());
		SaveManager.close(6);
		stats = SaveManager.profile.getStats();
		for (int i = 0; i < fields.length; ++i) {
			if (fields[i].getType() == int.class) {
				int expected = fields[i].getName().equals("timeAttackMisses") ? i + 2 : i + 1;
				assertEquals(fields[i].getName(), expected, fields[i].getInt(stats));
			}
		}
		assertTrue(stats.achievements[14]);
		assertFalse(stats.achievements[13]);
		// After reset a time attack score reads −1 and a hardcore score 0; level 0 is open and
		// level 1 locked.
		SaveManager.timeAttackLevels.reset();
		SaveManager.hardcoreLevels.reset();
		assertEquals(-1, SaveManager.timeAttackLevels.getScore(5));
		assertEquals(0, SaveManager.hardcoreLevels.getScore(5));
		assertFalse(SaveManager.hardcoreLevels.isLocked(0));
		assertTrue(SaveManager.hardcoreLevels.isLocked(1));
		// A second delete must not throw, and afterwards the store no longer exists.
		SaveManager.stores[6].delete();
		SaveManager.stores[6].delete();
		SaveManager.open(6);
		assertFalse(SaveManager.stores[6].exists());
		SaveManager.close(6);
	}

	@Test
	public void textWrapsAtSpacesAndNewlines() throws Exception {
		Resources.loadFont(0);
		Font font = Resources.fonts[0];
		WrappedText text = new WrappedText(font);
		// The width fits "one two" exactly, so "three" wraps and the blank line of "\n\n" is kept.
		// A word wider than the width stays whole on its own line, five lines in all.
		int width = font.stringWidth("one two".toCharArray());
		text.setText("one two three\n\nunbreakablewordthatiswide end", width);
		assertEquals(5, text.getHeight() / font.getHeight());
		assertEquals("one two", text.getLine(0));
		assertEquals("three", text.getLine(1));
		assertEquals("", text.getLine(2));
		assertEquals("unbreakablewordthatiswide", text.getLine(3));
		assertEquals("end", text.getLine(4));
	}
}
