/*
 * Tracks mouse movement over the tile list. Unless the frame is pristine, it sets the owner's
 * active tool to 1 and passes the position to selectTextureCell.
 */
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

final class BoardMotionListener extends MouseMotionAdapter {
	private ImageEditorFrame owner = null;

    BoardMotionListener (ImageEditorFrame editorFrame) {
    	this.owner = editorFrame;    	
    }       
   
    @Override
    public final void mouseMoved(MouseEvent e) { 
    	if (owner.pristine)return;
    	owner.activeTool = 1;
    	owner.selectTextureCell(e.getX(),e.getY());    	
    }    
}
