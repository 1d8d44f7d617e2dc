package unnamed;

/**
 * The player's settings for this run of the MIDlet.
 */
public final class Options {

	/**
	 * None of these settings are saved; each launch starts from these defaults.
	 */
	public static boolean firstLaunch = true;

	public static boolean soundEnabled;

	public static boolean soundActive;

	public static boolean musicEnabled;

	public static boolean vibrationEnabled;

	/* Set once the menu has applied the default settings */
	public static boolean defaultsSet;
}
