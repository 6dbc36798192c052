/*
 * A thread that merges the canvas's matched paths into one area: the first path forms the area and
 * each later path is subtracted from it. If the result's bounds are 4 pixels or less in either
 * dimension, nothing further happens. Otherwise the area becomes the canvas selection, is added to
 * the shared selectionAreas list, and the tool panel redraws it.
 */
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;

final class AreaBuilder extends Thread {       
	boolean cancelled = false;	
	private PhotoCanvas canvas;
	
	AreaBuilder(PhotoCanvas canvas) {
		super();		
		this.canvas = canvas;		
	}
				
    @Override
	public final void run() {				
    	// The cancelled flag is checked only once, before any work starts.
    	if (cancelled) return;
    	
    	PhotoCanvas.traceMarquee(canvas);
		if (canvas.matches != null && canvas.matches.size() > 0) {
			for (int i = 0; i < canvas.matches.size(); i++) {
				GeneralPath path = (GeneralPath) canvas.matches.get(i);
				if (i == 0) {
					canvas.shapeArea = new Area(path);
				} 
				else {
					Area area = new Area(path);
					canvas.shapeArea.subtract(area);
				}
			}
					
			if (canvas.shapeArea.getBounds().getWidth() <= 4 || canvas.shapeArea.getBounds().getHeight() <= 4) return; 
			canvas.hasSelection = true;			
			EditorSettings.selectionAreas.add(canvas.shapeArea);								
			canvas.selectedArea = canvas.shapeArea;		
			canvas.updateBounds();					
			canvas.toolPanel.translateAreas();					
		}       
	}   
}
