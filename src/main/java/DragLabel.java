/*
 * A fixed-size label that acts as a title bar for a dialog; its press and motion listeners record
 * the grab point and move the dialog while the mouse drags. It paints a filled rectangle whose
 * colour follows state: 1 normal, 2 hover, 3 pressed. It then draws its text field, if set, in
 * black bold 10-point type near the top left. The listeners write dragStartX, dragStartY and state
 * directly and repaint the label.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JDialog;
import javax.swing.JLabel;

// header bar that drags its dialog around
public final class DragLabel 
           extends JLabel 
           implements EditorSettings { 	

	JDialog dialog = null;
	/**
	 * Holds the mouse position within the label at the last press, used as the grab offset while
	 * dragging.
	 */
	int dragStartX =0;
	int dragStartY = 0;
    private int width;
    private int height;
    /**
     * Any value other than 1, 2 or 3 leaves the background unpainted.
     */
    int state = 1;
    
    @SuppressWarnings("unused")
	private int anchor = 0;
    private int offset;
    private Color fillColor; 
    String text = null; 
    
    public DragLabel(JDialog dialog, int w, int h, Color c, int borderWidth) {
    	  
          super();
          anchor = 0;
          this.dialog = dialog;
          this.width = w;
          this.height = h;          
          this.fillColor = c;
          this.offset = 0;
          setBorder(null); 
          setBounds(0, 0, width, height );
          setLocation(0, 0);
          // Giving preferred, minimum and maximum sizes the same w by h keeps layout managers from
          // stretching or shrinking the label.
          setPreferredSize(new Dimension(width, height));
          setMinimumSize(new Dimension(width, height));
          setMaximumSize(new Dimension(width, height));
          addMouseListener(new DragPressListener(this));
          addMouseMotionListener(new DragMotionListener(this)); 
    	
    }
        
    @Override
    public final void paintComponent (Graphics g) {
    	
    	Graphics2D g2 = (Graphics2D) g;    	
    	    	
    	// With a null fill colour no background is drawn for any state, hover and press included.
    	if (fillColor != null) {    		          	
	    	
    		if (state == 1) {
	        	g2.setColor(fillColor);	    	    
		    	g2.fillRect(offset, offset, width, height);	
	        }
	        
	        if (state == 2) {	        	
	        	g2.setColor(hoverColor);
		        g2.fillRect(offset, offset, width, height);	        	
	        }
	        
	        if (state == 3) {	        	
	        	g2.setColor(pressColor);
		        g2.fillRect(offset, offset, width, height);	        	
	        }
    	}
		        
        // super.paintComponent is never called, so the label's own JLabel text is not painted;
        // only this text field is drawn.
        if (text != null) {
        	g2.setColor(Color.black);
        	g2.setFont(new Font("default", Font.BOLD, 10));
        	g2.drawString(text, 5, 12);
        }	   	    	
    }   	
}
