/*
 * A Swing component that shows one raster image and edits it with the mouse. The pixels live in
 * shared arrays: layer 0 is the working image painted on screen, layer 2 keeps the image as
 * loaded, and layer 1 is the source for brush tools 6 and 9. onPress, onDraw, onRelease and onMove
 * switch on the integer tool code to draw strokes, stamp brushes, smudge, or build rectangle,
 * ellipse, freehand and traced selections, turning component points into image points through the
 * inverse zoom transform. Pixel edits go both to the on-screen Graphics and to layerGraphics[0],
 * so the change shows at once and also lasts. Selections are Areas in the shared selectionAreas,
 * merged by the parent's union, xor, intersect or subtract mode. History writes the whole pixel
 * array to a temp file per step and keeps the file names on undo and redo stacks; loadImage must
 * run first because it allocates the layers and buffers.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.swing.JComponent;

// Main canvas for viewing and editing the photo

public final class PhotoCanvas extends JComponent implements EditorSettings, Assets, FocusListener { 

private ImageEditorFrame parent;

private Graphics2D graphics;  // Main graphics object

/**
 * Raised by pushUndo and put into each history file name, so every step writes a file with its own
 * name; loadImage sets it back to -1 so the first step after a load is 0.
 */
private int historyIndex = -1;  // undo list

private BasicStroke stroke;

private Polygon polygon;

Area shapeArea;
Area selectedArea;

private Vector areaBuffer = new Vector();
/**
 * Reused by commitSelection to hold the selected areas the new shape overlaps, so they can be taken
 * out of selectionAreas after the scan rather than while it is indexing that list.
 */
private Vector overlapping = new Vector();

private Random random = new Random();

/**
 * Only a scale, built by setZoom and null until then; toImagePoint is only reached when zoom
 * differs from 1.0, and only setZoom changes zoom.
 */
AffineTransform transform;   // Zoom/display transformation
private AffineTransform inverseTransform; // Inverse of the zoom/display transformation

private Composite savedComposite;

/**
 * Replaced by traceMarquee when ContourTracer reports a traced region.
 */
Vector matches = new Vector();

// Drawing, selection shapes

private CubicCurve2D.Double cubicCurve = new CubicCurve2D.Double();
private Rectangle2D.Double rectangle = new Rectangle2D.Double();
private RoundRectangle2D.Double roundRectangle = new RoundRectangle2D.Double();
private Ellipse2D.Double ellipse = new Ellipse2D.Double();

private boolean drawing = false;
private boolean ready = false;
/**
 * Set only by a left press inside the component; while it is false, onDraw and onRelease ignore
 * pointer motion.
 */
private boolean dragging = false;

private float strokeWidth = 1.0f;

double zoom = 1.0;
private double previousZoom = 1.0;
private int lastIndex = -1;

/**
 * Previous point of the current stroke in image coordinates, moved forward after each segment so
 * the next one joins it.
 */
private int startX;
private int startY;
/**
 * Image point of the press; it is the fixed corner of rectangle and ellipse selections and the
 * seed point for tracing.
 */
int anchorX;
int anchorY;
private int lastX;
private int lastY;

/**
 * Tool codes as used below: 1 rectangle, 2 ellipse, 3 freehand outline and 10 traced region are
 * selection tools; 4 draws lines; 5 to 9 are round or filtered brushes; 11 stamps the parent's
 * scaled image.
 */
int tool = 0;
/**
 * Index in selectionAreas of the area hit by the last press, or -1 when none was hit.
 */
private int selectedIndex = -1;
private int pendingIndex = 0;

int width;
int height;
private int imageWidth;
private int imageHeight;

private boolean snapping = false;

private boolean antialias = true;
private boolean insideCanvas = false;
private boolean showGrid = true;
private int threshold = 50;

private int[] tempBounds = new int[4];

private Stack undoStack = new Stack();
private Stack redoStack = new Stack();

boolean dirty = false;

private AreaBuilder worker;

/**
 * Entries 0 and 1 hold the lowest x and y over all selected areas (never below 0), entries 2 and 3
 * the highest, and entries 4 and 5 the width and height, capped at the image size.
 */
int[] selectionBounds = new int[6];

private boolean busy = false;

/**
 * Working arrays handed to ImageFilters.applyFilter on each filtered brush stamp, so a stroke does
 * not allocate fresh buffers at every stamp.
 */
private int[] scratchA = new int[10000];
private int[] scratchB = new int[10000];

/**
 * One entry per image pixel, made by loadImage.
 */
PolarVector[] pixelModels;  // Per-pixel models

int brushSize = 10; // Diameter

private boolean firstMove = true;  // True until the first drag after a press

MarchingAntsPanel toolPanel;

boolean hasSelection = false;


