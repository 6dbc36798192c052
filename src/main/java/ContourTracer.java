/*
 * Selects a region of similar colour around a seed pixel and turns its outline into closed paths,
 * in two calls that share static state. First, traceEdges runs a scanline flood fill that marks
 * member pixels with 256 in the mask and grows a bounding box. It then records each boundary side
 * of every marked pixel as a unit edge in edgeStarts and edgeEnds. buildPaths consumes those
 * edges, chaining each edge that meets the current point, and closes a path when none does.
 * Because edges and bounds are static, buildPaths must be called after traceEdges. cancel flips a
 * flag that both loops poll.
 */
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Stack;
import java.util.Vector;

/** 
 * Flood-fills a region of similar color and traces its outline into paths.
 */
public final class ContourTracer extends ColorBlend  {
		
	static Color clearColor = new Color(0,0,0,0);
	static int transparent = clearColor.getRGB();	
	static int fillColor = Color.white.getRGB();
	static Point p = new Point();
	/**
	 * These are parallel lists: the edge at index i runs from edgeStarts[i] to edgeEnds[i], so
	 * both lists must always be added to and removed from together.
	 */
	static Vector edgeStarts = new Vector();
	static Vector edgeEnds = new Vector();
	/**
	 * cancel clears this flag, and traceEdges and buildPaths each set it back to true when they
	 * start, so a cancel only stops the run in progress.
	 */
	private static volatile boolean running = true;
	/**
	 * Holds the bounding box of filled pixels as minX, minY, maxX, maxY. traceEdges seeds it with
	 * 10000 and 0 so the first filled pixel sets all four values.
	 */
	static int[] bounds = new int[4];
	/**
	 * Holds int[3] spans of {left x, right x, row y} whose rows above and below still need
	 * scanning.
	 */
	private static Stack spanStack = new Stack();
	/**
	 * lastPoint is the last vertex written to the path and currentPoint is the pending vertex not
	 * yet written; extendPath uses the pair to drop redundant vertices.
	 */
	private static Point2D lastPoint;
	private static Point2D currentPoint;
   	
   	public static void cancel() {
   		running = false;   	
   	}

    public static void clearArea(Graphics2D g2, int w, int h) {
	    Composite saveComposite = g2.getComposite(); 
	    // clear a w by h area, then restore the previous composite
	    g2.setComposite(AlphaComposite.Clear);	    
	    g2.fill(new Rectangle2D.Float(0, 0, w, h));
	    g2.setComposite(saveComposite);
	}
       
    
    /**
     * Writes the pending vertex only when it turns a corner. If the pending point equals the last
     * point, or lies on one vertical or horizontal line with both neighbours, it is replaced by
     * endPoint without a line. For example, edges (0,0)-(1,0)-(2,0)-(2,1) emit (2,0) but not
     * (1,0), so the top side becomes a single segment.
     */
    private static void extendPath (GeneralPath path, Point2D endPoint) {   
    	// easy check to eliminate colinear and duplicates
    	if (lastPoint.getX()==currentPoint.getX() && lastPoint.getY()==currentPoint.getY()) {
    		currentPoint = endPoint;
    		return;
    	}
    	if ((lastPoint.getX()==currentPoint.getX() && currentPoint.getX()==endPoint.getX()) ||
    		(lastPoint.getY()==currentPoint.getY() && currentPoint.getY()==endPoint.getY())) {
    		currentPoint = endPoint;
    		return;
    	}    	       	
    	path.lineTo(currentPoint.getX(), currentPoint.getY());    	
    	lastPoint = currentPoint;
    	currentPoint = endPoint;
    } 
       
    /**
     * Each edge is stored as a fresh start Point and end Point at the same index of the two lists.
     */
    private static void addEdge(int x1, int y1, int x2, int y2) {
    		Point startPoint  = new Point(x1,y1);
    		edgeStarts.add(startPoint);

    		Point endPoint = new Point(x2,y2);
    	edgeEnds.add(endPoint);
    }    
    
