/*
 * Tracks modifier keys on the editor frame from every key event it sees, and clears the canvas
 * selection on Escape. Each call first resets all four flags, so they reflect only the current
 * event. Returning false lets normal key dispatch continue.
 */
import java.awt.KeyEventDispatcher;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

final class ModifierKeyDispatcher implements KeyEventDispatcher {

	private ImageEditorFrame owner;

	ModifierKeyDispatcher(ImageEditorFrame owner) {
		this.owner = owner;
	}

	public final boolean dispatchKeyEvent(KeyEvent e) {

		owner.altDown = owner.shiftDown = owner.ctrlDown = owner.shiftAltDown = false;

		int key = e.getKeyCode();

		if (e.getID() == KeyEvent.KEY_PRESSED) {

			// Shift and Alt held together set only the combined flag and skip the single-key
			// checks, Escape included.
			if ((e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0
					&& (e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) != 0)
				owner.shiftAltDown = true;

			if (!owner.shiftAltDown) {
				if (e.getKeyCode() == KeyEvent.VK_CONTROL)
					owner.ctrlDown = true;

				if (e.getKeyCode() == KeyEvent.VK_SHIFT)
					owner.shiftDown = true;

				if (e.getKeyCode() == KeyEvent.VK_ALT)
					owner.altDown = true;

				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					if (owner.canvasView != null && owner.canvasView.hasSelection)
						owner.canvasView.clearSelection();
				}
			}
		}

		if (e.getID() == KeyEvent.KEY_RELEASED) {
			if (key == KeyEvent.VK_CONTROL)
				owner.ctrlDown = false;
			if (key == KeyEvent.VK_SHIFT) {
				owner.shiftDown = false;
				owner.shiftAltDown = false;
			}
			if (key == KeyEvent.VK_ALT) {
				owner.altDown = false;
				owner.shiftAltDown = false;
			}
		}

		return false;
	}
}
