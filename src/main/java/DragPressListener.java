/*
 * Updates the label's visual state from mouse events and records the press point. A press stores
 * the grab offset and shows the pressed colour, release and exit return to normal, and enter shows
 * hover; each event is followed by a repaint.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class DragPressListener extends MouseAdapter {
    
	private DragLabel label;
    
	DragPressListener(DragLabel label) {
    	this.label = label;
    	
    }   

    @Override
    public final void mousePressed(MouseEvent e) {    	
    	// DragMotionListener subtracts this offset from later drag positions, so the dialog moves
    	// together with the point that was grabbed.
    	label.dragStartX = e.getX();    	
    	label.dragStartY = e.getY();
    	label.state = 3;
    	label.repaint();
    }
    
    @Override
    public final void mouseReleased(MouseEvent e) {    	   	
    	// After release the state is normal even if the pointer is still over the label, until the
    	// pointer leaves and re-enters.
    	label.state = 1;
    	label.repaint();
    }
       
     @Override
     public final void mouseEntered(MouseEvent e) {    	
    	 label.state = 2;
    	 label.repaint();
     }
    
     @Override
     public final void mouseExited(MouseEvent e) {    	  	
    	 label.state = 1;
    	 label.repaint();
     }
}