public PhotoCanvas(ImageEditorFrame awtParent, MarchingAntsPanel toolPanel, 
                   int x, int y, int width, int height) { 
  
  parent = awtParent;
  
  this.toolPanel = toolPanel;
  
  // The starting size is 200 by 200 pixels; it is written to the shared defaultSize and becomes
  // the component's bounds at the origin.
  imageWidth = 200;
  imageHeight = 200;
  
  defaultSize[0] = imageWidth;
  defaultSize[1] = imageHeight;
  
  this.width = imageWidth;
  this.height = imageHeight;
  
  setBounds(0,0,imageWidth,imageHeight);
  setLocation(0,0);
  
  stroke = new BasicStroke();
  
  // Registers for focus events so that losing focus resets the selection modes below.
  addFocusListener(this);
  
}

@Override
public final void focusGained(FocusEvent focusEvent) {}

@Override
public final void focusLost(FocusEvent focusEvent) {

// With all four modes false, commitSelection takes out every selected area the new shape overlaps
// and keeps only the new shape.
parent.ctrlDown 
       = parent.altDown 
         = parent.shiftAltDown 
           = parent.shiftDown 
             = false;

}

/**
 * Disposes the three layer graphics, flushes their images and drops the pixel arrays, so loadImage
 * can allocate them again at a new size; System.gc only asks the runtime to reclaim the large
 * arrays.
 */
protected final void releaseResources() {

  for (int n = 0; n < 3; n++) {
    
    if (layerImages[n] != null) {
      
      layerGraphics[n].dispose();
      layerImages[n].flush();
      layerImages[n] = null;
      
    }
    
  }
 
rgbBuffers[1] = rgbBuffers[0] = null;
rgbSnapshots[1] = rgbSnapshots[0] = null;
 
pixelModels = null;
magnitudeBuffers[1] = null;
 
System.gc();

}

/**
 * Makes a fresh on-screen Graphics at each press, so transform, clip, stroke and XOR mode from an
 * earlier stroke do not carry over.
 */
private void setupGraphics() {

  if (graphics != null) graphics.dispose();
  graphics = (Graphics2D) getGraphics();
  
  graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, 
                            RenderingHints.VALUE_INTERPOLATION_BICUBIC);
  graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                            RenderingHints.VALUE_ANTIALIAS_ON);

  savedComposite = graphics.getComposite();
  
}

/**
 * Copies the loaded image in layer 2 back onto layer 0 and refreshes both pixel buffers from it.
 * The result is then pushed as a history step, so the revert itself can be undone.
 */
protected final void revertToSaved() {

if (layerImages[2] != null) {

  layerGraphics[0].drawImage(layerImages[2],0,0,null);
  layerImages[0].getRGB(0,0,imageSize[0],imageSize[1],rgbBuffers[0],0,imageSize[0]);
  layerImages[0].getRGB(0,0,imageSize[0],imageSize[1],rgbBuffers[1],0,imageSize[0]);
  
  repaint();
  
}
  
pushUndo();

}

/**
 * The size stored here is used to clip brush sampling and to cap selection widths and heights.
 */
protected final void setCanvasSize(int width, int height) {

  parent.setCanvasSize(width, height);
  
  imageWidth = width;
  imageHeight = height;
  
}

protected final void setZoom(double zoom) {

  previousZoom = this.zoom;
  
  this.zoom = zoom;
  
  // The inverse is kept along with the transform.
  transform = new AffineTransform(AffineTransform.getScaleInstance(zoom, zoom));
  
  try {
  
    inverseTransform = transform.createInverse();
  
  } catch (NoninvertibleTransformException nie) {}
  
  if (hasSelection) {
    
    toolPanel.stopAnimation();
    toolPanel.startAnimation();
    
  }
  
}

/**
 * The Point holds ints, so the unscaled result is rounded to the nearest pixel; at zoom 2, (101,
 * 50) becomes (50.5, 25) and is stored as (51, 25).
 */
protected final Point2D toImagePoint(int x, int y) {

Point point = new Point(x, y);

try {

transform.inverseTransform(point, point);

} catch (NoninvertibleTransformException nie) {}

return point;

}

/**
 * Needs imageSize set to the new dimensions first, since every buffer below is sized from it. A
 * width and height of 0 draw the whole image scaled to the component size; otherwise only the
 * source rectangle from (0,0) to (width,height) is scaled. Layers 0 and 2 both get the image, so
 * layer 2 keeps the unedited copy for revertToSaved and the tool 5 brush.
 */
