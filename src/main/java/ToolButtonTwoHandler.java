/*
 * On a press, runs menu action 2 for the frame's current tool, but only while tool label 2 is
 * enabled.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ToolButtonTwoHandler extends MouseAdapter {

	private ImageEditorFrame owner;

	ToolButtonTwoHandler(ImageEditorFrame owner) {
		this.owner = owner;
	}

	public final void mousePressed(MouseEvent e) {
		if (owner.toolLabels[2].isEnabled())
			owner.onMenuAction(2, owner.currentTool);
	}
}
