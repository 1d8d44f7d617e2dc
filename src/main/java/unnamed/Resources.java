package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Images, sprites, fonts and texts by number. Image i is /img/i.png; sprite i is /spr/i.png, a row
 * of spriteFrames[i] frames of equal width; text set i in language l is /txt/l_i.txt.
 */
public final class Resources {

	/**
	 * The array sizes fix the numbers allowed: images 0-12, sprites 0-11, fonts 0-2, text set 0.
	 */
	public static Image[] images = new Image[13];

	public static Sprite[] sprites = new Sprite[12];

	public static Font[] fonts = new Font[3];

	public static TextSet[] texts = new TextSet[1];

	public static String language;

	/**
	 * Frames in each sprite strip, indexed by sprite number.
	 */
	private static final int[] spriteFrames = { 8, 2, 6, 4, 2, 2, 12, 5, 2, 2, 0, 3 };

	/* Face style and size of each font */
	private static final int[][] fontStyles = {
			{ javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL },
			{ javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_MEDIUM },
			{ javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_SMALL } };

	public static void loadImage(int i) {
		images[i] = createImage("/img/" + i + ".png");
	}

	public static void loadImages(int[] list) {
		for (int i = 0; i < list.length; ++i) {
			loadImage(list[i]);
		}
	}

	public static void unloadImages() {
		for (int i = 0; i < images.length; ++i) {
			images[i] = null;
		}
	}

	public static void loadSprite(int i) {
		Image image = createImage("/spr/" + i + ".png");
		// Frames are of equal width, so a 256 wide strip of 8 frames gives 32 pixel frames.
		// Leftover columns are dropped by the integer division.
		sprites[i] = new Sprite(image, image.getWidth() / spriteFrames[i], image.getHeight());
	}

	public static void loadSprites(int[] list) {
		for (int i = 0; i < list.length; ++i) {
			loadSprite(list[i]);
		}
	}

	public static void unloadSprite(int i) {
		sprites[i] = null;
	}

	public static void loadFont(int i) {
		fonts[i] = new Font(javax.microedition.lcdui.Font.getFont(
				javax.microedition.lcdui.Font.FACE_PROPORTIONAL, fontStyles[i][0], fontStyles[i][1]));
	}

	public static void loadFonts(int[] list) {
		for (int i = 0; i < list.length; ++i) {
			loadFont(list[i]);
		}
	}

	/* Loads text set i in the current language */
	public static void loadTexts(int i) {
		// With language "en", set 0 is read from /txt/en_0.txt.
		texts[i] = new TextSet("/txt/" + language + "_" + i + ".txt");
	}

	public static void setLanguage(String code) {
		language = code;
	}

	/* Drops every image, sprite, font and text set */
	public static void release() {
		unloadImages();
		for (int i = 0; i < sprites.length; ++i) {
			sprites[i] = null;
		}
		for (int i = 0; i < fonts.length; ++i) {
			fonts[i] = null;
		}
		// Only set 0 exists. The language is kept across a release.
		texts[0] = null;
	}

	private static Image createImage(String name) {
		try {
			// A missing image stops loading with an unchecked exception naming the path.
			return Image.createImage(name);
		} catch (IOException e) {
			throw new RuntimeException("Missing " + name);
		}
	}
}