protected final void loadImage(BufferedImage image, int width, int height) {
  
releaseResources();
  
magnitudeBuffers[1] = new double[imageSize[0]*imageSize[1]];
  
for (int n = 0; n < 3; n++) { 
  
layerImages[n] = new BufferedImage(imageSize[0],imageSize[1],BufferedImage.TYPE_INT_RGB);
layerGraphics[n] = layerImages[n].createGraphics();
layerGraphics[n].setRenderingHint(RenderingHints.KEY_INTERPOLATION, 
                                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
layerGraphics[n].setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                                RenderingHints.VALUE_ANTIALIAS_ON);

}

for (int n = 0; n < 2; n++) {

rgbBuffers[n] = new int[imageSize[0]*imageSize[1]];
rgbSnapshots[n] = new int[imageSize[0]*imageSize[1]];

}

pixelModels = new PolarVector[imageSize[0]*imageSize[1]];

// Every pixel starts with a PolarVector of (1.0, 1.0).
for (int n = 0; n < imageSize[0]*imageSize[1]; n++) pixelModels[n] = new PolarVector(1.0,1.0);

// A load starts a new history; with historyIndex at -1 the pushUndo below writes step 0.
redoStack = new Stack();
undoStack = new Stack();
historyIndex = -1;

composites[0] = layerGraphics[0].getComposite();

// If one of these brush tools was active, reset to the default tool

if ((tool == 6) ||
    (tool == 8) ||
      (tool == 9)) {

  // When brush tool 6, 8 or 9 was active, the tool returns to 0 and the first tool label shows its
  // icon again.
  tool = 0;
  parent.toolLabels[0].setIcon(parent.menuIcons[0][0]);
  parent.toolLabels[0].repaint();
    
}

if ((width == 0) && (height == 0)) {

  layerGraphics[0].drawImage(image,0,0,this.width,this.height,this);
  layerGraphics[2].drawImage(image,0,0,this.width,this.height,this);
  
} else {

  // Scales the source region 0..width by 0..height into the component's width by height.
  layerGraphics[0].drawImage(image,0,0,this.width,this.height,0,0,width,height,this);
  layerGraphics[2].drawImage(image,0,0,this.width,this.height,0,0,width,height,this);
  
}

clearSelection();

repaint();

image.flush();

pushUndo();

// pushUndo has just filled rgbBuffers[0] from layer 0 when history is enabled; that array is
// copied here into the first snapshot buffer.
System.arraycopy(rgbBuffers[0],0,rgbSnapshots[0],0,
                 imageSize[0]*imageSize[1]);

}

/**
 * Empties selectionAreas and drops both the current shape and the selected area, so later
 * drawing is no longer clipped.
 */
protected final void clearSelection() {

  selectionAreas.removeAllElements();
  
  selectedArea = shapeArea = null;
  
  parent.canvasOverlay.deactivate();
  
  hasSelection = false;
  
  repaint();
}

/**
 * Only the on-screen graphics gets the zoom transform, because layer 0 is drawn in image
 * coordinates. Both get the selection clip, so paint lands only inside the selected area.
 */
private void applyClipAndTransform() {

if (zoom != 1.0) graphics.setTransform(transform);

if (selectedArea != null) {

  graphics.setClip(selectedArea);
  layerGraphics[0].setClip(selectedArea);
  
}

}

/**
 * Builds the on-screen graphics on first use so the clip can be cleared before any press has made
 * one.
 */
protected final void clearClip() {

if (graphics == null) setupGraphics();
  
graphics.setClip(null);
layerGraphics[0].setClip(null);

}