    /**
     * mask and fillmask are indexed row-major by stride. Any fillmask entry already set to 1
     * counts as visited and is never filled. Returns false if cancelled during the edge scan,
     * otherwise true.
     */
    public synchronized static boolean traceEdges(BufferedImage image,int[] mask,int[] fillmask, int x, int y, 
    		                            int stride, int width, int height,int color) {
    	
    	running = true;
    	
    	bounds[0] = bounds[1] = 10000;
    	bounds[2] = bounds[3] = 0;
    	edgeStarts.clear();
    	edgeEnds.clear(); 
    		
    	// The fill marks pixels with 256, paints nothing (painting 0), uses no clip shape, and
    	// uses a colour-distance tolerance of 50.
    	floodFill(image, mask, fillmask, x, y, stride, width, height, 256, 0, null,50);
    	
    	// Clamping the minimum bounds to 1 keeps the scan start at bounds-1 from reaching index
    	// -1. If nothing was filled, the minimums stay 10000 and the maximums 0, so the loops
    	// below never run and no edges are made.
    	if (bounds[1] == 0)bounds[1] = 1;
    	if (bounds[0] == 0)bounds[0] =1;
    	    	    	
    	// trace edges by scanning the selected mask
		for (int py = bounds[1]-1; py < bounds[3]+1; py++) {		
			for (int px = bounds[0]-1; px < bounds[2]+1; px++) {								
				// Each marked pixel adds one unit edge for every side facing the image border or
				// an unmarked neighbour. For example, an isolated pixel at (3,4) adds (3,4)-(3,5),
				// (4,4)-(4,5), (3,4)-(4,4) and (3,5)-(4,5). Every edge therefore runs left to
				// right or top to bottom.
				if (mask[py * stride + px] == 256) {															 					 					
					if (px == 0) {
						addEdge(px, py, px, py+1);
					} 
					else if (mask[py * stride + px - 1] != 256) {
						addEdge(px, py, px, py+1);
					}
					
					if (px == width-1) {						
						addEdge(px+1,py,px+1,py+1);
					} 
					else if (mask[py * stride + px + 1] != 256) {
						addEdge(px+1, py, px+1, py+1);
					}
					
					if (py == 0) {
						addEdge(px, py, px+1, py);
					} 
					else if (mask[(py-1) * stride + px] != 256) {
						addEdge(px, py, px+1, py);
					}
					
					if (py == height-1) {
						addEdge(px, py+1, px+1, py+1);
					} 
					else if (mask[(py+1) * stride + px] != 256) {
						addEdge(px, py+1, px+1, py+1);
					}
				} 
								
				// Cancellation is checked once per scanned pixel.
				if (running==false)return false;
			}
		}    	
		
	return true;
    }   
	       
	/**
	 * Repeats until no edges remain. Each pass starts a path at the first remaining edge start and
	 * follows connected edges until none touches the current point. Returns null if cancel is
	 * called mid-walk, leaving the edge lists partly consumed.
	 */
	public synchronized static Vector buildPaths() {		
		Vector paths = new Vector();		
		running = true;
		
		while (edgeStarts.size() > 0) {				
			
			// create a path with an arbitrary starting point on an edge
			GeneralPath newPath = new GeneralPath();
			Point pp = (Point)edgeStarts.get(0);
			int edgeX = pp.x;
			int edgeY = pp.y;
			newPath.moveTo(edgeX, edgeY);			
			// nextPoint is the joint to match next; it starts at the path's first point.
			Point2D nextPoint = new Point(edgeX,edgeY);			
			lastPoint = nextPoint;
			currentPoint = nextPoint;
			
			// now we have to complete the path, so we look for
			// points that start at the end point of the path we
			// are building
			while (true){  
				
				if (running==false)return null;
				
				int index = 0;
				// indexOf matches by equal integer coordinates, and each lookup is a linear search
				// over the remaining edges.
				index = edgeStarts.indexOf(nextPoint);
								
				// if we find an edge starting at the nextPoint, then
				// nextPoint gets the ending point of that edge; starts
				// and ends share the same index for each edge
				if (index >=0) {
					// get the next availablePoint from the end vector
					Point2D availablePoint = (Point2D)edgeEnds.get(index);						
					extendPath(newPath, availablePoint);
					// remove the edge we've just used from the edge vectors
                    edgeStarts.remove(index);
                    edgeEnds.remove(index);
					// a single leftover edge is dropped
        			if (edgeStarts.size()==1) {
        				edgeStarts.clear();
            			edgeEnds.clear(); 
        			}        			
                    nextPoint = availablePoint;					                    
				}
				else  {
					// do the same but assume that we have a start instead
					index = edgeEnds.indexOf(nextPoint);			
					if(index >=0){
						
						Point2D availablePoint = (Point2D)edgeStarts.get(index);
												
						extendPath(newPath, availablePoint);					
					    edgeStarts.remove(index);
					    edgeEnds.remove(index);
					    if (edgeStarts.size()==1) {
					    	edgeStarts.clear();
					    	edgeEnds.clear();	        				
					    }					    
					    nextPoint = availablePoint;                    
					}	
				}				
				// the path is finished!
				if (index < 0){
					newPath.lineTo(currentPoint.getX(), currentPoint.getY());	
					newPath.closePath();
					paths.add(newPath);
					break;
				}					
			}
		}
		
		return paths;
	}
	   

