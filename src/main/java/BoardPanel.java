/*
 * Paints the column of forty tiles for the editor frame. Each tile is drawn at the owner's texture
 * size with an overlay image and a one-based number, plus a lock on tiles past the visible limit
 * when the list is not expanded. Rows start at y=5 and are spaced textureSize+5 apart. All state
 * is read from the owning frame: a pristine frame blanks the whole list. Otherwise the selected
 * cell (index 0) gets a highlight and checkmark, and the hovered cell (index 1) gets the mark
 * colour.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

final class BoardPanel extends JPanel {           	
	private ImageEditorFrame owner = null;
	
    BoardPanel (ImageEditorFrame owner) {
    	this.owner = owner; 
    }
        
    @Override
    public final void paintComponent (Graphics g) {   
    	Graphics2D g2d = (Graphics2D) g;    	        
    	super.paintComponent(g2d);       	
    	int y = 5;
    	
    	for (int i=0 ; i<40 ; i++) {  		
    		g2d.drawImage(Assets.textureTiles[i], 5, y, owner.textureSize, owner.textureSize, null);
    		g2d.drawImage(owner.xballImage, 10, y+5, null);
    		g2d.setColor(Color.BLACK);
    		g2d.drawString(""+(i+1), 20, y+20);
    		// lock tiles beyond the visible limit
    		if (!EditorSettings.registered[0] && i>EditorSettings.visibleLimit[0])g2d.drawImage(owner.lockImage, 25, y+20, null);      				
    		y+=owner.textureSize+5;     		   	
    	}
    	    	    	
    	// The blanking fill runs after the tiles are drawn, so in a pristine frame it paints over
    	// them.
    	if (owner.pristine) {
    		// fill in the full background
    		g2d.setColor(EditorSettings.backgroundColor);
        	g2d.fillRect(0, 0, owner.textureList.getWidth(),owner.textureList.getHeight());
        	return;
        }   
    	 	    	
    	if (owner.selectedCell[0] >= 0) {
    		// A selected cell past the visible limit returns early, which also skips the hover
    		// mark below.
    		if ((owner.selectedCell[0] > EditorSettings.visibleLimit[0]) && !EditorSettings.registered[0])return;				      	
 	    	g2d.setColor(EditorSettings.highlightColor); 	 	    	    	
        	// selected tile
        	g2d.fillRect(5,
        			(5*(owner.selectedCell[0]+1)) + (owner.selectedCell[0]*owner.textureSize), owner.textureSize, owner.textureSize);       	
         	// The row top is 5*(i+1)+i*textureSize, which matches the loop's y stepping: for cell
         	// 2 at size 60 that is 15+120=135, the same as 5+65+65. The checkmark sits 35 pixels
         	// below that row top.
         	g2d.drawImage(owner.checkmarkImage, 25, (5*(owner.selectedCell[0]+1)) + (owner.selectedCell[0]*owner.textureSize) + 35, null);
        }  
    	
    	if (owner.selectedCell[1] >= 0) {
    		if ((owner.selectedCell[1] > EditorSettings.visibleLimit[0]) && !EditorSettings.registered[0])return;					      
 	    	g2d.setColor(EditorSettings.markColor);  	 	    	    	
        	// tile under the mouse
        	g2d.fillRect(5,
        			(5*(owner.selectedCell[1]+1)) + (owner.selectedCell[1]*owner.textureSize), owner.textureSize, owner.textureSize);       	
        }         
	}   
    
}
