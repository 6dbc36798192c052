/*
 * A mouse adapter that keeps a reference to its thumbnail label but overrides no handlers, so
 * MouseAdapter's empty methods receive every event.
 */
import java.awt.event.MouseAdapter;

final class PressHoverListener extends MouseAdapter {
    
	private ThumbnailLabel owner;
   
	PressHoverListener(ThumbnailLabel owner) {
    	this.owner = owner;    	
    }   
}
