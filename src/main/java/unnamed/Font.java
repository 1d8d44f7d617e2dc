/*
 * Wraps a device font so that screens can measure and draw char arrays. Each draw sets the font
 * and colour on the Graphics first, so callers need not set them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A device font that draws in black.
 */
public final class Font {

	private final javax.microedition.lcdui.Font font;

	public Font(javax.microedition.lcdui.Font font) {
		this.font = font;
	}

	public void drawChars(Graphics g, char[] chars, int x, int y, int anchor) {
		g.setFont(font);
		// Colour 0 is black; it replaces whatever colour the caller left on the Graphics.
		g.setColor(0);
		g.drawChars(chars, 0, chars.length, x, y, anchor);
	}

	public int getHeight() {
		return font.getHeight();
	}

	public int stringWidth(char[] chars) {
		return font.charsWidth(chars, 0, chars.length);
	}

	/* Width of a wide character */
	public int getCharWidth() {
		return font.charWidth('M');
	}

	/**
	 * The three format methods give the plain decimal number with no grouping or padding; for
	 * example, 1500 gives "1500".
	 */
	public static String formatPoints(int points) {
		return String.valueOf(points);
	}

	public static String formatCount(int count) {
		return String.valueOf(count);
	}

	public static String formatAverage(int average) {
		return String.valueOf(average);
	}
}