protected final void onPress(int mouseX, int mouseY, boolean rightButton) {

selectedIndex = -1;
// Turns the point into component coordinates; a press outside the component leaves dragging false,
// so later motion does nothing.
lastX = mouseX - getX();
lastY = mouseY - getY();

if (lastX < 0 || lastY < 0 || lastX > width - 1 || lastY > height - 1) {

  dragging =  insideCanvas = false;
  return;
  
}

insideCanvas = true;
  
if (rightButton) { dragging = false; return; }

// The hit test runs in image coordinates, because the selected areas are stored in them.
if (hasSelection) {

  // Check for selection hit
  
  toolPanel.stopAnimation();
  
  int x = lastX;
  int y = lastY;
  
  if (zoom != 1.0) {
  
  Point2D point = toImagePoint(x, y);
  x = (int) point.getX();
  y = (int) point.getY();
  
  }
  
  for (int n = 0; n < selectionAreas.size(); n++) {

    Area area = (Area) selectionAreas.elementAt(n);
  
    if (area.contains(x, y)) { selectedIndex = n;  break; }
  
  }

  // On a miss the selection is cleared unless a selection tool (1, 2, 3 or 10) is active and
  // parent.canReplicate() is true; in that case the new shape is added beside the old ones.
  if (selectedIndex < 0) {
  
    if ((((tool <= 0) || (tool > 3)) && (tool != 10)) || (!parent.canReplicate())) {
      
      toolPanel.deactivate();

      clearSelection();
      
    }
  
  } else {
  
    selectedArea = (Area) selectionAreas.elementAt(selectedIndex);
    
    // On a hit the area becomes selectedArea, but a selection tool with replication off clears
    // everything.
    if ((((tool > 0) && (tool <= 3)) || (tool == 10)) && (!parent.canReplicate())) {
    
      toolPanel.deactivate();

      clearSelection();
       
      selectedIndex = -1;
      
    }
    
  }
  
}

dragging = true;

int x = lastX;
int y = lastY;

// Clamps to the component, for example x = 250 becomes 199 when width is 200.
if (x < 0) x = 0;
if (y < 0) y = 0;

if (x > width - 1) x = width - 1;
if (y > height - 1) y = height - 1;

firstMove = true;

// clearClip right after setupGraphics removes any clip that layer 0 kept from the last stroke;
// drawing tools clip again further down when a selection exists.
setupGraphics();
clearClip();

if (zoom != 1.0) {

  Point2D point = toImagePoint(x, y);
  
  x = (int) point.getX();
  y = (int) point.getY();
  
  // From here on, drawing calls take image coordinates and the transform scales them to the
  // display.
  graphics.setTransform(transform);
  
}

startX = anchorX = x;
startY = anchorY = y;

// Centres the scaled image on the point; a 40 by 30 image pressed at (100, 100) is drawn at (80,
// 85).
if ((tool == 11) && (parent.scaledImage != null)) { 

  saveSnapshot();
  if (selectedArea != null) applyClipAndTransform();
  
  graphics.drawImage(parent.scaledImage, 
                     x - parent.scaledImage.getWidth()/2,
                     y - parent.scaledImage.getHeight()/2, 
                     null);
                     
  layerGraphics[0].drawImage(parent.scaledImage, 
                             x - parent.scaledImage.getWidth()/2,
                             y - parent.scaledImage.getHeight()/2, 
                             null);
                     
}

// A line of zero length marks the pressed pixel, so a click without a drag still leaves a dot.
if (tool == 4) { 

  saveSnapshot();
  
  graphics.setStroke(stroke);
  layerGraphics[0].setStroke(stroke);
  graphics.setPaint(Color.black);
  layerGraphics[0].setPaint(Color.black);
  graphics.drawLine(startX, startY, x, y);
  layerGraphics[0].drawLine(startX, startY, x, y);
  
}

if (((tool > 0) && (tool <= 3)) || (tool == 10)) {
graphics.setPaint(Color.black);
graphics.setStroke(dashStroke);
}

// Tools 6 and 9 each load one of the two snapshots into layer 1 and swap the saved flags. Tool 6
// needs flag 0 and loads snapshot 0; tool 9 needs flag 1 and loads snapshot 1.
if ((tool == 6) && snapshotSaved[0]) { 

layerImages[1].setRGB(0, 0, imageSize[0], imageSize[1], rgbSnapshots[0], 0, imageSize[0]); 
snapshotSaved[0] = false;
snapshotSaved[1] = true;

}

if ((tool == 9) && snapshotSaved[1]) {

layerImages[1].setRGB(0, 0, imageSize[0], imageSize[1], rgbSnapshots[1], 0, imageSize[0]); 
snapshotSaved[1] = false;
snapshotSaved[0] = true;

}

// Sample the colors under the brush

if (tool == 7) {

// Samples a d by d square centred on the point. With d = 10 and x = 3, columns run from -2 to 7,
// and the two columns left of the image are marked -1 in redSamples so the smudge skips them.
int d = brushSizes[2], y0, x0;

for (int m = 0; m < d; m++) { 
            
 for (int n = 0; n < d;  n++) {
 
y0 = y + n - d/2;
x0 = x + m - d/2;

if ((y0 < 0) || (y0 >= imageHeight) 
     || (x0 < 0) || (x0 >= imageWidth)) {
     
  redSamples[m][n] = -1;
    
    continue;
    
  }

  int color = layerImages[0].getRGB(x0,y0);
   
  redSamples[m][n] = (color >> 16) & 0xFF;
  greenSamples[m][n] = (color >> 8) & 0xFF;
  blueSamples[m][n] = color & 0xFF;

  }
  
}
 
}        

if (tool == 10) {

// At most one builder runs at a time: the earlier one is cancelled and interrupted before a new
// one starts.
if (worker != null) {

  ContourTracer.cancel();
 
  worker.cancelled = true;
  worker.interrupt();
  worker = null;
 
}

worker = new AreaBuilder(this);
worker.start();

}

if (tool == 3) {

// The outline starts at the press point; onDraw adds each later point.
polygon = new Polygon();
polygon.addPoint(x,y);

}

// XOR with white lets onDraw erase the last rubber-band shape by drawing it again before it draws
// the new one.
if ((tool == 1) || (tool == 2)) graphics.setXORMode(Color.white);

if (((tool == 4) || (tool == 5)
     || (tool == 7) || (tool == 8)
     || (tool == 11) || (tool == 6)
     || (tool == 9)) && (selectedArea != null))
       applyClipAndTransform();
    
if ((tool == 5) 
      || (tool == 7) 
         || (tool == 8) || (tool == 6) 
          || (tool == 9)) {

// Tools 5 to 9 read their diameters from brushSizes entries 0 to 4, and the tool panel shows a
// brush cursor of that size.
switch (tool) {

case (5): brushSize = brushSizes[0]; break;
case (6): brushSize = brushSizes[1]; break;
case (7): brushSize = brushSizes[2]; break;
case (8): brushSize = brushSizes[3]; break;
case (9): brushSize = brushSizes[4]; break;

}

toolPanel.showCursor = true;
toolPanel.setDiameter(brushSize);
toolPanel.setCursorPosition(x,y);

} else { toolPanel.showCursor = false; }

if ((tool == 5) || (tool == 8) 
      || (tool == 7) || (tool == 6)
        || (tool == 9)) {

// Save the current state.

if (tool != 6) { saveSnapshot(); }
else if (!paletteSettings[4]) saveSnapshot();

// The brush stamps once at the press, so a click without a drag still paints.
stampBrush(x, y);

}

startX = x;
startY = y;

}

