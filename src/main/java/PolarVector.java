/**
 * Holds a 2D vector as x and y. setAngle fills them from an angle's cosine and sine, with one
 * special-cased angle. normalize scales them to unit magnitude and leaves a zero vector at zero.
 */
final class PolarVector {
	double x;
	double y;
	double magnitude;
	private double angle;

	public PolarVector(double x, double y) {
		this.x = x;
		this.y = y;
	}

	final void setPosition(double x, double y) {
		this.x = x;
		this.y = y;
	}

	final void setAngle(double angle) {
		this.angle = angle;
		if (angle == 6.283185307179586D) {
			this.x = 1.0D;
			this.y = 0.0D;
		} else {
			this.x = Math.cos(angle);
			this.y = Math.sin(angle);
		}
	}

	final void normalize() {
		this.magnitude = Math.sqrt(this.x * this.x + this.y * this.y);
		double d = this.magnitude == 0.0D ? 0.0D : 1.0D / this.magnitude;
		this.x *= d;
		this.y *= d;
	}
}
