/*
 * Shared settings and state of the editor. Every field of an interface is static and final, so
 * values that change at run time are held in arrays whose entries the classes write.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.util.Vector;

public interface EditorSettings {
	String osName = System.getProperty("os.name");
	String userHome = System.getProperty("user.home");
	String fileSeparator = File.separator;
	/** 0 Windows, 1 Mac, 2 Linux; set by the frame. A nonzero entry gives taller text fields. */
	int[] osType = { 2 };

	Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
	int screenWidth = screen.width;
	int windowWidth = screen.width;
	int windowHeight = screen.height;
	int boundsWidth = screen.width;
	int boundsHeight = screen.height;
	int scrollWidth = screen.width - 120;
	int scrollHeight = screen.height - 120;

	/** Set by the licence check; the full version unlocks every tile and texture slot. */
	boolean[] registered = { false };
	/** Highest tile index and (entry 1) texture slot index open in the free version. */
	int[] visibleLimit = { 9 };
	int[] unlockedSlots = { 4, 4 };
	/** [0] the picked texture cell, [1] the texture slot of the effect editor. */
	int[] activeSlots = { 0, 0 };
	String[] registrationInfo = new String[2];

	String[] configFiles = { "shell.cfg" };
	boolean[] configExists = { false };
	String[] settingKeys = { "imageDir=", "textureDir=", "stampDir=", "palleteDir=" };

	/**
	 * [0] default palette, [1] custom palette, [2] undo history on, [3] custom palette loaded, [4]
	 * ignore eraser.
	 */
	boolean[] paletteSettings = { true, false, true, false, false };
	boolean[] allowRightClick = { true };

	/** 0 renders an effect, 1 keeps it for the filter brush, 2 keeps it for the mask brush. */
	int[] renderMode = { 0 };
	/** Effect number then its five parameters, kept for the filter brush. */
	int[] filterParams = new int[6];
	/** [0] a brush effect is kept, [1] a mask effect is kept. */
	boolean[] stateFlags = new boolean[2];
	boolean[] repaintFlags = new boolean[2];
	boolean[] snapshotSaved = new boolean[2];

	/** Brush diameters of tools 5 to 10. */
	int[] brushSizes = { 20, 20, 20, 20, 20, 20 };

	int[] imageSize = { 200, 200 };
	int[] defaultSize = new int[2];
	int[] maxImageSize = { 1600, 1200 };
	int[] maxCanvasSize = { 400, 400 };
	int[] maxTextureSize = { 200, 200 };
	int[] scaledSize = { 60, 60 };
	int[] paletteSize = { 230, 20 };

	/** The selected areas: effects are clipped to them and the overlay draws them. */
	Vector selectionAreas = new Vector();
	BasicStroke dashStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f,
			new float[] { 5.0f, 5.0f }, 0.0f);

	Color backgroundColor = new Color(238, 238, 238);
	Color highlightColor = new Color(84, 94, 163, 120);
	Color markColor = new Color(255, 255, 255, 120);
	Color hoverColor = new Color(180, 190, 230);
	Color pressColor = new Color(120, 130, 200);
	Color labelFillColor = new Color(150, 160, 210);

	String[] zoomLabels = { "25%", "50%", "75%", "100%", "125%", "150%", "175%", "200%" };
	/** Rows: Tools, Color Effects, Edge Effects, Miscellaneous. */
	String[][] menuLabels = {
			{ "Pointer", "Rectangle Select", "Ellipse Select", "Lasso Select", "Pencil", "Restore Brush",
					"Undo Brush", "Smudge Brush", "Filter Brush", "Mask Brush", "Magic Wand", "Stamp",
					"Load Stamp" },
			{ "Hue Saturation Brightness", "Red Green Blue", "Rotate Hue", "Gamma", "Colorize", "Warmth",
					"Equalize", "Normalize", "Brightness Contrast", "Blur" },
			{ "Emboss", "Sharpen", "Sketch", "Glow Edges", "Gray Edges", "Colored Edges", "Unsharp Mask",
					"Directional Blur", "Enhance Edges", "Edge Unsharp", "Emboss Dodge" },
			{ "Help Contents", "Palette", "Register", "Homepage", "Check For Updates", "About" } };
	String[][] menuIconNames = {
			{ "tool0.gif", "tool1.gif", "tool2.gif", "tool3.gif", "tool4.gif", "tool5.gif", "tool6.gif",
					"tool7.gif", "tool8.gif", "tool9.gif", "tool10.gif", "tool11.gif", "tool12.gif" },
			{ "color0.gif", "color1.gif", "color2.gif", "color3.gif", "color4.gif", "color5.gif", "color6.gif",
					"color7.gif", "color8.gif", "color9.gif" },
			{ "edge0.gif", "edge1.gif", "edge2.gif", "edge3.gif", "edge4.gif", "edge5.gif", "edge6.gif",
					"edge7.gif", "edge8.gif", "edge9.gif", "edge10.gif" },
			{ "misc0.gif", "misc1.gif", "misc2.gif", "misc3.gif", "misc4.gif", "misc5.gif" } };
}
