package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the play of a level, which is not in this code. It keeps the mode's saved game in
 * store mode + 1, so that resuming continues it and the in-game menu can count it lost, shows the
 * mode and level, and opens the in-game menu on the right soft key.
 */
public final class LevelScreen implements Screen {

	private GameCanvas game;

	private int gameMode; /* 0-Challenge Mode, 1-Single Game, 2-Time Attack, 3-Hardcore Mode, 4-Tutorial */

	private int currentLevel;

	public LevelScreen(GameCanvas game, int mode, int level) {
		this.game = game;
		this.gameMode = mode;
		this.currentLevel = level;
	}

	/* Continues the mode's saved game, or saves a new one for this level */
	public final void load() {
		// Resources.language must already be set, since it is part of the text file path.
		Resources.loadTexts(0);
		Resources.loadFont(1);
		// Mode 0-4 maps to store 1-5: mode 2 uses store 3, and the tutorial (4) uses store 5.
		int store = gameMode + 1;
		// Stores 1 to 5 are all GameStores, so this cast holds for every mode.
		SaveManager.GameStore saved = (SaveManager.GameStore) SaveManager.stores[store];
		SaveManager.open(store);
		// open leaves no store when none exists; the new one is empty, so load fails below and a
		// new game is saved.
		if (!saved.exists()) {
			saved.create();
		}
		if (saved.load()) {
			// The first int of a saved game is its level, and it overrides the level given to the
			// constructor.
			currentLevel = saved.getGame()[0];
		} else {
			saved.setGame(new int[] { currentLevel });
			saved.save();
		}
		SaveManager.close(store);
	}

	public final void unload() {
		Resources.release();
	}

	public final void update(long deltaMs) {
	}

	public final void paint(Graphics gfx) {
		gfx.setColor(0x00FFFFFF);
		gfx.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		Font font = Resources.fonts[1];
		// Texts 34 to 38 name the modes in gameMode order.
		font.drawChars(gfx, Resources.texts[0].get(34 + gameMode).toCharArray(), GameCanvas.screenWidth >> 1,
				(GameCanvas.screenHeight >> 1) - font.getHeight(), Graphics.TOP | Graphics.HCENTER);
		// Levels are shown from 1: currentLevel 0 reads as the text and "1".
		font.drawChars(gfx,
				new StringBuffer().append(Resources.texts[0].get(16)).append(" ").append(currentLevel + 1).toString().toCharArray(),
				GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
	}

	public final void handleInput() {
		if (Input.isKeyPressed(-7)) {
			// setScreen unloads this screen, releasing its resources, before the menu loads. The
			// repaint is needed because this runs on a key, not on the loop.
			game.setScreen(new LevelMenuScreen(game, 8, gameMode, currentLevel));
			game.repaint();
		}
	}

	public final void handleKeyRelease() {
	}

	public final void pause() {
	}

	public final void resume() {
	}
}
