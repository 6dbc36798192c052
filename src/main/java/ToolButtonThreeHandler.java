/*
 * On a press, runs menu action 3 for the frame's current tool, but only while tool label 3 is
 * enabled.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ToolButtonThreeHandler extends MouseAdapter {

	private ImageEditorFrame owner;

	ToolButtonThreeHandler(ImageEditorFrame owner) {
		this.owner = owner;
	}

	public final void mousePressed(MouseEvent e) {
		if (owner.toolLabels[3].isEnabled())
			owner.onMenuAction(3, owner.currentTool);
	}

}
