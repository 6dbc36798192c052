/*
 * Draws an animated dashed outline around the editor's selection areas, plus a circular brush
 * cursor, on a transparent panel. An OverlayLabel child covers the whole panel; its paint method
 * stores its Graphics in the graphics field and calls paintAreas while animating is set, so
 * paintAreas depends on that field. startAnimation copies the selection into areas and starts a
 * RepaintThread, which repaints the selection bounds about every 50 ms. Each repaint steps the
 * dash phase, which makes the dashes move. stopAnimation, or a newer animator, ends the older
 * thread.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

public final class MarchingAntsPanel extends JPanel implements EditorSettings, Assets, ActionListener, FocusListener {
	ImageEditorFrame frame;

	/**
	 * Graphics of the overlay's current paint, stored by OverlayLabel just before it calls
	 * paintAreas.
	 */
	Graphics2D graphics;

	JLabel overlay;

	/**
	 * Copies of selectionAreas, transformed for zoom, that paintAreas draws; updateBounds rebuilds
	 * them.
	 */
	private Vector areas;

	/**
	 * Dash and gap lengths; their sum, 10, is the period within which the dash phase wraps.
	 */
	private static int dashOn = 5;

	private static int dashOff = 5;

	private int dashPhase;

	private int strokeWidth;

	private BasicStroke dashStroke;

	private Color fillColor;

	private int boundsWidth;

	private int boundsHeight;

	private int boundsX;

	private int boundsY;

	private int padX;

	private int padY;

	private int width;

	private int height;

	private int frameCounter;

	RepaintThread animator;

	private boolean ready;

	boolean animating;

	private boolean paused;

	private int[] dashValues;

	private JLabel[] labels;

	private boolean flag;

	int diameter;

	boolean showCursor;

	int cursorX;

	int cursorY;

	// The requested corner coordinates are ignored; the panel starts at a fixed 200x200 size.
	public MarchingAntsPanel(ImageEditorFrame frame, int x1, int y1, int x2, int y2) {
		this.areas = new Vector();
		this.strokeWidth = 2;
		this.fillColor = highlightColor;
		this.frameCounter = 0;
		this.ready = false;
		this.animating = false;
		this.paused = false;
		this.dashValues = new int[4];
		this.labels = new JLabel[2];
		this.flag = false;
		this.diameter = 10;
		this.showCursor = false;
		this.cursorX = 0;
		this.cursorY = 0;
		this.frame = frame;
		setLayout(null);

		this.padX = 2;
		this.padY = 2;
		this.width = 200;
		this.height = 200;
		setBounds(0, 0, 200, 200);
		setLocation(0, 0);
		setOpaque(false);

		setOpaque(false);
		setBounds(0, 0, this.width, this.height);
		setLocation(0, 0);

		Color tint = new Color(255, 255, 255, 180);
		this.overlay = new OverlayLabel(this, tint);
		this.overlay.setOpaque(false);
		this.overlay.setBounds(0, 0, this.width, this.height);
		this.overlay.setLocation(0, 0);
		add(this.overlay);
	}

	/**
	 * The overlay is resized together with the panel so it keeps covering all of it, then the
	 * whole overlay is repainted.
	 */
	public final void resize(int newWidth, int newHeight) {
		this.width = newWidth;
		this.height = newHeight;
		setBounds(0, 0, this.width, this.height);
		this.overlay.setBounds(0, 0, this.width, this.height);

		repaintRegion(null);
	}

	protected final void setDiameter(int newDiameter) {
		this.diameter = newDiameter;
		this.overlay.repaint();
	}

	/**
	 * When unzoomed the overlay draws these coordinates as they are; when zoomed it draws them
	 * through the view transform.
	 */
	protected final void setCursorPosition(int x, int y) {
		this.cursorX = x;
		this.cursorY = y;
		this.overlay.repaint();
	}

	@Override
	public final void focusGained(FocusEvent event) {
		System.out.println("Focus gained in JPanel");
	}

	@Override
	public final void focusLost(FocusEvent event) {
		System.out.println("Focus lost in JPanel");
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
	}

	/**
	 * Moves the shared selection areas in place by the overlay's current offset, so the move
	 * persists; when zoomed the offset is first converted to image coordinates. It then rebuilds
	 * the drawn copies, puts the overlay back at the origin and restarts the animation.
	 */
	protected final void translateAreas() {
		setVisible(true);
		int x = this.overlay.getX();
		int y = this.overlay.getY();
		if (this.frame.canvasView.zoom != 1.0D) {
			Point2D imagePoint = this.frame.canvasView.toImagePoint(x, y);
			x = (int) imagePoint.getX();
			y = (int) imagePoint.getY();
		}
		AffineTransform transform = new AffineTransform();
		transform.translate(x, y);
		for (int m = 0; m < selectionAreas.size(); m++) {
			Area area = (Area) selectionAreas.elementAt(m);
			area.transform(transform);
		}

		updateBounds();
		this.overlay.setLocation(0, 0);
		startAnimation();
	}

	protected final synchronized void repaintRegion(Rectangle region) {
		if (region == null) {
			this.overlay.repaint();
		} else {
			this.overlay.repaint(region);
		}
	}

	/**
	 * Each selection area is cloned before the view transform is applied, so zooming changes only
	 * the drawn copies and never the shared originals. The bounds come from the ShapeUtils results
	 * for axis arguments 0 and 1, and width and height are max minus min.
	 */
	private void updateBounds() {
		if (this.areas != null) {
			this.areas.removeAllElements();
		}
		for (int j = 0; j < selectionAreas.size(); j++) {
			Area source = (Area) selectionAreas.elementAt(j);
			Area copy = (Area) source.clone();
			this.areas.add(copy);
		}
		if (this.frame.canvasView.zoom != 1.0D) {
			for (int j = 0; j < this.areas.size(); j++) {
				Area area = (Area) this.areas.elementAt(j);
				area.transform(this.frame.canvasView.transform);
			}
		}
		this.boundsX = ShapeUtils.minBound(this.areas, 0);
		this.boundsY = ShapeUtils.minBound(this.areas, 1);
		this.boundsWidth = (ShapeUtils.maxBound(this.areas, 0) - this.boundsX);
		this.boundsHeight = (ShapeUtils.maxBound(this.areas, 1) - this.boundsY);
	}

	/**
	 * Replacing animator makes any earlier RepaintThread leave its loop, because each thread keeps
	 * running only while it is the panel's current animator.
	 */
	public final void startAnimation() {
		updateBounds();
		this.animator = new RepaintThread(this);
		this.animator.start();
		this.animating = true;
	}

	/**
	 * The thread is not interrupted; it sees the flag or the cleared animator on its next pass,
	 * which can come after up to one 50 ms sleep.
	 */
	public final void stopAnimation() {
		if (this.animator != null) {
			this.animator.stopRequested = true;
			this.animator = null;
		}
	}

	public final void deactivate() {
		stopAnimation();
		this.animating = false;
	}

	/**
	 * BasicStroke is immutable, so each new phase needs a newly built stroke.
	 */
	private synchronized void updateDashPhase(int phase) {
		this.dashPhase = phase;
		this.dashStroke = new BasicStroke(this.strokeWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0F, new float[] { dashOn, dashOff }, phase);
	}

	/**
	 * Moves the dash phase down by one on each paint and wraps it below zero to dashOn plus
	 * dashOff minus one, so 0 becomes 9 and the phase cycles through the 10-pixel period. Each
	 * area gets a translucent fill, then a solid black outline, then a dashed outline drawn in XOR
	 * mode against white. After the loop the paint mode and the original stroke are restored.
	 */
	final synchronized void paintAreas() {
		this.dashPhase -= 1;
		if (this.dashPhase < 0) {
			this.dashPhase = (dashOn + dashOff - 1);
		}
		updateDashPhase(this.dashPhase);
		Stroke previousStroke = this.graphics.getStroke();
		for (int j = 0; j < this.areas.size(); j++) {
			Area area = (Area) this.areas.elementAt(j);

			this.graphics.setPaintMode();
			this.graphics.setColor(this.fillColor);
			this.graphics.fill(area);

			this.graphics.setColor(Color.black);
			this.graphics.setStroke(previousStroke);
			this.graphics.draw(area);

			this.graphics.setXORMode(Color.white);

			this.graphics.setColor(Color.black);
			this.graphics.setStroke(this.dashStroke);
			this.graphics.draw(area);
		}
		this.graphics.setPaintMode();
		this.graphics.setStroke(previousStroke);
	}
}
