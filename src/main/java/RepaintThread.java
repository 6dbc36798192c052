/*
 * Daemon loop that runs while it is still its panel's animator and no stop has been requested. On
 * each pass it repaints the selection's bounding rectangle on the overlay, then sleeps 50 ms,
 * which drives the marching-ants animation.
 */
import java.awt.Rectangle;
import java.awt.Shape;

final class RepaintThread extends Thread {
	volatile boolean stopRequested = false;
	private MarchingAntsPanel owner;

	RepaintThread(MarchingAntsPanel panel) {
		this.owner = panel;
		setDaemon(true);
	}

	@Override
	public final void run() {
		while (this.owner.animator == this) {
			try {
				if (this.stopRequested) {
					return;
				}
				// Indices 0 and 1 give the position and indices 4 and 5 the size; when a view
				// transform exists, the rectangle is mapped through it.
				Shape shape = new Rectangle(this.owner.frame.canvasView.selectionBounds[0],
						this.owner.frame.canvasView.selectionBounds[1], this.owner.frame.canvasView.selectionBounds[4],
						this.owner.frame.canvasView.selectionBounds[5]);
				if (this.owner.frame.canvasView.transform != null) {
					shape = this.owner.frame.canvasView.transform
							.createTransformedShape(new Rectangle(this.owner.frame.canvasView.selectionBounds[0],
									this.owner.frame.canvasView.selectionBounds[1],
									this.owner.frame.canvasView.selectionBounds[4],
									this.owner.frame.canvasView.selectionBounds[5]));
				}
				Rectangle bounds = shape.getBounds();
				if (bounds != null) {
					// Pads 2 pixels on each side so that pixels just outside the shape's edge are
					// repainted too, e.g. (10,10,100,50) becomes (8,8,104,54).
					bounds.setBounds(bounds.x - 2, bounds.y - 2, bounds.width + 4,
							bounds.height + 4);

					this.owner.repaintRegion(bounds);
					Thread.sleep(50L);
				} else {
					return;
				}
			} catch (Exception e) {
			}
		}
	}
}
