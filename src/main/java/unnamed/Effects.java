package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Particles: each is a sprite frame that moves from where it was spawned by its speed every update
 * until its life runs out. Positions and speeds are in 1/16 pixel.
 */
public final class Effects {

	/**
	 * At most 80 particles live at once.
	 */
	private static final int MAX = 80;

	private static final int[] x = new int[MAX];

	private static final int[] y = new int[MAX];

	private static final int[] dx = new int[MAX];

	private static final int[] dy = new int[MAX];

	private static final int[] frame = new int[MAX];

	private static final int[] life = new int[MAX];

	private static final Sprite[] sprite = new Sprite[MAX];

	public static void reset() {
		for (int i = 0; i < MAX; ++i) {
			life[i] = 0;
			// The slot keeps no sprite reference after a reset.
			sprite[i] = null;
		}
	}

	/* A particle at (px, py) in pixels moving (speedX, speedY) per update; kind 0 moves in a straight line, the only kind there is */
	public static void spawn(int px, int py, int speedX, int speedY, int kind, Sprite image, int imageFrame, int updates) {
		for (int i = 0; i < MAX; ++i) {
			// The first dead slot is reused. When all 80 are alive the new particle is dropped,
			// and updates of 0 or less leave the slot free.
			if (life[i] <= 0) {
				// Pixels become 1/16 pixel, so px 10 is stored as 160. Speeds are already in 1/16
				// pixel, so a speed of 16 moves one pixel per update.
				x[i] = px << 4;
				y[i] = py << 4;
				dx[i] = speedX;
				dy[i] = speedY;
				sprite[i] = image;
				frame[i] = imageFrame;
				life[i] = updates;
				return;
			}
		}
	}

	/* Moves every particle; true while any lives */
	public static boolean update() {
		boolean alive = false;
		for (int i = 0; i < MAX; ++i) {
			if (life[i] > 0) {
				x[i] += dx[i];
				y[i] += dy[i];
				--life[i];
				alive = true;
			}
		}
		return alive;
	}

	public static void paint(Graphics g) {
		for (int i = 0; i < MAX; ++i) {
			if (life[i] > 0) {
				sprite[i].setFrame(frame[i]);
				// Back to pixels, centred on the point: x 168 gives pixel 10, and a 6 wide frame
				// is drawn from 7.
				sprite[i].setPosition((x[i] >> 4) - (sprite[i].getWidth() >> 1), (y[i] >> 4) - (sprite[i].getHeight() >> 1));
				sprite[i].paint(g);
			}
		}
	}
}
