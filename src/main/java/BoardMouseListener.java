/*
 * Handles presses on the tile list. The owner's selectTextureCell maps the click to a cell.
 * For an unlocked cell, that tile is drawn into the shared scratch image, a 60x60 crop is stored as
 * texture 0, and the crop is handed to the effect editor. A press on a locked cell instead restores
 * the earlier texture-button highlight or the earlier selection.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class BoardMouseListener extends MouseAdapter {
	private ImageEditorFrame owner = null;
	
    BoardMouseListener (ImageEditorFrame owner) {
    	this.owner = owner;
    }
        
    @Override
    public final void mousePressed(MouseEvent e) {    	    	
    	if (owner.pristine)return;
    	
    	owner.activeTool = 0;
  
    	// The prior selection and button highlights are saved before selectCell overwrites them,
    	// so a press on a locked cell can roll them back.
    	int previousCell = owner.selectedCell[0];
    	boolean[] wasHighlighted = {false,false};
    	
    	// remember which texture buttons were highlighted
    	for (int i=0;i<2;i++) {
        	wasHighlighted[i] = owner.textureButtons[i].highlighted;       		        	
    	}    
    	
		owner.selectTextureCell(e.getX(),e.getY());  
		
		// A negative cell means the press landed on no tile.
		if (owner.selectedCell[0] < 0) {
			return;
		}  
		owner.extraParams[0] = 0;
		
		// locked tile (not expanded)
		if ((!EditorSettings.registered[0]) && (owner.selectedCell[0] > EditorSettings.visibleLimit[0])) {
			if (wasHighlighted[0]) {
				owner.textureButtons[0].setHighlighted(true);				
			}
			else if (wasHighlighted[1]) {
				owner.textureButtons[1].setHighlighted(true);				
			}
			else owner.selectedCell[0] = previousCell;				
			return;
		}	
			
		// copy the chosen tile into the source image
		Assets.scratchGraphics.drawImage(Assets.textureTiles[EditorSettings.activeSlots[0]], 0, 0, null);
		owner.textureImages[0] = Assets.scratchImage.getSubimage(0, 0, 60, 60);
		owner.effectEditor.open(true,0,owner.selectedCell[0]);    	
    }  
    
      
    @Override
    public final void mouseExited(MouseEvent e) {
    	if (owner.pristine)return;
    	// -1 clears the hover cell so the panel stops drawing its mark.
    	owner.selectedCell[1] = -1;   	
    	owner.textureList.repaint();
    }    
}
