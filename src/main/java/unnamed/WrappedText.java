package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A text broken into lines that fit a width, at spaces and newlines. A word wider than the width
 * stands on a line of its own.
 */
public final class WrappedText {

	private final Font font;

	private final Vector lines = new Vector();

	private int scroll;

	public WrappedText(Font font) {
		this.font = font;
	}

	public void setText(String text, int width) {
		lines.removeAllElements();
		int start = 0;
		// <= makes a text ending in '\n' end with an empty line; "a\n" gives "a" and "", and ""
		// gives one empty line.
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			wrapParagraph(text.substring(start, end), width);
			start = end + 1;
		}
	}

	private void wrapParagraph(String paragraph, int width) {
		String line = "";
		int start = 0;
		// <= so the last word is taken as well. Double spaces give empty words that keep both
		// spaces.
		while (start <= paragraph.length()) {
			int end = paragraph.indexOf(' ', start);
			if (end < 0) {
				end = paragraph.length();
			}
			String word = paragraph.substring(start, end);
			String joined = line.length() == 0 ? word : line + " " + word;
			// A line's first word is never moved down, so a word wider than the width stands
			// alone.
			if (line.length() > 0 && font.stringWidth(joined.toCharArray()) > width) {
				lines.addElement(line);
				line = word;
			} else {
				line = joined;
			}
			start = end + 1;
		}
		lines.addElement(line);
	}

	public int getHeight() {
		return lines.size() * font.getHeight();
	}

	public String getLine(int i) {
		return (String) lines.elementAt(i);
	}

	public int getScroll() {
		return scroll;
	}

	public void setScroll(int scroll) {
		this.scroll = scroll;
	}

	/* Draws the lines inside area, moved up by the scroll; the anchor places them left, centred or right */
	public void paint(Graphics g, Rect area, int anchor) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// clipRect narrows the caller's clip, which is saved above and restored at the end.
		g.clipRect(area.x, area.y, area.width, area.height);
		int x = area.x;
		if ((anchor & Graphics.HCENTER) != 0) {
			x = area.centerX();
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x = area.right();
		}
		int y = area.y - scroll;
		for (int i = 0; i < lines.size(); ++i) {
			if (y + font.getHeight() > area.y && y < area.bottom()) {
				font.drawChars(g, getLine(i).toCharArray(), x, y, anchor);
			}
			y += font.getHeight();
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
