package unnamed;

/**
 * Colours and sprite frame tables shared by the screens.
 */
public final class Config {

	/**
	 * Colours are 0x00RRGGBB, the form Graphics.setColor takes.
	 */
	public static final int panelFill = 0x00FFF1C4;

	public static final int panelBorder = 0x00A05A14;

	public static final int scrollBarColor = 0x00A05A14;

	/* Frames of the five mode icons (sprite 7), then of the achievements and statistics icons (sprite 8) */
	public static final int[] modeFrames = { 0, 1, 2, 3, 4, 0, 1 };

	/* Frame of sprite 11 for each Time Attack result */
	public static final int[] rankFrames = { 0, 1, 2 };
}
