/**
 * Holds three float components and an alpha, which toString formats as h, s, l and alpha.
 */
public final class HSLColor {
	private float[] hsb = new float[3];
	private float alpha;
	
	@Override
	public String toString() {
		return ("HSLColor[" + "h=" + hsb[0] + ",s=" + hsb[1] + ",l=" + hsb[2]
		+ ",alpha=" + alpha + "]");
	}   
}
