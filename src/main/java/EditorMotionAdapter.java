/*
 * Routes mouse drags and moves on the editor to its canvas view, and does nothing while no canvas
 * exists. A drag draws with the current tool unless the frame is pristine; a move shows the brush
 * cursor.
 */
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

final class EditorMotionAdapter extends MouseMotionAdapter {

	private ImageEditorFrame owner;

	EditorMotionAdapter(ImageEditorFrame owner) {
		this.owner = owner;
	}

	public final void mouseDragged(MouseEvent e) {
		if (owner.canvasView != null && !owner.pristine)
			owner.canvasView.onDraw(e.getX(), e.getY());
	}

	public final void mouseMoved(MouseEvent e) {
		if (owner.canvasView != null)
			owner.canvasView.onMove(e.getX(), e.getY());
	}
}
