/*
 * Runs the game's menus as one state machine held in state: main menu (0), mode select with its
 * achievements and statistics icons (1), options (2), About text (3), a prompt (4) leading to the
 * timed exit splash (6), buy text (5), level select (7), a three-row menu (8), option toggles (9
 * to 11), data reset (12), achievements with an unlock sequence (13) and statistics pages (14).
 * load must run first: it reads the save stores, measures text, lays out every state and starts a
 * slide-in. Each tick, update animates the current state's slide or panel and collects repaint
 * requests in needsRepaint. handleInput is idle during slides; otherwise it turns keys into a
 * nextState and pendingArg, or a launchMode, and starts a slide-out. When the slide-out settles,
 * changeScreen either starts a LevelScreen or switches state, lays it out and slides it in, while
 * lockCount and initializing keep update and input idle during rebuilds and store access.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import sk.inlogic.GameMidlet;

public final class LevelMenuScreen implements Screen {

	/**
	 * Owning canvas: asked for isPaused and repaint, and given a new LevelScreen through setScreen
	 * when changeScreen hands over.
	 */
	private GameCanvas game;

	private int gameMode; /* 0-Challenge Mode, 1-Single Game, 2-Time Attack, 3-Hardcore Mode, 4-Tutorial */

	/* Selected level */
	private int currentLevel;

	/* Level scores */
	private int[] levelScores;

	/* Time Attack result per level, -1 when there is none */
	private int[] levelStars;

	private ScrollPanel scrollPanel; /* Popup panel of the text screens */

	private ScrollPanel[] statRows; /* Statistics pages */

	private Font smallFont;

	private Font mainFont;

	private Font infoFont; /* Font of the level score */

	/* Menu labels */
	private String[] labels;

	private String titleText;

	private String subtitleText;

	private String headerText; /* Scrolling text above the bottom bar */

	/* Statistics labels */
	private String labelBestScore;

	private String labelGames;

	private String labelHits;

	private String labelMisses;

	private String labelAverage;

	private String labelBonus;

	private String labelPadding; /* Padding between label and value */

	private Rect[] gridBounds; /* Achievement cells */

	private Rect[] cellBounds; /* Level select cells */

	private Rect[] arrowBounds; /* Page arrows */

	private Rect[] infoBounds; /* Level number and score fields */

	private WrappedText[] infoTexts;

	private Rect[] navBounds; /* Option toggle buttons */

	private Rect[] itemBounds; /* Menu items */

	private Rect exitBounds;

	private Rect[] tabBounds; /* Game mode icons */

	private Rect[] slotBounds; /* Achievements and statistics icons */

	private Rect[] scrollBounds; /* Soft key buttons */

	private Rect[] rowBounds; /* Statistics pages */

	private Rect[] pageBounds; /* Level select pages */

	private Rect textArea; /* Text area of the About and buy screens */

	private WrappedText textWrapper;

	private WrappedText titleWrapper;

	private WrappedText infoWrapper;

	private int[] selectorX; /* Game mode icon positions */

	private int[] rowY; /* Target rows of the menu items */

	private int[] pageX; /* Level select page positions */

	private int gridCurX; /* X of the level grid */

	private int[] rowPadding; /* Vertical centering of the statistics pages */

	private Image background;

	private Image footer; /* Bottom band */

	private Image cornerImage;

	private Image bannerImage; /* Title */

	private Image cellFrame; /* Selected level highlight */

	private Image iconImage; /* About screen icon */

	private Image selectIcon; /* Selected game mode highlight */

	private Image slotIcon; /* Selected achievements/statistics icon highlight */

	private Image gridSelectIcon; /* Selected achievement highlight */

	private Image optionSelectIcon; /* Selected option highlight */

	private Sprite navSprite; /* Soft key buttons */

	private Sprite cellSprite; /* Level cell */

	private Sprite rowSprite; /* Game mode icons */

	private Sprite pageSprite; /* Achievements and statistics icons */

	private Sprite arrowSprite; /* Page arrows */

	private Sprite achievementSprite; /* Achievement */

	private Sprite rankSprite; /* Time Attack result */

	private Sprite checkSprite; /* Achievement unlock particles */

	private Sprite separatorSprite; /* Bars */

	/**
	 * Focus within the current state: a row in states 0, 2 and 8, a tab 0 to 4 or icon 5 or 6 in
	 * state 1, an achievement 0 to 14 in state 13 and a page 0 to 4 in state 14. changeScreen
	 * copies pendingArg into it, and load sets it before anything reads it.
	 */
	private int selectedIndex = -1;

	/**
	 * In state 1, the index a vertical move swaps with selectedIndex, so the row left behind is
	 * remembered; 5 makes the first move down land on the first icon.
	 */
	private int previousIndex = 5;

	/**
	 * x of every menu row; it slides between scrollMinX, one screen width to the left, and 0.
	 */
	private int scrollX;
	private int scrollMinX;
	/**
	 * Pixels per slide step, screen width / 40; menu rows move four steps per call, option icons
	 * and menu rows vertically two.
	 */
	private int scrollStep;
	/**
	 * x of the left and right soft keys; slides move them between leftPanelMin and 0 and between
	 * rightPanelMax and leftPanelMax, both at y panelY.
	 */
	private int leftPanelX;
	private int rightPanelX;
	private int panelY;
	private int leftPanelMin;
	private int leftPanelMax;
	private int rightPanelMax;
	/**
	 * y of the soft keys: screen height less the key height.
	 */
	private int panelBottom;

	/**
	 * sliderLeftX and sliderRightX are the x of the left and right option icons in states 9 to 11.
	 * They slide between sliderMinX or sliderRightMaxX (off-screen) and sliderMaxX or
	 * sliderRightMinX.
	 */
	private int sliderLeftX;
	private int sliderRightX;
	private int sliderMinX;
	private int sliderMaxX;
	private int sliderRightMaxX;
	private int sliderRightMinX;
	private int sliderBaseY;

	/**
	 * Level select page on show, currentLevel / 25, out of pageCount pages.
	 */
	private int pageIndex;
	private int pageCount;
	/**
	 * x that centres the 5 by 5 level grid; gridTargetX is set to the same value, and the state 7
	 * slides snap gridCurX to these.
	 */
	private int gridMinX;
	/**
	 * Top of the level grid, centred vertically on the screen.
	 */
	private int gridY;
	private int gridOffsetX;
	/**
	 * Achievement grid width in cells, 4 after load; also the step of vertical moves in state 13.
	 */
	private int gridColumns;
	private int gridSlideX;
	private int gridTargetX;
	private int gridGapX;
	private int gridGapY;
	private int cellGapX;
	private int cellGapY;
	/**
	 * Left x of the header text in the bottom band, moved by scrollHeader.
	 */
	private int headerX;
	private int bannerX;
	private int bannerY;

	/**
	 * Collects repaint requests from every step of a tick; update clears it and calls game.repaint
	 * at its end.
	 */
	private boolean needsRepaint;
	/**
	 * scrollingLeft marks the slide-in and scrollingRight the slide-out; handleInput ignores keys
	 * while either is set.
	 */
	private boolean scrollingLeft;
	private boolean scrollingRight;
	/**
	 * Set by load for state 13: hides the soft key, lets fire shorten the wait and runs the
	 * particle Effects; changeScreen clears it.
	 */
	private boolean unlocking;
	/**
	 * True while load runs; update and handleInput return at once.
	 */
	private boolean initializing;
	/**
	 * Which menu opened options or About: true for the main menu, false for state 8. It picks the
	 * return target in goBack and makes options list 4 rows instead of 3.
	 */
	private boolean fromMainMenu;

	private int state;
	/**
	 * State that changeScreen moves to once the slide-out ends; pendingArg becomes the new
	 * selectedIndex then.
	 */
	private int nextState;
	private int pendingArg;
	/**
	 * unlockPending stays set while pendingUnlocks may still hold achievements to unlock; a
	 * consumed entry becomes -1.
	 */
	private boolean unlockPending;
	private int[] pendingUnlocks;
	/**
	 * Main menu rows: 4 when buySetup lists menu and a link was found, else 3; paintMenuItems and
	 * the wraparound in handleInput both use it.
	 */
	private int menuItemCount;

	/**
	 * Lock flag for each of the 100 levels: all false after initLevelGrid, filled from the mode's
	 * store by loadLevelScores.
	 */
	private boolean[] levelLocked;
	/**
	 * Pixel height of the About tail (icon, half a main-font line and the info text); added to the
	 * main text height when limiting the scroll.
	 */
	private int infoHeight;
	private int lineHeight;
	private int titleBottom;
	/**
	 * Height between the banner bottom and the soft keys, less one and a half small-font lines;
	 * layoutMenu spreads the rows over it.
	 */
	private int contentBottom;
	/**
	 * Centre line of the popup panels of states 4, 5 and 9 to 12: the middle of the content area
	 * less one line.
	 */
	private int listY;
	private int[] bestScores;
	private int[] gameTotals;
	private int[] totalHits;
	private int[] totalMisses;
	/**
	 * Mean score per game for each mode; slot 4 is the mean of the nonzero mode means, not a
	 * weighted mean.
	 */
	private int[] averages;
	private int[] bonusTotals;

	private int[] statPageX;

	/**
	 * Updates the header waits before it starts scrolling; loadHeader sets it to 20.
	 */
	private int headerDelay;
	private int lineLeft;
	private int lineRight;
	private int lineY;
	/**
	 * Largest line count over the five statistics pages, from measureLabelLines; it sets the panel
	 * height and the vertical centring.
	 */
	private int maxRows;
	/**
	 * Width of the statistics text column: rightEdgeX less one arrow width.
	 */
	private int textWidth;
	private boolean[] unlockedFlags;
	/**
	 * Width given to the statistics panels, capped so the page arrows fit beside them.
	 */
	private int rightEdgeX;
	private int rowHeight;
	private int gridStartX;
	private int gridStartY;

	/**
	 * delayFrames counts update calls before the next unlock step. launchMode is -1 to stay in
	 * the menu; 0..4 makes changeScreen start a LevelScreen in that mode.
	 */
	private int delayFrames = 100;
	private int launchMode = -1;

	/**
	 * Store link for the current language, read from an application property; null when missing or
	 * unreadable, which hides the buy row and the exit link.
	 */
	private String urlProperty;
	/**
	 * Comma separated list from the C2M-BuySetup property; containsWord looks in it for menu and
	 * exit.
	 */
	private String buySetup;

	/**
	 * Nesting counter: methods that rebuild layout or touch stores raise it and lower it again;
	 * while it is nonzero, update and handleInput do nothing.
	 */
	private int lockCount = 0;
	/**
	 * Updates left until the next try to start music after play failed; 0 means no retry is
	 * pending.
	 */
	private int idleTimer = 0;

	/**
	 * Per-mode arrays have five slots: modes 0 to 3, with the totals at index 4. selectorX and
	 * statPageX hold offsets for -4..+4 steps, pageX for -3..+3.
	 */
	public LevelMenuScreen(GameCanvas game, int menu, int mode, int level) {
		System.out.println("\n \nSCREEN MENU");

		// Only keeps the arguments and allocates fixed-size arrays; fonts, images, stores and
		// layout come from load, which must run before update, paint or handleInput.
		this.game = game;
		// menu becomes the starting state and decides what load prepares, such as the unlock
		// sequence for 13 or the level grid for 7.
		this.state = menu;
		this.gameMode = mode;
		this.currentLevel = level;
		bestScores = new int[5];
		gameTotals = new int[5];
		totalHits = new int[5];
		totalMisses = new int[5];
		averages = new int[5];
		bonusTotals = new int[5];
		arrowBounds = new Rect[2];
		infoBounds = new Rect[2];
		infoTexts = new WrappedText[2];
		tabBounds = new Rect[5];
		slotBounds = new Rect[2];
		gridBounds = new Rect[15];
		rowBounds = new Rect[5];
		navBounds = new Rect[2];
		selectorX = new int[9];
		statPageX = new int[9];
		rowPadding = new int[5];
		pageX = new int[7];
		unlockedFlags = new boolean[15];
	}

	/**
	 * Per-tick step. deltaMs is read only by the state 6 countdown; every other timer counts
	 * calls. Runs the state's slide or panel animation, then the header marquee or statistics
	 * panel animation, and repaints if any step asked.
	 */
	public final void update(long deltaMs) {
		// Nothing moves while load or a store operation is running.
		if (initializing || lockCount != 0) {
			return;
		}

		if (game.isPaused()) {
			return;
		}

		// Music retry: after a failed play, waits idleTimer updates, restarts track 0 only if it
		// is not already playing, and rearms 20 updates if play fails again.
		if (idleTimer > 0) {
			--idleTimer;
			if (idleTimer == 0 && !GameCanvas.sound.isPlaying(0)) {
				GameCanvas.sound.stop();
				if (!GameCanvas.sound.play(0, -1)) {
					idleTimer = 20;
				}
			}
		}

		switch (state) {
			case 1: // FALL THROUGH
			case 2: // FALL THROUGH
			case 0: // FALL THROUGH
			case 8: // FALL THROUGH
			// These states animate only the soft keys and, in 0, 2 and 8, the menu rows.
			case 14: {
				if (scrollingLeft) {
					slideAndHold();
				}
				if (scrollingRight) {
					slideAndClose();
				}
			}
			break;
			case 3: {
				// Keeps a repaint already requested earlier in this tick.
				boolean changed = needsRepaint;
				if (Input.isActionPressed(1)) {
					// Action 1 scrolls back by half a small-font line; a negative result is
					// clamped to 0 below.
					textWrapper.setScroll(textWrapper.getScroll() - (smallFont.getHeight() >> 1));
					changed = true;
				} else if (Input.isActionPressed(2)) {
					int viewportBottom = textWrapper.getScroll() + (smallFont.getHeight() >> 1);
					int contentHeight = textWrapper.getHeight() + (state == 3 ? infoHeight : 0);
					int maxScroll = contentHeight - textArea.height;
					if (maxScroll < 0) {
						maxScroll = 0;
					}
					if (viewportBottom > maxScroll) {
						viewportBottom = maxScroll;
					}
					textWrapper.setScroll(viewportBottom);
					changed = true;
				}
				if (textWrapper.getScroll() < 0) {
					textWrapper.setScroll(0);
				}
				if (state == 3) {
					int infoScroll = textWrapper.getScroll() - textWrapper.getHeight() - (mainFont.getHeight() >> 1) - iconImage.getHeight();
					infoWrapper.setScroll(infoScroll);
				}
				needsRepaint = changed;
			}
			// FALL THROUGH
			case 4: // FALL THROUGH
			case 5: // FALL THROUGH
			case 9: // FALL THROUGH
			case 10: // FALL THROUGH
			case 11: // FALL THROUGH
			case 12: {
				if (scrollingLeft) {
					slideAndHold();
				}
				if (scrollingRight) {
					slideAndClose();
				}
				// Text and popup states also step the panel's expand or collapse animation each
				// tick while it is visible.
				if (scrollPanel.visible && (scrollPanel.expanding || scrollPanel.collapsing)) {
					scrollPanel.animate();
					needsRepaint = true;
				}
			}
			break;
			// After the slide-in, promptTimer counts down real milliseconds and the application
			// quits once it reaches 0. Example: 2000 ms at 50 ms per update lasts 40 updates.
			case 6: {
				if (scrollingLeft) {
					slideAndHold();
				} else if (promptTimer > 0) {
					promptTimer -= deltaMs;
				} else {
					GameMidlet.quit();
				}
			}
			break;
			// Level select slide: soft keys step by scrollStep, the grid x snaps in one step, and
			// on slide-out alignment changeScreen runs, which starts the chosen level when
			// launchMode is set.
			case 7: {
				if (scrollingLeft) {
					boolean aligned = true;
					if (leftPanelX != 0) {
						if (leftPanelX + scrollStep < 0) {
							leftPanelX += scrollStep;
						} else {
							leftPanelX = 0;
						}
						aligned = false;
					}
					if (rightPanelX != leftPanelMax) {
						if (rightPanelX - scrollStep > leftPanelMax) {
							rightPanelX -= scrollStep;
						} else {
							rightPanelX = leftPanelMax;
						}
						aligned = false;
					}
					switch (gameMode) {
						case 0: // FALL THROUGH
						case 2: // FALL THROUGH
						case 3: {
							// Only modes with a level grid reset gridCurX; layoutGridCells must
							// follow so cellBounds match the new x.
							if (gridCurX != gridMinX) {
								gridCurX = gridMinX;
								aligned = false;
								layoutGridCells();
							}
						}
						break;
						default: break;
					}
					if (aligned) {
						scrollingLeft = false;
					}
					needsRepaint = true;
				}
				if (scrollingRight) {
					boolean aligned = true;
					if (leftPanelX != leftPanelMin) {
						if (leftPanelX - scrollStep > leftPanelMin) {
							leftPanelX -= scrollStep;
						} else {
							leftPanelX = leftPanelMin;
						}
						aligned = false;
					}
					if (rightPanelX != rightPanelMax) {
						if (rightPanelX + scrollStep < rightPanelMax) {
							rightPanelX += scrollStep;
						} else {
							rightPanelX = rightPanelMax;
						}
						aligned = false;
					}
					switch (state) {
						case 7: {
							if (gridCurX != gridTargetX) {
								gridCurX = gridTargetX;
								aligned = false;
								layoutGridCells();
							}
						}
						break;
						default: break;
					}
					if (aligned) {
						changeScreen();
					}
					needsRepaint = true;
				}
			}
			break;
			// The achievements slide also moves gridSlideX toward 0, four steps per update.
			// layoutGrid adds gridSlideX to every cell x.
			case 13: {
				if (scrollingLeft) {
					boolean aligned = true;
					if (leftPanelX != 0) {
						if (leftPanelX + scrollStep < 0) {
							leftPanelX += scrollStep;
						} else {
							leftPanelX = 0;
						}
						aligned = false;
					}
					if (rightPanelX != leftPanelMax) {
						if (rightPanelX - scrollStep > leftPanelMax) {
							rightPanelX -= scrollStep;
						} else {
							rightPanelX = leftPanelMax;
						}
						aligned = false;
					}
					if (gridSlideX != 0) {
						if (gridSlideX + (scrollStep << 2) < 0) {
							gridSlideX += scrollStep << 2;
						} else {
							gridSlideX = 0;
						}
						aligned = false;
						layoutGrid();
					}
					if (aligned) {
						scrollingLeft = false;
					}
					needsRepaint = true;
				}
				if (scrollingRight) {
					boolean aligned = true;
					if (leftPanelX != leftPanelMin) {
						if (leftPanelX - scrollStep > leftPanelMin) {
							leftPanelX -= scrollStep;
						} else {
							leftPanelX = leftPanelMin;
						}
						aligned = false;
					}
					if (rightPanelX != rightPanelMax) {
						if (rightPanelX + scrollStep < rightPanelMax) {
							rightPanelX += scrollStep;
						} else {
							rightPanelX = rightPanelMax;
						}
						aligned = false;
					}
					if (gridSlideX != 0) {
						if (gridSlideX - (scrollStep << 2) > 0) {
							gridSlideX -= scrollStep << 2;
						} else {
							gridSlideX = 0;
						}
						aligned = false;
						layoutGrid();
					}
					if (aligned) {
						changeScreen();
					}
					needsRepaint = true;
				}
				// The unlock sequence starts only once the slide-in is over. Each pass takes the
				// next pendingUnlocks entry, marks it in memory and in store 6, spawns particles
				// and waits 200 updates. When no entry remains, the screen leaves.
				if (!scrollingLeft) {
					if (unlockPending) {
						// Waits delayFrames updates between unlock steps; load arms the first
						// after 20, each step arms 200, and fire in handleInput can cut the wait
						// to 2.
						if (delayFrames <= 0) {
							unlockPending = false;
							boolean resolved = false;
							int pick = 0;
							// Takes the first entry not yet consumed, so entries go in order, the
							// low pair of the packed number first.
							while (pick < pendingUnlocks.length) {
								if (pendingUnlocks[pick] == -1) {
									++pick;
									continue;
								}
								resolved = true;
								selectedIndex = pendingUnlocks[pick];
								pendingUnlocks[pick] = -1;
								unlockedFlags[selectedIndex] = true;
								// Persists the unlock in store 6, creating the store when missing;
								// the profile is saved only when it loaded.
								SaveManager.open(6);
								if (!SaveManager.stores[6].exists()) {
									SaveManager.stores[6].create();
								}
								if (SaveManager.stores[6].load()) {
									SaveManager.profile.unlockAchievement(selectedIndex);
									SaveManager.stores[6].save();
								}
								SaveManager.close(6);
								// selectedIndex now points at the new achievement, so its name,
								// header and title are reloaded and the highlight moves to it.
								loadHeader();
								loadSubtitle();
								loadTitle();
								delayFrames = 200;
								// Burst of 40 particles from the centre of the achievement's cell,
								// each living 5 plus Random.nextInt(25) updates with one of 12
								// variants; the four blocks of 10 flip the signs of dx and dy to
								// spread the burst four ways.
								int launchX = gridBounds[selectedIndex].centerX();
								int launchY = gridBounds[selectedIndex].centerY();
								int particle = 0;
								while (particle < 40) {
									int life = 5 + Random.nextInt(25);
									int variant = Random.nextInt(12);
									int dx, dy;
									if (particle < 10) {
										dx = Random.nextInt(40);
										dy = Random.nextInt(40);
									} else if (particle < 20) {
										dx = -Random.nextInt(40);
										dy = Random.nextInt(40);
									} else if (particle < 30) {
										dx = -Random.nextInt(40);
										dy = -Random.nextInt(40);
									} else {
										dx = Random.nextInt(40);
										dy = -Random.nextInt(40);
									}
									Effects.spawn(launchX, launchY, dx, dy, 0, checkSprite, variant, life);
									++particle;
								}
								// Rearms the loop so the next pass looks for another entry; the
								// pass that finds none leaves the screen.
								unlockPending = true;
								break;
							}
							// No entries left: modes with a level grid go to level select with
							// scores reloaded, and modes 1 and 4 go back to state 1 on their own
							// tab.
							if (!resolved) {
								switch (gameMode) {
									case 0: // FALL THROUGH
									case 2: // FALL THROUGH
									case 3: {
										// loadLevelScores also preselects the last unlocked level,
										// so pendingArg carries that level.
										loadLevelScores();
										nextState = 7;
										pendingArg = currentLevel;
									}
									break;
									case 1: // FALL THROUGH
									case 4: {
										nextState = 1;
										pendingArg = gameMode;
									}
									break;
									default: break;
								}
								startSlideOut();
							}
						} else {
							--delayFrames;
						}
					}
					// Effects.update returning true means particles moved and must be painted.
					if (unlocking && Effects.update()) {
						needsRepaint = true;
					}
				}
			}
			break;
			default: break;
		}

		// Second pass: the header marquee runs in states 1, 13 and 14, and statistics panels
		// animate while expanding or collapsing.
		switch (state) {
			case 1: // FALL THROUGH
			case 13: {
				scrollHeader();
			}
			break;
			case 14: {
				for (int i = 0; i < 5; ++i) {
					if (!statRows[i].visible) {
						continue;
					}
					if (statRows[i].expanding || statRows[i].collapsing) {
						statRows[i].animate();
						needsRepaint = true;
					}
				}
				scrollHeader();
			}
			break;
			default: break;
		}

		if (needsRepaint) {
			needsRepaint = false;
			game.repaint();
		}
	}

	/**
	 * Puts statistics page i at (i - selectedIndex) screen widths. statPageX holds -4..+4
	 * widths with 0 at index 4. Example: selectedIndex 3 puts page 3 at 0 and page 0 three widths
	 * left. selectedIndex must stay in 0..4.
	 */
	private void syncStatRows() {
		for (int i = 0; i < 5; ++i) {
			rowBounds[i].x = statPageX[4 - selectedIndex + i];
			// Moves each panel with its page rectangle so paint draws it at the new x.
			statRows[i].setCenterX(rowBounds[i].centerX());
		}
		needsRepaint = true;
	}

	/* Number of text lines a statistics row takes */
	private int measureLabelLines(String label, String value, int maxWidth) {
		// Mirrors the branches of paintStatRow so load can size the pages: 1 line when label,
		// padding and value fit; 2 when only the label fits and the value goes below; when the
		// label must wrap, the rest is tested the same way, giving 2, 3 or 4. Example: width 100,
		// whole row 110, label 70 gives 2.
		int lines = 0;
		int labelFull = mainFont.stringWidth(
			new StringBuffer().append(label).append(labelPadding).append(value).toString().toCharArray());
		if (labelFull <= maxWidth) {
			lines += 1;
		} else {
			int labelSingle = mainFont.stringWidth(label.toCharArray());
			if (labelSingle <= maxWidth) {
				lines += 2;
			} else {
				// Text after the space where findWrapIndex breaks the label; the space itself is
				// dropped.
				int firstBreak = findWrapIndex(label, maxWidth);
				String rest = label.substring(firstBreak + 1, label.length());
				labelFull = mainFont.stringWidth(
					new StringBuffer().append(rest).append(labelPadding).append(value).toString().toCharArray());
				if (labelFull <= maxWidth) {
					lines += 2;
				} else {
					labelSingle = mainFont.stringWidth(rest.toCharArray());
					if (labelSingle <= maxWidth) {
						lines += 3;
					} else {
						int secondBreak = findWrapIndex(rest, maxWidth);
						String rest2 = rest.substring(secondBreak + 1, rest.length());
						labelFull = mainFont.stringWidth(
							new StringBuffer().append(rest2).append(labelPadding).append(value).toString().toCharArray());
						if (labelFull <= maxWidth) {
							lines += 3;
						} else {
							lines += 4;
						}
					}
				}
			}
		}
		return lines;
	}

	/**
	 * Marquee: after headerDelay updates, moves the header left by a quarter of scrollStep, at
	 * least 1 px, and once its end would pass x 0 restarts it at the right edge less half the
	 * corner image. Example: width 240 gives scrollStep 6 and a 1 px step.
	 */
	private void scrollHeader() {
		if (headerText == null) {
			return;
		}
		if (headerDelay > 0) {
			--headerDelay;
			return;
		}
		int textWidth = mainFont.stringWidth(headerText.toCharArray());
		int step = scrollStep >> 2;
		if (step < 1) {
			step = 1;
		}
		if (headerX + textWidth - step >= 0) {
			headerX -= step;
		} else {
			headerX = GameCanvas.screenWidth - (cornerImage.getWidth() >> 1);
		}
		needsRepaint = true;
	}

	/**
	 * Slide-in step: combines the soft keys with the menu rows in states 0, 2 and 8 or the option
	 * icons in 9 to 11, and clears scrollingLeft only on a call where every part reports it is in
	 * place.
	 */
	private void slideAndHold() {
		boolean aligned = true;
		if (!slideSideMenus()) {
			aligned = false;
		}
		switch (state) {
			case 0: // FALL THROUGH
			case 2: // FALL THROUGH
			case 8: {
				if (!slideMenuItems()) {
					aligned = false;
				}
			}
			break;
			case 9: // FALL THROUGH
			case 10: // FALL THROUGH
			case 11: {
				if (!slideSideSprites()) {
					aligned = false;
				}
			}
			break;
			default: break;
		}
		if (aligned) {
			scrollingLeft = false;
		}
		needsRepaint = true;
	}

	/**
	 * Slide-out step with the same parts as slideAndHold; once all report in place it calls
	 * changeScreen.
	 */
	private void slideAndClose() {
		boolean aligned = true;
		if (!slideSideMenus()) {
			aligned = false;
		}
		switch (state) {
			case 0: // FALL THROUGH
			case 2: // FALL THROUGH
			case 8: {
				if (!slideMenuItems()) {
					aligned = false;
				}
			}
			break;
			case 9: // FALL THROUGH
			case 10: // FALL THROUGH
			case 11: {
				if (!slideSideSprites()) {
					aligned = false;
				}
			}
			break;
			default: break;
		}
		if (aligned) {
			changeScreen();
		}
		needsRepaint = true;
	}

	/**
	 * Ends a slide-out: hides the old state's panels, makes nextState current with pendingArg as
	 * focus, runs layoutMenu and the per-state setup, then starts the new slide-in.
	 */
	private void changeScreen() {
		// Asks for a collection before the new screen or layout allocates.
		System.gc();
		if (unlocking) {
			unlocking = false;
		}
		scrollingRight = false;
		// launchMode 0..4 starts a LevelScreen and returns without touching the menu state. The
		// tutorial always starts at level 0.
		switch (launchMode) {
			case 0: {
				game.setScreen(new LevelScreen(game, 0, currentLevel));
				game.repaint();
			}
			return;
			case 1: {
				game.setScreen(new LevelScreen(game, 1, currentLevel));
				game.repaint();
			}
			return;
			case 2: {
				game.setScreen(new LevelScreen(game, 2, currentLevel));
				game.repaint();
			}
			return;
			case 3: {
				game.setScreen(new LevelScreen(game, 3, currentLevel));
				game.repaint();
			}
			return;
			case 4: {
				game.setScreen(new LevelScreen(game, 4, 0));
				game.repaint();
			}
			return;
			default: break;
		}
		selectedIndex = pendingArg;
		// Entering mode select from the main menu starts on tab 0, with the icon row return index
		// reset to 5.
		if (state == 0 && nextState == 1) {
			selectedIndex = 0;
			previousIndex = 5;
		}
		// Hides the panels the old state showed, then any panel still visible, so none carries
		// over into the next state.
		switch (state) {
			case 3: // FALL THROUGH
			case 4: // FALL THROUGH
			case 5: // FALL THROUGH
			case 9: // FALL THROUGH
			case 10: // FALL THROUGH
			case 11: // FALL THROUGH
			case 12: {
				if (scrollPanel.shown) {
					scrollPanel.hide();
				}
			}
			break;
			case 14: {
				for (int i = 0; i < statRows.length; ++i) {
					if (statRows[i].shown) {
						statRows[i].hide();
					}
				}
			}
			break;
			default: break;
		}
		if (scrollPanel.visible) {
			scrollPanel.hide();
		}
		for (int i = 0; i < 5; ++i) {
			if (statRows[i].visible) {
				statRows[i].hide();
			}
		}
		// state must change before layoutMenu, which builds labels and bounds for the current
		// state.
		state = nextState;
		layoutMenu();
		switch (state) {
			case 1: {
				syncTabs();
				loadHeader();
				layoutArrows();
			}
			break;
			case 4: // FALL THROUGH
			case 12: {
				// Prompt panels: three quarters of the shorter screen side wide, two small-font
				// lines high, at listY. Example: 240 by 320 gives 180.
				int width;
				if (GameCanvas.screenWidth < GameCanvas.screenHeight) {
					width = GameCanvas.screenWidth - (GameCanvas.screenWidth >> 2);
				} else {
					width = GameCanvas.screenHeight - (GameCanvas.screenHeight >> 2);
				}
				int height = smallFont.getHeight() << 1;
				scrollPanel.layout(width, height, listY);
				scrollPanel.show();
			}
			break;
			case 7: {
				// pageIndex may have moved, so each page rectangle is placed again relative to it.
				for (int i = 0; i < pageCount; ++i) {
					pageBounds[i].x = pageX[3 - pageIndex + i];
				}
				loadSubtitle();
				layoutArrows();
			}
			break;
			case 9: // FALL THROUGH
			case 10: // FALL THROUGH
			case 11: {
				// Option panels are wider: seven eighths of the shorter side plus 1/64 of the
				// width. Example: 240 by 320 gives 210 + 3 = 213.
				int width;
				if (GameCanvas.screenWidth < GameCanvas.screenHeight) {
					width = GameCanvas.screenWidth - (GameCanvas.screenWidth >> 3);
				} else {
					width = GameCanvas.screenHeight - (GameCanvas.screenHeight >> 3);
				}
				int height = smallFont.getHeight() << 1;
				scrollPanel.layout(width + (GameCanvas.screenWidth >> 6), height, listY);
				scrollPanel.show();
			}
			break;
			case 13: {
				// Clears particles left from an earlier visit.
				Effects.reset();
				loadTitle();
				loadSubtitle();
				loadHeader();
			}
			break;
			case 14: {
				syncStatRows();
				loadTitle();
				loadSubtitle();
				loadHeader();
				layoutArrows();
				for (int i = 0; i < statRows.length; ++i) {
					statRows[i].show();
				}
			}
			break;
			default: break;
		}
		startSlideIn();
	}

	/**
	 * Cell i of the 15 achievements sits at column i % gridColumns and row i / gridColumns,
	 * shifted in x by gridSlideX. Screens up to 220 px high, or 160, move the block down one or
	 * two gaps.
	 */
	private void layoutGrid() {
		++lockCount;
		int centerAdjust = 0;
		if (GameCanvas.screenHeight <= 160) {
			centerAdjust = gridGapY << 1;
		} else if (GameCanvas.screenHeight <= 220) {
			centerAdjust = gridGapY;
		}
		for (int i = 0; i < 15; ++i) {
			// Example: with 4 columns, cell 5 sits in column 1, row 1.
			int cellX = gridSlideX + gridStartX + (gridGapX + achievementSprite.getWidth()) * (i % gridColumns);
			int cellY = gridStartY
					+ (gridGapY + achievementSprite.getHeight()) * (i / gridColumns)
					+ centerAdjust;
			gridBounds[i] = new Rect(cellX, cellY, achievementSprite.getWidth(),
					achievementSprite.getHeight());
		}
		--lockCount;
	}

	/**
	 * Centres the tab strip on the focused tab; with focus on the icon row (5 or 6) it uses
	 * previousIndex, the tab a move up returns to. selectorX index 4 is the screen centre, so tab
	 * sel sits there and each neighbour is half a screen width further out.
	 */
	private void syncTabs() {
		int sel = selectedIndex <= 4 ? selectedIndex : previousIndex;
		for (int i = 0; i < 5; ++i) {
			tabBounds[i].x = selectorX[4 - sel + i];
		}
	}

	/**
	 * Title for the top band: a heading in achievements and statistics, empty in every other
	 * state.
	 */
	private void loadTitle() {
		titleText = "";
		switch (state) {
			case 13: {
				titleText = Resources.texts[0].get(51);
			}
			break;
			case 14: {
				titleText = Resources.texts[0].get(21);
			}
			break;
			default: break;
		}
	}

	/**
	 * Subtitle: the page as n/count in level select, the achievement name in state 13 and the page
	 * as n/5 in state 14. Example: pageIndex 1 of 4 gives 2/4.
	 */
	private void loadSubtitle() {
		subtitleText = "";
		switch (state) {
			case 7:
				subtitleText = new StringBuffer()
						.append(pageIndex + 1)
						.append("/")
						.append(pageCount)
						.toString();
				break;
			case 13:
				subtitleText = new String[] {
						Resources.texts[0].get(54), Resources.texts[0].get(55), Resources.texts[0].get(56), Resources.texts[0].get(57),
						Resources.texts[0].get(58), Resources.texts[0].get(59), Resources.texts[0].get(60), Resources.texts[0].get(61),
						Resources.texts[0].get(62), Resources.texts[0].get(63), Resources.texts[0].get(64), Resources.texts[0].get(65),
						Resources.texts[0].get(66), Resources.texts[0].get(67), Resources.texts[0].get(68)
				}[selectedIndex];
				break;
			case 14:
				subtitleText = new StringBuffer()
						.append(selectedIndex + 1)
						.append("/5")
						.toString();
				break;
			default: break;
		}
	}

	/**
	 * Header for the bottom band, picked by selectedIndex: 7 entries for the tabs and icons of
	 * state 1, 15 for achievements, 5 for statistics pages. It is then centred, no further left
	 * than an eighth of the width, and the marquee pauses 20 updates. Example: width 240, text 100
	 * gives x 70.
	 */
	private void loadHeader() {
		headerText = "";
		switch (state) {
			case 1: {
				headerText = new String[] {
						Resources.texts[0].get(34), Resources.texts[0].get(35), Resources.texts[0].get(36), Resources.texts[0].get(37),
						Resources.texts[0].get(38), Resources.texts[0].get(51), Resources.texts[0].get(21)
				}[selectedIndex];
			}
			break;
			case 13: {
				headerText = new String[] {
						Resources.texts[0].get(71), Resources.texts[0].get(72), Resources.texts[0].get(73), Resources.texts[0].get(74),
						Resources.texts[0].get(75), Resources.texts[0].get(76), Resources.texts[0].get(77), Resources.texts[0].get(78),
						Resources.texts[0].get(79), Resources.texts[0].get(80), Resources.texts[0].get(81), Resources.texts[0].get(82),
						Resources.texts[0].get(83), Resources.texts[0].get(84), Resources.texts[0].get(85)
				}[selectedIndex];
			}
			break;
			case 14: {
				headerText = new String[] {
						Resources.texts[0].get(22), Resources.texts[0].get(34), Resources.texts[0].get(35), Resources.texts[0].get(36),
						Resources.texts[0].get(37)
				}[selectedIndex];
			}
			break;
			default: break;
		}
		headerX = (GameCanvas.screenWidth >> 1) - (mainFont.stringWidth(headerText.toCharArray()) >> 1);
		if (headerX < (GameCanvas.screenWidth >> 3)) {
			headerX = GameCanvas.screenWidth >> 3;
		}
		headerDelay = 20;
	}

	/**
	 * Same placement as syncTabs for a focus on the tab row; handleInput calls it only when
	 * selectedIndex is 0 to 4.
	 */
	private void syncSelectedTab() {
		for (int i = 0; i < 5; ++i) {
			tabBounds[i].x = selectorX[4 - selectedIndex + i];
		}
		needsRepaint = true;
	}

	/**
	 * Draws the whole frame: white fill, background, the header band in states 1, 13 and 14,
	 * footer and corner, then the current state's content and soft keys.
	 */
	public final void paint(Graphics gfx) {
		gfx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		gfx.setColor(0x00FFFFFF);
		gfx.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// The background ends half a footer height above the bottom, so the footer drawn later
		// covers its lower edge.
		gfx.drawImage(background, 0, GameCanvas.screenHeight - ((footer.getHeight() >> 1) + background.getHeight()),
				Graphics.TOP | Graphics.LEFT);
		switch (state) {
			case 1: // FALL THROUGH
			case 13: // FALL THROUGH
			case 14: {
				// Header band sits just above the soft keys, one separator tall, with the text
				// centred in it vertically.
				int y = GameCanvas.screenHeight - navSprite.getHeight() - separatorSprite.getHeight();
				paintSeparator(gfx, y);
				if (headerText != null) {
					mainFont.drawChars(gfx, headerText.toCharArray(), headerX,
							y + (separatorSprite.getHeight() >> 1) - (mainFont.getHeight() >> 1),
							Graphics.TOP | Graphics.LEFT);
				}
			}
			break;
			default: break;
		}
		gfx.drawImage(footer, 0, GameCanvas.screenHeight - footer.getHeight(), Graphics.TOP | Graphics.LEFT);
		gfx.drawImage(cornerImage, GameCanvas.screenWidth - cornerImage.getWidth(), GameCanvas.screenHeight - cornerImage.getHeight(),
				Graphics.TOP | Graphics.LEFT);
		switch (state) {
			case 0: // FALL THROUGH
			case 2: // FALL THROUGH
			case 8: {
				paintBanner(gfx);
				paintMenuItems(gfx);
				paintSoftKeys(gfx);
			}
			return;
			case 1: {
				paintBanner(gfx);
				for (int i = 0; i < 5; ++i) {
					// Config.modeFrames maps tabs 0 to 4 and icons 5 and 6 to sprite frames.
					rowSprite.setFrame(Config.modeFrames[i]);
					rowSprite.setPosition(tabBounds[i].x, tabBounds[i].y);
					rowSprite.paint(gfx);
					if (selectedIndex == i) {
						gfx.drawImage(selectIcon,
								tabBounds[i].centerX() - (selectIcon.getWidth() >> 1),
								tabBounds[i].centerY() - (selectIcon.getHeight() >> 1),
								Graphics.TOP | Graphics.LEFT);
					}
				}
				for (int i = 0; i < 2; ++i) {
					pageSprite.setFrame(Config.modeFrames[i + 5]);
					pageSprite.setPosition(slotBounds[i].x, slotBounds[i].y);
					pageSprite.paint(gfx);
					if (selectedIndex == i + 5) {
						gfx.drawImage(slotIcon,
								slotBounds[i].centerX() - (slotIcon.getWidth() >> 1),
								slotBounds[i].centerY() - (slotIcon.getHeight() >> 1),
								Graphics.TOP | Graphics.LEFT);
					}
				}
				paintArrows(gfx);
				paintSoftKeys(gfx);
			}
			return;
			case 3: // FALL THROUGH
			case 4: // FALL THROUGH
			case 5: // FALL THROUGH
			case 12: {
				paintBanner(gfx);
				paintPanels(gfx);
				paintSoftKeys(gfx);
			}
			return;
			case 6: {
				// Exit splash: a white screen with image 1 centred; when layoutMenu made
				// exitBounds, the exit label sits at the left soft key and navSprite frame 7 at
				// the right one.
				gfx.setColor(0x00FFFFFF);
				gfx.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				gfx.drawImage(Resources.images[1], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
				if (exitBounds != null) {
					String exitLabel = Resources.texts[0].get(9);
					smallFont.drawChars(gfx, exitLabel.toCharArray(),
							leftPanelX + (smallFont.getCharWidth() >> 1),
							exitBounds.centerY() - (smallFont.getHeight() >> 1),
							Graphics.TOP | Graphics.LEFT);
					navSprite.setFrame(7);
					navSprite.setPosition(rightPanelX,
							exitBounds.centerY() - (navSprite.getHeight() >> 1));
					navSprite.paint(gfx);
				}
			}
			return;
			case 7: {
				paintSubtitle(gfx);
				if (infoTexts[0] != null) {
					infoTexts[0].paint(gfx, infoBounds[0], Graphics.TOP | Graphics.LEFT);
				}
				// Right field: the level score outside time attack; in time attack a rank sprite,
				// shown only for an unlocked level with a result.
				if (gameMode != 2) {
					if (infoTexts[1] != null) {
						infoTexts[1].paint(gfx, infoBounds[1], Graphics.TOP | Graphics.RIGHT);
					}
				} else if (levelStars[currentLevel] != -1 && !levelLocked[currentLevel]) {
					rankSprite.setFrame(Config.rankFrames[levelStars[currentLevel]]);
					rankSprite.setPosition(
							infoBounds[1].right() - rankSprite.getWidth() - (rankSprite.getWidth() >> 1),
							infoBounds[1].y);
					rankSprite.paint(gfx);
				}
				paintLevelGrid(gfx);
				paintArrows(gfx);
				paintSoftKeys(gfx);
			}
			return;
			case 9: // FALL THROUGH
			case 10: // FALL THROUGH
			case 11: {
				paintBanner(gfx);
				paintPanels(gfx);
				paintSoftKeys(gfx);
				paintOptionIcons(gfx);
			}
			return;
			case 13: {
				paintTitle(gfx);
				paintSubtitle(gfx);
				for (int i = 0; i < 15; ++i) {
					// Frame 0 for unlocked achievements, 1 for locked ones.
					if (unlockedFlags[i]) {
						achievementSprite.setFrame(0);
					} else {
						achievementSprite.setFrame(1);
					}
					achievementSprite.setPosition(gridBounds[i].x, gridBounds[i].y);
					achievementSprite.paint(gfx);
					if (selectedIndex == i) {
						gfx.drawImage(gridSelectIcon,
								gridBounds[i].centerX() - (gridSelectIcon.getWidth() >> 1),
								gridBounds[i].centerY() - (gridSelectIcon.getHeight() >> 1),
								Graphics.TOP | Graphics.LEFT);
					}
				}
				paintSoftKeys(gfx);
				if (unlocking) {
					Effects.paint(gfx);
				}
			}
			return;
			case 14: {
				paintTitle(gfx);
				paintSubtitle(gfx);
				for (int i = 0; i < 5; ++i) {
					if (!statRows[i].visible) {
						continue;
					}
					// Skips pages lying wholly off screen; the others are mid-slide or centred.
					if (statRows[i].getLeft() < GameCanvas.screenWidth && statRows[i].getRight() > 0) {
						statRows[i].paint(gfx);
						/* Page 0 shows the totals, page n the game mode n - 1 */
						int prevRow = i == 0 ? 4 : i - 1;
						lineLeft = statRows[i].getCenterX() - (textWidth >> 1);
						lineRight = statRows[i].getCenterX() + (textWidth >> 1);
						// Top of the text block: centred for the tallest page, then lowered by
						// rowPadding so shorter pages are centred too; one pixel lower on screens
						// up to 208 high.
						lineY = statRows[i].getCenterY() - (maxRows * mainFont.getHeight() >> 1);
						lineY += rowPadding[i];
						if (GameCanvas.screenHeight <= 208) {
							++lineY;
						}
						paintStatRow(gfx,
								new StringBuffer().append(labelBestScore).append(":").toString(),
								Font.formatPoints(bestScores[prevRow]),
								textWidth, lineLeft, lineRight);
						paintStatRow(gfx,
								new StringBuffer().append(labelGames).append(":").toString(),
								Font.formatCount(gameTotals[prevRow]),
								textWidth, lineLeft, lineRight);
						paintStatRow(gfx,
								new StringBuffer().append(labelHits).append(":").toString(),
								Font.formatCount(totalHits[prevRow]),
								textWidth, lineLeft, lineRight);
						paintStatRow(gfx,
								new StringBuffer().append(labelMisses).append(":").toString(),
								Font.formatCount(totalMisses[prevRow]),
								textWidth, lineLeft, lineRight);
						paintStatRow(gfx,
								new StringBuffer().append(labelAverage).append(":").toString(),
								Font.formatAverage(averages[prevRow]),
								textWidth, lineLeft, lineRight);
						// Page 3 has no bonus row, matching the measurement in load, which skips
						// it as well.
						if (i != 3) {
							paintStatRow(gfx,
									new StringBuffer().append(labelBonus).append(":").toString(),
									Font.formatCount(bonusTotals[prevRow]),
									textWidth, lineLeft, lineRight);
						}
						gfx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					}
				}
				paintArrows(gfx);
				paintSoftKeys(gfx);
			}
			return;
			default: break;
		}
	}

	/**
	 * The subtitle sits one separator above the header band, or on it in level select, which has
	 * no header; it is skipped in statistics on screens 160 high or less.
	 */
	private void paintSubtitle(Graphics gfx) {
		if (GameCanvas.screenHeight <= 160 && state == 14) {
			return;
		}
		int y = GameCanvas.screenHeight - navSprite.getHeight() - (separatorSprite.getHeight() << 1);
		if (state == 7) {
			y += separatorSprite.getHeight();
		}
		if (GameCanvas.screenHeight <= 160 && state == 13) {
			y += smallFont.getHeight() >> 2;
		}
		if (subtitleText != null) {
			smallFont.drawChars(gfx, subtitleText.toCharArray(), GameCanvas.screenWidth >> 1,
					y + (separatorSprite.getHeight() >> 1) - (mainFont.getHeight() >> 1),
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	private void paintSeparator(Graphics gfx, int y) {
		// Tiles the bar across the width, then puts one more tile flush right to cover any
		// remainder. Example: width 240, tile 36: six tiles cover 216 and the last starts at 204.
		int segment = separatorSprite.getWidth();
		int count = GameCanvas.screenWidth / segment;
		int x = 0;
		separatorSprite.setFrame(0);
		for (int i = 0; i < count; ++i) {
			separatorSprite.setPosition(x, y);
			separatorSprite.paint(gfx);
			x += segment;
		}
		separatorSprite.setPosition(GameCanvas.screenWidth - segment, y);
		separatorSprite.paint(gfx);
	}

	/**
	 * Top band: a separator at y 0 with the title centred in it.
	 */
	private void paintTitle(Graphics gfx) {
		paintSeparator(gfx, 0);
		if (titleText != null) {
			mainFont.drawChars(gfx, titleText.toCharArray(), GameCanvas.screenWidth >> 1,
					(separatorSprite.getHeight() >> 1) - (mainFont.getHeight() >> 1),
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	/* Draws a label and its value, wrapping the label over up to three lines */
	private void paintStatRow(Graphics gfx, String label, String value, int maxWidth, int leftX, int rightX) {
		// On screens up to 208 high, each wrapped line is drawn 1 px higher to save space.
		int shift = 0;
		if (GameCanvas.screenHeight <= 208) {
			shift = 1;
		}
		// Branches match measureLabelLines: whole row on one line, label then value below, or the
		// label wrapped once or twice. lineY is a field shared with paint and advances by the rows
		// used, so successive calls stack.
		if (mainFont.stringWidth(
				new StringBuffer().append(label).append(labelPadding).append(value).toString().toCharArray()) <= maxWidth) {
			mainFont.drawChars(gfx, label.toCharArray(), leftX, lineY, Graphics.TOP | Graphics.LEFT);
			mainFont.drawChars(gfx, value.toCharArray(), rightX, lineY, Graphics.TOP | Graphics.RIGHT);
			lineY += mainFont.getHeight();
		} else if (mainFont.stringWidth(label.toCharArray()) <= maxWidth) {
			mainFont.drawChars(gfx, label.toCharArray(), leftX, lineY, Graphics.TOP | Graphics.LEFT);
			mainFont.drawChars(gfx, value.toCharArray(), rightX, lineY + mainFont.getHeight() - shift,
					Graphics.TOP | Graphics.RIGHT);
			lineY += (mainFont.getHeight() << 1) - shift;
		} else {
			// Label too wide: first part up to the break space, rest after it.
			int wrapAt = findWrapIndex(label, maxWidth);
			String first = label.substring(0, wrapAt);
			String rest = label.substring(wrapAt + 1, label.length());
			mainFont.drawChars(gfx, first.toCharArray(), leftX, lineY, Graphics.TOP | Graphics.LEFT);
			if (mainFont.stringWidth(
					new StringBuffer().append(rest).append(labelPadding).append(value).toString().toCharArray()) <= maxWidth) {
				mainFont.drawChars(gfx, rest.toCharArray(), leftX, lineY + mainFont.getHeight() - shift,
						Graphics.TOP | Graphics.LEFT);
				mainFont.drawChars(gfx, value.toCharArray(), rightX, lineY + mainFont.getHeight() - shift,
						Graphics.TOP | Graphics.RIGHT);
				lineY += (mainFont.getHeight() << 1) - shift;
			} else if (mainFont.stringWidth(rest.toCharArray()) <= maxWidth) {
				mainFont.drawChars(gfx, rest.toCharArray(), leftX, lineY + mainFont.getHeight() - shift,
						Graphics.TOP | Graphics.LEFT);
				mainFont.drawChars(gfx, value.toCharArray(), rightX, lineY + (mainFont.getHeight() << 1) - (shift << 1),
						Graphics.TOP | Graphics.RIGHT);
				lineY += (mainFont.getHeight() << 1) + mainFont.getHeight() - (shift << 1);
			} else {
				int secondWrap = findWrapIndex(rest, maxWidth);
				String second = rest.substring(0, secondWrap);
				String third = rest.substring(secondWrap + 1, rest.length());
				mainFont.drawChars(gfx, second.toCharArray(), leftX, lineY + mainFont.getHeight() - shift,
						Graphics.TOP | Graphics.LEFT);
				if (mainFont.stringWidth(
						new StringBuffer().append(third).append(labelPadding).append(value).toString().toCharArray()) <= maxWidth) {
					mainFont.drawChars(gfx, third.toCharArray(), leftX, lineY + (mainFont.getHeight() << 1) - (shift << 1),
							Graphics.TOP | Graphics.LEFT);
					mainFont.drawChars(gfx, value.toCharArray(), rightX, lineY + (mainFont.getHeight() << 1) - (shift << 1),
							Graphics.TOP | Graphics.RIGHT);
					lineY += (mainFont.getHeight() << 1) + mainFont.getHeight() - (shift << 1);
				} else {
					mainFont.drawChars(gfx, third.toCharArray(), leftX, lineY + (mainFont.getHeight() << 1) - (shift << 1),
							Graphics.TOP | Graphics.LEFT);
					// Four lines: three label parts with the value alone on the last line.
					mainFont.drawChars(gfx, value.toCharArray(), rightX, lineY + (mainFont.getHeight() << 1) + mainFont.getHeight() - (shift << 1) - shift,
							Graphics.TOP | Graphics.RIGHT);
					lineY += (mainFont.getHeight() << 2) - (shift << 1) - shift;
				}
			}
		}
	}

	/* Index of the last space that leaves a prefix fitting in maxWidth */
	private int findWrapIndex(String s, int maxWidth) {
		// Tries up to three spaces from the end, returning the first whose prefix fits; a fourth
		// candidate is returned without a check. s needs at least one space. Example: for a label
		// Average per game:, the prefix Average per is tried first.
		int last = s.lastIndexOf(' ');
		String prefix = s.substring(0, last);
		if (mainFont.stringWidth(prefix.toCharArray()) <= maxWidth) {
			return last;
		}
		last = prefix.lastIndexOf(' ');
		prefix = prefix.substring(0, last);
		if (mainFont.stringWidth(prefix.toCharArray()) <= maxWidth) {
			return last;
		}
		last = prefix.lastIndexOf(' ');
		prefix = prefix.substring(0, last);
		if (mainFont.stringWidth(prefix.toCharArray()) <= maxWidth) {
			return last;
		}
		return prefix.lastIndexOf(' ');
	}

	private void paintBanner(Graphics gfx) {
		gfx.drawImage(bannerImage, bannerX, bannerY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Item counts match the wraparound in handleInput: menuItemCount in state 0, 4 or 3 in state 2
	 * depending on fromMainMenu, 3 in state 8. The focused row gets the bar and the main font.
	 */
	private void paintMenuItems(Graphics gfx) {
		int count = 0;
		switch (state) {
			case 0: {
				count = menuItemCount;
			}
			break;
			case 2: {
				if (fromMainMenu) {
					count = 4;
				} else {
					count = 3;
				}
			}
			break;
			case 8: {
				count = 3;
			}
			break;
			default: break;
		}
		for (int i = 0; i < count; ++i) {
			// Unfocused rows use the small font, offset right by 1/16 of the width like the
			// focused one.
			if (i != selectedIndex && labels[i] != null) {
				smallFont.drawChars(gfx, labels[i].toCharArray(),
						itemBounds[i].centerX() + (GameCanvas.screenWidth >> 4),
						itemBounds[i].centerY() - (smallFont.getHeight() >> 1),
						Graphics.TOP | Graphics.HCENTER);
			}
		}
		// Highlight bar behind the focused row: tiles start at scrollX so the bar slides with the
		// rows, one more tile ends two segments before the right of the area, and frame 1 caps it.
		// The area widens by 1/16 of the width for French, German and Spanish. Example: width 240,
		// tile 20: area 210, nine tiles from 0, then 170, cap at 190.
		int seg = separatorSprite.getWidth();
		int areaW = GameCanvas.screenWidth - (GameCanvas.screenWidth >> 3);
		if (Resources.language == "fr" || Resources.language == "de" || Resources.language == "es") {
			areaW += GameCanvas.screenWidth >> 4;
		}
		int curX = scrollX;
		int baseY = itemBounds[selectedIndex].centerY() - (separatorSprite.getHeight() >> 1);
		int span = (areaW - seg) / seg;
		separatorSprite.setFrame(0);
		for (int i = 0; i < span; ++i) {
			separatorSprite.setPosition(curX, baseY);
			separatorSprite.paint(gfx);
			curX += seg;
		}
		int startX = scrollX + areaW - (seg << 1);
		separatorSprite.setPosition(startX, baseY);
		separatorSprite.paint(gfx);
		int tailX = startX + seg;
		separatorSprite.setFrame(1);
		separatorSprite.setPosition(tailX, baseY);
		separatorSprite.paint(gfx);
		if (labels[selectedIndex] != null) {
			mainFont.drawChars(gfx, labels[selectedIndex].toCharArray(),
					itemBounds[selectedIndex].centerX() + (GameCanvas.screenWidth >> 4),
					itemBounds[selectedIndex].centerY() - (mainFont.getHeight() >> 1),
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	private void paintPanels(Graphics gfx) {
		if (!scrollPanel.visible) {
			return;
		}
		scrollPanel.paint(gfx);
		switch (state) {
			// About layout, top to bottom in the scrolled area: main text, the icon with the two
			// title lines beside its middle, then the info text.
			case 3: {
				if (textWrapper != null) {
					textWrapper.paint(gfx, textArea, Graphics.TOP | Graphics.LEFT);
					int iconY = textArea.y + textWrapper.getHeight() - textWrapper.getScroll();
					gfx.drawImage(iconImage, textArea.x, iconY, Graphics.TOP | Graphics.LEFT);
					int textX = textArea.x + iconImage.getWidth()
							+ (iconImage.getWidth() >> 3);
					iconY += (iconImage.getHeight() >> 1);
					int textY = iconY - smallFont.getHeight();
					if (titleWrapper != null) {
						mainFont.drawChars(gfx, titleWrapper.getLine(0).toCharArray(), textX, textY,
								Graphics.TOP | Graphics.LEFT);
						mainFont.drawChars(gfx, titleWrapper.getLine(1).toCharArray(), textX, textY + smallFont.getHeight(),
								Graphics.TOP | Graphics.LEFT);
					}
					if (infoWrapper != null) {
						infoWrapper.paint(gfx, textArea, Graphics.TOP | Graphics.LEFT);
					}
				}
				/* Scroll bar right of the text */
				int margin = textArea.right() + 1;
				int topY = textArea.y;
				// Bar sizes scale from a 240 px design: a frame norm px thick and 10/240 of the
				// width wide; the filled thumb is half the bar less norm tall and moves in
				// proportion to the scroll. Example: height 200, norm 2, track 100, scroll 50: bar
				// 196, thumb 96 tall at offset 48.
				int norm = (GameCanvas.screenWidth << 1) / 240;
				int barW = (GameCanvas.screenWidth * 10) / 240;
				int x0 = margin + norm;
				int y0 = topY + norm;
				int usable = textArea.height;
				int barH = (usable - (norm << 1));
				gfx.setColor(Config.scrollBarColor);
				int arm = (barH >> 1) - norm;
				int layer = 0;
				while (layer < norm) {
					gfx.drawRect(x0 + layer, y0 + layer, barW - (layer << 1) - 1,
							barH - (layer << 1) - 1);
					++layer;
				}
				// No thumb when the content fits and nothing can scroll.
				int track = textWrapper.getHeight() + infoHeight - textArea.height;
				if (track > 0) {
					int ratio = textWrapper.getScroll();
					if (ratio < 0) {
						ratio = 0;
					}
					int thumb = ratio * (barH - arm - (norm << 1)) / track;
					gfx.fillRect(x0, y0 + norm + thumb, barW, arm);
				}
			}
			break;
			case 4: // FALL THROUGH
			case 9: // FALL THROUGH
			case 10: // FALL THROUGH
			case 11: // FALL THROUGH
			case 12: {
				// Prompts and option screens show one label centred in the panel.
				if (labels[0] != null) {
					mainFont.drawChars(gfx, labels[0].toCharArray(), scrollPanel.getCenterX(),
							scrollPanel.getCenterY() - (mainFont.getHeight() >> 1),
							Graphics.TOP | Graphics.HCENTER);
				}
			}
			break;
			case 5: {
				if (textWrapper != null) {
					textWrapper.paint(gfx, textArea, Graphics.TOP | Graphics.HCENTER);
				}
			}
			break;
			default: break;
		}
		gfx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	private void paintLevelGrid(Graphics gfx) {
		for (int page = 0; page < pageCount; ++page) {
			// While sliding, only the current page is drawn; at rest all pages are, the others
			// lying off screen.
			if ((scrollingLeft || scrollingRight) && page == pageIndex || (!scrollingLeft && !scrollingRight)) {
				for (int i = 0; i < 25; ++i) {
					int level = i + page * 25;
					// Frames: 0 unlocked, 1 selected unlocked, 2 locked, 3 selected locked; the
					// selected level also gets cellFrame and unlocked levels their 1-based number.
					// Example: page 1, cell 3 is level 28, shown as 29.
					if (level == currentLevel && !levelLocked[level]) {
						cellSprite.setFrame(1);
					} else if (level == currentLevel && levelLocked[level]) {
						cellSprite.setFrame(3);
					} else if (levelLocked[level]) {
						cellSprite.setFrame(2);
					} else {
						cellSprite.setFrame(0);
					}
					cellSprite.setPosition(cellBounds[level].x, cellBounds[level].y);
					cellSprite.paint(gfx);
					if (level == currentLevel && !levelLocked[level]) {
						gfx.drawImage(cellFrame,
								cellBounds[level].centerX() - (cellFrame.getWidth() >> 1),
								cellBounds[level].centerY() - (cellFrame.getHeight() >> 1),
								Graphics.TOP | Graphics.LEFT);
					} else if (level == currentLevel && levelLocked[level]) {
						gfx.drawImage(cellFrame,
								cellBounds[level].centerX() - (cellFrame.getWidth() >> 1),
								cellBounds[level].centerY() - (cellFrame.getHeight() >> 1),
								Graphics.TOP | Graphics.LEFT);
					}
					if (!levelLocked[level]) {
						mainFont.drawChars(gfx,
								new StringBuffer().append(level + 1).append("").toString().toCharArray(),
								cellBounds[level].centerX(),
								cellBounds[level].centerY() - (mainFont.getHeight() >> 1),
								Graphics.TOP | Graphics.HCENTER);
					}
				}
			}
		}
	}

	/**
	 * Page arrows appear only at rest, and in state 1 only while focus is on the tab row; the left
	 * one is hidden at the first item and the right one at the last.
	 */
	private void paintArrows(Graphics gfx) {
		switch (state) {
			case 1: {
				if (!scrollingLeft && !scrollingRight && selectedIndex <= 4) {
					if (selectedIndex > 0) {
						paintArrow(gfx, 0);
					}
					if (selectedIndex < 4) {
						paintArrow(gfx, 1);
					}
				}
			}
			break;
			case 7: {
				if (!scrollingLeft && !scrollingRight) {
					if (pageIndex > 0) {
						paintArrow(gfx, 0);
					}
					if (pageIndex < pageCount - 1) {
						paintArrow(gfx, 1);
					}
				}
			}
			break;
			case 14: {
				if (!scrollingLeft && !scrollingRight) {
					if (!statRows[selectedIndex].expanding && !statRows[selectedIndex].collapsing) {
						if (selectedIndex > 0) {
							paintArrow(gfx, 0);
						}
						if (selectedIndex < 4) {
							paintArrow(gfx, 1);
						}
					}
				}
			}
			break;
			default: break;
		}
	}

	private void paintArrow(Graphics gfx, int which) {
		if (which == 0) {
			arrowSprite.setFrame(0);
			arrowSprite.setPosition(arrowBounds[0].x, arrowBounds[0].y);
			arrowSprite.paint(gfx);
		} else {
			arrowSprite.setFrame(1);
			arrowSprite.setPosition(arrowBounds[1].x, arrowBounds[1].y);
			arrowSprite.paint(gfx);
		}
	}

	/**
	 * Highlights the left icon, whose action turns the option on, when the option is enabled and
	 * the right one otherwise, then draws both at their sliding x; state 9 uses frames 0 and 1,
	 * states 10 and 11 frames 6 and 3.
	 */
	private void paintOptionIcons(Graphics gfx) {
		int selectedIdx = 0;
		switch (state) {
			case 9: {
				if (!Options.soundEnabled) {
					selectedIdx = 1;
				}
			}
			break;
			case 10: {
				if (!Options.musicEnabled) {
					selectedIdx = 1;
				}
			}
			break;
			case 11: {
				if (!Options.vibrationEnabled) {
					selectedIdx = 1;
				}
			}
			break;
			default: break;
		}
		for (int i = 0; i < 2; ++i) {
			int iconX;
			if (i == 0) {
				iconX = sliderLeftX + (navBounds[0].width >> 1);
			} else {
				// sliderRightX is the right icon's x, moved by slideSideMenus' companion
				// slideSideSprites.
				iconX = sliderRightX + (navBounds[0].width >> 1);
			}
			if (i == selectedIdx) {
				gfx.drawImage(optionSelectIcon, iconX, navBounds[i].centerY(), Graphics.VCENTER | Graphics.HCENTER);
			}
			if (state == 9) {
				if (i == 0) {
					navSprite.setFrame(0);
				} else {
					navSprite.setFrame(1);
				}
			} else {
				if (i == 0) {
					navSprite.setFrame(6);
				} else {
					navSprite.setFrame(3);
				}
			}
			navSprite.setPosition(iconX - (navSprite.getWidth() >> 1),
					navBounds[i].centerY() - (navSprite.getHeight() >> 1));
			navSprite.paint(gfx);
		}
	}

	/**
	 * Left key at leftPanelX, right key at rightPanelX, both at panelY; states 3, 9, 10, 11 and 14
	 * show only the right key and handle only key -7 among the soft keys.
	 */
	private void paintSoftKeys(Graphics gfx) {
		switch (state) {
			case 0: {
				navSprite.setFrame(6);
				navSprite.setPosition(leftPanelX, panelY);
				navSprite.paint(gfx);
				navSprite.setFrame(7);
				navSprite.setPosition(rightPanelX, panelY);
				navSprite.paint(gfx);
			}
			return;
			case 1: // FALL THROUGH
			case 2: // FALL THROUGH
			case 7: // FALL THROUGH
			case 8: {
				navSprite.setFrame(6);
				navSprite.setPosition(leftPanelX, panelY);
				navSprite.paint(gfx);
				navSprite.setFrame(2);
				navSprite.setPosition(rightPanelX, panelY);
				navSprite.paint(gfx);
			}
			return;
			case 3: // FALL THROUGH
			case 9: // FALL THROUGH
			case 10: // FALL THROUGH
			case 11: // FALL THROUGH
			case 14: {
				navSprite.setFrame(2);
				navSprite.setPosition(rightPanelX, panelY);
				navSprite.paint(gfx);
			}
			return;
			case 4: // FALL THROUGH
			case 5: // FALL THROUGH
			case 12: {
				navSprite.setFrame(6);
				navSprite.setPosition(leftPanelX, panelY);
				navSprite.paint(gfx);
				navSprite.setFrame(3);
				navSprite.setPosition(rightPanelX, panelY);
				navSprite.paint(gfx);
			}
			return;
			case 13: {
				// No soft key during the unlock sequence, matching goBack ignoring it.
				if (!unlocking) {
					navSprite.setFrame(2);
					navSprite.setPosition(rightPanelX, panelY);
					navSprite.paint(gfx);
				}
			}
			return;
			default: break;
		}
	}

	/**
	 * Maps the keys of the current state to focus moves or to activateSelection and goBack;
	 * nothing happens while sliding, loading or locked, and every call that gets past that check
	 * requests a repaint.
	 */
	public final void handleInput() {
		if (scrollingLeft || scrollingRight || initializing || lockCount != 0) {
			return;
		}
		switch (state) {
			case 0: // FALL THROUGH
			case 2: // FALL THROUGH
			case 8: {
				if (!scrollingLeft) {
					if (Input.isActionPressed(2)) {
						// Action 2 advances and action 1 goes back through the rows, wrapping at
						// both ends with the same counts paintMenuItems draws.
						switch (state) {
							case 0: {
								// Wraps around modulo the item count, matching paintMenuItems.
								selectedIndex = (selectedIndex + 1) % menuItemCount;
							}
							break;
							case 2: {
								if (fromMainMenu) {
									selectedIndex = (selectedIndex + 1) % 4;
								} else {
									selectedIndex = (selectedIndex + 1) % 3;
								}
							}
							break;
							case 8: {
								selectedIndex = (selectedIndex + 1) % 3;
							}
							break;
							default: break;
						}
					}
					if (Input.isActionPressed(1)) {
						switch (state) {
							case 0: {
								if (selectedIndex > 0) {
									--selectedIndex;
								} else {
									selectedIndex = menuItemCount - 1;
								}
							}
							break;
							case 1: {
								if (selectedIndex > 0) {
									--selectedIndex;
								} else {
									selectedIndex = 6;
								}
							}
							break;
							case 2: {
								if (selectedIndex > 0) {
									--selectedIndex;
								} else if (fromMainMenu) {
									selectedIndex = 3;
								} else {
									selectedIndex = 2;
								}
							}
							break;
							case 8: {
								if (selectedIndex > 0) {
									--selectedIndex;
								} else {
									selectedIndex = 2;
								}
							}
							break;
							default: break;
						}
					}
					// Action 5 or key -6 activates the row, key -7 goes back.
					if (Input.isActionPressed(5) || Input.isKeyPressed(-6)) {
						activateSelection();
					}
					if (Input.isKeyPressed(-7)) {
						goBack();
					}
				}
			}
			break;
			case 1: {
				// Tabs 0 to 4 form one row and icons 5 and 6 another; actions 3 and 4 move within
				// a row without crossing between 4 and 5. The strip recentres only for a tab
				// focus, so it stays on the remembered tab while an icon is focused.
				if (Input.isActionPressed(4) && (selectedIndex < 4 || selectedIndex == 5)) {
					++selectedIndex;
					if (selectedIndex <= 4) {
						syncSelectedTab();
					}
					loadHeader();
				}
				if (Input.isActionPressed(3) && (selectedIndex > 0 && selectedIndex <= 4 || selectedIndex == 6)) {
					--selectedIndex;
					if (selectedIndex <= 4) {
						syncSelectedTab();
					}
					loadHeader();
				}
				// Actions 2 and 1 swap selectedIndex with previousIndex to change rows. Example:
				// on tab 2, action 2 gives icon 5 with 2 stored; action 4 gives icon 6; action 1
				// returns to tab 2 and stores 6.
				if (Input.isActionPressed(2) && selectedIndex <= 4) {
					int temp = selectedIndex;
					selectedIndex = previousIndex;
					previousIndex = temp;
					loadHeader();
				}
				if (Input.isActionPressed(1) && selectedIndex >= 5) {
					int temp = selectedIndex;
					selectedIndex = previousIndex;
					previousIndex = temp;
					loadHeader();
				}
				if (Input.isActionPressed(5) || Input.isKeyPressed(-6)) {
					activateSelection();
				}
				if (Input.isKeyPressed(-7)) {
					goBack();
				}
			}
			break;
			case 3: {
				if (Input.isKeyPressed(-7)) {
					goBack();
				}
			}
			break;
			case 4: {
				if (Input.isKeyPressed(-6)) {
					openExitSplash();
				}
				if (Input.isKeyPressed(-7)) {
					goBack();
				}
			}
			break;
			case 5: {
				if (Input.isKeyPressed(-6)) {
					openUrl();
				}
				if (Input.isKeyPressed(-7)) {
					goBack();
				}
			}
			break;
			case 6: {
				// Keys count on the splash only when it shows the exit link: -6 opens the link, -7
				// quits at once.
				if (containsWord(buySetup, "exit") && urlProperty != null) {
					if (Input.isKeyPressed(-6)) {
						openUrl();
					}
					if (Input.isKeyPressed(-7)) {
						GameMidlet.quit();
					}
				}
			}
			break;
			case 7: {
				// Actions 3 and 4 step one level, 2 and 1 one grid row of 5, clamped to 0..99;
				// each move refreshes the info fields, the page, the cells and the subtitle.
				// Example: level 97 plus 5 is clamped to 99.
				if (Input.isActionPressed(3)) {
					if (currentLevel > 0) {
						--currentLevel;
						refreshLevelInfo();
						updatePage();
						layoutGridCells();
						loadSubtitle();
						needsRepaint = true;
					}
				}
				if (Input.isActionPressed(4)) {
					if (currentLevel < 99) {
						++currentLevel;
						refreshLevelInfo();
						updatePage();
						layoutGridCells();
						loadSubtitle();
						needsRepaint = true;
					}
				}
				if (Input.isActionPressed(2)) {
					if (currentLevel < 99) {
						currentLevel += 5;
						if (currentLevel > 99) {
							currentLevel = 99;
						}
						refreshLevelInfo();
						updatePage();
						layoutGridCells();
						loadSubtitle();
						needsRepaint = true;
					}
				}
				if (Input.isActionPressed(1)) {
					if (currentLevel > 0) {
						currentLevel -= 5;
						if (currentLevel < 0) {
							currentLevel = 0;
						}
						refreshLevelInfo();
						updatePage();
						layoutGridCells();
						loadSubtitle();
						needsRepaint = true;
					}
				}
				if (Input.isActionPressed(5) || Input.isKeyPressed(-6)) {
					activateSelection();
				}
				if (Input.isKeyPressed(-7)) {
					goBack();
				}
			}
			break;
			case 9: // FALL THROUGH
			case 10: // FALL THROUGH
			case 11: {
				// Action 3 turns the option on, action 4 turns it off; turning sound off also
				// stops playback and disables the player and its effects.
				if (Input.isActionPressed(3)) {
					switch (state) {
						case 9: {
							toggleSound();
						}
						break;
						case 10: {
							toggleMusic();
						}
						break;
						case 11: {
							toggleVibration();
						}
						break;
						default: break;
					}
				}
				if (Input.isActionPressed(4)) {
					switch (state) {
						case 9: {
							if (Options.soundEnabled) {
								Options.soundEnabled = false;
								Options.soundActive = false;
								GameCanvas.sound.stop();
								GameCanvas.sound.setEnabled(false);
								GameCanvas.sound.setEffectsEnabled(false);
							}
						}
						break;
						case 10: {
							if (Options.musicEnabled) {
								Options.musicEnabled = false;
							}
						}
						break;
						case 11: {
							if (Options.vibrationEnabled) {
								Options.vibrationEnabled = false;
							}
						}
						break;
						default: break;
					}
				}
				if (Input.isKeyPressed(-7)) {
					goBack();
				}
			}
			break;
			case 12: {
				if (Input.isKeyPressed(-6)) {
					activateSelection();
				}
				if (Input.isKeyPressed(-7)) {
					goBack();
				}
			}
			break;
			case 13: {
				if (unlocking) {
					// During the unlock sequence fire cuts the wait to 2 updates; navigation and
					// back are blocked.
					if ((Input.isActionPressed(5) || Input.isKeyPressed(-6)) && delayFrames > 2) {
						delayFrames = 2;
					}
				} else {
					// Otherwise actions 3 and 4 step one achievement, 1 and 2 one grid row of
					// gridColumns, clamped to 0..14. Example: with 4 columns, 13 moving down
					// becomes 14.
					if (Input.isActionPressed(4) && selectedIndex < 14) {
						++selectedIndex;
						loadSubtitle();
						loadHeader();
					}
					if (Input.isActionPressed(3) && selectedIndex > 0) {
						--selectedIndex;
						loadSubtitle();
						loadHeader();
					}
					if (Input.isActionPressed(1) && selectedIndex > 0) {
						selectedIndex -= gridColumns;
						if (selectedIndex < 0) {
							selectedIndex = 0;
						}
						loadSubtitle();
						loadHeader();
					}
					if (Input.isActionPressed(2) && selectedIndex < 14) {
						selectedIndex += gridColumns;
						if (selectedIndex > 14) {
							selectedIndex = 14;
						}
						loadSubtitle();
						loadHeader();
					}
					if (Input.isKeyPressed(-7)) {
						goBack();
					}
				}
			}
			break;
			case 14: {
				// The page cannot change while the current panel animates.
				if (statRows[selectedIndex].expanding || statRows[selectedIndex].collapsing) {
					break;
				}
				if (Input.isActionPressed(4) && selectedIndex < 4) {
					++selectedIndex;
					syncStatRows();
					loadSubtitle();
					loadHeader();
				}
				if (Input.isActionPressed(3) && selectedIndex > 0) {
					--selectedIndex;
					syncStatRows();
					loadSubtitle();
					loadHeader();
				}
				if (Input.isKeyPressed(-7)) {
					goBack();
				}
			}
			break;
			default: break;
		}
		needsRepaint = true;
	}

	public final void handleKeyRelease() {
	}

	/**
	 * Frees the loaded resources and stops sound as the screen is left.
	 */
	public final void unload() {
		Resources.release();
		GameCanvas.sound.stop();
	}

	/**
	 * Order matters. Fonts load before layout. initSaves runs before stats are read so store 6
	 * exists. Stats are read before the statistics pages are measured. pendingUnlocks is decoded
	 * before the default focus is set. initializing keeps update and input idle until the end.
	 */
	public final void load() {
		initializing = true;
		unlocking = false;
		unlockPending = false;
		// The panel must exist before layoutMenu, which lays it out and shows it for states 3 and
		// 5.
		scrollPanel = new ScrollPanel(Config.panelFill, Config.panelBorder);
		Resources.loadTexts(0);
		Resources.loadFonts(new int[] { 0, 1, 2 });
		smallFont = Resources.fonts[0];
		mainFont = Resources.fonts[1];
		infoFont = Resources.fonts[2];
		initSaves();
		++lockCount;
		// Stats start at zero, so a missing or unreadable store 6 shows zeros.
		for (int i = 0; i < 5; ++i) {
			bestScores[i] = 0;
			totalHits[i] = 0;
			totalMisses[i] = 0;
			gameTotals[i] = 0;
			averages[i] = 0;
			bonusTotals[i] = 0;
		}
		for (int i = 0; i < 15; ++i) {
			unlockedFlags[i] = false;
		}
		SaveData stats = null;
		SaveManager.open(6);
		if (!SaveManager.stores[6].exists()) {
			SaveManager.stores[6].create();
		}
		if (SaveManager.stores[6].load()) {
			stats = SaveManager.profile.getStats();
		}
		SaveManager.close(6);
		if (stats != null) {
			bestScores[0] = stats.challengeScore;
			totalHits[0] = stats.challengeHits;
			totalMisses[0] = stats.challengeMisses;
			// Per mode, gameTotals is hits plus misses.
			gameTotals[0] = totalHits[0] + totalMisses[0];
			// Integer mean per mode; 0 when no game was counted.
			averages[0] = (stats.challengeCount > 0) ? (stats.challengeSum / stats.challengeCount) : 0;
			bonusTotals[0] = stats.challengeBonus;

			bestScores[1] = stats.singleScore;
			totalHits[1] = stats.singleHits;
			totalMisses[1] = stats.singleMisses;
			gameTotals[1] = totalHits[1] + totalMisses[1];
			averages[1] = (stats.singleCount > 0) ? (stats.singleSum / stats.singleCount) : 0;
			bonusTotals[1] = stats.singleBonus;

			// Time attack has no bonus figure; its slot stays 0.
			bestScores[2] = stats.timeAttackScore;
			totalHits[2] = stats.timeAttackHits;
			totalMisses[2] = stats.timeAttackMisses;
			gameTotals[2] = totalHits[2] + totalMisses[2];
			averages[2] = (stats.timeAttackCount > 0) ? (stats.timeAttackSum / stats.timeAttackCount) : 0;

			bestScores[3] = stats.hardcoreScore;
			totalHits[3] = stats.hardcoreHits;
			totalMisses[3] = stats.hardcoreMisses;
			gameTotals[3] = totalHits[3] + totalMisses[3];
			averages[3] = (stats.hardcoreCount > 0) ? (stats.hardcoreSum / stats.hardcoreCount) : 0;
			bonusTotals[3] = stats.hardcoreBonus;

			for (int i = 0; i < 15; ++i) {
				unlockedFlags[i] = stats.achievements[i];
			}
		}
		bestScores[4] = bestScores[0] + bestScores[1] + bestScores[2] + bestScores[3];
		gameTotals[4] = gameTotals[0] + gameTotals[1] + gameTotals[2] + gameTotals[3];
		totalHits[4] = totalHits[0] + totalHits[1] + totalHits[2] + totalHits[3];
		totalMisses[4] = totalMisses[0] + totalMisses[1] + totalMisses[2] + totalMisses[3];
		// The total average is the mean of the nonzero mode averages. Example: 100, 0, 50, 0 gives
		// 75; all zero leaves 0.
		int averageSum = 0;
		int averageCount = 0;
		for (int i = 0; i < 4; ++i) {
			if (averages[i] > 0) {
				averageSum += averages[i];
				++averageCount;
			}
		}
		if (averageCount > 0) {
			averages[4] = averageSum / averageCount;
		}
		bonusTotals[4] = bonusTotals[0] + bonusTotals[1] + bonusTotals[2] + bonusTotals[3];
		--lockCount;
		// First load only: sound follows player availability, music and vibration start on.
		if (!Options.defaultsSet) {
			if (GameCanvas.sound.isAvailable()) {
				Options.soundActive = true;
				Options.soundEnabled = true;
			} else {
				Options.soundActive = false;
				Options.soundEnabled = false;
			}
			Options.musicEnabled = true;
			Options.vibrationEnabled = true;
			Options.defaultsSet = true;
		}
		// Store link per language from application properties; any exception leaves it null.
		try {
			if (Resources.language == "pt") {
				urlProperty = GameMidlet.instance.getAppProperty("C2M-URL-pt-PT");
			} else if (Resources.language == "es") {
				urlProperty = GameMidlet.instance.getAppProperty("C2M-URL-es-ES");
			} else if (Resources.language == "fr") {
				urlProperty = GameMidlet.instance.getAppProperty("C2M-URL-fr-FR");
			} else if (Resources.language == "de") {
				urlProperty = GameMidlet.instance.getAppProperty("C2M-URL-de-DE");
			} else if (Resources.language == "tr") {
				urlProperty = GameMidlet.instance.getAppProperty("C2M-URL-tr-TR");
			} else {
				urlProperty = GameMidlet.instance.getAppProperty("C2M-URL-en-GB");
			}
		} catch (Exception e) {
			urlProperty = null;
		}
		try {
			buySetup = GameMidlet.instance.getAppProperty("C2M-BuySetup");
		} catch (Exception e) {
			buySetup = null;
		}
		Effects.reset();
		Resources.loadImages(new int[] { 5, 6, 7, 3, 8, 1, 2, 9, 10, 11, 12 });
		background = Resources.images[5];
		footer = Resources.images[6];
		cornerImage = Resources.images[7];
		bannerImage = Resources.images[3];
		cellFrame = Resources.images[8];
		iconImage = Resources.images[2];
		selectIcon = Resources.images[9];
		slotIcon = Resources.images[10];
		gridSelectIcon = Resources.images[11];
		optionSelectIcon = Resources.images[12];
		Resources.loadSprites(new int[] { 0, 3, 9, 7, 8, 4, 5, 11, 6 });
		navSprite = Resources.sprites[0];
		cellSprite = Resources.sprites[3];
		rowSprite = Resources.sprites[7];
		pageSprite = Resources.sprites[8];
		arrowSprite = Resources.sprites[4];
		achievementSprite = Resources.sprites[5];
		rankSprite = Resources.sprites[11];
		checkSprite = Resources.sprites[6];
		separatorSprite = Resources.sprites[9];
		// Slide speed scales with the width: 1/40 per step, so 240 px gives 6.
		scrollStep = GameCanvas.screenWidth / 40;
		++lockCount;
		bannerY = GameCanvas.screenHeight >> 6;
		titleBottom = bannerY + bannerImage.getHeight();
		lineHeight = smallFont.getHeight();
		contentBottom = GameCanvas.screenHeight - titleBottom - navSprite.getHeight() - lineHeight - (lineHeight >> 1);
		if (state == 13) {
			/* The level argument carries the newly unlocked achievements, two digits each */
			int cycle = currentLevel;
			// Example: 1203 gives two pairs, so pendingUnlocks is {3, 12} and 3 is unlocked first.
			// Each pair must be below 15. A value of 0 gives {0}; a 00 pair cannot sit above a
			// nonzero one.
			int value = currentLevel;
			int len = 0;
			do {
				len++;
				value /= 100;
			} while (value > 0);
			pendingUnlocks = new int[len];
			int idx = 0;
			while (idx < len) {
				pendingUnlocks[idx] = cycle % 100;
				cycle /= 100;
				++idx;
			}
			// Focus starts on the first achievement to unlock, and currentLevel is cleared since
			// the argument held no level.
			selectedIndex = pendingUnlocks[0];
			previousIndex = 5;
			currentLevel = 0;
			loadHeader();
			loadSubtitle();
			loadTitle();
			unlocking = true;
		}
		bannerX = (GameCanvas.screenWidth >> 1) - (bannerImage.getWidth() >> 1);
		// Mode select focuses the current mode's tab, achievements keep the focus chosen above,
		// and other states start on item 0.
		if (state == 1) {
			selectedIndex = gameMode;
		} else if (state != 13) {
			selectedIndex = 0;
		}
		// Rows start one screen to the left and slide in to 0.
		scrollMinX = -GameCanvas.screenWidth;
		scrollX = scrollMinX;
		// The level grid and info fields must exist before layoutMenu, whose state 7 branch fills
		// them; loadLevelScores supplies the scores it reads.
		initLevelGrid();
		if (state == 7) {
			loadLevelScores();
		}
		layoutMenu();
		listY = titleBottom + (contentBottom >> 1) - lineHeight;
		// Row of the option icons: centred between a line two small-font lines below listY and the
		// top of the soft keys.
		int rowY = listY + (smallFont.getHeight() << 1);
		// Option icon travel: the left icon from just off the left edge to a quarter width, the
		// right one from the right edge to three quarters less its width. Example: width 240, icon
		// 40: left stops at 60, right at 140.
		sliderMinX = -navSprite.getWidth();
		sliderMaxX = GameCanvas.screenWidth >> 2;
		sliderRightMaxX = GameCanvas.screenWidth;
		sliderRightMinX = GameCanvas.screenWidth - (GameCanvas.screenWidth >> 2) - navSprite.getWidth();
		sliderBaseY = rowY + (GameCanvas.screenHeight - navSprite.getHeight() - rowY >> 1)
				- (navSprite.getHeight() >> 1);
		sliderLeftX = sliderMinX;
		sliderRightX = sliderRightMaxX;
		// Final icon rectangles; paintOptionIcons reads their y and width.
		navBounds[0] = new Rect(sliderMaxX, sliderBaseY, navSprite.getWidth(), navSprite.getHeight());
		navBounds[1] = new Rect(sliderRightMinX, sliderBaseY, navSprite.getWidth(), navSprite.getHeight());
		// Soft key travel: hidden just off each edge, shown flush with it.
		leftPanelMin = -navSprite.getWidth();
		rightPanelMax = GameCanvas.screenWidth;
		leftPanelMax = GameCanvas.screenWidth - navSprite.getWidth();
		panelBottom = GameCanvas.screenHeight - navSprite.getHeight();
		layoutSoftKeys();
		// Mode select spacing: the height left under the banner is split into three equal gaps
		// around the tab row and the icon row.
		int rowGap = (GameCanvas.screenHeight - titleBottom - navSprite.getHeight()
				- separatorSprite.getHeight() - rowSprite.getHeight()
				- pageSprite.getHeight()) / 3;
		int rowOffset = titleBottom + rowGap;
		int center = GameCanvas.screenWidth >> 1;
		// Tab centres run from 3 half-widths left of the left edge to 5 half-widths right of it in
		// half-width steps; index 4 is the screen centre. Example: width 240 gives -360 to 600,
		// with 120 at index 4.
		int[] tabOffsets = new int[] {
				center - (center << 2),
				center - (center << 1) - center,
				center - (center << 1),
				0,
				center,
				center + center,
				center + (center << 1),
				center + (center << 1) + center,
				center + (center << 2) };
		for (int i = 0; i < 9; ++i) {
			selectorX[i] = tabOffsets[i] - (rowSprite.getWidth() >> 1);
		}
		for (int i = 0; i < 5; ++i) {
			// The strip starts centred on tab 0; syncTabs recentres it on the focus.
			tabBounds[i] = new Rect(selectorX[i + 4], rowOffset, rowSprite.getWidth(), rowSprite.getHeight());
		}
		rowOffset = rowOffset + rowSprite.getHeight() + rowGap;
		// Two icons, one ending and one starting a quarter sprite from the quarter-width line.
		// Example: width 240, icon 40: x 10 and 70.
		int quarter = GameCanvas.screenWidth >> 2;
		int[] slotX = new int[] {
				quarter - pageSprite.getWidth() - (pageSprite.getWidth() >> 2),
				quarter + (pageSprite.getWidth() >> 2) };
		slotBounds[0] = new Rect(slotX[0], rowOffset, pageSprite.getWidth(), pageSprite.getHeight());
		slotBounds[1] = new Rect(slotX[1], rowOffset, pageSprite.getWidth(), pageSprite.getHeight());
		++lockCount;
		gridColumns = 4;
		// rowHeight, one and a half separator heights, is the top margin of the achievement grid.
		rowHeight = separatorSprite.getHeight() + (separatorSprite.getHeight() >> 1);
		gridGapX = achievementSprite.getWidth() >> 3;
		if (gridGapX < 1) {
			gridGapX = 1;
		}
		gridGapY = achievementSprite.getHeight() >> 3;
		if (gridGapY < 1) {
			gridGapY = 1;
		}
		// Centres 4 cells and 3 gaps. Example: width 240, cell 40, gap 5: (240 - 160 - 15) / 2 =
		// 32.
		gridStartX = GameCanvas.screenWidth - achievementSprite.getWidth() * gridColumns
				- gridGapX * (gridColumns - 1) >> 1;
		// 15 cells in 4 columns fill 3 rows plus a partial fourth, hence rowCount + 1 cell heights
		// when centring vertically.
		int rowCount = 15 / gridColumns;
		gridStartY = rowHeight
				+ (GameCanvas.screenHeight - navSprite.getHeight() - (separatorSprite.getHeight() << 2)
					- achievementSprite.getHeight() * (rowCount + 1) - gridGapY * rowCount >> 1);
		gridOffsetX = 0;
		gridSlideX = 0;
		layoutGrid();
		--lockCount;
		labelBestScore = Resources.texts[0].get(23);
		labelGames = Resources.texts[0].get(24);
		labelHits = Resources.texts[0].get(25);
		labelMisses = Resources.texts[0].get(26);
		labelAverage = Resources.texts[0].get(27);
		labelBonus = Resources.texts[0].get(28);
		// State 13 keeps the texts of the first unlock, loaded above.
		if (state != 13) {
			titleText = "";
			subtitleText = "";
			headerText = "";
		}
		// Panel width: seven eighths of the screen, capped to leave three arrow widths. Example:
		// width 240, arrow 16: 210 capped to 192, giving a text width of 176.
		rightEdgeX = GameCanvas.screenWidth - (GameCanvas.screenWidth >> 3);
		if (rightEdgeX > GameCanvas.screenWidth - (arrowSprite.getWidth() << 1)
				- arrowSprite.getWidth()) {
			rightEdgeX = GameCanvas.screenWidth - (arrowSprite.getWidth() << 1)
					- arrowSprite.getWidth();
		}
		textWidth = rightEdgeX - arrowSprite.getWidth();
		maxRows = 0;
		// The gap between label and value narrows on short screens: three spaces, two up to 220
		// px, one up to 208.
		labelPadding = "   ";
		if (GameCanvas.screenHeight <= 208) {
			labelPadding = " ";
		} else if (GameCanvas.screenHeight <= 220) {
			labelPadding = "  ";
		}
		// Measures each page's lines in the order paint draws them, skipping the bonus row on page
		// 3.
		for (int i = 0; i < 5; ++i) {
			int prevRow = i == 0 ? 4 : i - 1;
			int rows = measureLabelLines(
					new StringBuffer().append(labelBestScore).append(":").toString(),
					Font.formatPoints(bestScores[prevRow]), textWidth);
			rows += measureLabelLines(
					new StringBuffer().append(labelGames).append(":").toString(),
					Font.formatCount(gameTotals[prevRow]), textWidth);
			rows += measureLabelLines(
					new StringBuffer().append(labelHits).append(":").toString(),
					Font.formatCount(totalHits[prevRow]), textWidth);
			rows += measureLabelLines(
					new StringBuffer().append(labelMisses).append(":").toString(),
					Font.formatCount(totalMisses[prevRow]), textWidth);
			rows += measureLabelLines(
					new StringBuffer().append(labelAverage).append(":").toString(),
					Font.formatAverage(averages[prevRow]), textWidth);
			if (i != 3) {
				rows += measureLabelLines(
						new StringBuffer().append(labelBonus).append(":").toString(),
						Font.formatCount(bonusTotals[prevRow]), textWidth);
			}
			if (maxRows < rows) {
				maxRows = rows;
			}
			// rowPadding first holds each page's text height, then half its shortfall against the
			// tallest page. Example: maxRows 8, a 6-line page, 12 px font: (96 - 72) / 2 = 12.
			rowPadding[i] = rows * mainFont.getHeight();
		}
		int availRows = mainFont.getHeight() * maxRows;
		for (int i = 0; i < 5; ++i) {
			rowPadding[i] = availRows - rowPadding[i] >> 1;
		}
		int marginY = (separatorSprite.getHeight() >> 2);
		int extra = 0;
		if (GameCanvas.screenHeight <= 160) {
			extra = (mainFont.getHeight() >> 1) - (mainFont.getHeight() >> 2);
		}
		int panelTop = marginY + separatorSprite.getHeight() + extra;
		int panelW = GameCanvas.screenWidth;
		int panelH = GameCanvas.screenHeight - navSprite.getHeight() - (separatorSprite.getHeight() * 3);
		int startY = panelTop + (panelH >> 1);
		// Panel height: the tallest text plus a spare line or two, one fewer on screens up to 208
		// high; 8 or more rows get the smaller margin.
		int lines = maxRows + (maxRows >= 8 ? 1 : 2);
		if (GameCanvas.screenHeight <= 208) {
			lines = maxRows + (maxRows >= 8 ? 0 : 1);
		}
		int statPanelH = mainFont.getHeight() * lines;
		int span = GameCanvas.screenWidth;
		int[] pageOffsets = new int[] {
				-(span << 2),
				-(span << 1) - span,
				-(span << 1),
				-span,
				0,
				span,
				span << 1,
				(span << 1) + span,
				span << 2 };
		for (int i = 0; i < 9; ++i) {
			statPageX[i] = pageOffsets[i];
		}
		for (int i = 0; i < 5; ++i) {
			rowBounds[i] = new Rect(statPageX[i + 4], panelTop, panelW, panelH);
		}
		statRows = new ScrollPanel[5];
		for (int i = 0; i < 5; ++i) {
			statRows[i] = new ScrollPanel(Config.panelFill, Config.panelBorder);
			// Each page panel gets width rightEdgeX, height statPanelH, a y of startY less half
			// that height so it centres on the page area, and its page's centre x.
			statRows[i].layoutAt(rightEdgeX, statPanelH, startY - (statPanelH >> 1), rowBounds[i].centerX());
		}
		if (state == 1) {
			syncTabs();
			loadHeader();
			layoutArrows();
		} else if (state == 13) {
			// Achievements start their unlock sequence 20 updates after load.
			delayFrames = 20;
			unlockPending = true;
		} else if (state == 7) {
			loadSubtitle();
			layoutArrows();
		}
		--lockCount;
		startSlideIn();
		// Starts the menu music unless paused; a failed start arms the retry in update.
		if (!game.isPaused()) {
			GameCanvas.sound.stop();
			if (!GameCanvas.sound.play(0, -1)) {
				idleTimer = 20;
			}
		}
		// Input and updates resume only now that every field is set.
		initializing = false;
	}

	/**
	 * Moves the soft keys one scrollStep toward shown on slide-in or hidden on slide-out, clamping
	 * at the end, and returns true only when neither key moved. Example: from -40 with step 6 the
	 * left key needs seven moving calls to reach 0.
	 */
	private boolean slideSideMenus() {
		boolean aligned = true;
		if (scrollingLeft) {
			if (leftPanelX != 0) {
				if (leftPanelX + scrollStep < 0) {
					leftPanelX += scrollStep;
				} else {
					leftPanelX = 0;
				}
				aligned = false;
			}
			if (rightPanelX != leftPanelMax) {
				if (rightPanelX - scrollStep > leftPanelMax) {
					rightPanelX -= scrollStep;
				} else {
					rightPanelX = leftPanelMax;
				}
				aligned = false;
			}
		}
		if (scrollingRight) {
			if (leftPanelX != leftPanelMin) {
				if (leftPanelX - scrollStep > leftPanelMin) {
					leftPanelX -= scrollStep;
				} else {
					leftPanelX = leftPanelMin;
				}
				aligned = false;
			}
			if (rightPanelX != rightPanelMax) {
				if (rightPanelX + scrollStep < rightPanelMax) {
					rightPanelX += scrollStep;
				} else {
					rightPanelX = rightPanelMax;
				}
				aligned = false;
			}
		}
		return aligned;
	}

	/**
	 * Same for the option icons at twice the speed, between sliderMinX and sliderMaxX and between
	 * sliderRightMaxX and sliderRightMinX.
	 */
	private boolean slideSideSprites() {
		boolean aligned = true;
		if (scrollingLeft) {
			if (sliderLeftX != sliderMaxX) {
				if (sliderLeftX + (scrollStep << 1) < sliderMaxX) {
					sliderLeftX += scrollStep << 1;
				} else {
					sliderLeftX = sliderMaxX;
				}
				aligned = false;
			}
			if (sliderRightX != sliderRightMinX) {
				if (sliderRightX - (scrollStep << 1) > sliderRightMinX) {
					sliderRightX -= scrollStep << 1;
				} else {
					sliderRightX = sliderRightMinX;
				}
				aligned = false;
			}
		}
		if (scrollingRight) {
			if (sliderLeftX != sliderMinX) {
				if (sliderLeftX - (scrollStep << 1) > sliderMinX) {
					sliderLeftX -= scrollStep << 1;
				} else {
					sliderLeftX = sliderMinX;
				}
				aligned = false;
			}
			if (sliderRightX != sliderRightMaxX) {
				if (sliderRightX + (scrollStep << 1) < sliderRightMaxX) {
					sliderRightX += scrollStep << 1;
				} else {
					sliderRightX = sliderRightMaxX;
				}
				aligned = false;
			}
		}
		return aligned;
	}

	/**
	 * Slide-in: x first goes from scrollMinX to 0 by four scrollSteps while all rows stay stacked
	 * on the focused row, then each row moves two steps per call to its own rowY. Slide-out runs
	 * backwards: rows gather on the focused row, then x leaves to scrollMinX. Returns true on the
	 * call after everything stopped. Example: width 240 moves x 24 px a call, 10 calls.
	 */
	private boolean slideMenuItems() {
		boolean aligned = false;
		if (scrollingLeft) {
			if (scrollX != 0) {
				if (scrollX + (scrollStep << 2) < 0) {
					scrollX += scrollStep << 2;
				} else {
					scrollX = 0;
				}
				for (int i = 0; i < itemBounds.length; ++i) {
					if (itemBounds[i] == null) {
						continue;
					}
					itemBounds[i].x = scrollX;
				}
			} else {
				boolean arrived = true;
				for (int i = 0; i < itemBounds.length; ++i) {
					if (itemBounds[i] == null) {
						continue;
					}
					if (itemBounds[i].y == rowY[i]) {
						continue;
					}
					if (itemBounds[i].y < rowY[i]) {
						itemBounds[i].y += scrollStep << 1;
						if (itemBounds[i].y > rowY[i]) {
							itemBounds[i].y = rowY[i];
						}
					} else if (itemBounds[i].y > rowY[i]) {
						itemBounds[i].y -= scrollStep << 1;
						if (itemBounds[i].y < rowY[i]) {
							itemBounds[i].y = rowY[i];
						}
					}
					if (arrived) {
						arrived = false;
					}
				}
				if (arrived) {
					aligned = true;
				}
			}
		}
		if (scrollingRight) {
			if (scrollX != 0) {
				// scrollMinX was reached by the previous call, so this call reports the end.
				if (scrollX == scrollMinX) {
					aligned = true;
				}
				if (scrollX - (scrollStep << 2) >= scrollMinX) {
					scrollX -= scrollStep << 2;
				} else {
					scrollX = scrollMinX;
				}
				for (int i = 0; i < itemBounds.length; ++i) {
					if (itemBounds[i] == null) {
						continue;
					}
					if (itemBounds[i].x != scrollX) {
						itemBounds[i].x = scrollX;
					}
				}
			} else {
				boolean arrived = true;
				for (int i = 0; i < itemBounds.length; ++i) {
					if (itemBounds[i] == null) {
						continue;
					}
					if (itemBounds[i].y == rowY[selectedIndex]) {
						continue;
					}
					if (itemBounds[i].y < rowY[selectedIndex]) {
						itemBounds[i].y += scrollStep << 1;
						if (itemBounds[i].y > rowY[selectedIndex]) {
							itemBounds[i].y = rowY[selectedIndex];
						}
					} else if (itemBounds[i].y > rowY[selectedIndex]) {
						itemBounds[i].y -= scrollStep << 1;
						if (itemBounds[i].y < rowY[selectedIndex]) {
							itemBounds[i].y = rowY[selectedIndex];
						}
					}
					if (arrived) {
						arrived = false;
					}
				}
				if (arrived) {
					if (scrollX - (scrollStep << 2) >= scrollMinX) {
						scrollX -= scrollStep << 2;
					} else {
						scrollX = scrollMinX;
					}
					for (int i = 0; i < itemBounds.length; ++i) {
						if (itemBounds[i] == null) {
							continue;
						}
						if (itemBounds[i].x != scrollX) {
							itemBounds[i].x = scrollX;
						}
					}
				}
			}
		}
		return aligned;
	}

	/**
	 * Builds the labels, row positions and panels of the current state, using selectedIndex as the
	 * starting row; load and changeScreen call it after state is set.
	 */
	private void layoutMenu() {
		// Text inset: 1/16 of the width in portrait; in landscape the centred square's margin plus
		// 1/16 of the height. Example: 320 by 240 gives 40 + 15 = 55.
		int borderX = GameCanvas.screenWidth < GameCanvas.screenHeight ? GameCanvas.screenWidth >> 4
				: (GameCanvas.screenWidth - GameCanvas.screenHeight >> 1) + (GameCanvas.screenHeight >> 4);
		int borderY = titleBottom + lineHeight + (smallFont.getHeight() >> 1);
		int labelWidth = GameCanvas.screenWidth - (GameCanvas.screenWidth >> 3);
		int panelWidth = GameCanvas.screenWidth - (borderX << 1);
		panelWidth = panelWidth - GameCanvas.screenWidth * 10 / 240;
		int panelHeight = contentBottom - smallFont.getHeight();
		int lineTop = titleBottom + smallFont.getHeight();
		int itemHeight = separatorSprite.getHeight();
		// Row gap: the space left by four rows split in five, kept between 1 and half a row.
		// Example: content 207, row 24: 111 / 5 = 22, capped to 12.
		int rowGap = (contentBottom - (itemHeight << 2)) / 5;
		if (rowGap < 1) {
			rowGap = 1;
		} else if (rowGap > itemHeight >> 1) {
			rowGap = itemHeight >> 1;
		}
		// Rows are centred in the content: half the spare height plus one gap above the first.
		// Example as above: (207 - 96 - 36) / 2 + 12 = 49.
		int availH = contentBottom - (itemHeight << 2) - (rowGap * 3);
		availH >>= 1;
		availH += rowGap;
		rowY = new int[4];
		for (int i = 0; i < 4; ++i) {
			rowY[i] = lineTop + i * (itemHeight + rowGap) + availH;
		}
		// Every row starts on the focused row's y; slideMenuItems fans them out to rowY.
		int rowYC = lineTop + selectedIndex * (itemHeight + rowGap) + availH;
		labels = new String[4];
		switch (state) {
			case 0: {
				labels[0] = Resources.texts[0].get(6);
				labels[1] = Resources.texts[0].get(7);
				labels[2] = Resources.texts[0].get(8);
				labels[3] = Resources.texts[0].get(9);
				// The buy row exists only when buySetup lists menu and a link was found.
				if (containsWord(buySetup, "menu") && urlProperty != null) {
					menuItemCount = 4;
				} else {
					menuItemCount = 3;
				}
				itemBounds = new Rect[menuItemCount];
				for (int item = 0; item < menuItemCount; ++item) {
					itemBounds[item] = new Rect(scrollX, rowYC, labelWidth, itemHeight);
				}
			}
			break;
			case 2: {
				labels[0] = Resources.texts[0].get(10);
				labels[1] = Resources.texts[0].get(11);
				labels[2] = Resources.texts[0].get(13);
				labels[3] = Resources.texts[0].get(14);
				itemBounds = new Rect[4];
				for (int item = 0; item < 4; ++item) {
					itemBounds[item] = new Rect(scrollX, rowYC, labelWidth, itemHeight);
				}
			}
			break;
			case 3: {
				// About body: texts 135, 136, 137 and 105 separated by blank lines, text 106 added
				// when buySetup lists menu, then 107; the name, version and vendor come from the
				// standard MIDlet-Name, MIDlet-Version and MIDlet-Vendor properties.
				labels[0] = new StringBuffer()
						.append(Resources.texts[0].get(135))
						.append("\n\n")
						.append(Resources.texts[0].get(136))
						.append("\n\n")
						.append(Resources.texts[0].get(137))
						.append("\n\n")
						.append(Resources.texts[0].get(105))
						.toString();
				if (containsWord(buySetup, "menu")) {
					labels[0] = new StringBuffer()
							.append(labels[0])
							.append("\n")
							.append(Resources.texts[0].get(106))
							.toString();
				}
				labels[0] = new StringBuffer()
						.append(labels[0])
						.append("\n\n")
						.toString();
				labels[0] = new StringBuffer()
						.append(labels[0])
						.append(Resources.texts[0].get(107))
						.toString();
				labels[0] = new StringBuffer()
						.append(labels[0])
						.append("\n\n")
						.toString();
				labels[1] = GameMidlet.instance.getAppProperty("MIDlet-Name").toUpperCase(); /* Application name */
				labels[2] = new StringBuffer()
						.append("V ")
						.append(GameMidlet.instance.getAppProperty("MIDlet-Version").toUpperCase())
						.toString(); /* Application version */
				labels[3] = new StringBuffer()
						.append(Resources.texts[0].get(108))
						.toString();
				labels[3] = new StringBuffer()
						.append(labels[3])
						.append("\n")
						.toString();
				labels[3] = new StringBuffer()
						.append(labels[3])
						.append(GameMidlet.instance.getAppProperty("MIDlet-Vendor").toUpperCase())
						.toString(); /* Vendor name */
				labels[3] = new StringBuffer()
						.append(labels[3])
						.append("\n\n")
						.toString();
				labels[3] = new StringBuffer()
						.append(labels[3])
						.append(Resources.texts[0].get(109))
						.toString();
				labels[3] = new StringBuffer()
						.append(labels[3])
						.append("\n\n")
						.toString();
				labels[3] = new StringBuffer()
						.append(labels[3])
						.append(Resources.texts[0].get(110))
						.toString();
				textArea = new Rect(borderX, borderY, panelWidth, panelHeight);
				textWrapper = new WrappedText(mainFont);
				titleWrapper = new WrappedText(mainFont);
				infoWrapper = new WrappedText(mainFont);
				textWrapper.setText(labels[0], panelWidth);
				int wrapW = panelWidth - iconImage.getWidth()
						- (iconImage.getWidth() >> 2);
				if (mainFont.stringWidth(labels[1].toCharArray()) > wrapW) {
					titleWrapper.setText(
							new StringBuffer().append(labels[1]).append(", ").append(labels[2]).toString(),
							wrapW);
				} else {
					titleWrapper.setText(
							new StringBuffer().append(labels[1]).append("\n").append(labels[2]).toString(),
							wrapW);
				}
				infoWrapper.setText(labels[3], panelWidth);
				infoHeight = iconImage.getHeight() + (mainFont.getHeight() >> 1) + infoWrapper.getHeight();
				int cappedW = GameCanvas.screenWidth < GameCanvas.screenHeight
						? GameCanvas.screenWidth - (GameCanvas.screenWidth >> 4)
						: GameCanvas.screenHeight - (GameCanvas.screenHeight >> 4);
				// The panel spans the content height and the shorter side less 1/16.
				scrollPanel.layout(cappedW, contentBottom, titleBottom + lineHeight);
				scrollPanel.show();
			}
			break;
			case 4: {
				labels[0] = Resources.texts[0].get(2);
			}
			break;
			case 5: {
				labels[0] = Resources.texts[0].get(20);
				int cappedW = GameCanvas.screenWidth < GameCanvas.screenHeight
						? GameCanvas.screenWidth - (GameCanvas.screenWidth >> 4)
						: GameCanvas.screenHeight - (GameCanvas.screenHeight >> 4);
				// Buy text panel: four small lines high, centred on listY, with the wrapped text
				// centred in it.
				int maxH = smallFont.getHeight() << 2;
				scrollPanel.layout(cappedW, maxH, listY - (maxH >> 1));
				textWrapper = new WrappedText(mainFont);
				textWrapper.setText(labels[0], panelWidth);
				textArea = new Rect(borderX,
						scrollPanel.getCenterY() - (textWrapper.getHeight() >> 1),
						panelWidth,
						textWrapper.getHeight());
				scrollPanel.show();
			}
			break;
			case 6: {
				exitBounds = null;
				// The exit link appears only when buySetup lists exit and a link exists; it sits
				// at the bottom left, as tall as the soft key or the font, whichever is taller.
				if (containsWord(buySetup, "exit") && urlProperty != null) {
					String exitLabel = new StringBuffer()
							.append(" ")
							.append(Resources.texts[0].get(9))
							.toString();
					int exitW = smallFont.stringWidth(exitLabel.toCharArray());
					int exitH = navSprite.getHeight() > smallFont.getHeight()
							? navSprite.getHeight()
							: smallFont.getHeight();
					exitBounds = new Rect(0, GameCanvas.screenHeight - exitH, exitW, exitH);
				}
				// Splash time in milliseconds: 2 s alone, 5 s with the link.
				if (exitBounds == null) {
					promptTimer = 2000;
				} else {
					promptTimer = 5000;
				}
			}
			break;
			case 7: {
				// Level select: info texts, page and cell positions for currentLevel.
				refreshLevelInfo();
				updatePage();
				layoutGridCells();
			}
			break;
			case 8: {
				labels[0] = Resources.texts[0].get(7);
				labels[1] = Resources.texts[0].get(8);
				labels[2] = Resources.texts[0].get(15);
				itemBounds = new Rect[3];
				for (int item = 0; item < 3; ++item) {
					itemBounds[item] = new Rect(scrollX, rowYC, labelWidth, itemHeight);
				}
			}
			break;
			case 9: {
				labels[0] = Resources.texts[0].get(10);
			}
			break;
			case 10: {
				labels[0] = Resources.texts[0].get(11);
			}
			break;
			case 11: {
				labels[0] = Resources.texts[0].get(13);
			}
			break;
			case 12: {
				labels[0] = Resources.texts[0].get(14);
			}
			break;
			default: break;
		}
		// Soft keys return to their hidden spots for the coming slide-in.
		layoutSoftKeys();
	}

	/* Whether one of the comma separated entries of list starts with word */
	private static boolean containsWord(String list, String word) {
		if (list == null) {
			return false;
		}
		// Prefix match on each trimmed entry, so exiting would also match exit. Example: "demo,
		// exit" fails on demo, then matches the trimmed rest.
		do {
			String t = list.trim();
			if (t.startsWith(word)) {
				return true;
			}
			int idx = t.indexOf(",");
			if (idx < 0) {
				list = "";
			} else {
				list = t.substring(idx + 1, t.length());
			}
		} while (list != "");
		return false;
	}

	/**
	 * Puts both soft keys at their hidden spots; scrollBounds keep their shown rectangles.
	 */
	private void layoutSoftKeys() {
		int width = navSprite.getWidth();
		int height = navSprite.getHeight();
		leftPanelX = leftPanelMin;
		rightPanelX = rightPanelMax;
		panelY = panelBottom;
		scrollBounds = new Rect[2];
		scrollBounds[0] = new Rect(0, panelY, width, height);
		scrollBounds[1] = new Rect(leftPanelMax, panelY, width, height);
	}

	/**
	 * Starts the slide-in; input resumes when it ends. startSlideOut starts the slide-out that ends
	 * in changeScreen.
	 */
	private void startSlideIn() {
		scrollingRight = false;
		scrollingLeft = true;
	}

	private void startSlideOut() {
		scrollingLeft = false;
		scrollingRight = true;
	}

	/**
	 * Right soft key. The main menu goes to the quit prompt. Options and About return to whichever
	 * menu fromMainMenu records, focused on their own item. Toggles and reset return to options
	 * on their item. Level select returns to its mode tab. Achievements and statistics return to
	 * state 1 on icon 5 or 6.
	 */
	private void goBack() {
		switch (state) {
			case 0: {
				// Main menu back opens the state 4 prompt, which keeps the menu row as focus for
				// its own return.
				nextState = 4;
				pendingArg = selectedIndex;
				startSlideOut();
			}
			return;
			case 1: {
				nextState = 0;
				pendingArg = 0;
				startSlideOut();
			}
			return;
			case 2: {
				// Focus lands on the row that opened this screen: row 1 or 2 of the main menu, row
				// 0 or 1 of state 8.
				if (fromMainMenu) {
					nextState = 0;
					pendingArg = 1;
				} else {
					nextState = 8;
					pendingArg = 0;
				}
				startSlideOut();
			}
			return;
			case 3: {
				if (fromMainMenu) {
					nextState = 0;
					pendingArg = 2;
				} else {
					nextState = 8;
					pendingArg = 1;
				}
				startSlideOut();
			}
			return;
			case 4: // FALL THROUGH
			case 5: {
				nextState = 0;
				pendingArg = selectedIndex;
				startSlideOut();
			}
			break;
			case 7: {
				// Back from level select returns to state 1 on this mode's tab.
				switch (gameMode) {
					case 0: {
						nextState = 1;
						pendingArg = 0;
					}
					break;
					case 2: {
						nextState = 1;
						pendingArg = 2;
					}
					break;
					case 3: {
						nextState = 1;
						pendingArg = 3;
					}
					break;
					default: break;
				}
				startSlideOut();
			}
			return;
			case 8: {
				// Back from this menu starts a LevelScreen in gameMode once the slide-out ends.
				launchMode = gameMode;
				startSlideOut();
			}
			return;
			case 9: {
				nextState = 2;
				pendingArg = 0;
				startSlideOut();
			}
			return;
			case 10: {
				nextState = 2;
				pendingArg = 1;
				startSlideOut();
			}
			return;
			case 11: {
				nextState = 2;
				pendingArg = 2;
				startSlideOut();
			}
			return;
			case 12: {
				nextState = 2;
				pendingArg = 3;
				startSlideOut();
			}
			return;
			case 13: {
				// Ignored while entered for unlocks, as that sequence leaves on its own; otherwise
				// returns to state 1 on icon 5.
				if (!unlocking && !unlockPending) {
					nextState = 1;
					pendingArg = 5;
					startSlideOut();
				}
			}
			return;
			case 14: {
				nextState = 1;
				pendingArg = 6;
				startSlideOut();
			}
			return;
			default: break;
		}
	}

	/**
	 * Resets the level select: every level unlocked until loadLevelScores runs, a 5 by 5 grid
	 * centred on screen with gaps of a quarter cell, four pages of 25 levels one screen width
	 * apart, two info fields level with the banner and default arrow spots. Example: width 240,
	 * cell 32, gap 8: grid x (240 - 192) / 2 = 24.
	 */
	private void initLevelGrid() {
		levelLocked = new boolean[100];
		cellBounds = new Rect[100];
		cellGapX = cellSprite.getWidth() >> 2;
		cellGapY = cellSprite.getHeight() >> 2;
		gridMinX = GameCanvas.screenWidth - (5 * cellSprite.getWidth() + 4 * cellGapX) >> 1;
		gridTargetX = gridMinX;
		gridCurX = gridTargetX;
		gridY = GameCanvas.screenHeight - (5 * cellSprite.getHeight() + 4 * cellGapY) >> 1;
		pageCount = 4;
		int pageY = separatorSprite.getHeight() + (separatorSprite.getHeight() >> 1);
		int pageW = GameCanvas.screenWidth;
		int pageH = GameCanvas.screenHeight - navSprite.getHeight() - separatorSprite.getHeight() * 3;
		int span = GameCanvas.screenWidth;
		int[] pages = new int[] {
				-(span << 1) - span,
				-(span << 1),
				-span,
				0,
				span,
				span << 1,
				(span << 1) + span };
		for (int i = 0; i < 7; ++i) {
			pageX[i] = pages[i];
		}
		pageBounds = new Rect[pageCount];
		for (int i = 0; i < pageCount; ++i) {
			pageBounds[i] = new Rect(pageX[3 - pageIndex + i], pageY, pageW, pageH);
		}
		updatePage();
		layoutGridCells();
		int marginX = GameCanvas.screenWidth >> 4;
		int fieldW = (GameCanvas.screenWidth >> 1) - (GameCanvas.screenWidth >> 3);
		// Both fields share a centre line half the taller font below bannerY.
		int offset = smallFont.getHeight() >= infoFont.getHeight()
				? smallFont.getHeight() >> 1
				: infoFont.getHeight() >> 1;
		int fieldH = smallFont.getHeight();
		infoBounds[0] = new Rect(marginX, bannerY + offset - (fieldH >> 1), fieldW, fieldH);
		int rightX = GameCanvas.screenWidth - marginX - (marginX >> 1) - fieldW;
		fieldH = infoFont.getHeight();
		infoBounds[1] = new Rect(rightX, bannerY + offset - (fieldH >> 1), fieldW, fieldH);
		infoTexts[0] = new WrappedText(smallFont);
		infoTexts[1] = new WrappedText(infoFont);
		arrowBounds[0] = new Rect(0, GameCanvas.screenHeight >> 1, arrowSprite.getWidth(), arrowSprite.getHeight());
		arrowBounds[1] = new Rect(GameCanvas.screenWidth - arrowSprite.getWidth(), GameCanvas.screenHeight >> 1, arrowSprite.getWidth(), arrowSprite.getHeight());
	}

	private void layoutArrows() {
		int x = 0;
		int y = 0;
		switch (state) {
			// State 1 arrows hug the centred tab, one arrow width plus an eighth of it and a pixel
			// away. Example: width 240, tab 48, arrow 16: left x 77, right x 147.
			case 1: {
				int delta = arrowSprite.getWidth() >> 3;
				x = (GameCanvas.screenWidth >> 1) - (rowSprite.getWidth() >> 1) - arrowSprite.getWidth() - delta - 1;
				y = tabBounds[0].centerY() - (arrowSprite.getHeight() >> 1);
			}
			break;
			case 7: {
				x = arrowSprite.getWidth() >> 2;
				y = (GameCanvas.screenHeight >> 1) - (arrowSprite.getHeight() >> 1);
			}
			break;
			case 14: {
				x = arrowSprite.getWidth() >> 2;
				y = rowBounds[0].centerY() - (arrowSprite.getHeight() >> 1);
			}
			break;
			default: break;
		}
		// The right arrow mirrors the left one.
		arrowBounds[0].x = x;
		arrowBounds[1].x = GameCanvas.screenWidth - x - arrowSprite.getWidth();
		for (int i = 0; i < 2; ++i) {
			arrowBounds[i].y = y;
		}
	}

	/**
	 * Page of currentLevel at 25 per page; on change every page is placed relative to it and the
	 * cells follow. Example: level 57 is page 2, so page 0 goes two widths left.
	 */
	private void updatePage() {
		int newIndex = currentLevel / 25;
		if (pageIndex != newIndex) {
			pageIndex = newIndex;
			for (int i = 0; i < pageCount; ++i) {
				pageBounds[i].x = pageX[3 - pageIndex + i];
			}
			layoutGridCells();
			needsRepaint = true;
		}
	}

	/**
	 * Places the 25 cells of each page: cell i in column i % 5 and row i / 5, offset by its page's
	 * x. Example: cell 7 is column 2, row 1.
	 */
	private void layoutGridCells() {
		int cellW = cellSprite.getWidth();
		int cellH = cellSprite.getHeight();
		for (int i = 0; i < 25; ++i) {
			int x = gridCurX + i % 5 * (cellSprite.getWidth() + cellGapX);
			int y = gridY + i / 5 * (cellSprite.getHeight() + cellGapY);
			for (int page = 0; page < pageCount; ++page) {
				cellBounds[i + page * 25] = new Rect(pageBounds[page].x + x, y, cellW, cellH);
			}
		}
	}

	/**
	 * The left field shows text 16 with the 1-based level; outside time attack the right field
	 * shows the score after "* " when above 0, else nothing.
	 */
	private void refreshLevelInfo() {
		infoTexts[0].setText(
				new StringBuffer().append(Resources.texts[0].get(16)).append(" ").append(currentLevel + 1).toString(),
				infoBounds[0].width);
		if (gameMode != 2) {
			if (levelScores[currentLevel] > 0) {
				infoTexts[1].setText(
						new StringBuffer().append("* ").append(levelScores[currentLevel]).toString(),
						infoBounds[1].width);
			} else {
				infoTexts[1].setText("", infoBounds[1].width);
			}
		}
	}

	/**
	 * Fire or left soft key. Main menu: item 0 mode select, 1 options, 2 About (both set
	 * fromMainMenu), 3 buy text.
	 */
	private void activateSelection() {
		switch (state) {
			case 0: {
				switch (selectedIndex) {
					case 0: {
						nextState = 1;
						pendingArg = 0;
					}
					break;
					case 1: {
						fromMainMenu = true;
						nextState = 2;
						pendingArg = 0;
					}
					break;
					case 2: {
						fromMainMenu = true;
						nextState = 3;
						pendingArg = selectedIndex;
					}
					break;
					case 3: {
						nextState = 5;
						pendingArg = selectedIndex;
					}
					break;
					default: break;
				}
				startSlideOut();
			}
			return;
			case 1: {
				switch (selectedIndex) {
					case 0: {
						System.out.println("CHALLENGE MODE");
						gameMode = 0;
						initLevelGrid();
						loadLevelScores();
						nextState = 7;
						pendingArg = selectedIndex;
					}
					break;
					// Single game skips level select: drops the mode's saved game, picks a level
					// with Random.nextInt(100) and launches.
					case 1: {
						System.out.println("SINGLE GAME");
						gameMode = 1;
						dropSavedGame(gameMode);
						currentLevel = Random.nextInt(100);
						launchMode = gameMode;
					}
					break;
					case 2: {
						System.out.println("TIME ATTACK");
						gameMode = 2;
						initLevelGrid();
						loadLevelScores();
						nextState = 7;
						pendingArg = selectedIndex;
					}
					break;
					case 3: {
						System.out.println("HARDCORE");
						gameMode = 3;
						initLevelGrid();
						loadLevelScores();
						nextState = 7;
						pendingArg = selectedIndex;
					}
					break;
					// The tutorial drops its save and launches; changeScreen starts it at level 0.
					case 4: {
						System.out.println("TUTORIAL");
						gameMode = 4;
						dropSavedGame(gameMode);
						launchMode = 4;
					}
					break;
					case 5: {
						System.out.println("ACHIEVEMENTS");
						// Recomputes the achievement cells before the state shows them.
						layoutGrid();
						nextState = 13;
						pendingArg = 0;
					}
					break;
					case 6: {
						System.out.println("STATISTICS");
						nextState = 14;
						pendingArg = 0;
					}
					break;
					default: break;
				}
				startSlideOut();
			}
			return;
			case 2: {
				// Options rows map to states 9 to 12 in order, with the row kept as the return
				// focus.
				pendingArg = selectedIndex;
				switch (selectedIndex) {
					case 0: {
						nextState = 9;
					}
					break;
					case 1: {
						nextState = 10;
					}
					break;
					case 2: {
						nextState = 11;
					}
					break;
					case 3: {
						nextState = 12;
					}
					break;
					default: break;
				}
				startSlideOut();
			}
			return;
			case 4: {
				openExitSplash();
			}
			return;
			case 5: {
				openUrl();
			}
			break;
			case 7: {
				// Locked levels ignore the key; otherwise the mode's saved game is dropped and the
				// level starts.
				if (!levelLocked[currentLevel]) {
					dropSavedGame(gameMode);
					launchMode = gameMode;
					startSlideOut();
				}
			}
			return;
			case 8: {
				switch (selectedIndex) {
					case 0: {
						fromMainMenu = false;
						nextState = 2;
						pendingArg = 0;
					}
					break;
					case 1: {
						fromMainMenu = false;
						nextState = 3;
						pendingArg = selectedIndex;
					}
					break;
					case 2: {
						// Drops the saved game and returns to mode select on the current mode.
						dropSavedGame(gameMode);
						nextState = 1;
						pendingArg = gameMode;
					}
					break;
					default: break;
				}
				startSlideOut();
			}
			return;
			case 9: {
				toggleSound();
			}
			return;
			case 10: {
				toggleMusic();
			}
			return;
			case 11: {
				toggleVibration();
			}
			return;
			case 12: {
				// Drops every mode's saved game, clears the stats in memory, deletes stores 6 to
				// 10 under lockCount and recreates them empty with initSaves, so the losses of the
				// dropped games are not counted in the new stats. Returns to options on the reset
				// item.
				dropSavedGame(0);
				dropSavedGame(1);
				dropSavedGame(2);
				dropSavedGame(3);
				dropSavedGame(4);
				for (int i = 0; i < 5; ++i) {
					bestScores[i] = 0;
					totalHits[i] = 0;
					totalMisses[i] = 0;
					gameTotals[i] = 0;
					averages[i] = 0;
					bonusTotals[i] = 0;
				}
				for (int i = 0; i < 15; ++i) {
					unlockedFlags[i] = false;
				}
				++lockCount;
				SaveManager.open(6);
				SaveManager.stores[6].delete();
				SaveManager.close(6);
				SaveManager.open(7);
				SaveManager.stores[7].delete();
				SaveManager.close(7);
				SaveManager.open(8);
				SaveManager.stores[8].delete();
				SaveManager.close(8);
				SaveManager.open(9);
				SaveManager.stores[9].delete();
				SaveManager.close(9);
				SaveManager.open(10);
				SaveManager.stores[10].delete();
				SaveManager.close(10);
				--lockCount;
				initSaves();
				System.out.println("ALL SCORES AND SAVES DELETED!!!");
				nextState = 2;
				pendingArg = 3;
				startSlideOut();
			}
			return;
			default: break;
		}
	}

	public final void pause() {
		GameCanvas.sound.stop();
	}

	/**
	 * Restarts music unless the game is paused, arming the retry on failure.
	 */
	public final void resume() {
		if (!game.isPaused()) {
			GameCanvas.sound.stop();
			if (!GameCanvas.sound.play(0, -1)) {
				idleTimer = 20;
			}
		}
	}

	/**
	 * Only switches sound on, restarting track 0; toggleMusic and toggleVibration likewise only
	 * switch on, and handleInput switches off.
	 */
	private static void toggleSound() {
		if (!Options.soundEnabled) {
			Options.soundEnabled = true;
			Options.soundActive = true;
			GameCanvas.sound.setEnabled(true);
			GameCanvas.sound.setEffectsEnabled(true);
			GameCanvas.sound.play(0, -1);
		}
	}

	private static void toggleMusic() {
		if (!Options.musicEnabled) {
			Options.musicEnabled = true;
		}
	}

	private static void toggleVibration() {
		if (!Options.vibrationEnabled) {
			Options.vibrationEnabled = true;
		}
	}

	/**
	 * Goes to the exit splash, keeping the focus index.
	 */
	private void openExitSplash() {
		nextState = 6;
		pendingArg = selectedIndex;
		startSlideOut();
	}

	private void openUrl() {
		GameMidlet.instance.openUrl(urlProperty);
	}

	/**
	 * Loads lock flags and results for gameMode from its store, 7 to 10: scores into levelScores,
	 * or ranks into levelStars for time attack. Everything starts locked, so a failed load leaves
	 * only level 0 open; single game unlocks all on a load and the tutorial unlocks all.
	 */
	private void loadLevelScores() {
		++lockCount;
		for (int i = 0; i < 100; ++i) {
			levelLocked[i] = true;
		}
		if (gameMode == 2) {
			levelStars = new int[100];
			for (int i = 0; i < 100; ++i) {
				levelStars[i] = -1;
			}
		} else {
			levelScores = new int[100];
			for (int i = 0; i < 100; ++i) {
				levelScores[i] = 0;
			}
		}
		switch (gameMode) {
			case 0: {
				SaveManager.open(7);
				if (!SaveManager.stores[7].exists()) {
					SaveManager.stores[7].create();
				}
				if (SaveManager.stores[7].load()) {
					for (int i = 0; i < 100; ++i) {
						levelScores[i] = SaveManager.challengeLevels.getScore(i);
						levelLocked[i] = SaveManager.challengeLevels.isLocked(i);
					}
				}
				SaveManager.close(7);
			}
			break;
			case 1: {
				SaveManager.open(8);
				if (!SaveManager.stores[8].exists()) {
					SaveManager.stores[8].create();
				}
				if (SaveManager.stores[8].load()) {
					for (int i = 0; i < 100; ++i) {
						levelScores[i] = SaveManager.singleLevels.getScore(i);
						levelLocked[i] = false;
					}
				}
				SaveManager.close(8);
			}
			break;
			case 2: {
				SaveManager.open(9);
				if (!SaveManager.stores[9].exists()) {
					SaveManager.stores[9].create();
				}
				if (SaveManager.stores[9].load()) {
					for (int i = 0; i < 100; ++i) {
						levelStars[i] = SaveManager.timeAttackLevels.getScore(i);
						levelLocked[i] = SaveManager.timeAttackLevels.isLocked(i);
					}
				}
				SaveManager.close(9);
			}
			break;
			case 3: {
				SaveManager.open(10);
				if (!SaveManager.stores[10].exists()) {
					SaveManager.stores[10].create();
				}
				if (SaveManager.stores[10].load()) {
					for (int i = 0; i < 100; ++i) {
						levelScores[i] = SaveManager.hardcoreLevels.getScore(i);
						levelLocked[i] = SaveManager.hardcoreLevels.isLocked(i);
					}
				}
				SaveManager.close(10);
			}
			break;
			case 4: {
				for (int i = 0; i < 100; ++i) {
					levelLocked[i] = false;
				}
			}
			break;
			default: break;
		}
		levelLocked[0] = false;
		/* Preselect the last unlocked level */
		if (gameMode != 4 && gameMode != 1) {
			// Scans down from 99; setting i to 0 on a hit makes the following decrement end the
			// loop. Example: levels 0 to 12 open gives 12.
			int i = 99;
			while (i >= 0) {
				if (!levelLocked[i]) {
					currentLevel = i;
					i = 0;
				}
				--i;
			}
		}
		--lockCount;
	}

	/* Drops the saved game of a mode, counting it as lost */
	private void dropSavedGame(int mode) {
		++lockCount;
		switch (mode) {
			case 0: {
				SaveManager.open(1);
				if (SaveManager.stores[1].load()) {
					if (SaveManager.challengeGame.getGame() != null) {
						recordLoss();
					}
					SaveManager.stores[1].delete();
				}
				SaveManager.close(1);
			}
			break;
			case 1: {
				SaveManager.open(2);
				if (SaveManager.stores[2].load()) {
					if (SaveManager.singleGame.getGame() != null) {
						recordLoss();
					}
					SaveManager.stores[2].delete();
				}
				SaveManager.close(2);
			}
			break;
			case 2: {
				SaveManager.open(3);
				if (SaveManager.stores[3].load()) {
					if (SaveManager.timeAttackGame.getGame() != null) {
						recordLoss();
					}
					SaveManager.stores[3].delete();
				}
				SaveManager.close(3);
			}
			break;
			case 3: {
				SaveManager.open(4);
				if (SaveManager.stores[4].load()) {
					if (SaveManager.hardcoreGame.getGame() != null) {
						recordLoss();
					}
					SaveManager.stores[4].delete();
				}
				SaveManager.close(4);
			}
			break;
			case 4: {
				SaveManager.open(5);
				SaveManager.stores[5].delete();
				SaveManager.close(5);
			}
			break;
			default: break;
		}
		--lockCount;
	}

	/* Creates the stores that do not exist yet */
	private void initSaves() {
		// Each of stores 6 to 10 is created, reset and saved only when missing, so existing data
		// is kept.
		++lockCount;
		SaveManager.open(6);
		if (!SaveManager.stores[6].exists()) {
			SaveManager.stores[6].create();
			SaveManager.profile.reset();
			SaveManager.stores[6].save();
		}
		SaveManager.close(6);
		SaveManager.open(7);
		if (!SaveManager.stores[7].exists()) {
			SaveManager.stores[7].create();
			SaveManager.challengeLevels.reset();
			SaveManager.stores[7].save();
		}
		SaveManager.close(7);
		SaveManager.open(8);
		if (!SaveManager.stores[8].exists()) {
			SaveManager.stores[8].create();
			SaveManager.singleLevels.reset();
			SaveManager.stores[8].save();
		}
		SaveManager.close(8);
		SaveManager.open(9);
		if (!SaveManager.stores[9].exists()) {
			SaveManager.stores[9].create();
			SaveManager.timeAttackLevels.reset();
			SaveManager.stores[9].save();
		}
		SaveManager.close(9);
		SaveManager.open(10);
		if (!SaveManager.stores[10].exists()) {
			SaveManager.stores[10].create();
			SaveManager.hardcoreLevels.reset();
			SaveManager.stores[10].save();
		}
		SaveManager.close(10);
		--lockCount;
	}

	/**
	 * Counts one game and one miss for gameMode and for the totals in memory, then adds the loss
	 * to the profile in store 6 when it loads.
	 */
	private void recordLoss() {
		++lockCount;
		++gameTotals[gameMode];
		++gameTotals[4];
		++totalMisses[gameMode];
		++totalMisses[4];
		SaveManager.open(6);
		if (!SaveManager.stores[6].exists()) {
			SaveManager.stores[6].create();
		}
		if (SaveManager.stores[6].load()) {
			SaveManager.profile.addLoss(gameMode);
			SaveManager.stores[6].save();
		}
		SaveManager.close(6);
		--lockCount;
	}

	/**
	 * Milliseconds left on the exit splash, set by layoutMenu and counted down in update.
	 */
	private int promptTimer;

}