protected final void onRelease(int mouseX, int mouseY) {

int x = mouseX - getX();
int y = mouseY - getY();

if (x < 0) x = 0;
if (y < 0) y = 0;

if (x > width - 1) x = width - 1;
if (y > height - 1) y = height - 1;

int nx, ny;

// Settles a drag. Points are turned into image coordinates, and paint mode is set back, which
// undoes the XOR set at the press. Pixel tools record a history step of the current layer 0.
// Selection tools build their shape from the anchor to this point.
if (dragging) {

  nx = x;
  ny = y;

  if (zoom != 1.0) {

    Point2D point = toImagePoint(nx, ny);
  
    nx = (int) point.getX();
    ny = (int) point.getY();
  
  }
  
  lastX = nx;
  lastY = ny;
  
  graphics.setPaintMode();
  layerGraphics[0].setPaintMode();

  drawing = true;

  // If editing the image pixels, push the undo state first
  
  if ((tool == 5) 
      || (tool == 8) 
         || (tool == 4) || (tool == 11)
            || (tool == 7) || (tool == 6)
               || (tool == 9)) {

  pushUndo();

  parent.modified = true;
  
  if (((tool == 4) || (tool == 5)
     || (tool == 7) || (tool == 8)
        || (tool == 11) || (tool == 9)) && (selectedArea != null))
                applyClipAndTransform();
  
  }
  
 // If making a selection, do it now
 
 if ((tool == 1) || (tool == 2) 
       || (tool == 3)) {

  // The shape's top-left corner is the lower of anchor and point on each axis; with the anchor at
  // (50, 40) and the point at (20, 70), the box is at (20, 40), 30 by 30.
  int X = Math.min(anchorX, nx);
  int Y = Math.min(anchorY, ny);
  
  if (tool == 1) {

  Rectangle2D.Double bounds = new Rectangle2D.Double(X, Y, Math.abs(nx - anchorX),  Math.abs(ny - anchorY));
  shapeArea = new Area(bounds);
  
  }
  
  if (tool == 2) {
 
  shapeArea = new Area(new Ellipse2D.Double(X, Y, Math.abs(nx - anchorX), Math.abs(ny - anchorY)));

  }
    
  // Closes the outline gathered in onDraw; this last point is not added to it.
  if (tool == 3) { shapeArea = new Area(polygon); }
  
  // Discard tiny selections
  
  if ((shapeArea.getBounds().getWidth() <= 4) 
      || (shapeArea.getBounds().getHeight() <= 4)) { shapeArea = null; }
  else commitSelection();
  
}

 repaint();
  
 drawing = false;
  
}

if (hasSelection) toolPanel.startAnimation();

}

/**
 * Only brush tools 5 to 9 move the brush cursor. It is hidden while the pointer is outside the
 * component, unless the last press was inside.
 */
protected final void onMove(int x, int y) {

int nx, ny;

if (((tool == 5)  || (tool == 7) 
      || (tool == 8) || (tool == 6)
        || (tool == 9))) {

nx = x - getX();  ny = y - getY();

if (!contains(nx, ny) && !insideCanvas) { toolPanel.showCursor = false;
                                          toolPanel.repaint();
                                          return; }

if (zoom != 1.0) {

  Point2D point = toImagePoint(nx, ny);
  
  nx = (int) point.getX();
  ny = (int) point.getY();
  
}

toolPanel.showCursor = true;
toolPanel.setDiameter(brushSize);
toolPanel.setCursorPosition(nx,ny);

}

}