	/**
	 * Seeds from (x,y) and compares with seedColor, the seed pixel's colour. It then pops spans and
	 * scans the row above and the row below at every x in each span. scanSpan pushes each new span
	 * it fills, so the loop ends when no unvisited similar pixel borders a filled one. The
	 * explicit stack keeps call depth fixed whatever the region size.
	 */
	private synchronized static void floodFill(BufferedImage image, int[] mask, int[] fillmask, int x, int y, 
			int stride, int width, int height, int outColor, int painting, Area shape,
			int tolerance) {        
            	
    	// The stack is static and shared, so it is cleared before each fill.
    	spanStack.clear();  
    	        	    		
    	// Every pixel is compared to this seed colour rather than to its neighbour, so the region
    	// cannot drift gradually away from it.
    	int seedColor=image.getRGB(x,y);              
    	
    	scanSpan(image, x,y,mask,fillmask,seedColor,256,width,height,stride,0,null,tolerance);
    	    
    	while (spanStack.size() >0) {
    		int[] span = (int[])spanStack.pop();    			    		
			for ( int dx=span[0]; dx<=span[1]; dx++) {	
				// continue checking pixels up				   
				scanSpan(image,dx,span[2]-1,mask,fillmask,seedColor,256,width,height,stride,0,null,tolerance);
				// continue checking pixels down					   
				scanSpan(image,dx,span[2]+1,mask,fillmask,seedColor,256,width,height,stride,0,null,tolerance);
			}
    	}     		
	}
	
	/**
	 * A pixel joins when its colour distance to seedColor is below tolerance and shape is null or
	 * contains it. With painting 1 the pixel is recoloured; otherwise mask gets 256 and the
	 * bounding box grows. Returns true only when the pixel joined.
	 */
	private synchronized static boolean fillPixel(BufferedImage image, int px, int py, int[] mask, int[] fillmask, int seedColor,
	 			int outColor, int stride, int painting, Area shape, int tolerance) {
		
		// skip pixels that were already visited
		if (fillmask[py * stride + px] == 1)return false;				
		int distance = ImageEffects.colorDistance(image.getRGB(px,py), seedColor);
		// The pixel is marked visited before the test result is used, so a rejected pixel is never
		// tested again either.
		fillmask[py * stride + px] = 1;
		if ((distance < tolerance) && (shape==null || shape.contains(px, py))){
			if (painting == 1)image.setRGB(px, py, outColor);
			else { 
				mask[py*stride+px] = 256;
				if (px < bounds[0])bounds[0] = px;
				if (py < bounds[1])bounds[1] = py;
				if (px > bounds[2])bounds[2] = px;
				if (py > bounds[3])bounds[3] = py;						
			}
			return true;
		} 
		// not filled
		else {			
			return false;
		}			
	}

	/**
	 * Fills the horizontal run through (x,y) and pushes it as {left, right, y}. Nothing is
	 * pushed if the start pixel is out of range, already visited or not similar.
	 */
	private static void scanSpan(BufferedImage image,int x, int y, int[] mask, int[] fillmask,
			                     int seedColor,int outColor, int width, int height, int stride,int painting, 
			                     Area shape, int tolerance) {
			// skip rows outside the image
			    
				if (y<0||y>=height){             
				    return;
				}
				// skip columns outside the image
				if (x<0||x>=width){             
				    return;
				}				

				// first just check if this pixel has already been checked and drawn
				if (fillmask[y*stride+x] == 1)return;
				
				if(!fillPixel(image,x,y,mask,fillmask,seedColor,outColor,stride, painting,shape,tolerance)){
					return;
				}
								
				int spanLeft=x;
				int spanRight=x;
								
				// search for the edge of span limits
				// fill pixels to the left until the first one that can't be filled
				int dx=x-1;
				while (true) {
				    if (dx<0) break;

				    if (fillPixel(image,dx,y,mask,fillmask,seedColor,outColor,stride,painting,shape,tolerance)){
				    	spanLeft = dx;				    	
				    	dx--;
				    }								     
				    else break;
				}                			

				dx=x+1;
				while (true) {
					if (dx >= width) break;					   

				    if (fillPixel(image,dx,y,mask,fillmask,seedColor,outColor,stride,painting,shape, tolerance)){
				    	spanRight=dx;				    			
				    	dx++;				    	 
				    }
				    // no longer filling the span, push what we made
				    else {
				    	break;
				    }
				}

				// we got all the span edges now, time to push it on our Stack
    			int[] span = new int[3];
   				span[0] = spanLeft;
   				span[1] = spanRight;
   				span[2] = y;
   				
   				// A span is pushed even when it covers a single pixel, so the rows above and below
   				// it are still scanned.
   				spanStack.add(span);     				
   				return; 		
		}
}
