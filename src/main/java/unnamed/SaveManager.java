package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Saved data in RMS record stores 1 to 10, each holding one record: 1-4 the saved game of modes 0-3,
 * 5 the tutorial's, 6 the profile, 7-10 the levels of modes 0-3. A store is used between open(i)
 * and close(i).
 */
public final class SaveManager {

	/**
	 * These names are the RMS store names; renaming one leaves its saved data behind.
	 */
	public static final GameStore challengeGame = new GameStore("game0");

	public static final GameStore singleGame = new GameStore("game1");

	public static final GameStore timeAttackGame = new GameStore("game2");

	public static final GameStore hardcoreGame = new GameStore("game3");

	public static final GameStore tutorialGame = new GameStore("game4");

	public static final ProfileStore profile = new ProfileStore();

	public static final LevelStore challengeLevels = new LevelStore("levels0", 0);

	public static final LevelStore singleLevels = new LevelStore("levels1", 0);

	/* Time Attack keeps a result per level, -1 for none */
	public static final LevelStore timeAttackLevels = new LevelStore("levels2", -1);

	public static final LevelStore hardcoreLevels = new LevelStore("levels3", 0);

	/**
	 * Index 0 is empty so the store numbers 1-10 index directly; open(0) or close(0) has no store.
	 */
	public static final Store[] stores = { null, challengeGame, singleGame, timeAttackGame, hardcoreGame, tutorialGame,
			profile, challengeLevels, singleLevels, timeAttackLevels, hardcoreLevels };

	public static void open(int i) {
		stores[i].open();
	}

	public static void close(int i) {
		stores[i].close();
	}

	/**
	 * One record store and the data read from it.
	 */
	public abstract static class Store {

		private final String name;

		private RecordStore records;

		Store(String name) {
			this.name = name;
		}

		void open() {
			try {
				// false: a missing store is not created here, so exists() then reports false.
				records = RecordStore.openRecordStore(name, false);
			} catch (RecordStoreException e) {
				records = null;
			}
		}

		void close() {
			if (records != null) {
				try {
					records.closeRecordStore();
				} catch (RecordStoreException e) {
					// closed already
				}
				// After close, exists() is false and save() fails inside and is only logged.
				records = null;
			}
		}

		public boolean exists() {
			return records != null;
		}

		public void create() {
			try {
				records = RecordStore.openRecordStore(name, true);
			} catch (RecordStoreException e) {
				records = null;
			}
		}

		/* Reads the record; false when there is none */
		public boolean load() {
			try {
				// Each store holds one record, and the first record added to a new store gets id
				// 1.
				if (records == null || records.getNumRecords() == 0) {
					return false;
				}
				read(new DataInputStream(new ByteArrayInputStream(records.getRecord(1))));
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		public void save() {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				write(new DataOutputStream(bytes));
				byte[] data = bytes.toByteArray();
				// The first save adds the record and later saves overwrite it, so a store never
				// holds more than one.
				if (records.getNumRecords() == 0) {
					records.addRecord(data, 0, data.length);
				} else {
					records.setRecord(1, data, 0, data.length);
				}
			} catch (Exception e) {
				System.out.println("Not saved: " + name + " " + e);
			}
		}

		/* Closes and deletes the store; a missing one is no error */
		public void delete() {
			// A store still open in this MIDlet cannot be deleted, so it is closed first.
			close();
			try {
				RecordStore.deleteRecordStore(name);
			} catch (RecordStoreException e) {
				// nothing to delete
			}
		}

		abstract void read(DataInputStream in) throws IOException;

		abstract void write(DataOutputStream out) throws IOException;
	}

	/**
	 * The saved game of a mode.
	 */
	public static final class GameStore extends Store {

		private int[] game;

		GameStore(String name) {
			super(name);
		}

		/* The saved game, null when none */
		public int[] getGame() {
			return game;
		}

		public void setGame(int[] game) {
			this.game = game;
		}

		void read(DataInputStream in) throws IOException {
			// The record gives the length before the ints. A negative length throws here, and
			// load() then returns false.
			game = new int[in.readInt()];
			for (int i = 0; i < game.length; ++i) {
				game[i] = in.readInt();
			}
		}

		void write(DataOutputStream out) throws IOException {
			// setGame must have been called first; a null game fails here and the save is only
			// logged.
			out.writeInt(game.length);
			for (int i = 0; i < game.length; ++i) {
				out.writeInt(game[i]);
			}
		}
	}

	/**
	 * The statistics and achievements.
	 */
	public static final class ProfileStore extends Store {

		private SaveData stats = new SaveData();

		ProfileStore() {
			super("profile");
		}

		public SaveData getStats() {
			return stats;
		}

		public void reset() {
			// A new SaveData replaces the old one, so references taken earlier from getStats keep
			// the old figures.
			stats = new SaveData();
		}

		/* One more game lost in mode 0-3 */
		public void addLoss(int mode) {
			// Mode 4 and any other number count no loss.
			switch (mode) {
				case 0: ++stats.challengeMisses; break;
				case 1: ++stats.singleMisses; break;
				case 2: ++stats.timeAttackMisses; break;
				case 3: ++stats.hardcoreMisses; break;
				default: break;
			}
		}

		public void unlockAchievement(int i) {
			stats.achievements[i] = true;
		}

		void read(DataInputStream in) throws IOException {
			stats.read(in);
		}

		void write(DataOutputStream out) throws IOException {
			stats.write(out);
		}
	}

	/**
	 * The 100 levels of a mode: a score or result each, and whether it is locked.
	 */
	public static final class LevelStore extends Store {

		/**
		 * 0, or -1 for Time Attack.
		 */
		private final int noResult;

		/**
		 * 100 levels of an int and a boolean each, 500 bytes a record. Until reset or load, every
		 * level reads as open with score 0.
		 */
		private final int[] scores = new int[100];

		private final boolean[] locked = new boolean[100];

		LevelStore(String name, int noResult) {
			super(name);
			this.noResult = noResult;
		}

		public int getScore(int i) {
			return scores[i];
		}

		public boolean isLocked(int i) {
			return locked[i];
		}

		/* Level 0 open, the others locked, no results */
		public void reset() {
			for (int i = 0; i < 100; ++i) {
				scores[i] = noResult;
				// Only level 0 starts unlocked.
				locked[i] = i != 0;
			}
		}

		void read(DataInputStream in) throws IOException {
			for (int i = 0; i < 100; ++i) {
				scores[i] = in.readInt();
				locked[i] = in.readBoolean();
			}
		}

		void write(DataOutputStream out) throws IOException {
			for (int i = 0; i < 100; ++i) {
				out.writeInt(scores[i]);
				out.writeBoolean(locked[i]);
			}
		}
	}
}