protected final void onDraw(int mouseX, int mouseY) {

int x = mouseX - getX();
int y = mouseY - getY();

if (x < 0) x = 0;
if (y < 0) y = 0;

if (x > width - 1) x = width - 1;
if (y > height - 1) y = height - 1;

int nx = x, ny = y;

if (dragging) {

  firstMove = false;
  
  if (zoom != 1.0) {

    Point2D point = toImagePoint(nx, ny);
  
    nx = (int) point.getX();
    ny = (int) point.getY();
  
  }

  // Each segment begins at the previous point, so the segments join into one line on screen and in
  // layer 0.
  if (tool == 4) {
  
    graphics.drawLine(startX, startY, nx, ny);
    layerGraphics[0].drawLine(startX, startY, nx, ny);
  
  }
  
  // The outline segment goes only to the screen as a preview; the image is not changed.
  if (tool == 3) { polygon.addPoint(nx, ny);
  
    graphics.drawLine(startX, startY, nx, ny);
    
  }
  
  if (tool == 1) {
  
    // The first call erases the old XOR rectangle and the second draws the new one.
    ShapeUtils.drawRectangle(graphics, anchorX, anchorY, startX, startY);
    ShapeUtils.drawRectangle(graphics, anchorX, anchorY, nx, ny);

  }
  
  if (tool == 2) {
  
    ShapeUtils.drawEllipse(graphics, anchorX, anchorY, startX, startY, 0);
    ShapeUtils.drawEllipse(graphics, anchorX, anchorY, nx, ny, 0);

  }
  
  if ((tool == 5)  || (tool == 8) 
      || (tool == 7) || (tool == 6)
        || (tool == 9)) {
  
    int x0 = startX;
    int y0 = startY;
    int x1 = nx;
    int y1 = ny;
    
    // Stamps are spaced at most one pixel apart along the longer axis. From (0,0) to (6,3), n = 6,
    // the step is (1, 0.5), and the stamps fall at (1,1), (2,1), (3,2), (4,2), (5,3), (6,3). The
    // start point is not stamped again, and when n is 0 the loop does not run.
    int n = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
    
    double dx = (x1 - x0)/(double) n;
    double dy = (y1 - y0)/(double) n;
  
    for (int m = 1; m <= n; m++) {
    
      x = (int) (Math.round(x0 + dx*m));
      y = (int) (Math.round(y0 + dy*m));
      
      stampBrush(x, y);
    
    }
    
  }
  
  if ((tool == 5) 
       || (tool == 7) || (tool == 8)
         || (tool == 6) || (tool == 9)) { 
  
    toolPanel.setCursorPosition(nx,ny);
    
  }
  
  startX = nx;  startY = ny;
  
  }

}

/**
 * Copies layer 0 into the first snapshot buffer and marks it saved, so the next tool 6 press loads
 * it into layer 1.
 */
protected static void saveSnapshot() { 
  
layerImages[0].getRGB(0, 0, imageSize[0], imageSize[1], rgbSnapshots[0], 0, imageSize[0]); 
snapshotSaved[0] = true; 

}
  
/**
 * Each selected area that meets the new shape is merged by the parent's mode. Union grows the new
 * shape. Xor and subtract change the existing area and make it the new shape, so later overlaps
 * merge into that result. Intersect keeps only the common part. Every area hit is then taken out
 * of selectionAreas and the result is added once.
 */
private void commitSelection() {

if (!((shapeArea.getBounds().getWidth() > 4) 
       && (shapeArea.getBounds().getHeight() > 4))) return;

hasSelection = true;

// Check for overlap with existing areas

boolean overlap = false;

overlapping.removeAllElements();

for (int n = 0; n < selectionAreas.size(); n++) {

  Area area = (Area) selectionAreas.elementAt(n);
  
  if (ShapeUtils.intersects(shapeArea,area)) {

    overlap = true;
    
    overlapping.add(area);
    
    if (parent.shiftDown) shapeArea.add(area); 
    else if (parent.ctrlDown) { area.exclusiveOr(shapeArea); shapeArea = area; }
    else if (parent.shiftAltDown) { shapeArea.intersect(area); }
    else if (parent.altDown) { area.subtract(shapeArea); shapeArea = area; }
    
  }
  
}

if (overlap) {

  for (int n = 0; n < overlapping.size(); n++) { 

    Area area = (Area) overlapping.elementAt(n);

    selectionAreas.remove(area);
    
  }
  
} else toolPanel.deactivate();

selectionAreas.add(shapeArea);

toolPanel.translateAreas();

updateBounds();

selectedArea = shapeArea;

}

protected final void updateBounds() {

// The minimums must come first, because updateMax works out the widths from them.
updateMin(0);  updateMin(1);
updateMax(0);  updateMax(1);

}

private void updateMin(int index) {

int value;

// A shape reaching past the left or top edge, at say -3, gives a minimum of 0.
if ((value = ShapeUtils.minBound(selectionAreas, index)) < 0) value = 0;

if (index == 0) selectionBounds[0] = value;
else selectionBounds[1] = value;

}

private void updateMax(int index) {

int value = ShapeUtils.maxBound(selectionAreas, index);

if (index == 0) selectionBounds[2] = value;
else selectionBounds[3] = value;

selectionBounds[4] = selectionBounds[2] - selectionBounds[0];
selectionBounds[5] = selectionBounds[3] - selectionBounds[1];

// Widths are capped at the image size; a minimum of 0 and a maximum of 250 on a 200-wide image
// give 200.
if (selectionBounds[4] >= imageWidth) selectionBounds[4] = imageWidth;
if (selectionBounds[5] >= imageHeight) selectionBounds[5] = imageHeight;

}

