/*
 * A mutable pixel rectangle with derived edges and centre.
 */
package unnamed;

public final class Rect {

	public int x;

	public int y;

	public int width;

	public int height;

	public Rect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public int right() {
		return x + width;
	}

	public int bottom() {
		return y + height;
	}

	/**
	 * Halving rounds down for odd sizes: x 10 and width 5 give 12.
	 */
	public int centerX() {
		return x + (width >> 1);
	}

	public int centerY() {
		return y + (height >> 1);
	}
}
