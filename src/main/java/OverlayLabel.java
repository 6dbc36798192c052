/*
 * Transparent label that does all the painting for a MarchingAntsPanel. It hands its Graphics to
 * the panel, draws the selection through paintAreas while the panel is animating, and draws the
 * brush cursor as a tinted circle.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;

final class OverlayLabel extends JLabel {
	private Color tint;
	private MarchingAntsPanel owner;

	OverlayLabel(MarchingAntsPanel panel, Color color) {
		this.owner = panel;
		this.tint = color;
	}

	@Override
	protected final synchronized void paintComponent(Graphics g) {
		this.owner.graphics = ((Graphics2D) g);
		this.owner.graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		this.owner.graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		if (this.owner.animating) {
			this.owner.paintAreas();
		}
		if (this.owner.showCursor) {
			this.owner.graphics.setStroke(new BasicStroke(3.0F));
			this.owner.graphics.setColor(this.tint);
			if (this.owner.frame.canvasView.zoom != 1.0D) {
				this.owner.graphics.setTransform(this.owner.frame.canvasView.transform);
			}
			// The oval is centered on the cursor: a cursor at (100,100) with diameter 10 gives a
			// 10-wide box at (95,95).
			this.owner.graphics.drawOval(this.owner.cursorX - this.owner.diameter / 2,
					this.owner.cursorY - this.owner.diameter / 2, this.owner.diameter, this.owner.diameter);
		}
	}
}