protected final void pushUndo() {

// History is recorded only while paletteSettings[2] is set. Any new step drops the redo stack,
// because those steps no longer follow from the current image.
if (!paletteSettings[2]) return;

if (redoStack.size() > 0) {

  redoStack = new Stack();
  parent.setRedoEnabled(false);
  
}

historyIndex++;

layerImages[0].getRGB(0, 0, imageSize[0], imageSize[1], rgbBuffers[0], 0, imageSize[0]);
// A 640 by 480 image at step 3 gives the name "X640W480H3", so steps and sizes do not share files.
String fileName = "X"+imageSize[0]+"W"+imageSize[1]+"H"+historyIndex;

try {

  FileUtils.writeIntArray(parent.tempPrefixA+fileName, rgbBuffers[0]);

} catch (IOException ioe) {}

undoStack.push(fileName);

// Undo is offered only above one entry, because the bottom entry is the base state that undo
// reloads.
if (undoStack.size() > 1) parent.setUndoEnabled(true);

}

/**
 * Ends an effect render: the rendered layer 0 becomes a history step and is shown.
 */
protected final void finishRender() {

pushUndo();
repaint();

}

/**
 * Loads the top history file back into layer 0 without changing either stack, which drops edits
 * made since the last pushUndo.
 */
protected final void reloadCurrent() {

if (undoStack.size() == 0) return;

String fileName = (String) undoStack.peek();

try {

  FileUtils.readIntArray(parent.tempPrefixA+fileName, rgbBuffers[0]);

} catch (IOException ioe) { System.out.println(ioe); }

layerImages[0].setRGB(0, 0, imageSize[0], imageSize[1], rgbBuffers[0], 0, imageSize[0]);

repaint();

}

/**
 * The top of the undo stack always holds the image on display, so undo moves that name to redo and
 * loads the one below. It needs at least two entries: the one popped and the one to load.
 */
protected final void undo() {

String fileName  = (String) undoStack.pop();

redoStack.push(fileName);

fileName  = (String) undoStack.peek();

try {

  FileUtils.readIntArray(parent.tempPrefixA+fileName, rgbBuffers[0]);

} catch (IOException ioe) { System.out.println(ioe); }

layerImages[0].setRGB(0, 0, imageSize[0], imageSize[1], rgbBuffers[0], 0, imageSize[0]);

repaint();

if (undoStack.size() == 1) parent.setUndoEnabled(false);

if (redoStack.size() > 0) parent.setRedoEnabled(true);


}

/**
 * Moves the newest undone name back onto the undo stack and loads it, so it becomes the top state
 * again.
 */
protected final void redo() {

String fileName;

if ((fileName = (String) redoStack.pop()) != null) {

undoStack.push(fileName);

parent.setUndoEnabled(true);

try {

  FileUtils.readIntArray(parent.tempPrefixA+fileName, rgbBuffers[0]);

} catch (IOException ioe) { System.out.println(ioe); }

layerImages[0].setRGB(0, 0, imageSize[0], imageSize[1], rgbBuffers[0], 0, imageSize[0]);

repaint();

}

if (redoStack.size() == 0) parent.setRedoEnabled(false);

}

/**
 * Copies a brushSizes[3] square around the point from rgbBuffers[0] to scratchImage and filters
 * it in place. The pixels come from the array as last filled, for example by pushUndo, not from
 * layer 0 itself. Pixels past the image edge are skipped and keep their earlier contents. With w =
 * 10 at (50, 20) on a 640-wide image, the first pixel read is index 15*640 + 45.
 */
private BufferedImage buildBrushImage(int x, int y) {

int w = brushSizes[3];
int h = brushSizes[3];

for (int n = 0; n < h; n++) { 
            
  for (int m = 0; m < w; m++) {
  
    if (((y - h/2 + n < 0) 
          || (y - h/2 + n >= imageSize[1]))
             || ((x - w/2 + m < 0) 
                 || (x - w/2 + m >= imageSize[0]))) continue;
             
    scratchImage.setRGB(m, n, rgbBuffers[0][(y - h/2 + n)*imageSize[0] + x - w/2  + m]);
  
  }
 
}  

ImageEffects.setMode(2);
// getSubimage shares pixel data with scratchImage, so the filter changes the pixels that are
// returned below.
ImageFilters.applyFilter(scratchImage.getSubimage(0,0,w,h), 
                         filterParams[0], filterParams[1], filterParams[2], filterParams[3], filterParams[4], 
                         scratchA, scratchB);

return(scratchImage.getSubimage(0,0,w,h));              

}

