/*
 * Mouse handler for a texture thumbnail that ignores every event while the thumbnail is blank. Entering and leaving
 * set and clear the thumbnail's marked flag. A press highlights the thumbnail, clears marked, repaints it
 * and passes its source to the frame's onTextureChanged.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class PressHoverListener extends MouseAdapter {
	private ThumbnailLabel owner;

	PressHoverListener(ThumbnailLabel owner) {
		this.owner = owner;
	}

	@Override
	public final void mousePressed(MouseEvent event) {
		if (this.owner.blank) {
			return;
		}
		this.owner.highlighted = true;
		this.owner.marked = false;
		this.owner.repaint();
		this.owner.owner.onTextureChanged(this.owner.source);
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
