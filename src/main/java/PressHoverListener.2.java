/*
 * Mouse handler for a Tile that ignores every event while the tile is blank. Entering and leaving
 * set and clear the tile's marked flag. A press highlights the tile, clears marked, repaints it
 * and passes its source to the tile owner's activate.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class PressHoverListener extends MouseAdapter {
	private Tile owner;

	PressHoverListener(Tile tile) {
		this.owner = tile;
	}

	@Override
	public final void mousePressed(MouseEvent event) {
		if (this.owner.blank) {
			return;
		}
		this.owner.highlighted = true;
		this.owner.marked = false;
		this.owner.repaint();
		this.owner.owner.activate(this.owner.source);
	}

	@Override
	public final void mouseExited(MouseEvent event) {
		if (this.owner.blank) {
			return;
		}
		this.owner.marked = false;
		this.owner.repaint();
	}

	@Override
	public final void mouseEntered(MouseEvent event) {
		if (this.owner.blank) {
			return;
		}
		this.owner.marked = true;
		this.owner.repaint();
	}
}
