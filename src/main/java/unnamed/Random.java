package unnamed;

public final class Random {

	private static final java.util.Random generator = new java.util.Random();

	/* A number from 0 to n - 1 */
	public static int nextInt(int n) {
		// n must be positive or java.util.Random throws.
		return generator.nextInt(n);
	}
}