private void stampBrush(int x, int y) {

int d = 25;
int dx = 25, dy = 25;

// Filtered brush operation

if (tool == 8) {

// The filtered patch is centred on the point and drawn to both layer 0 and the screen.
d = dx = dy = brushSizes[3];
  
BufferedImage image = buildBrushImage(x,y);
  
layerGraphics[0].drawImage(image, x - d/2, y - d/2, this);
graphics.drawImage(image, x - d/2, y - d/2, this);
  
} 

// Circular brush operations
  
if ((tool == 5) || (tool == 7)
     || (tool == 6) || (tool == 9)) {
  
  if (tool == 5) d = dx = dy = brushSizes[0];
  if (tool == 6) d = dx = dy = brushSizes[1];
  if (tool == 7) d = dx = dy = brushSizes[2];
  if (tool == 9) d = dx = dy = brushSizes[4];
  
  int X = x - d/2;
  int Y = y - d/2;
  int m, n;
  
  ContourTracer.clearArea(scratchGraphics, 100, 100);
  
  if ((tool == 5) || (tool == 6) 
        || (tool == 9)) {
  
    // Clipping the scratch image to a circle of diameter d copies only a round patch of the source
    // layer: layer 2 for tool 5 and layer 1 for tools 6 and 9. The clip is set back to the full
    // 100 by 100 scratch area afterwards.
    ellipse.setFrame(0, 0, d, d);
  
    scratchGraphics.setClip(ellipse);
  
    if (tool == 5) scratchGraphics.drawImage(layerImages[2], 
                                                             0 ,0, d, d,
                                                             X, Y, X + d, Y + d, 
                                                             null); 
    else scratchGraphics.drawImage(layerImages[1], 0, 0, d, d, 
                                   X, Y, X + d, Y + d, null);
  
    graphics.drawImage(scratchImage.getSubimage(0, 0, d, d), X, Y, d, d, null);
    layerGraphics[0].drawImage(scratchImage.getSubimage(0, 0, d, d), X, Y, d, d, null);
    scratchGraphics.setClip(0, 0, 100, 100);
    
  } 
  
  // Operation for smudging 
  
  if (tool == 7) {
  
  int alpha, r, g, b;
  int red, green, blue;
  int color;
  int x0, y0;
  
  for (m = 0; m < dx; m++) {
  
 for (n = 0;  n < dy; n++) {

// The bound is worked out left to right as ((d/2)*d)/2; for d = 10 it is 25, so pixels more than 5
// from the centre are skipped.
if (((m - d/2)*(m - d/2) + (n - d/2)*(n - d/2)) > d/2*d/2) continue;
       
y0 = Y + n;
x0 = X + m;

if ((y0 < 0) || (y0 >= imageSize[1]) 
     || (x0 < 0) || (x0 >= imageSize[0])) continue;

if (redSamples[m][n] == -1) continue;

color = layerImages[0].getRGB(x0,y0);
alpha = (color >>> 24);
  
  if (alpha <= 0) continue;
  
  r  = (color >> 16) & 0xFF;
  g = (color >> 8) & 0xFF;
  b = color & 0xFF;
  
  // Blend colors and canvas
    
  red = (int) (r*0.7 + redSamples[m][n]*0.3);
  green = (int) (g*0.7 + greenSamples[m][n]*0.3);
  blue = (int) (b*0.7 + blueSamples[m][n]*0.3);
 
  color = new Color(red,green,blue,255).getRGB();
  
  scratchImage.setRGB(m, n, color);
  
  redSamples[m][n] = r*0.3 + redSamples[m][n]*0.7;
  greenSamples[m][n] = g*0.3 + greenSamples[m][n]*0.7;
  blueSamples[m][n] = b*0.3 + blueSamples[m][n]*0.7;
 
 }
   
}

graphics.drawImage(scratchImage.getSubimage(0, 0, d, d), X, Y, d, d, null);
layerGraphics[0].drawImage(scratchImage.getSubimage(0, 0, d, d), X, Y, d, d, null);

}

}
  
}

/**
 * Scales layer 0 from the full image size to the component's width and height.
 */
@Override
public final synchronized void paintComponent(Graphics g) { 

super.paintComponent(g);

Graphics2D g2 = (Graphics2D) g;

if (layerImages[0] != null) g2.drawImage(layerImages[0], 0, 0, width, height, 
                           0, 0, imageSize[0],  imageSize[1], this);

}

// Traces the region around the anchor point and stores the resulting areas

static void traceMarquee(PhotoCanvas canvas) {

Arrays.fill(rgbBuffers[1], 0);

layerImages[0].getRGB(0, 0, imageSize[0], imageSize[1], rgbBuffers[0], 0, imageSize[0]);

if (ContourTracer.traceEdges(layerImages[0], rgbBuffers[0], rgbBuffers[1], 
                              canvas.anchorX, canvas.anchorY, 
                              imageSize[0], imageSize[0], imageSize[1], 50)) {

  canvas.matches = ContourTracer.buildPaths();

}

}

}
