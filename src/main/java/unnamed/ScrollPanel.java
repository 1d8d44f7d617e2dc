package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A framed panel centred on the screen or on a given x. show() opens it from its centre over a few
 * animate() steps, hide() closes it the same way.
 */
public final class ScrollPanel {

	private static final int STEPS = 8;

	public boolean visible;

	public boolean expanding;

	public boolean collapsing;

	/* Fully open */
	public boolean shown;

	private final int fill;

	private final int border;

	private int width;

	private int height;

	private int top;

	/**
	 * Read when the panel is made, so the GameCanvas must exist first to set screenWidth.
	 */
	private int centerX = GameCanvas.screenWidth >> 1;

	private int step;

	public ScrollPanel(int fill, int border) {
		this.fill = fill;
		this.border = border;
	}

	/* A panel w wide and h high whose top is at y, centred on the screen */
	public void layout(int w, int h, int y) {
		layoutAt(w, h, y, GameCanvas.screenWidth >> 1);
	}

	public void layoutAt(int w, int h, int y, int centerX) {
		width = w;
		height = h;
		top = y;
		this.centerX = centerX;
	}

	public void setCenterX(int centerX) {
		this.centerX = centerX;
	}

	public int getCenterX() {
		return centerX;
	}

	public int getCenterY() {
		return top + (height >> 1);
	}

	public int getLeft() {
		return centerX - (width >> 1);
	}

	public int getRight() {
		return getLeft() + width;
	}

	public void show() {
		visible = true;
		expanding = true;
		collapsing = false;
		shown = false;
		// Opening always restarts from nothing, even when the panel is already open.
		step = 0;
	}

	public void hide() {
		expanding = false;
		collapsing = true;
		// visible stays true until animate has brought the step back to 0.
		shown = false;
	}

	/* One step of opening or closing */
	public void animate() {
		// Eight steps to open. The size at step s is s/8 of the full size, so a 200 wide panel is
		// 50 wide at step 2.
		if (expanding && ++step >= STEPS) {
			expanding = false;
			shown = true;
		} else if (collapsing && --step <= 0) {
			collapsing = false;
			visible = false;
		}
	}

	/* Draws the panel at its current size and clips to its inside */
	public void paint(Graphics g) {
		// At step 0 the size is 0 and nothing is filled.
		int w = width * step / STEPS;
		int h = height * step / STEPS;
		int x = centerX - (w >> 1);
		int y = getCenterY() - (h >> 1);
		g.setColor(fill);
		g.fillRect(x, y, w, h);
		g.setColor(border);
		// Minus one so the border lies inside the w by h area.
		g.drawRect(x, y, w - 1, h - 1);
		// The clip stays set after paint returns; the caller must reset it before drawing
		// elsewhere.
		g.setClip(x + 1, y + 1, w - 2, h - 2);
	}
}
