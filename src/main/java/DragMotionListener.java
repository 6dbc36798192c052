/*
 * Moves the label's dialog during a drag. The new location is the dialog's position plus how far
 * the mouse has moved from the recorded grab point.
 */
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

final class DragMotionListener extends MouseMotionAdapter {
    
	private DragLabel label;
   
	DragMotionListener(DragLabel label) {
    	this.label = label;
    }   
   
    @Override
    public final void mouseDragged(MouseEvent e) {		
		// For example, with the dialog at (200,100), a grab at (30,5) and a drag event at (40,8),
		// the new location is (210,103).
		int tempX = label.dialog.getX() + e.getX()-label.dragStartX;
		int tempY = label.dialog.getY() + e.getY()-label.dragStartY;
		// keep the dialog inside the allowed screen area
		if ((tempX > 20-label.dialog.getWidth()) && (((tempY > 20)) && (tempX < (EditorSettings.boundsWidth-20)) && (tempY < (EditorSettings.boundsHeight-40)))) { 
			label.dialog.setLocation(tempX,tempY);
		}
    }
}
