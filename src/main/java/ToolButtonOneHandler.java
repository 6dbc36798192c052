/*
 * On a press, runs menu action 1 for the frame's current tool, but only while tool label 1 is
 * enabled.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ToolButtonOneHandler extends MouseAdapter {

	private ImageEditorFrame owner;

	ToolButtonOneHandler(ImageEditorFrame owner) {
		this.owner = owner;
	}

	public final void mousePressed(MouseEvent e) {
		if (owner.toolLabels[1].isEnabled())
			owner.onMenuAction(1, owner.currentTool);
	}
}
