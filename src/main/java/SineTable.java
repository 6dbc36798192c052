/**
 * Precomputes 256 integers rising along a half cosine curve from 0 at index 0 to 128 at index 255.
 */
public final class SineTable {
	static int[] cosTable = new int[256];

	static {
		for (int i = 0; i < 256; i++) {
			cosTable[i] = (int) Math.round(64.0 - Math.cos(i * Math.PI / 255.0) * 64.0);
		}
	}
}
