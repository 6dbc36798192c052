/*
 * Stateless geometry helpers for AWT drawing code. Overlap is tested with Area arithmetic, sizes
 * are scaled to fit a box while keeping the aspect ratio, the extent of a Vector of Area objects
 * is measured along one axis, and two corner points in any order are turned into a normalised box
 * for drawing.
 */
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Area;
import java.util.Random;
import java.util.Vector;

public final class ShapeUtils {

    static {
        new Random();
    }
    
    public static boolean intersects(final Shape a, final Shape b) {
        // The Area copies are built so that intersect changes only the local areaA and leaves a
        // and b untouched; shapes that merely touch share no interior and count as not
        // intersecting.
        final Area areaA = new Area(a);
        final Area areaB = new Area(b);
        areaA.intersect(areaB);
        if(!areaA.isEmpty()) {
            return true;
        }
        return false;
    }
    
    /**
     * Scales the size down to fit inside the destination size, keeping the aspect ratio.
     */
    public static Dimension fitDimension(final int width, final int height, final int destWidth, final int destHeight) {
        final double startWidth = width;
        final double startHeight = height;
        final double endWidth = destWidth;
        final double endHeight = destHeight;
        double ratio = startWidth / startHeight;
        double w, h;
        double diff;
        // Landscape input is fitted by width first and square or portrait input by height first.
        // 800x600 into 400x400 gives 400x300, and 600x800 gives 300x400. Sizes already inside the
        // box are not enlarged.
        if(startWidth > startHeight) {
            w = startWidth;
            h = startHeight;
            if(w > endWidth) {
                // Adding the negative difference sets w to exactly endWidth, and h is then derived
                // again from the ratio and truncated.
                diff = endWidth - w;
                w += diff;
                h = (int) (endWidth / ratio);
            }
            // A second check catches a result that is still too tall: 1000x900 into 500x300 first
            // gives 500x450, then h becomes 300 and w becomes (int)(1.111 * 300) = 333.
            if(h > endHeight) {
                diff = endHeight - h;
                h += diff;
                w = (int) (ratio * h);
            }
        } else {
            w = startWidth;
            h = startHeight;
            if(h > endHeight) {
                diff = endHeight - h;
                h += diff;
                w = (int) (ratio * h);
            }
            if(w > endWidth) {
                diff = endWidth - w;
                w += diff;
                h = (int) (endWidth / ratio);
            }
        }
        return new Dimension((int) w, (int) h);
    }

    public static int minBound(final Vector shapes, final int axis) {
        // 99999 is returned unchanged for an empty Vector or an axis other than 0 or 1; every
        // element must be an Area, or the cast throws ClassCastException.
        int x = 99999;
        if(shapes.size() > 0) {
            for(int a = 0; a < shapes.size(); a++) {
                final Area shape = (Area) shapes.get(a);
                final Rectangle bounds = shape.getBounds();
                if(axis == 0) {
                    if(bounds.x < x) {
                        x = bounds.x;
                    }
                }
                if(axis == 1) {
                    if(bounds.y < x) {
                        x = (bounds.y);
                    }
                }
            }
        }
        return x;
    }
    
    public static int maxBound(final Vector shapes, final int axis) {
        // Tracks the right edge (x + width) or the bottom edge (y + height), and returns -1 when
        // there is nothing to measure.
        int x = -1;
        if(shapes.size() > 0) {
            for(int a = 0; a < shapes.size(); a++) {
                final Area shape = (Area) shapes.get(a);
                final Rectangle bounds = shape.getBounds();
                if(axis == 0) {
                    if((bounds.x + bounds.width) > x) {
                        x =  + bounds.x + bounds.width;
                    }
                }
                if(axis == 1) {
                    if((bounds.y + bounds.height) > x) {
                        x = bounds.y + bounds.height;
                    }
                }
            }
        }
        return x;
    }

    public static void drawEllipse(final Graphics2D g, final int x1, final int y1, final int x2, final int y2, final int alphaLevel) {
        final RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                                     RenderingHints.VALUE_ANTIALIAS_ON);
        int stX = Math.min(x1, x2);
        int stY = Math.min(y1, y2);
        // The +1 counts both corner pixels, so corners (10,10) and (13,12) give a 4 by 3 oval
        // placed at (10,10).
        int sizeX = Math.abs(x1 - x2) + 1;
        int sizeY = Math.abs(y1 - y2) + 1;
        // Ellipses two pixels or less across in either direction are not drawn.
        if(sizeX > 2 && sizeY > 2) {
            g.drawOval(stX, stY, sizeX, sizeY);
        }
    }

    public static void drawRectangle(final Graphics2D g, final int x1, final int y1, final int x2, final int y2) {
        // Taking the minima lets the corners arrive in any order, as when dragging up or to the
        // left.
        int stX = Math.min(x1, x2);
        int stY = Math.min(y1, y2);
        int sizeX = Math.abs(x1 - x2) + 1;
        int sizeY = Math.abs(y1 - y2) + 1;
        g.drawRect(stX, stY, sizeX, sizeY);
    }
    
}
