/*
 * A thread that merges the canvas's matched paths into one area: the first path forms the area and
 * each later path is subtracted from it. If the result's bounds are 4 pixels or less in either
 * dimension, nothing further happens. Otherwise the area becomes the canvas selection, is added to
 * the shared shape list, and the tool panel redraws it.
 */
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;

final class AreaBuilder extends Thread {       
	boolean cancelled = false;	
	private PhotoCanvas shape;
	
	AreaBuilder(PhotoCanvas sh) {
		super();		
		this.shape = sh;		
	}
				
    @Override
	public final void run() {				
    	// The cancelled flag is checked only once, before any work starts.
    	if (cancelled) return;
    	
    	PhotoCanvas.traceMarquee(shape);
		if (shape.matches != null && shape.matches.size() > 0) {
			for (int i = 0; i < shape.matches.size(); i++) {
				GeneralPath path = (GeneralPath) shape.matches.get(i);
				if (i == 0) {
					shape.shapeArea = new Area(path);
				} 
				else {
					Area area = new Area(path);
					shape.shapeArea.subtract(area);
				}
			}
					
			if (shape.shapeArea.getBounds().getWidth() <= 4 || shape.shapeArea.getBounds().getHeight() <= 4) return; 
			shape.hasSelection = true;			
			EditorSettings.selectionAreas.add(shape.shapeArea);								
			shape.selectedArea = shape.shapeArea;		
			shape.updateBounds();					
			shape.toolPanel.translateAreas();					
		}       
	}   
}
