/*
 * An icon label for a texture thumbnail that paints an overlay from three flags. blank fills the
 * whole label with the background colour. highlighted draws the highlight colour and a checkmark,
 * and marked draws the mark colour. The two constructors differ only in the source value they
 * record: 0 for a BufferedImage, 1 for a general Image.
 */
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public final class ThumbnailLabel extends JLabel 
implements EditorSettings, Assets { 
	/**
	 * blank starts true, so a new thumbnail shows only background until the flag is cleared.
	 */
	boolean blank = true;	
	int source;	
	
	private int tileSize = 60;   
	
	ImageEditorFrame owner = null;	
    
	boolean highlighted;
	boolean marked;
		
	public ThumbnailLabel(ImageEditorFrame owner,BufferedImage i,int num) {
    	super();    
    	this.owner = owner;
    	source = 0;
        setIcon(new ImageIcon(i));
        init();
    }  
	
	public ThumbnailLabel(ImageEditorFrame owner,Image i,int num) {
    	super();    
    	this.owner = owner;
    	source = 1;
        setIcon(new ImageIcon(i));
        init();
    }
     
	private void init() {		
        marked = false;
        highlighted = false;
        
    	addMouseListener(new PressHoverListener(this) );
    }  
	   
	protected final void setHighlighted(boolean o) {
		highlighted = o;
		repaint();
	}
       
    @Override
    public final void paintComponent (Graphics g) {
    	
    	Graphics2D g2d = (Graphics2D) g;  
    	
    	super.paintComponent(g2d);     
    	    	
    	if (blank) {
			g2d.setColor(backgroundColor);
			g2d.fillRect(0, 0, this.getWidth(), this.getHeight());
			return;
		}
    	  	    	
    	if (highlighted) {
    		g2d.setColor(highlightColor);
			// The overlays cover a 60x60 square starting 5 pixels down, regardless of the label's
			// size.
			g2d.fillRect(0, 5, tileSize, tileSize);
			g2d.drawImage(owner.checkmarkImage, 20, 20, null);
		}
		
		// Marked is drawn after highlighted, so with both flags set the mark colour fills over the
		// highlight square.
		if (marked) {
			g2d.setColor(markColor);
			g2d.fillRect(0, 5, tileSize, tileSize);
		}
    }
}
