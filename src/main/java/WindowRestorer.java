/*
 * Restores the editor frame to a fixed 600 by 400 size at position 200,200 whenever its window
 * returns to the normal state.
 */
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowRestorer extends WindowAdapter {

	private ImageEditorFrame owner;

	WindowRestorer(ImageEditorFrame owner) {
		this.owner = owner;
	}

	public final void windowStateChanged(WindowEvent e) {

		if (e.getNewState() == Frame.NORMAL) {
			owner.setSize(600, 400);
			owner.setLocation(200, 200);
		}

		if (e.getNewState() == Frame.MAXIMIZED_BOTH) {

		}
	}
}
