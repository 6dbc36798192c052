/*
 * Routes mouse presses, releases and border crossings on the editor to its canvas view, and does
 * nothing while no canvas exists. A press focuses the canvas and, unless the frame is pristine,
 * reaches the canvas press handler; a right click also opens the popup menu. Entering the area
 * restores the current brush tool's size.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

final class EditorMouseAdapter extends MouseAdapter {

	private ImageEditorFrame owner;

	EditorMouseAdapter(ImageEditorFrame owner) {
		this.owner = owner;
	}

	public final void mousePressed(MouseEvent e) {

		int ex = e.getX();
		int ey = e.getY();

		if (owner.canvasView != null)
			owner.canvasView.requestFocus();

		if (owner.canvasView != null && !owner.pristine) {
			owner.canvasView.requestFocus();

			boolean rightClick = false;

			if (SwingUtilities.isRightMouseButton(e)) {
				rightClick = true;
			}

			// A disallowed right click returns before onPress, so the canvas never sees it and no
			// menu appears.
			if (rightClick && !EditorSettings.allowRightClick[0])
				return;

			owner.canvasView.onPress(ex, ey, rightClick);

			if (rightClick)
				owner.popupMenu.show(owner.canvasView, ex - owner.canvasView.getX(), ey
						- owner.canvasView.getY());
		}
	}

	public final void mouseReleased(MouseEvent e) {

		if (owner.canvasView != null)
			owner.canvasView.onRelease(e.getX(), e.getY());
	}

	public final void mouseExited(MouseEvent e) {

		if (owner.canvasView != null) {
			PhotoCanvas p = owner.canvasView;

			// brush-style tools show a hover preview in the tool panel
			if (p.tool == 5
					|| p.tool == 7
					|| p.tool == 8
					|| p.tool == 6
					|| p.tool == 9) {
				p.toolPanel.showCursor = false;
				p.toolPanel.overlay.repaint();
			}
		}
	}

	public final void mouseEntered(MouseEvent e) {

		if (owner.canvasView != null) {
			PhotoCanvas p = owner.canvasView;

			if (p.tool == 5
					|| p.tool == 7
					|| p.tool == 8
					|| p.tool == 6
					|| p.tool == 9) {
				// Tool numbers 5 to 9 map to brushSizes indexes 0 to 4; for example, tool 7 takes
				// brushSizes[2].
				switch (p.tool) {
				case 5:
					p.brushSize = PhotoCanvas.brushSizes[0];
					break;
				case 6:
					p.brushSize = PhotoCanvas.brushSizes[1];
					break;
				case 7:
					p.brushSize = PhotoCanvas.brushSizes[2];
					break;
				case 8:
					p.brushSize = PhotoCanvas.brushSizes[3];
					break;
				case 9:
					p.brushSize = PhotoCanvas.brushSizes[4];
					break;
				}
			}
		}
	}
}
